/*
 * Runs queued download requests one after another on the service's worker thread. Each request
 * copies FROM_URI over HTTP into TO_PATH plus ".part" and renames it onto TO_PATH when done,
 * sending local broadcasts that carry the request's extras at each stage. CANCEL intents are
 * caught in onStartCommand on the main thread and stored per address with their time in
 * cancelTimes. The worker polls that map before connecting and before each read. A cancel stops
 * only requests whose TIMESTAMP is not later than the cancel's time, so a download asked for after
 * it still runs.
 */
package com.talveno.lulu;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and reports with local
 * broadcasts (DOWNLOADING, PROGRESS with byte counts, DOWNLOADED, CANCELLED, ERROR with a message)
 * that carry the request's extras back. A CANCEL for an address stops its downloads that were asked
 * for before it, running or queued.
 */
public class FileDownloader extends IntentService {
    /**
     * Prefix of the action and broadcast names; EXTRA prefixes every extra key this service reads
     * or writes.
     */
    private static final String PREFIX = "com.talveno.lulu.FileDownloader.";
    private static final String EXTRA = "com.talveno.lulu.extra.";
    /**
     * Minimum gap between PROGRESS broadcasts, so a fast download does not flood its receivers.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500L;

    /** The time of the last cancel request for each address. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here, on the calling thread, so that it reaches a download already running.
        if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            String url = intent.getStringExtra(EXTRA + "FROM_URI");
            if (url != null) {
                // A cancel without TIMESTAMP takes the current time, which stops every download of
                // that address stamped up to now.
                cancelTimes.put(url, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The cancel intent still goes on to the queue, where onHandleIntent drops it because it
        // has an action.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String url, long timestamp) {
        Long cancelTime = cancelTimes.get(url);
        // Example: a request stamped 1000 and a cancel at 1500 give true, while a request stamped
        // 2000 goes ahead. A request without TIMESTAMP counts as 0, so any cancel of its address
        // stops it.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void send(String name, Intent request) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all of the request's extras lets receivers tell which download a broadcast is
        // about.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Only intents without an action are downloads; CANCEL was already recorded in
        // onStartCommand.
        if (request == null || request.getAction() != null) {
            return;
        }
        String url = request.getStringExtra(EXTRA + "FROM_URI");
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        long timestamp = request.getLongExtra(EXTRA + "TIMESTAMP", 0L);
        if (url == null || toPath == null) {
            send("ERROR", request.putExtra(EXTRA + "ERROR_MESSAGE", "Nothing to download"));
            return;
        }
        File target = new File(toPath);
        File partial = new File(toPath + ".part");
        HttpURLConnection connection = null;
        // Checked before connecting, so a queued request cancelled while it waited makes no
        // network call and ends as CANCELLED.
        boolean cancelled = isCancelled(url, timestamp);
        try {
            if (!cancelled) {
                if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
                    throw new IOException(toPath + " already exists");
                }
                connection = (HttpURLConnection) new URL(url).openConnection();
                String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException(url + " answered " + code);
                }
                String type = connection.getContentType();
                List<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (type != null && refused != null) {
                    for (String refusedType : refused) {
                        // Prefix match on the lowercased type, so a refused entry "text/" also
                        // rejects "text/html; charset=utf-8"; refused entries must themselves be
                        // lowercase to match.
                        if (type.toLowerCase(Locale.US).startsWith(refusedType)) {
                            throw new IOException(url + " is " + type + ", not audio");
                        }
                    }
                }
                // This is -1 when the server sends no length, and it is passed on unchanged as
                // TOTAL_BYTES.
                long total = connection.getContentLengthLong();
                send("DOWNLOADING", request);
                target.getParentFile().mkdirs();
                // Writing into the .part file keeps TO_PATH from ever holding a half-finished
                // download.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    // Starting at 0 makes the first chunk send a PROGRESS broadcast at once.
                    long lastReport = 0;
                    int count;
                    // The cancel check comes first, so a cancel stops the loop before another
                    // read, and cancelled keeps its last value for the steps after the loop.
                    while (!(cancelled = isCancelled(url, timestamp)) && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        done += count;
                        long now = System.currentTimeMillis();
                        if (now - lastReport >= PROGRESS_INTERVAL_MILLIS) {
                            lastReport = now;
                            send("PROGRESS", new Intent(request).putExtra(EXTRA + "PROGRESS_BYTES", done)
                                    .putExtra(EXTRA + "TOTAL_BYTES", total));
                        }
                    }
                }
            }
            // A cancel and any IOException both delete the .part file, so only a complete download
            // reaches TO_PATH.
            if (cancelled) {
                partial.delete();
                send("CANCELLED", request);
            } else if (partial.renameTo(target)) {
                send("DOWNLOADED", request);
            } else {
                throw new IOException("Unable to write " + toPath);
            }
        } catch (IOException e) {
            partial.delete();
            send("ERROR", request.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
