package com.talveno.lulu;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads a bundled track's tags, as MetadataTask does for a remote one, from its asset file. */
class AssetInfoTask extends MetadataTask {

    AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, Object source) throws IOException {
        // try-with-resources closes the descriptor also when setDataSource throws; the offset and
        // length pick the asset out of the package file.
        try (AssetFileDescriptor fd = (AssetFileDescriptor) source) {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
    }
}
