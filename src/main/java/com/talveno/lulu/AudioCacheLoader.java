package com.talveno.lulu;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache file FILENAME from the app's files, registers its map under that name,
 * and answers LOADED, FILE_NOT_FOUND or ERROR with the file's name and the MERGE_AND_DELETE flag
 * it was given.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.talveno.lulu.extra.FILENAME";
    private static final String EXTRA_MERGE = "com.talveno.lulu.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String fileName = request.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheService.putCache(fileName, AudioCacheMap.load(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The result is the action's last part, for example
        // com.talveno.lulu.AudioCacheLoader.broadcast.LOADED.
        Intent reply = new Intent("com.talveno.lulu.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, fileName);
        // The merge flag is only passed back, false when absent; the receiver decides what to do
        // with it.
        reply.putExtra(EXTRA_MERGE, request.getBooleanExtra(EXTRA_MERGE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
