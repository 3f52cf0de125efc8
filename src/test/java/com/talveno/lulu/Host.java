package com.talveno.lulu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import standin.StandInServer;

/**
 * Does the system's and the device's part for the app under Robolectric. The system's: each
 * service is created once and handed every intent that the app starts, the bound services'
 * binders go to bindService, and queued work (main looper, the services' worker threads,
 * background tasks) runs until nothing is left. The device's: external storage is mounted, and the
 * media player and metadata retriever know the shipped tracks from the tracks themselves (length
 * and tags read from each WAV file, bundled or fetched from the stand-in server; live streams
 * reachable or not).
 */
final class Host {
    /**
     * System property that holds the server's closer across test sandboxes.
     */
    private static final String SERVER = "lulu.standin.server";

    final Application app = RuntimeEnvironment.getApplication();
    private final PausedExecutorService tasks = new PausedExecutorService();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final Map<Long, String> assetsByOffset = new HashMap<>();
    /**
     * Rises with each delivered intent, as the system's start ids do.
     */
    private int startId;
    /**
     * Robolectric lists a bound intent among the started ones too; these are only ever bound, and a
     * play intent that is started and then bound is the same object twice in a row.
     */
    private final Intent[] bindOnly = {new Intent("com.talveno.lulu.audio.action.START", null, app, AudioService.class),
            new Intent(app, AudioCacheService.class)};
    /**
     * Used to skip the second copy of a play intent that is started and then bound.
     */
    private Intent lastStarted;

