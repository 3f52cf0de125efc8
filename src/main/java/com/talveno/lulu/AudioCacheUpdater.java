/*
 * Handles one request at a time on the IntentService worker thread, in the foreground for the
 * whole request. A map registered with AudioCacheService comes first, so the change lands in the
 * map that other code reads. The entry's path, saved flag and status are then set, in that order,
 * and the whole map is written back to the file.
 */
package com.talveno.lulu;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records that KEY was downloaded to PATH in the audio cache file
 * AUDIO_CACHE_FILENAME (the map registered under that name, else the file's own, else a new one)
 * and writes the file. Answers SAVED or ERROR carrying the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.talveno.lulu.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
        // Any other action returns without a reply broadcast, though the service has already gone
        // to the foreground.
        if (!"com.talveno.lulu.AudioCacheUpdater.action.SET_DOWNLOADED".equals(request.getAction())) {
            return;
        }
        String fileName = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(EXTRA + "KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                // Only a missing file starts a fresh map; any other read error reaches the outer
                // catch and answers ERROR.
                try {
                    map = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // setPath goes first: when the new file differs from the key's former one, the former
            // file is deleted and the map's delete callback is told.
            map.setPath(key, request.getStringExtra(EXTRA + "PATH"));
            map.setSaved(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.save(this, fileName);
            result = "SAVED";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent reply = new Intent("com.talveno.lulu.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra, so receivers get KEY, PATH and the cache file's name back.
        reply.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
