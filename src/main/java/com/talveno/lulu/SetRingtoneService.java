/*
 * Handles one request at a time on the service's worker thread. It adds a sound entry to the media
 * store, flagged and filed for the requested type, and fills it by copying the track from the
 * app's assets or over HTTP. It then sets the entry as that type's default with RingtoneManager.
 * Each request ends with one local broadcast, RINGTONE_SET with the new uri or ERROR, and both
 * carry RINGTONE_TYPE.
 */
package com.talveno.lulu;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the phone's ringtone (type 1), notification sound (2) or alarm (4): registers a
 * sound flagged for the type with the media store, in the public folder for that type, copies the
 * track's audio (a bundled file from the playlist's asset folder, or the remote file) into it, and
 * makes it the type's default. Reports RINGTONE_SET (with the sound's uri) or ERROR as local broadcasts.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.talveno.lulu.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        AudioItem item = request.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = request.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means TYPE_RINGTONE (1); TYPE_NOTIFICATION is 2 and TYPE_ALARM is 4.
        int type = request.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(PREFIX + "RINGTONE_TYPE", type);
        Uri sound = null;
        try {
            // Any type other than alarm or notification is filed in the Ringtones folder.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Only a .mp3 ending gives audio/mpeg; every other name is labelled as WAV.
            values.put(MediaStore.MediaColumns.MIME_TYPE, name.endsWith(".mp3") ? "audio/mpeg" : "audio/x-wav");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            // Exactly one of the three type flags is true, so the sound is listed only under its
            // own type.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (sound == null) {
                throw new IOException("The media store did not take " + name);
            }
            try (OutputStream out = getContentResolver().openOutputStream(sound)) {
                copy(item, folder, out);
            }
            // Reached only after the whole copy succeeded, so the default never points at a partly
            // written sound.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            reply.setAction(PREFIX + "RINGTONE_SET");
            reply.putExtra(PREFIX + "RINGTONE_URI", sound.toString());
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            if (sound != null) {
                // Removes the entry added above, so a failed copy leaves no empty sound in the
                // store.
                getContentResolver().delete(sound, null, null);
            }
            reply.setAction(PREFIX + "ERROR");
        }
        // Sent on success and on failure; the action tells receivers which one happened.
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
        HttpURLConnection connection = null;
        InputStream in;
        // Bundled tracks are read from the playlist's asset folder when one is given, otherwise
        // from the asset root.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        } else {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(item.uri + " answered " + connection.getResponseCode());
            }
            in = connection.getInputStream();
        }
        // Try-with-resources closes either kind of stream, and the finally block drops the HTTP
        // connection once the copy ends.
        try (InputStream source = in) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = source.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
