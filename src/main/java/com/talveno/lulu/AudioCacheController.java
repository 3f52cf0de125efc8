package com.talveno.lulu;

import android.app.PendingIntent;

/** Downloads remote tracks into the audio cache. */
interface AudioCacheController {
    /** Starts a download; play asks for playIntent to be sent once the track is in the cache. */
    boolean download(String url, boolean overwrite, boolean play, PendingIntent playIntent);

    /** Queues a download with no playing afterwards. */
    boolean enqueueDownload(String url);
}
