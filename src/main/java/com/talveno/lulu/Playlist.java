package com.talveno.lulu;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of a screen, with the current track and the order they play in. A playlist is known by
 * its path, which is also its id and the asset folder of its bundled files.
 */
public class Playlist {

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum LoadMode { AUTOMATIC }

    /** MANUAL: the listener asked for another track; AUTOMATIC: the current one ended. */
    enum AdvanceMode { MANUAL, AUTOMATIC }

    /**
     * One shared source for all playlists. It is created lazily by initialize under the class
     * lock.
     */
    private static Random random;

    String path;
    String id;
    String title;
    String folder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    LoadMode loadMode = LoadMode.AUTOMATIC;
    RepeatMode repeatMode = RepeatMode.OFF;
    String ownerClassName;
    List<AudioItem> items = new ArrayList<>();
    List<Integer> shuffleOrder;
    AudioService.State playerState = AudioService.State.Stopped;
    String artist;
    String album;
    String genre;
    String year;
    /**
     * -1 means no current track, and getCurrentItem then returns null.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /** The playlist that a loaded playlist file holds. */
    Playlist(PlaylistFile file, Context context) throws IOException {
        try {
            JSONObject json = file.json;
            // Missing keys stay null here. toJson drops null values, so they round-trip as
            // missing.
            id = json.optString("id", null);
            path = json.optString("path", null);
            title = json.optString("title", null);
            folder = json.optString("folder", null);
            ownerClassName = json.optString("ownerClassName", null);
            artist = json.optString("artist", null);
            album = json.optString("album", null);
            genre = json.optString("genre", null);
            year = json.optString("year", null);
            // The modes, currentIndex and items are required. A missing key or an unknown enum
            // name throws, and the catch below turns it into an IOException.
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            loadMode = LoadMode.valueOf(json.getString("loadMode"));
            currentIndex = json.getInt("currentIndex");
            JSONArray tracks = json.getJSONArray("items");
            for (int n = 0; n < tracks.length(); n++) {
                JSONObject track = tracks.getJSONObject(n);
                // A track's uri and type are required. A missing title, description, artist, album
                // or year reads back as "", not null.
                AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                        track.optString("description"), AudioItem.Type.valueOf(track.getString("type")));
                item.artist = track.optString("artist");
                item.album = track.optString("album");
                item.year = track.optString("year");
                items.add(item);
            }
            // Optional. When absent, playOrder builds a new order the first time SHUFFLE needs
            // one.
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                shuffleOrder = new ArrayList<>();
                for (int n = 0; n < order.length(); n++) {
                    shuffleOrder.add(order.getInt(n));
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not a playlist file", e);
        }
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // org.json drops keys whose value is null, so unset fields are simply left out of the
        // file.
        json.put("id", id).put("path", path).put("title", title).put("folder", folder)
                .put("ownerClassName", ownerClassName).put("artist", artist).put("album", album)
                .put("genre", genre).put("year", year).put("shuffleMode", shuffleMode.name())
                .put("repeatMode", repeatMode.name()).put("loadMode", loadMode.name())
                .put("currentIndex", currentIndex);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("type", item.type.name())
                    .put("artist", item.artist).put("album", item.album).put("year", item.year));
        }
        json.put("items", tracks);
        if (shuffleOrder != null) {
            json.put("shuffleOrder", new JSONArray(shuffleOrder));
        }
        return json;
    }

    /** Sets up the random source that shuffling uses; later calls keep it. */
    static synchronized void initialize() {
        // Only the first call creates the source. Later calls keep it, so every shuffle shares one
        // sequence.
        if (random == null) {
            random = new Random();
        }
    }

    /** A playlist is expanded from its arrays while the network is up, and built inline offline. */
    static boolean isExpandable(Context context) {
        return NetworkChecker.isConnected(context);
    }

    boolean isSameAs(Playlist other) {
        // Compared by id only. Two playlists with null ids count as the same.
        return other != null && ObjectUtils.equal(id, other.id);
    }

    int size() {
        return items.size();
    }

    /** A new random play order of all the tracks. */
    void shuffle() {
        initialize();
        List<Integer> order = sequentialOrder();
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    private List<Integer> sequentialOrder() {
        List<Integer> order = new ArrayList<>();
        for (int n = 0; n < items.size(); n++) {
            order.add(n);
        }
        return order;
    }

    /** The play order: the shuffle order (made anew if it no longer fits) or the list's own. */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A new order is made only when the size differs. An order of the right size is kept
            // even after tracks change.
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // Rebuilt on every call as 0..n-1. For 3 tracks that is [0, 1, 2].
        return sequentialOrder();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Not range-checked. An out-of-range index makes getCurrentItem null, and next then starts
     * from the first track in play order.
     */
    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isCurrent(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** Moves to the track before the current one in play order, from the first to the last. */
    int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        List<Integer> order = playOrder();
        // With order [2, 0, 1]: current 0 moves to 2, and current 2 wraps to 1. A current index
        // not in the order (such as -1) gives -2 and also wraps to the last entry.
        int position = order.indexOf(currentIndex) - 1;
        currentIndex = order.get(position >= 0 ? position : order.size() - 1);
        return currentIndex;
    }

    /**
     * Moves to the track after the current one in play order and returns it. When a track ends
     * (AUTOMATIC), ONE_TRACK stays on it, and past the last track only ALL_TRACKS starts again: OFF
     * returns -1 and leaves the current track. Asked for by the listener (MANUAL), the list always
     * goes round.
     */
    int next(AdvanceMode mode) {
        if (items.isEmpty()) {
            return -1;
        }
        // ONE_TRACK repeats only when a track is actually current. Otherwise it advances like OFF.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        List<Integer> order = playOrder();
        // With order [2, 0, 1]: current 2 moves to 0, and current 1 runs past the end. A current
        // index not in the order gives 0, the first entry.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if (mode == AdvanceMode.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
                // currentIndex is left unchanged, so the track that just ended stays current.
                return -1;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /** The saved form of a playlist: JSON in the app's files, stamped with the time it was written. */
    static class PlaylistFile {
        enum State { NEW, READING, READ, WRITING, WRITTEN, FAILED, CANCELLED }

        /**
         * Volatile so a cancel set on another thread is seen by the read loop.
         */
        volatile State state = State.NEW;
        long timestamp;
        JSONObject json;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            try {
                json = playlist.toJson();
            } catch (JSONException e) {
                // json stays null here, so write later fails with "No playlist to write".
                state = State.FAILED;
            }
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Reads the file; a cancel during the read leaves it unread. */
        void load(Context context, String fileName) throws IOException {
            state = State.READING;
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // Each chunk is read before the cancel check, so one more chunk may be read and
                // then discarded.
                while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
                if (isCancelled()) {
                    // Nothing is parsed. State stays CANCELLED and json and timestamp keep their
                    // old values.
                    return;
                }
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A file without "timestamp" is rejected as not a playlist file.
                timestamp = json.getLong("timestamp");
                state = State.READ;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Not a playlist file: " + fileName, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        void write(DataOutputStream out) throws IOException {
            if (json == null) {
                throw new IOException("No playlist to write");
            }
            try {
                // The stamp is written into json itself, so this object's JSON keeps the time of
                // its last write.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // Plain UTF-8 JSON with no length prefix. load reads to the end of the file.
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Builds a playlist's tracks from the file, title, description and type arrays. */
    static class Expander {
        enum State { PENDING, RUNNING, DONE, CANCELLED }

        volatile State state = State.PENDING;
        String id;
        String title;
        String artist;
        String album;
        String genre;
        String year;
        private final List<AudioItem> tracks = new ArrayList<>();

        Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** One track per file; a missing title, description or type is left empty. */
        Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancelled expander stays CANCELLED. The loop then adds no tracks, and any earlier
            // tracks are cleared.
            if (!isCancelled()) {
                state = State.RUNNING;
            }
            // Cleared so that calling expand again replaces the tracks instead of appending to
            // them.
            tracks.clear();
            for (int n = 0; n < files.length && !isCancelled(); n++) {
                // Shorter arrays are padded. With 3 files and 2 titles, the third track's title is
                // "". A missing type passes null to AudioItem.Type.of.
                tracks.add(new AudioItem(files[n], n < titles.length ? titles[n] : "",
                        n < descriptions.length ? descriptions[n] : "",
                        AudioItem.Type.of(n < types.length ? types[n] : null)));
            }
            if (!isCancelled()) {
                state = State.DONE;
            }
            return this;
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            // One value serves as id, path and asset folder.
            playlist.path = id;
            playlist.folder = id;
            playlist.title = title;
            playlist.artist = artist;
            playlist.album = album;
            playlist.genre = genre;
            playlist.year = year;
            // Copied so that a later expand does not change a playlist already built.
            playlist.items = new ArrayList<>(tracks);
            return playlist;
        }
    }

    /** Builds a screen's playlist: its path, modes and owner, and the tracks when set. */
    static class PlaylistExpander extends Expander {
        enum Source { RESOURCE_ARRAYS }

        String path;
        Source source = Source.RESOURCE_ARRAYS;
        LoadMode loadMode = LoadMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;

        /** The playlist takes the screen's title when the context is a screen. */
        PlaylistExpander(Context context) {
            // The title stays null unless the context is an AndromoActivity.
            super(null, context instanceof AndromoActivity ? ((AndromoActivity) context).getActivityTitle() : null);
        }

        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            expand(files, titles, descriptions, types);
        }

        @Override
        Playlist build() {
            // Must come before super.build, which copies id into the playlist's id, path and
            // folder.
            id = path;
            Playlist playlist = super.build();
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Shuffled at build time, so a SHUFFLE playlist has its order from the start.
                playlist.shuffle();
            }
            return playlist;
        }
    }
}
