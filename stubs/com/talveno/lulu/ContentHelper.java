// Stand-in for the ad network's content-ad helper (ads are not rebuilt): the ad area stays empty
// and there is nothing to refresh.
package com.talveno.lulu;

import android.app.Activity;
import android.widget.LinearLayout;

public final class ContentHelper {
    private ContentHelper() {
    }

    public static void showContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }

    public static void refresh() {
    }
}