    Host() throws Exception {
        if (!System.getProperties().containsKey(SERVER)) {
            // Kept as a java.lang type, so that every test sandbox of this run sees the same server.
            System.getProperties().put(SERVER, (AutoCloseable) StandInServer.start(StandInServer.PORT)::stop);
        }
        // A new process: the app's static registries start empty.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        Audio437144_PlaylistManager.setCurrentPlaylist(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // Robolectric names an asset's data source by descriptor and offset. Mapping the offset to
        // "asset:<name>" lets the media registered under that name be found.
        DataSource.setFileDescriptorTransform((fd, offset) -> assetsByOffset.getOrDefault(offset, fd + "@" + offset));
        registerMedia();
        // The intents that the screen binds with: the player's start and play, the cache's own.
        for (Intent intent : new Intent[]{bindOnly[0], bindOnly[1],
                new Intent("com.talveno.lulu.audio.action.PLAY", null, app, AudioService.class)}) {
            // The same instance that settle later hands started intents to.
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                    service.onBind(intent));
        }
    }

    /** Until the next Host starts it again. */
    static void stopServer() throws Exception {
        AutoCloseable server = (AutoCloseable) System.getProperties().remove(SERVER);
        if (server != null) {
            server.close();
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /** Delivers the started services and runs queued work until nothing is left. */
    void settle() {
        Looper main = Looper.getMainLooper();
        // Capped at 200 rounds, so work that keeps queueing more work ends the loop instead of
        // spinning; settle then returns quietly.
        for (int round = 0; round < 200; round++) {
            shadowOf(main).idle();
            boolean worked = false;
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; worked = true) {
                // Skipped intents still count as work for this round.
                if (intent == lastStarted || intent.filterEquals(bindOnly[0]) || intent.filterEquals(bindOnly[1])) {
                    continue;
                }
                lastStarted = intent;
                try {
                    service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                            .onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            // The services' worker threads have their own loopers, so they are idled too.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != main) {
                    shadowOf(looper).idle();
                }
            }
            // Background tasks wait on the paused executor until they are run here.
            worked |= tasks.runAll() > 0;
            // Stops only after a round that did nothing, with the main looper still idle: workers
            // may have posted to it.
            if (!worked && shadowOf(main).isIdle()) {
                return;
            }
        }
    }

    /** Lets time pass in steps of a tenth of a second, settling after each. */
    void advance(long millis) {
        // For example, 250 ms runs as steps of 100, 100 and 50.
        for (long passed = 0; passed < millis; passed += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, millis - passed)));
            settle();
        }
    }

    /** What the device's player and retriever know of each shipped track, as it can reach them now. */
    void registerMedia() throws IOException {
        String folder = "Audio437144/playlist_862159_367906_437144";
        String[] files = app.getResources().getStringArray(R.array.Audio437144_track_files);
        String[] types = app.getResources().getStringArray(R.array.Audio437144_track_types);
        for (int n = 0; n < files.length; n++) {
            String source = files[n];
            byte[] content;
            try {
                // A colon marks a URL; anything else is an asset name in the playlist folder.
                if (source.contains(":")) {
                    // A live stream never ends, so reading one buffer is enough to prove it
                    // reachable.
                    content = read(new URL(source).openStream(), "stream".equals(types[n]) ? 1 : Integer.MAX_VALUE);
                } else {
                    AssetFileDescriptor fd = app.getAssets().openFd(folder + "/" + source);
                    assetsByOffset.put(fd.getStartOffset(), "asset:" + source);
                    fd.close();
                    content = read(app.getAssets().open(folder + "/" + source), Integer.MAX_VALUE);
                    source = "asset:" + source;
                }
            } catch (IOException e) {
                // An unreachable source makes the player and the retriever throw for it, as on a
                // device.
                ShadowMediaPlayer.addException(DataSource.toDataSource(source), e);
                ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(source), new IllegalArgumentException(e));
                continue;
            }
            if ("stream".equals(types[n])) {
                // A live stream has no length and never ends.
                ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(-1, 0);
                // An event past any offset keeps playback from ever completing.
                live.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), live);
            } else {
                registerWav(source, content);
            }
        }
    }

    private static byte[] read(InputStream stream, int limit) throws IOException {
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // The limit is checked before each read, so the result can overshoot it by up to one
            // buffer.
            while (out.size() < limit && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }

    /** Length from the WAV's format and data chunks, tags from its INFO list. */
    private static void registerWav(String source, byte[] wav) {
        ByteBuffer in = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        Map<String, Integer> keys = Map.of("INAM", MediaMetadataRetriever.METADATA_KEY_TITLE,
                "IART", MediaMetadataRetriever.METADATA_KEY_ARTIST, "IPRD", MediaMetadataRetriever.METADATA_KEY_ALBUM,
                "ICRD", MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Starts at 1 so that a data chunk before any fmt chunk cannot divide by zero.
        int byteRate = 1;
        int duration = 0;
        // Skips the RIFF header: "RIFF", the size, then "WAVE".
        in.position(12);
        while (in.remaining() >= 8) {
            String id = chunkId(in);
            int size = in.getInt();
            // Chunks are padded to even length: size 7 puts the next chunk 8 bytes on.
            int next = in.position() + size + size % 2;
            if (id.equals("fmt ")) {
                // The byte rate sits after the format tag (2 bytes), the channels (2) and the
                // sample rate (4).
                byteRate = in.getInt(in.position() + 8);
            } else if (id.equals("data")) {
                // For example, 176400 data bytes at 44100 bytes/s give 4000 ms. The long product
                // avoids int overflow.
                duration = (int) (size * 1000L / byteRate);
            } else if (id.equals("LIST") && chunkId(in).equals("INFO")) {
                while (in.position() < next) {
                    String tag = chunkId(in);
                    int length = in.getInt();
                    // NULs are stripped, since INFO strings end with a terminator and may be
                    // padded.
                    String value = new String(wav, in.position(), length, StandardCharsets.UTF_8).replace("\0", "");
                    if (keys.containsKey(tag)) {
                        ShadowMediaMetadataRetriever.addMetadata(source, keys.get(tag), value);
                    }
                    in.position(in.position() + length + length % 2);
                }
            }
            in.position(next);
        }
        // Duration stays 0 when the file has no data chunk.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(duration));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    private static String chunkId(ByteBuffer in) {
        byte[] id = new byte[4];
        in.get(id);
        return new String(id, StandardCharsets.US_ASCII);
    }
}
