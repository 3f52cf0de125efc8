/*
 * Base for screen tests: before each test it makes a new Host, fully sets up the Audio437144
 * activity and settles, so each test body starts on an opened screen that it drives through
 * Start's steps.
 */
package com.talveno.lulu;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Tests that start on the open screen and drive it with the start's steps. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogScreen.class)
public abstract class OnScreen {
    Host host;
    ActivityController<Audio437144> controller;

    @Before
    public void open() throws Exception {
        host = new Host();
        controller = Robolectric.buildActivity(Audio437144.class).setup();
        host.settle();
    }

    void step(String step) throws Exception {
        // Keeps the returned controller because a recreate step replaces it, and screen() must
        // then read the new activity.
        controller = Start.step(host, controller, step);
    }

    Audio437144 screen() {
        return controller.get();
    }
}
