package com.talveno.lulu;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the screen's layout up before the subclass's onCreate goes on,
 * asks whether ads are shown, and hands the theme's colours to the screen once its views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** A flag worked out once, on first use, and kept from then on. */
    public static class LazyFlag {
        /**
         * Tells whether value has been worked out yet; value means nothing while this is false.
         */
        public boolean computed;
        public boolean value;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout goes in before control returns to the subclass's onCreate, so its code after
        // super.onCreate finds the views.
        applyLayout();
        // Ads are placed only when a subclass overrides shouldShowAds to return true.
        if (shouldShowAds()) {
            onAdsLoaded();
        }
    }

    /**
     * Called after onCreate, so the views that the subclass inflates there (such as a ViewStub's
     * layout) are in place. -1 as the control colour means the theme's own.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onThemeColorsChanged(ThemeUtils.getColor(this, R.attr.colorPrimary), -1);
    }

    protected abstract void applyLayout();

    protected abstract String getActivityTitle();

    public abstract String[] getActivityClasses();

    protected boolean shouldShowAds() {
        return false;
    }

    /** Called once the ads are ready to be shown; the screen places them. */
    public void onAdsLoaded() {
    }

    /** Called with the theme's background and control colours. */
    protected void onThemeColorsChanged(int backgroundColor, int controlColor) {
    }

    protected boolean createOptionsMenu(MenuInflater menuInflater, Menu menu) {
        // Goes straight to AppCompatActivity's onCreateOptionsMenu, so a subclass's override of it
        // is not called from here.
        return super.onCreateOptionsMenu(menu);
    }
}
