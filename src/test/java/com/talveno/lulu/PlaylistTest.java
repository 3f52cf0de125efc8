/*
 * Tests Playlist on its own: the order that next() and previous() give under each repeat and
 * shuffle mode, how the expander turns parallel string arrays into items, the round trip through a
 * saved playlist file, and an AudioItem's round trip through a Bundle and a Parcel. Every playlist
 * comes from one helper that builds numbered WAV file names with title, description and type
 * arrays shorter than the file list.
 */
package com.talveno.lulu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist's play order and its saved form. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogScreen.class)
public class PlaylistTest {
    /**
     * The application context supplies the private files that the saved-file test writes and
     * reads.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * For tracks = 3 this gives track0.wav to track2.wav in folder "Screen/list"; only item 0 gets
     * a title ("First"), the later ones come out with an empty title, and item 1 is a live stream.
     */
    private static Playlist playlist(int tracks) {
        String[] files = new String[tracks];
        for (int n = 0; n < tracks; n++) {
            files[n] = "track" + n + ".wav";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(null);
        expander.path = "Screen/list";
        expander.setTracks(files, new String[]{"First"}, new String[0], new String[]{"file", "stream"});
        return expander.build();
    }

    @Test
    public void nextFollowsTheRepeatModeAtTheEnd() {
        Playlist list = playlist(3);
        // On a new list the first automatic advance lands on index 0.
        assertEquals(0, list.next(Playlist.AdvanceMode.AUTOMATIC));
        list.setCurrentIndex(2);
        // At the last index with repeat off, an automatic advance returns -1 and leaves the
        // current index on 2, while a manual advance wraps to 0.
        assertEquals(-1, list.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, list.getCurrentIndex());
        assertEquals(0, list.next(Playlist.AdvanceMode.MANUAL));
        list.setCurrentIndex(2);
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps an automatic advance from 2 to 0; ONE_TRACK then keeps an automatic
        // advance on 0, a manual one still moves to 1, and previous goes back 1 → 0 and wraps 0 →
        // 2.
        assertEquals(0, list.next(Playlist.AdvanceMode.AUTOMATIC));
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(0, list.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, list.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, list.previous());
        assertEquals(2, list.previous());
    }

    @Test
    public void shuffledPlayGoesByTheShuffleOrder() {
        Playlist list = playlist(4);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The order is set by hand, so the expected indices follow it: the first manual next gives
        // 2, the next gives 0, and previous goes back to 2.
        list.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 3, 1));
        assertEquals(2, list.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, list.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, list.previous());
        list.setCurrentIndex(1);
        // Index 1 is the last entry of the shuffle order, so with repeat off an automatic advance
        // ends with -1.
        assertEquals(-1, list.next(Playlist.AdvanceMode.AUTOMATIC));

        // The item is added straight to the list; after the next call the shuffle order covers all
        // five indices, which the sorted copy checks.
        list.items.add(new AudioItem("extra.wav", "Extra", "", AudioItem.Type.FILE));
        list.next(Playlist.AdvanceMode.MANUAL);
        List<Integer> order = new ArrayList<>(list.shuffleOrder);
        order.sort(null);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), order);
    }

    @Test
    public void theExpanderFillsTracksFromTheArrays() {
        Playlist list = playlist(3);
        assertEquals("Screen/list", list.folder);
        assertEquals("First", list.getItem(0).title);
        assertEquals("", list.getItem(2).title);
        assertTrue(list.getItem(1).type.isLiveStream());
        assertTrue(list.getItem(0).isAsset());
        // An index past the end gives null.
        assertNull(list.getItem(3));
    }

    @Test
    public void theSavedFileGivesTheSamePlaylistBack() throws Exception {
        Playlist list = playlist(3);
        // The artist, index and shuffle are set before writing so the round trip covers them.
        list.getItem(1).artist = "Someone";
        list.setCurrentIndex(1);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        // Mode 0 is Context.MODE_PRIVATE.
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput("list.json", 0))) {
            new Playlist.PlaylistFile(list).write(out);
        }
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, "list.json");
        // The playlist is rebuilt from the loaded file, and every field compared below has to come
        // back equal.
        Playlist read = new Playlist(file, context);
        assertTrue(read.isSameAs(list));
        assertEquals(list.items, read.items);
        assertEquals(list.shuffleOrder, read.shuffleOrder);
        assertEquals(1, read.getCurrentIndex());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
        // The file's timestamp is taken at write time, so it must be under a minute old here.
        assertTrue(System.currentTimeMillis() - file.timestamp < 60000);

        try {
            new Playlist.PlaylistFile().load(context, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
            // The manager tells a missing file from an unreadable one.
        }
    }

    @Test
    public void aTrackSurvivesABundle() {
        AudioItem item = new AudioItem("http://host/a.mp3", "A", "About A", AudioItem.Type.STREAM);
        item.year = "2001";
        Bundle bundle = new Bundle();
        bundle.putParcelable("item", item);
        Parcel parcel = Parcel.obtain();
        // The Bundle is written to a Parcel and read back; setDataPosition(0) rewinds it so
        // reading starts at the beginning.
        bundle.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle read = Bundle.CREATOR.createFromParcel(parcel);
        // The class loader is set so the read Bundle can rebuild the AudioItem when it is asked
        // for it.
        read.setClassLoader(AudioItem.class.getClassLoader());
        AudioItem back = read.getParcelable("item");
        assertEquals(item, back);
        // An http stream item counts as having a web URI and as remote, and is not an asset.
        assertTrue(back.hasWebUri() && back.isRemote() && !back.isAsset());
    }
}
