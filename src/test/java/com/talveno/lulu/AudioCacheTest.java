/*
 * Drives AudioCacheService and the screen through Host, which creates each service once and hands
 * it started intents during settle. A local receiver records the broadcasts: each is stored in
 * received as the action's last word plus its FILE extra, and progress broadcasts are stored as
 * the notification's progress over its max. Tests cover downloading, a repeat and a delete, a
 * change made while a save is under way, refusing to queue without a network, HTTP and
 * content-type errors, cancelling from the screen's context menu, and saving, loading and merging
 * cache files.
 */
package com.talveno.lulu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The audio cache service's downloads and cache files, and the screen's joining of them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogScreen.class)
public class AudioCacheTest {
    /**
     * Served by the local server that Host starts, and also read directly by remote() for the
     * expected bytes.
     */
    private static final String REMOTE = "http://localhost:18437/music/city_lights.wav";
    /**
     * Tests append DOWNLOAD, DELETE, SAVE_CACHE or LOAD_CACHE.
     */
    private static final String ACTION = "com.talveno.lulu.AudioCache.action.";
    private static final String FROM_URI = "com.talveno.lulu.extra.FROM_URI";

    private Host host;
    private AudioCacheService cache;
    private ActivityController<Audio437144> controller;
    private final List<String> received = new ArrayList<>();
    private final List<String> progress = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // This is the same instance that Host delivers every start to, so the test can read its
        // state directly.
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        // Only the listed actions reach the receiver, and other broadcasts are not recorded.
        for (String name : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction("com.talveno.lulu.AudioCache.broadcast." + name);
        }
        filter.addAction("com.talveno.lulu.FileDownloader.broadcast.CANCELLED");
        filter.addAction("com.talveno.lulu.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.endsWith("PROGRESS")) {
                    // The cache service's receiver came first and has shown the progress.
                    Notification shown = ((NotificationManager) context.getSystemService("notification"))
                            .getActiveNotifications()[0].getNotification();
                    // Stored as current/max, for example "4096/8192", taken from the first active
                    // notification.
                    progress.add(shown.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
                    return;
                }
                String detail = intent.getStringExtra("com.talveno.lulu.extra.FILE");
                // For example, ERROR with FILE "x" becomes "ERROR x", and DOWNLOADED with no extra
                // stays "DOWNLOADED".
                received.add(action.substring(action.lastIndexOf('.') + 1) + (detail != null ? " " + detail : ""));
            }
        }, filter);
    }

    private void openScreen() {
        // settle delivers what the screen starts, then the broadcasts this caused are dropped so
        // each test checks only its own.
        controller = Robolectric.buildActivity(Audio437144.class).setup();
        host.settle();
        received.clear();
    }

    private void start(String action, String uri) {
        // Robolectric only records the start, and settle then passes it to onStartCommand.
        host.app.startService(new Intent(ACTION + action, null, host.app, AudioCacheService.class).putExtra(FROM_URI, uri));
        host.settle();
    }

    private static byte[] remote(String uri) throws Exception {
        try (InputStream in = new URL(uri).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void downloadStoresTheFileShowsProgressAndSavesTheMap() throws Exception {
        openScreen();
        start("DOWNLOAD", REMOTE);
        // The order is checked, so the map is saved after the file is stored.
        assertEquals(List.of("DOWNLOADED", "SAVED"), received);
        assertFalse(progress.isEmpty());
        // The max of the last recorded progress must equal the file's byte count, and that entry
        // is used as the failure message.
        assertTrue(progress.get(progress.size() - 1), progress.get(progress.size() - 1).endsWith("/" + remote(REMOTE).length));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem(REMOTE).status);
        assertArrayEquals(remote(REMOTE), Files.readAllBytes(new File(cache.getPath(REMOTE)).toPath()));
        assertTrue(host.app.getFileStreamPath("audio_cache.dat").exists());

        received.clear();
        // A second request for a stored file broadcasts ALREADY_IN_CACHE first, marks the item
        // READY, and leaves the service stopped in the foreground sense.
        start("DOWNLOAD", REMOTE);
        assertEquals("ALREADY_IN_CACHE", received.get(0));
        assertEquals(CacheItem.CacheStatus.READY, cache.getItem(REMOTE).status);
        assertTrue(shadowOf(cache).isForegroundStopped());

        received.clear();
        String path = cache.getPath(REMOTE);
        start("DELETE", REMOTE);
        // Only the first broadcast is checked.
        assertEquals(List.of("DELETED"), received.subList(0, 1));
        assertFalse(new File(path).exists());
        assertFalse(cache.isDownloaded(REMOTE));
    }

    @Test
    public void aChangeWhileASaveRunsIsSavedLater() {
        openScreen();
        start("DOWNLOAD", REMOTE);
        received.clear();
        // The save is started directly, and the item is changed before settle runs the queued
        // work.
        cache.onStartCommand(new Intent(ACTION + "SAVE_CACHE"), 0, 0);
        SystemClock.sleep(10);
        cache.setStatus(REMOTE, CacheItem.CacheStatus.STOPPED);
        host.settle();
        // Even with ONLY_IF_CHANGED, this save must still write because of the STOPPED change,
        // which gives two SAVED broadcasts.
        host.app.startService(new Intent(ACTION + "SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra("com.talveno.lulu.extra.ONLY_IF_CHANGED", true));
        host.settle();
        assertEquals(List.of("SAVED", "SAVED"), received);
    }

    @Test
    public void nothingIsQueuedWithoutNetwork() {
        // With no active network, enqueueDownload returns false and leaves no cache entry.
        shadowOf((ConnectivityManager) host.app.getSystemService("connectivity")).setActiveNetworkInfo(null);
        assertFalse(cache.enqueueDownload(REMOTE));
        assertFalse(cache.isInCache(REMOTE));
        host.settle();
        // Since nothing was queued, settling broadcasts nothing.
        assertTrue(received.isEmpty());
    }

    @Test
    public void aServerErrorOrAnHtmlPageIsAnError() {
        // A 404 gives one ERROR whose FILE extra names the URL and the status, and the item is
        // left in ERROR.
        start("DOWNLOAD", "http://localhost:18437/music/missing.wav");
        assertEquals(List.of("ERROR http://localhost:18437/music/missing.wav answered 404"), received);
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getItem("http://localhost:18437/music/missing.wav").status);

        received.clear();
        // The server root answers text/html, which is reported by its type, and no file is kept.
        start("DOWNLOAD", "http://localhost:18437/");
        assertEquals(List.of("ERROR http://localhost:18437/ is text/html, not audio"), received);
        assertFalse(new File(cache.getPath("http://localhost:18437/")).exists());
    }

    @Test
    public void aQueuedDownloadCancelledFromTheScreenStops() {
        openScreen();
        // No settle follows, so the download is still waiting when the cancel arrives.
        cache.enqueueDownload(REMOTE);
        ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
        // A menu item with group 13 and id 4 is handed to the screen as if chosen.
        controller.get().onContextItemSelected(menu.add(13, 4, 0, "cancel"));
        host.settle();
        assertTrue(received.contains("CANCELLED"));
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getItem(REMOTE).status);
        assertFalse(new File(cache.getPath(REMOTE)).exists());
    }

    @Test
    public void cacheFilesSaveLoadAndMergeOnBinding() throws Exception {
        // A map is saved under the screen's own file name before the screen opens.
        AudioCacheMap screenMap = new AudioCacheMap(null);
        screenMap.setPath(REMOTE, new File(screenMap.getDirectory(), "old_city_lights.wav").getPath());
        screenMap.setStatus(REMOTE, CacheItem.CacheStatus.STOPPED);
        screenMap.save(host.app, "Audio437144_cache.dat");
        openScreen();
        // Binding merges that file into the service's cache: the entry keeps STOPPED, the file is
        // deleted, and wasNotFound then reports it.
        assertTrue(cache.isInCache(REMOTE));
        assertEquals(CacheItem.CacheStatus.STOPPED, cache.getItem(REMOTE).status);
        assertFalse(host.app.getFileStreamPath("Audio437144_cache.dat").exists());
        assertTrue(AudioCacheService.wasNotFound(host.app, "Audio437144_cache.dat"));

        // FILENAME saves under another name, and the work runs in AudioCacheSaver, which shows a
        // foreground notification.
        host.app.startService(new Intent(ACTION + "SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra("com.talveno.lulu.extra.FILENAME", "copy.dat"));
        host.settle();
        assertEquals(List.of("SAVED"), received);
        assertNotNull(shadowOf(host.service(AudioCacheSaver.class)).getLastForegroundNotification());
        // The registry entry for copy.dat is cleared so the LOAD_CACHE below must read the file.
        AudioCacheService.putCache("copy.dat", null);
        host.app.startService(new Intent(ACTION + "LOAD_CACHE", null, host.app, AudioCacheService.class)
                .putExtra("com.talveno.lulu.extra.FILENAME", "copy.dat"));
        host.settle();
        assertNotNull(AudioCacheService.getCache("copy.dat"));
        // Only the file name of the path set above is kept in the loaded entry.
        assertEquals("old_city_lights.wav", AudioCacheService.getCache("copy.dat").getItem(REMOTE).fileName);
    }

    @Test
    public void theSyncTaskMarksAnEntryWhoseFileVanished() throws Exception {
        openScreen();
        start("DOWNLOAD", REMOTE);
        assertTrue(cache.isDownloaded(REMOTE));
        // The file is deleted outside the cache, and restarting the screen through Start.step lets
        // the sync mark the entry as not downloaded.
        assertTrue(new File(cache.getPath(REMOTE)).delete());
        controller = Start.step(host, controller, "restart");
        assertFalse(cache.isDownloaded(REMOTE));
    }
}
