package com.talveno.lulu;

import android.os.Handler;

/**
 * Runs a blink step every delayMillis while running: its runnable runs the given step and posts
 * itself again as long as running stays true. Callers post the runnable first and clear running to
 * stop.
 */
final class DelayedBlinker {
    /**
     * Handler() binds to the creating thread's looper, so the blinker must be built on a thread
     * that has one.
     */
    final Handler handler = new Handler();
    final long delayMillis = 500L;
    final Runnable runnable;
    boolean running;

    DelayedBlinker(final Runnable step) {
        runnable = new Runnable() {
            @Override
            public void run() {
                step.run();
                // Checked after the step, so clearing running inside the step stops the next post.
                if (running) {
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }
}
