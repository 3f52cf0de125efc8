package com.talveno.lulu;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote track's tags (title, album, artist, year) with MediaMetadataRetriever. When they
 * can't be read, the listener gets nulls and the caller falls back to the track's own title.
 */
class MetadataTask extends InfoLoadTask<Object, String[]> {

    interface Listener {
        void onMetadata(String title, String album, String artist, String year);
    }

    private final Listener listener;

    MetadataTask(Listener listener) {
        this.listener = listener;
    }

    /** Points the retriever at the track, here a remote address. */
    void setSource(MediaMetadataRetriever retriever, Object source) throws IOException {
        // A source that is not a String throws ClassCastException. doInBackground catches it as a
        // RuntimeException and returns nulls. No request headers are sent.
        retriever.setDataSource((String) source, new HashMap<String, String>());
    }

    @Override
    protected String[] doInBackground(Object... sources) {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            setSource(retriever, sources[0]);
            return new String[]{
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
        } catch (IOException | RuntimeException e) {
            // Four nulls, one per tag, so the listener still gets all four arguments.
            return new String[4];
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        // Runs on the main thread. The tags arrive in the order title, album, artist, year.
        listener.onMetadata(tags[0], tags[1], tags[2], tags[3]);
    }
}
