/*
 * Tests the playlist manager service by listening to its local broadcasts and reading the JSON
 * file it saves. setUp registers one receiver for the five broadcast names before any screen
 * opens, so each broadcast of a test lands in the shared list in delivery order, and received()
 * turns them into short "NAME STATUS" strings. Tests open the screen, or start the service
 * directly with LOAD, EXPAND or CANCEL intents, settle the host, and then compare the broadcast
 * sequence, the manager's status and the saved file. Tests that send several requests clear the
 * list between them, so each check sees only its own broadcasts.
 */
package com.talveno.lulu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The playlist built inline or through the playlist manager: load, expand, save, cancel, refresh. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogScreen.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts are named from this prefix, while the extras use the shorter
     * "com.talveno.lulu.PlaylistManager.extra." prefix.
     */
    private static final String PREFIX = "com.talveno.lulu.Audio437144.PlaylistManager.";
    /**
     * Resolved through getFileStreamPath, so the file sits in the app's private files directory.
     */
    private static final String FILE = "Audio437144_playlist.json";

    private Host host;
    /**
     * Filled by the receiver for the whole test and emptied only by the tests themselves.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new Host();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // An intent matches a filter only if every category it carries is in the filter, so this
        // lets broadcasts that carry CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the application's LocalBroadcastManager before any screen opens, so the
        // broadcasts sent while openScreen runs are caught too.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private ActivityController<Audio437144> openScreen() {
        ActivityController<Audio437144> controller = Robolectric.buildActivity(Audio437144.class).setup();
        host.settle();
        return controller;
    }

    private List<String> received() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String status = intent.getStringExtra("com.talveno.lulu.PlaylistManager.extra.STATUS");
            // Strips the prefix and appends any status: an action ending in
            // "broadcast.PLAYLIST_NOT_LOADED" with status NOT_FOUND becomes "PLAYLIST_NOT_LOADED
            // NOT_FOUND", while one without a status keeps just its name.
            names.add(intent.getAction().substring((PREFIX + "broadcast.").length()) + (status != null ? " " + status : ""));
        }
        return names;
    }

    private PlaylistStatus status() {
        return Audio437144_PlaylistManager.getStatus(host.app);
    }

    private JSONObject savedFile() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(host.app.getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8));
    }

    private void load(long maxAge) {
        host.app.startService(new Intent(PREFIX + "action.LOAD", null, host.app, Audio437144_PlaylistManager.class)
                .putExtra("com.talveno.lulu.PlaylistManager.extra.FILENAME", FILE)
                .putExtra("com.talveno.lulu.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge));
        // Settling lets the service finish and deliver its broadcasts before the caller asserts.
        host.settle();
    }

    @Test
    public void offlineTheListIsBuiltInline() {
        // A null active network makes the device look offline.
        shadowOf((ConnectivityManager) host.app.getSystemService("connectivity")).setActiveNetworkInfo(null);
        ActivityController<Audio437144> controller = openScreen();
        // Offline, the manager never runs: its status stays UNKNOWN, no broadcast arrives, the
        // rows still come from the inline list and the refresh item is absent.
        assertEquals(PlaylistStatus.UNKNOWN, status());
        assertTrue(broadcasts.isEmpty());
        assertEquals("Evening Tune", ((TextView) Start.row(controller.get(), 3).findViewById(R.id.track_row_title)).getText().toString());
        assertNull(shadowOf(controller.get()).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void onlineAMissingFileIsExpandedSavedAndReadOnRestart() throws Exception {
        ActivityController<Audio437144> controller = openScreen();
        // On the first online start there is no file yet, so the load reports NOT_FOUND and the
        // manager expands the list and saves it.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received());
        assertEquals(PlaylistStatus.SAVED, status());
        JSONObject saved = savedFile();
        assertEquals(5, saved.getJSONArray("items").length());
        assertEquals("http://localhost:18437/radio/stream", saved.getJSONArray("items").getJSONObject(0).getString("uri"));
        assertEquals("Audio437144/playlist_862159_367906_437144", saved.getString("folder"));

        controller = Start.step(host, controller, "tap 3");
        // Clearing the list here means only the broadcasts of the restart are compared.
        broadcasts.clear();
        controller = Start.step(host, controller, "restart");
        // Leaving and coming back yields a save, a load of that file and another save, and index 3
        // tapped before it survives in the file, in the manager's current playlist and in the
        // player.
        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"), received());
        assertEquals(3, savedFile().getInt("currentIndex"));
        assertEquals(3, Audio437144_PlaylistManager.getCurrentPlaylist().getCurrentIndex());
        assertEquals("Evening Tune", host.service(AudioService.class).getCurrentItem().title);
    }

    @Test
    public void staleCorruptAndFreshFilesEndInTheManagersStatus() throws Exception {
        openScreen();
        JSONObject saved = savedFile();
        // Dates the file two days back (2 × 86,400,000 = 172,800,000 ms), which is older than the
        // one-day maximum age passed to the load below, so it comes out STALE.
        saved.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(host.app.getFileStreamPath(FILE).toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));
        broadcasts.clear();
        load(86400000L);
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received());

        broadcasts.clear();
        // With a maximum age of 0 the file just saved is loaded, as the expected broadcasts show.
        load(0L);
        assertEquals(List.of("PLAYLIST_LOADED", "PLAYLIST_SAVED"), received());

        try (FileOutputStream out = new FileOutputStream(host.app.getFileStreamPath(FILE))) {
            // Truncated JSON cannot be parsed, which shows as ERROR_LOADING and leads to a new
            // expand and save.
            out.write("{\"timestamp\": 1, \"items\": ".getBytes(StandardCharsets.UTF_8));
        }
        broadcasts.clear();
        load(0L);
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received());
    }

    @Test
    public void refreshFromTheMenuExpandsAgainWithProgress() throws Exception {
        ActivityController<Audio437144> controller = openScreen();
        File file = host.app.getFileStreamPath(FILE);
        // With the file gone, the refresh must write it again; its broadcasts hold no load result,
        // only the expand and the save.
        assertTrue(file.delete());
        broadcasts.clear();
        controller.get().onOptionsItemSelected(shadowOf(controller.get()).getOptionsMenu().findItem(R.id.refresh));
        // Before settling, the refresh item carries an action view that shows progress; after
        // settling it is removed.
        assertNotNull(shadowOf(controller.get()).getOptionsMenu().findItem(R.id.refresh).getActionView());
        host.settle();
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received());
        assertNull(shadowOf(controller.get()).getOptionsMenu().findItem(R.id.refresh).getActionView());
        assertTrue(file.exists());
    }

    @Test
    public void cancelAndMissingInputEndInErrors() {
        // With no current playlist there is nothing to expand, so EXPAND answers with a single
        // ERROR broadcast.
        Audio437144_PlaylistManager.setCurrentPlaylist(null);
        host.app.startService(new Intent(PREFIX + "action.EXPAND", null, host.app, Audio437144_PlaylistManager.class));
        host.settle();
        assertEquals(List.of("ERROR ERROR_EXPANDING"), received());

        broadcasts.clear();
        // The CANCEL request is queued before the LOAD and both run while load() settles, so the
        // load ends as ERROR with CANCELLED_LOADING and sends nothing else.
        host.app.startService(new Intent(PREFIX + "action.CANCEL", null, host.app, Audio437144_PlaylistManager.class));
        load(0L);
        assertEquals(List.of("ERROR CANCELLED_LOADING"), received());
    }
}
