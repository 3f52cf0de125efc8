package com.talveno.lulu;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's entries by track address. Files live in one cache folder on external storage.
 * When an entry's file is replaced by another, the map deletes the old file and tells the delete
 * callback; status changes go to the status listener.
 */
class AudioCacheMap {
    /**
     * Starts with no entries and no delete callback; being shared, entries added to it are seen by
     * every user.
     */
    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(null);

    interface DeleteCallback {
        void onDeleteResult(String fromUri, String toPath, boolean success);
    }

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    volatile StatusListener statusListener;
    volatile DeleteCallback deleteCallback;

    AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Creates and stores an entry for a new key; the setters go through this, so setting any field
     * adds the key.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    boolean isInCache(String key) {
        // A null key is never in the cache; ConcurrentHashMap would throw on it.
        return key != null && items.containsKey(key);
    }

    boolean isDownloaded(String key) {
        return getItem(key).cached;
    }

    CacheItem getItem(String key) {
        // Never returns null: a missing or null key gives the shared empty entry, which callers
        // must not change.
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /** The entry's file in the cache folder, "" when it has none. */
    String getPath(String key) {
        String fileName = getItem(key).fileName;
        // An entry with no file name gives "", never the bare folder.
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    void setPath(String key, String path) {
        String oldPath = getPath(key);
        // Only the name is kept, so the file must be in the cache folder: "/sdcard/x/a.mp3" is
        // read back as "<cache folder>/a.mp3".
        itemFor(key).fileName = new File(path).getName();
        // The old path was taken before the change, so its file can be deleted when the new name
        // differs.
        dropReplacedFile(key, oldPath);
    }

    /** A new file in the cache folder for the address, named after its last part. */
    String newPath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), System.currentTimeMillis() + "_" + name).getPath();
    }

    /** Deletes the entry's former file once another has taken its place. */
    private void dropReplacedFile(String key, String oldPath) {
        File oldFile = new File(oldPath);
        // Nothing is deleted with no old file, an unchanged path or a file already gone; the
        // callback hears only of attempted deletes.
        if (oldPath.length() > 0 && !oldPath.equals(getPath(key)) && oldFile.exists()) {
            boolean deleted = oldFile.delete();
            DeleteCallback callback = deleteCallback;
            if (callback != null) {
                callback.onDeleteResult(key, oldPath, deleted);
            }
        }
    }

    /** A change of status is told to the status listener. */
    void setStatus(String key, CacheItem.CacheStatus status) {
        CacheItem item = itemFor(key);
        // Setting the same status again tells no one.
        if (item.status != status) {
            item.status = status;
            StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    }

    void setSaved(String key, boolean saved) {
        itemFor(key).cached = saved;
    }

    /** Only for an entry already in the cache. */
    void setProgress(String key, int progress) {
        // Progress for an unknown key is dropped instead of creating an entry.
        if (isInCache(key)) {
            itemFor(key).progress = progress;
        }
    }

    /**
     * Takes the other map's entries: each one this map lacks, and each one that would not lose a
     * saved file of this map by replacing it.
     */
    void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String key = entry.getKey();
            CacheItem mine = items.get(key);
            // Their entry wins unless ours is saved and theirs is not; the entry object itself is
            // then shared by both maps.
            if (mine == null || !mine.cached || entry.getValue().cached) {
                String oldPath = getPath(key);
                items.put(key, entry.getValue());
                dropReplacedFile(key, oldPath);
            }
        }
    }

    /** Writes the map to the file of that name in the app's files. */
    void save(Context context, String fileName) throws IOException {
        // A snapshot, so the count written first matches the entries that follow even while other
        // threads change the map.
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.cached);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        }
    }

    /** Reads the map from the file of that name in the app's files. */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            // Fields are read in save's order: key, file name, saved flag, status name, progress.
            int count = in.readInt();
            for (int n = 0; n < count; n++) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.cached = in.readBoolean();
                try {
                    item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException("Not an audio cache file", e);
                }
                item.progress = in.readInt();
                map.items.put(key, item);
            }
        }
        return map;
    }
}
