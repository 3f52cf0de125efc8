package com.talveno.lulu;

/**
 * Receives the outcome of a track-info lookup, as TrackInfoDialogListener shows.
 */
interface TrackInfoListener {
    /** Null when there is no info. */
    void onTrackInfo(TrackInfo trackInfo);
}
