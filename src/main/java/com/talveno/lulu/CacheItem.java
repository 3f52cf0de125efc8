package com.talveno.lulu;

/** One entry of the audio cache: a track's file in the cache folder and where it stands. */
final class CacheItem {
    enum CacheStatus {
        /**
         * AudioCacheMap.save writes these by name, so renaming one makes files saved earlier fail
         * to load.
         */
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    /** The file is saved in the cache. */
    boolean cached;
    CacheStatus status = CacheStatus.NONE;
    /** The file's name inside the cache folder, "" before it has one. */
    String fileName = "";
    /** Where playing reached, in milliseconds. */
    int progress;

    /** The shared entry that stands for "not in the cache"; never changed. */
    static CacheItem empty() {
        return EMPTY;
    }
}
