/*
 * Deletes the files on AsyncTask's background thread, then calls the listener on the main thread.
 */
package com.talveno.lulu;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files in the background and tells the listener whether all of them went. */
class FileDeleter extends AsyncTask<String, Void, Boolean> {

    interface DeleteListener {
        void onFileDeleted(boolean success);
    }

    private final DeleteListener listener;

    FileDeleter(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // With &= the loop goes on after a failure, so every path is tried. One failed delete
            // makes the result false, and no paths gives true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onFileDeleted(success);
    }
}
