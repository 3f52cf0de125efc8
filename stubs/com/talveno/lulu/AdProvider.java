// Stand-in for the ad network's provider lookup (ads are not rebuilt): there is never a provider.
package com.talveno.lulu;

import android.app.Activity;

public final class AdProvider {
    private AdProvider() {
    }

    public static AdProvider get(Activity activity) {
        return null;
    }
}
