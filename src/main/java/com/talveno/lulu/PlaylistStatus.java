package com.talveno.lulu;

/** Where the playlist manager stands with the playlist file, kept in its shared preferences. */
enum PlaylistStatus {
    /**
     * Loading and expanding each have in-progress, done, error and cancelled states. Saving has no
     * cancelled state.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
