/*
 * Runs each request on the IntentService worker thread, one at a time, in the foreground while it
 * writes. Nothing is read from disk here: the map must already be registered with
 * AudioCacheService under the same name.
 */
package com.talveno.lulu;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the audio cache map registered under FILENAME to that file in the app's files, and
 * answers SAVED or ERROR with the file's name.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.talveno.lulu.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Uses the same notification id as AudioCacheUpdater, so the two services share one
        // foreground notification.
        startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
        String fileName = request.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // Starting at ERROR means both an unregistered name and a failed write answer ERROR.
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The result is the action's last part, as in "...AudioCacheSaver.broadcast.SAVED", so
        // receivers match on the action itself.
        Intent reply = new Intent("com.talveno.lulu.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
