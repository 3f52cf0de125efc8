package com.talveno.lulu;

/** A live stream's status, as its server's 7.html page tells it. */
final class TrackResult {
    /**
     * Shared so that callers can test `result == empty()`; another all-zero result made with new
     * would not match.
     */
    private static final TrackResult EMPTY = new TrackResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 1 when the stream is on the air, 0 when not. */
    final int serverStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbit/s. */
    final int bitrate;
    /**
     * Never null from StreamInfoTask, which passes "" when the page has no seventh field.
     */
    private final String title;

    /**
     * No range check: values are kept as the page gives them, and parseInt accepts negatives.
     */
    TrackResult(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String title) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.title = title;
    }

    /** The one result that stands for "no status": compare by identity. */
    static TrackResult empty() {
        return EMPTY;
    }

    /** The song on the air, "" when the server names none. */
    String getTitle() {
        return title;
    }
}
