/*
 * Reads the chosen player type from the app's private shared preferences.
 */
package com.talveno.lulu;

import android.content.Context;

/** The player's settings, in the app's "PodcastPreferences" preferences. */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        // Defaults to STREAM when unset; a stored name that is not a PlayerType makes valueOf
        // throw.
        return PlayerType.valueOf(context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
