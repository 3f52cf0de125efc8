/*
 * Tests the opened screen through Start's steps, then reads the views, the player service and the
 * saved preferences. Helpers read a view's text or visibility, tell whether a row carries the
 * current-track colour, and fetch the AudioService the host holds. The tests cover the first
 * layout, play, pause and stop with timings driven by wait steps, previous and next with and
 * without the player's playlist, seeking, repeat and shuffle modes with their saved preferences, a
 * playback error, sharing, and what survives recreation.
 */
package com.talveno.lulu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/** The screen's jobs: the list, the player controls, the modes, sharing and recreation. */
public class ScreenTest extends OnScreen {
    private String text(int id) {
        return ((TextView) screen().findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return screen().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * A row counts as current only when its background is a ColorDrawable in the current_track
     * colour.
     */
    private boolean marked(int position) {
        View row = Start.row(screen(), position);
        return row.getBackground() instanceof ColorDrawable && ((ColorDrawable) row.getBackground()).getColor()
                == screen().getResources().getColor(R.color.current_track);
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    @Test
    public void opensWithTitleRowsControlsAndThemeColours() {
        assertEquals("Lulu Audio", screen().getActionBar().getTitle().toString());
        // The rows are the children of the recycler's first child, so 5 means all five tracks are
        // laid out.
        ViewGroup rows = (ViewGroup) ((ViewGroup) screen().findViewById(R.id.recycler)).getChildAt(0);
        assertEquals(5, rows.getChildCount());
        assertEquals("Lulu Radio", ((TextView) rows.getChildAt(0).findViewById(R.id.track_row_title)).getText().toString());
        assertEquals("City Lights", ((TextView) rows.getChildAt(4).findViewById(R.id.track_row_title)).getText().toString());
        assertEquals("No track", text(R.id.track_title));
        assertTrue(visible(R.id.play));
        assertFalse(visible(R.id.pause));
        int primary = screen().getResources().getColor(R.color.primary);
        assertEquals(primary, ((ColorDrawable) screen().findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals(screen().getResources().getColor(R.color.on_primary), ((TextView) screen().findViewById(R.id.track_title)).getCurrentTextColor());
        // The ad container starts with no children.
        assertEquals(0, ((LinearLayout) screen().findViewById(R.id.contentAdLayout)).getChildCount());
        // The player and the list adapter share the same playlist on opening.
        assertTrue(player().getPlaylist().isSameAs(((PlaylistAdapter) ((android.support.v7.widget.RecyclerView)
                screen().findViewById(R.id.recycler)).getAdapter()).playlist));
    }

    @Test
    public void tapPlaysPauseBlinksPlayResumesAndStopResets() throws Exception {
        step("tap 2");
        // After 1200 ms the clock shows 0:01, so elapsed time is shown in whole seconds, rounded
        // down; Morning Tune is three seconds long.
        step("wait 1200");
        assertTrue(player().isPlaying());
        assertEquals("Morning Tune", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(visible(R.id.pause));
        assertTrue(marked(2));

        step("click pause");
        assertTrue(player().isPaused());
        assertTrue(visible(R.id.play));
        // While paused the current time blinks: its visibility flips within 500 ms, while the
        // position stays put over the following second.
        boolean shown = visible(R.id.time_current);
        step("wait 500");
        assertNotEquals(shown, visible(R.id.time_current));
        int position = player().getPosition();
        step("wait 1000");
        assertEquals(position, player().getPosition());

        step("click play");
        assertTrue(player().isPlaying());
        int resumedAt = player().getPosition();
        // Resuming continues from the paused position, allowing less than 100 ms of drift.
        assertTrue(resumedAt + " after " + position, resumedAt >= position && resumedAt - position < 100);
        assertTrue(visible(R.id.time_current));

        step("menu stop");
        assertTrue(player().isStopped());
        // Stop resets the clock to 0:00 and the title to "No track".
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("No track", text(R.id.track_title));
        assertTrue(visible(R.id.play));
    }

    @Test
    public void previousAndNextWithAndWithoutThePlayer() throws Exception {
        step("tap 3");
        // From row 3, next moves to row 4, City Lights; it may still be preparing when checked.
        step("click next");
        assertEquals("City Lights", player().getCurrentItem().title);
        assertTrue(player().isPlaying() || player().getState() == AudioService.State.Preparing);
        step("click prev");
        step("click prev");
        assertEquals("Morning Tune", player().getCurrentItem().title);
        assertTrue(marked(2));
        step("menu stop");
        // After stop, next still moves on from the last track: from Morning Tune (2) to Evening
        // Tune (3).
        step("click next");
        assertEquals("Evening Tune", player().getCurrentItem().title);

        // The player holds another playlist: the buttons move the screen's own list.
        step("menu stop");
        Playlist other = new Playlist();
        other.id = "other";
        player().setPlaylist(other);
        // The screen's own index moves from 3 back to 2, while the player holding the other
        // playlist stays stopped.
        step("click prev");
        assertTrue(marked(2));
        assertTrue(player().isStopped());
    }

    @Test
    public void seekBarMovesThePlayer() throws Exception {
        step("tap 3");
        // Seeking to 2500 ms moves the player there and shows 0:02; the seek bar's maximum of 4000
        // is Evening Tune's length in milliseconds.
        step("seek 2500");
        assertEquals(2500, player().getPosition());
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(4000, ((SeekBar) screen().findViewById(R.id.seekbar)).getMax());
    }

    @Test
    public void repeatModesDecideWhatFollowsTheEnd() throws Exception {
        step("click indicator_repeat");
        // The first click on the repeat indicator turns on repeating the current song, so after
        // 3500 ms Morning Tune (three seconds long) is playing again.
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        step("tap 2");
        step("wait 3500");
        assertEquals("Morning Tune", player().getCurrentItem().title);
        assertTrue(player().isPlaying());

        step("click indicator_repeat");
        // A second click moves to ALL_TRACKS, so the last row wraps to row 0, Lulu Radio.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        step("tap 4");
        step("wait 3500");
        assertEquals("Lulu Radio", player().getCurrentItem().title);

        step("menu repeat_mode_off");
        step("tap 4");
        step("wait 3500");
        // With repeat off the last track simply ends, and the mode is saved as "OFF" in the
        // com.talveno.lulu.AudioActivity preferences.
        assertTrue(player().isStopped());
        assertEquals("OFF", screen().getSharedPreferences("com.talveno.lulu.AudioActivity", 0).getString("REPEAT_MODE", ""));

        // Without repeat a track that ends is followed by the next one.
        step("tap 2");
        step("wait 3500");
        assertEquals("Evening Tune", player().getCurrentItem().title);
    }

    @Test
    public void shuffleFollowsItsOrderAndIsKept() throws Exception {
        step("click indicator_shuffle");
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        Playlist playlist = player().getPlaylist();
        assertEquals(5, playlist.shuffleOrder.size());
        step("tap 2");
        // The expected next track is the entry after 2 in the shuffle order, or the first entry
        // when 2 is last: for order [3, 2, 0, 4, 1], 2 sits at 1, so next must give 0.
        int after = playlist.shuffleOrder.indexOf(2) + 1;
        step("click next");
        assertEquals(after < 5 ? playlist.shuffleOrder.get(after) : playlist.shuffleOrder.get(0),
                Integer.valueOf(playlist.getCurrentIndex()));

        step("menu shuffle_mode_off");
        // Turning shuffle off saves "SEQUENTIAL" and sets the player's mode to match.
        assertEquals("SEQUENTIAL", screen().getSharedPreferences("com.talveno.lulu.AudioActivity", 0).getString("PLAYLIST_MODE", ""));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
    }

    @Test
    public void aTrackThatCannotPlayShowsTheError() throws Exception {
        // Robolectric's media player throws the IOException when this URL is set as its source, so
        // playing row 4 fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:18437/music/city_lights.wav"),
                new IOException("unreachable"));
        step("tap 4");
        assertTrue(player().isStopped());
        assertEquals("Unable to play City Lights", text(R.id.track_title));
    }

    @Test
    public void sharesTheSelectedOrThePlayingTrack() throws Exception {
        // Sharing from row 3's context menu sends only the title; the bundled track's text carries
        // no URL.
        step("context 3 share");
        Intent share = shadowOf(screen()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Evening Tune", share.getStringExtra(Intent.EXTRA_TEXT));

        step("tap 4");
        // Sharing from the menu uses the playing remote track and adds its URL; after stop the
        // last track is still shared.
        step("menu share");
        assertEquals("Listening to City Lights http://localhost:18437/music/city_lights.wav",
                shadowOf(screen()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        step("menu stop");
        step("menu share");
        assertEquals("Listening to City Lights http://localhost:18437/music/city_lights.wav",
                shadowOf(screen()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void recreationKeepsTrackInfoStatusTextAndListPosition() throws Exception {
        step("tap 3");
        step("context 2 info");
        android.app.Dialog info = ShadowDialog.getLatestDialog();
        // Recreation brings the info dialog back as a new, showing instance with its artist, and
        // the playing title is kept.
        step("recreate");
        android.app.Dialog restored = ShadowDialog.getLatestDialog();
        assertNotEquals(info, restored);
        assertTrue(restored.isShowing());
        assertEquals("Lulu Band", ((TextView) restored.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Evening Tune", text(R.id.track_title));

        // Scrolls the list to row 1's top; after another recreation the scroll offset is the same.
        screen().findViewById(R.id.recycler).scrollTo(0, Start.row(screen(), 1).getTop());
        step("recreate");
        assertEquals(Start.row(screen(), 1).getTop(), screen().findViewById(R.id.recycler).getScrollY());
    }
}
