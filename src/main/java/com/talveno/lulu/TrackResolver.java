package com.talveno.lulu;

/** Finds what a live stream is playing (see StreamInfoTask). */
final class TrackResolver {
    /** The stream's server has no status page. */
    static final int NO_STATUS_PAGE = -1;
    /** The stream's server could not be reached. */
    static final int UNREACHABLE = -2;
    /** The status page is not in the expected form. */
    static final int UNREADABLE = -3;

    private TrackResolver() {
    }

    /**
     * For each StreamInfoTask run, exactly one of the two methods is called.
     */
    interface Listener {
        void onResolved(TrackResult result);

        /** The message is the stream's address. */
        void onError(String message, int code);
    }
}
