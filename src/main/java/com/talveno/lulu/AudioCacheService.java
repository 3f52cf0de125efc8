/*
 * Keeps a map of audio items (URL to local path and status) for the cache file named by
 * currentFile, and runs the work around it as a service. It hands downloads to FileDownloader and
 * loads and saves maps through the AudioCacheLoader and AudioCacheSaver services, matched by file
 * name, with maps shared by name through a static registry. Results come back as local broadcasts
 * to four inner receivers, which update the map and rebroadcast AudioCache events. While downloads
 * are counted the service runs in the foreground with a progress notification. When the count
 * falls to zero it saves the map if its touch time is newer than its last save, then leaves the
 * foreground.
 */
package com.talveno.lulu;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service, taking action intents in onStartCommand, and as a bound one,
 * where onBind wraps this instance in a ServiceBinder so clients call the AudioCacheController
 * methods directly.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Boolean extra on SAVE_CACHE: when true, the save is requested only if isChanged() reports
     * edits since the last confirmed save.
     */
    private static final String ONLY_IF_CHANGED = "com.talveno.lulu.extra.ONLY_IF_CHANGED";

    /**
     * The four receivers are null until onCreate registers them and null again after onDestroy
     * unregisters them; onCreate's null checks keep a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Sent with every download as AUDIO_CACHE_FILENAME, so the receiver can tell results for this
     * map from results for another cache file. Starts as "" so the equals tests never meet null.
     */
    String currentFile = "";
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads begun by download() that have not yet ended. The service stays in the foreground
     * while this is above zero, and each decrement clamps it at zero.
     */
    private int activeDownloads;
    /**
     * URLs handed to FileDownloader and not yet finished. Created lazily and set back to null once
     * emptied, so null means nothing is pending. download() checks it to skip duplicates, and the
     * receivers check it to decide whether a result lowers activeDownloads.
     */
    private Set<String> pendingUrls;
    /**
     * isChanged compares these two times. Any status change or load moves lastTouchTime forward,
     * and each confirmed save moves lastSavedTime to savingTime, when that save started, so that a
     * change made while it ran is still saved later.
     */
    private long lastTouchTime;
    private long lastSavedTime;
    private long savingTime;
    /**
     * Name of the save in flight, "" when none (null before onCreate). startSave refuses a second
     * save of this name while it is set, and the saver receiver acts only on broadcasts that carry
     * this name.
     */
    private String savingFile;
    /**
     * Name of the load in flight, "" when none. loadFile skips a request for this name, and the
     * loader's CANCELLED, ERROR and FILE_NOT_FOUND results are handled only when they match it.
     */
    private String loadingFile;
    /**
     * A file to load once the current save ends: each saver result loads it if non-empty, then
     * clears it. loadFile and the LOADED handler clear it when that file is loaded anyway.
     */
    private String pendingFile = "";
    /**
     * Optional second receiver of status changes, called after the broadcast; it is null-checked
     * before each call.
     */
    private StatusListener listener;

    /**
     * Handed to every map that becomes current. A successful delete is broadcast as DELETED; a
     * failure is broadcast as ERROR with a localized message that names the path. onDestroy
     * detaches it.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(String fromUri, String toPath, boolean success) {
            if (success) {
                sendDeleted(fromUri, toPath);
            }
            else {
                String errMessage = getString(R.string.unable_to_delete_file, toPath);
                sendErrorMessage(fromUri, errMessage);
            }
        }
    };

    /**
     * The active map. setCurrent and mergeAndDelete replace it, and onDestroy sets it to null,
     * which is why the public accessors test it for null. This first map has no statusListener
     * until onCreate attaches one.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteCallback);
    /**
     * Registry of maps keyed by cache file name. It is static, so it is shared by every instance
     * in the process and outlives a destroyed service. putCache creates it lazily as a
     * ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Every status change stamps lastTouchTime, which makes isChanged() true, so the next
     * saveIfChanged writes the map.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastTouchTime = System.currentTimeMillis();
            sendStatusChange(key, status);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };
    public AudioCacheService() {
        super();
    }

    /**
     * Returns true when the URL is already pending, already on disk, or handed to FileDownloader.
     * Returns false when the map is null, the URL is empty, or there is no network. Example: with
     * the count at 0, an offline call raises it to 1 and enters the foreground, then the exit at
     * the bottom lowers it back to 0, saves if changed, leaves the foreground and returns false.
     */
    @Override
    public boolean download(String url, boolean overwrite, boolean play, PendingIntent playIntent) {
        // Don't download duplicates
        if (isPending(url)) {
            return true;
        }

        // Run as a foreground service while downloading
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // The count and the foreground state are set before any of the checks below. That way the
        // notification is already up before FileDownloader starts. Paths that queue nothing lower
        // the count again.
        activeDownloads++;
        // The same notification id is used later by the PROGRESS handler, so progress updates
        // replace this notification in place.
        startForeground(R.id.audio_download_notification, notification);

        if (cache != null && url != null && url.length() > 0) {
            // With overwrite false and an entry in the map, the existing file is reused if it is
            // still on disk. If the file is gone, control falls through and the URL is downloaded
            // again.
            if (!overwrite && cache.isInCache(url)) {
                String toPath = cache.getPath(url);
                File toFile = new File(toPath);
                if (toFile.exists()) {
                    // Setting READY fires statusListener, which touches the map, so the save that
                    // follows when the count reaches zero writes that status.
                    cache.setStatus(url, CacheItem.CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.talveno.lulu.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.talveno.lulu.extra.FROM_URI", url);
                    intent.putExtra("com.talveno.lulu.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(intent);
                    // This path queues nothing, so it undoes the increment above. If the count
                    // reaches zero the service saves the map and removes the notification.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                    return true;
                }
            }
            // When offline, the status is left unchanged and control drops to the failure exit
            // below.
            if (NetworkChecker.isConnected()) {
                cache.setStatus(url, CacheItem.CacheStatus.QUEUED);
                File dir = new File(cache.getDirectory());
                // The return value of mkdirs is ignored; a directory that already exists leaves it
                // false, which is harmless.
                dir.mkdirs();
                // A new path is stored before the intent is built, so that TO_PATH below reads the
                // path just set.
                String path = cache.newPath(url);
                cache.setPath(url, path);
                Intent dlIntent = new Intent(this, FileDownloader.class);
                dlIntent.putExtra("com.talveno.lulu.extra.FROM_URI", url);
                dlIntent.putExtra("com.talveno.lulu.extra.TO_PATH", cache.getPath(url));
                dlIntent.putExtra("com.talveno.lulu.extra.ACCEPT_HEADER", "audio/*");
                dlIntent.putExtra("com.talveno.lulu.extra.AUTOPLAY", play);
                // If currentFile changes before the download ends, the result no longer matches
                // this name. The receiver then forwards it to AudioCacheUpdater for the file named
                // here.
                dlIntent.putExtra("com.talveno.lulu.extra.AUDIO_CACHE_FILENAME", currentFile);
                dlIntent.putExtra("com.talveno.lulu.extra.TIMESTAMP", System.currentTimeMillis());
                if (playIntent != null) {
                    dlIntent.putExtra("com.talveno.lulu.extra.AUTOPLAY_INTENT", playIntent);
                }
                // The downloader is always told not to overwrite. The caller's overwrite flag acts
                // only by skipping the reuse check above.
                dlIntent.putExtra("com.talveno.lulu.extra.OVERWRITE", false);
                // Tells the downloader to reject a response served as text/html.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                dlIntent.putStringArrayListExtra("com.talveno.lulu.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(dlIntent);
                // Once the URL is marked pending, its DOWNLOADED, CANCELLED or ERROR broadcast
                // undoes the increment made above.
                addPendingUrl(url);
                return true;
            }
        }
        // Reached when nothing was queued: the map is null, the URL is empty, or there is no
        // network. The increment is undone the same way as on the cache-hit path.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
        return false;
    }

    @Override
    public boolean enqueueDownload(String url) {
        // Queues with no overwrite, no autoplay and no play intent, and returns download()'s
        // result.
        return download(url, false, false, null);
    }

    /**
     * This accessor and those that follow fall back to an empty item, false or "" when the map is
     * null, as it is after onDestroy.
     */
    public CacheItem getItem(String url) {
        return cache != null ? cache.getItem(url) : CacheItem.empty();
    }

    public boolean isDownloaded(String url) {
        return cache != null ? cache.isDownloaded(url) : false;
    }

    public boolean isInCache(String key) {
        return cache != null ? cache.isInCache(key) : false;
    }

    public String getPath(String key) {
        return cache != null ? cache.getPath(key) : "";
    }

    /** The full path of a file in the cache folder. */
    public String getCachePath(String fileName) {
        // Joins the map's directory and the given name. For example, directory "/x/audio" and
        // "a.mp3" give "/x/audio/a.mp3".
        return cache != null ? new File(cache.getDirectory(), fileName).getPath() : "";
    }

    /**
     * Returns true as soon as an online key is found in the map, before any file is removed; the
     * real outcome arrives later as a DELETED or ERROR broadcast. Returns false for an empty key,
     * when offline, or when the key is not in the map. An entry with an empty path returns true
     * and changes nothing.
     */
    public boolean delete(final String key) {
        boolean success = false;
        if (cache != null && key != null && key.length() > 0) {
            if (NetworkChecker.isConnected()) {
                if (cache.isInCache(key)) {
                    final String path = cache.getPath(key);
                    success = true;
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            // key and path are final so that this callback can use them after
                            // delete() has returned.
                            FileDeleter task = new FileDeleter(new FileDeleter.DeleteListener() {
                                @Override
                                public void onFileDeleted(boolean success) {
                                    if (success) {
                                        // A successful delete leaves the entry in the map, marked
                                        // not saved and READY, the same state the missing-file
                                        // branch below sets without any broadcast.
                                        cache.setSaved(key, false);
                                        cache.setStatus(key, CacheItem.CacheStatus.READY);
                                        sendDeleted(key, path);
                                    }
                                    else {
                                        String errMessage = getString(R.string.unable_to_delete_file, path);
                                        sendErrorMessage(key, errMessage);
                                    }
                                }
                            });
                            // The file is deleted in the background; the listener above runs when
                            // the task ends.
                            task.execute(path);
                        }
                        else {
                            cache.setSaved(key, false);
                            cache.setStatus(key, CacheItem.CacheStatus.READY);
                        }
                    }
                }
            }
        }
        return success;
    }

    /**
     * Makes the map registered under file the active one. If none is registered, a new empty map
     * is registered and a load is started. When that load reports LOADED, this method runs again
     * with merge true. If the loader has by then registered its own map under the name, the
     * entries gathered in the empty map are merged into the loader's map, which becomes current.
     */
    void setCurrent(String file, boolean merge) {
        AudioCacheMap c = getCache(file);
        if (c == null) {
            cache = new AudioCacheMap(deleteCallback);
            cache.statusListener = statusListener;
            putCache(file, cache);
            loadFile(file);
        }
        else {
            // Listeners are reattached here because a registered map may have come from the loader
            // or another instance without them.
            c.deleteCallback = deleteCallback;
            c.statusListener = statusListener;

            // Make sure we do not lose any items that we might have downloaded before the
            // map loading process had completed
            if (merge && cache != null && c != cache) {
                // The merge runs into the registered map, from the map that was current; the
                // registered map then becomes current.
                c.mergeFrom(cache);
            }
            cache = c;
        }
        // Set in both branches, so the LOADED broadcast for this file matches currentFile and
        // takes the setCurrent branch in the loader receiver.
        currentFile = file;
    }

    public void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public void setSaved(String key, boolean saved) {
        if (cache != null) {
            cache.setSaved(key, saved);
        }
    }

    /**
     * Returns null for a null or empty key, or before any map has been registered.
     */
    public static AudioCacheMap getCache(String key) {
        if (key != null && key.length() > 0 && caches != null) {
            return caches.get(key);
        }
        return null;
    }

    /**
     * Empty keys are ignored. A null map removes the entry instead of storing it.
     */
    public static void putCache(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (map != null) {
                    caches.put(key, map);
                }
                else {
                    caches.remove(key);
                }
            }
        }
    }

    /**
     * Returns the text after the last '/'; only when there is no '/' does it look for the last
     * '\\'. Example: "/data/audio/a.mp3" gives "a.mp3"; a string with neither separator comes back
     * unchanged, and null gives "".
     */
    private static String fileNameOf(String path) {
        if (path == null) {
            return "";
        }
        int p = path.lastIndexOf('/');
        if (p < 0) {
            p = path.lastIndexOf('\\');
        }
        if (p >= 0) {
            path = path.substring(p + 1);
        }
        return path;
    }

    // Service
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this same instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    /**
     * Sets up everything the other methods assume: the broadcast manager, the notification
     * channel, the map's status listener and the four receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // On API 26 and later, the "audio_cache" channel that getNotificationBuilder uses must
        // exist before its notifications can show. It is low importance, hidden on the lock
        // screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }

        // The shared EMPTY_CACHE is replaced as well, so the listener below is attached to a map
        // of this service's own.
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap(deleteCallback);
        }
        cache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talveno.lulu.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.talveno.lulu.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.talveno.lulu.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.talveno.lulu.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.talveno.lulu.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talveno.lulu.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.talveno.lulu.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.talveno.lulu.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // savingFile and loadingFile get their "" here, when their receivers are
                // registered, not where they are declared.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talveno.lulu.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.talveno.lulu.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.talveno.lulu.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.talveno.lulu.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talveno.lulu.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.talveno.lulu.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.talveno.lulu.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no late broadcast reaches a service that is being
        // torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Because savingFile is cleared before saveIfChanged below, the final save starts even
            // if a save of the same name is still running.
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run while cache is still set, because startSave ignores a null map.
        saveIfChanged();

        // Detaching the listeners stops a map that stays in the static registry from calling back
        // into this destroyed instance.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // Dispatches on the action. Unknown actions, START and SET_ITEM do nothing.
        if (action.equals("com.talveno.lulu.AudioCache.action.START")) {
            // Nothing to do
        }
        else if (action.equals("com.talveno.lulu.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.talveno.lulu.extra.FILENAME");
            // An empty FILENAME falls back to currentFile. If both are empty, the guards in
            // saveFile and loadFile turn the request into a no-op.
            if (fileName == null || fileName.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    fileName = currentFile;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra(ONLY_IF_CHANGED, false);
            // With ONLY_IF_CHANGED absent or false, a save is always requested, still subject to
            // startSave's check for a save already in flight.
            if (!onlyIfChanged || isChanged()) {
                saveFile(fileName);
            }
        }
        else if (action.equals("com.talveno.lulu.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.talveno.lulu.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    fileName = currentFile;
                }
            }
            loadFile(fileName);
        }
        else if (action.equals("com.talveno.lulu.AudioCache.action.SET_ITEM")) {
            // Not handled
        }
        else if (action.equals("com.talveno.lulu.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.talveno.lulu.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.talveno.lulu.extra.OVERWRITE", false);
            boolean play = intent.getBooleanExtra("com.talveno.lulu.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("com.talveno.lulu.extra.AUTOPLAY_INTENT");
            // Started requests use the same download() as bound clients; the result is not
            // reported back.
            download(url, overwrite, play, playIntent);
        }
        else if (action.equals("com.talveno.lulu.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.talveno.lulu.extra.FROM_URI");
            delete(url);
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated unless start
        // requests are still waiting to be delivered.
        return START_NOT_STICKY;
    }

    // FileDownloaderReceiver
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.talveno.lulu.extra.AUDIO_CACHE_FILENAME");
            boolean fromThisAudioCache = (fileName != null && fileName.equals(currentFile));
            if ("com.talveno.lulu.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.talveno.lulu.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (fromThisAudioCache || cache.isDownloaded(url)) {
                        String toPath = intent.getStringExtra("com.talveno.lulu.extra.TO_PATH");
                        cache.setStatus(url, CacheItem.CacheStatus.DOWNLOADING);
                        // pendingUrls is a set, so marking a URL that download() already added
                        // changes nothing.
                        addPendingUrl(url);
                        sendDownloading(url, toPath);
                    }
                }
            }
            if ("com.talveno.lulu.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.talveno.lulu.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromThisAudioCache || cache.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra("com.talveno.lulu.extra.TO_PATH");
                        // setStatus fires statusListener and touches the map, so the save that
                        // runs when the count reaches zero includes this download.
                        cache.setSaved(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.talveno.lulu.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.talveno.lulu.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    // A cancelled play intent throws CanceledException, which is
                                    // ignored: the file stays downloaded and simply does not play.
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the URL is removed from pendingUrls below; once removed,
                        // isPending would always be false.
                        boolean isPending = fromThisAudioCache || isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        sendDownloaded(fromUri, toPath);
                        // Example: two queued downloads put the count at 2. The first DOWNLOADED
                        // lowers it to 1 and the notification stays. The second lowers it to 0,
                        // starts a save if the map changed, and stopForeground(true) removes the
                        // notification.
                        if (isPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache file is recorded in that file by
                    // AudioCacheUpdater. The original extras are copied, then the file name, key
                    // and path are set. The updater's results come back to
                    // AudioCacheUpdaterReceiver. This also runs when the block above already
                    // handled the URL through isDownloaded.
                    if (!fromThisAudioCache) {
                        String toPath = intent.getStringExtra("com.talveno.lulu.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            // Record the download in the audio cache file it belongs to
                            Intent updaterIntent = new Intent("com.talveno.lulu.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.talveno.lulu.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.talveno.lulu.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.talveno.lulu.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.talveno.lulu.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.talveno.lulu.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (fromThisAudioCache || cache.isDownloaded(url)) {
                        // Byte counts arrive as longs and are narrowed to int for the
                        // notification's progress bar.
                        long progress = intent.getLongExtra("com.talveno.lulu.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.talveno.lulu.extra.TOTAL_BYTES", 0);
                        String name = "";
                        String toPath = intent.getStringExtra("com.talveno.lulu.extra.TO_PATH");
                        if (toPath != null) {
                            name = fileNameOf(toPath);
                        }
                        // The builder is shared, so the progress set here stays on it; download()
                        // later resets only the content text.
                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.talveno.lulu.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.talveno.lulu.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (fromThisAudioCache || cache.isDownloaded(url)) {
                        // Status is recorded for any matching URL, but the count is lowered only
                        // for a URL this service is tracking.
                        cache.setStatus(url, CacheItem.CacheStatus.CANCELLED);
                        if (fromThisAudioCache || isPending(url)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.talveno.lulu.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.talveno.lulu.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (fromThisAudioCache || cache.isDownloaded(url)) {
                        cache.setStatus(url, CacheItem.CacheStatus.ERROR);
                        // A message from the downloader is rebroadcast in the FILE extra. Without
                        // one, sendError sends an empty FILE.
                        String errorMessage = intent.getStringExtra("com.talveno.lulu.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.talveno.lulu.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.talveno.lulu.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            sendError();
                        }
                        if (fromThisAudioCache || isPending(url)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    // AudioCacheSaverReceiver
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talveno.lulu.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.talveno.lulu.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    lastSavedTime = savingTime;
                    sendSaved(fileName);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.talveno.lulu.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.talveno.lulu.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // A cancelled save leaves lastSavedTime as it was, so isChanged stays true and
                    // the next saveIfChanged tries again.
                    sendCancelled(fileName);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.talveno.lulu.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.talveno.lulu.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // A failed save does not move lastSavedTime either, so the map is still
                    // treated as unsaved.
                    sendError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    // AudioCacheLoaderReceiver
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talveno.lulu.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.talveno.lulu.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.talveno.lulu.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        if (mergeAndDelete(fileName)) {
                            // The merged map is stamped as touched, so the next saveIfChanged
                            // writes it under currentFile.
                            lastTouchTime = System.currentTimeMillis();
                            sendLoaded(fileName);
                        }
                    }
                    else {
                        if (fileName.equals(currentFile)) {
                            // currentFile already equals fileName, so this swaps in the map the
                            // loader registered and merges in the entries gathered in the
                            // meantime.
                            setCurrent(fileName, true);
                            // Skip loading pending file, if any
                            if (fileName.equals(pendingFile)) {
                                pendingFile = "";
                            }
                            // Touched so the merged result counts as changed and is saved later.
                            lastTouchTime = System.currentTimeMillis();
                            sendLoaded(fileName);
                            loadingFile = "";
                        }
                        else if (fileName.equals(loadingFile)) {
                            // Another file's map stays in the registry, where the loader put it.
                            sendLoaded(fileName);
                            loadingFile = "";
                        }
                    }
                }
            }
            else if ("com.talveno.lulu.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.talveno.lulu.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    sendCancelled(fileName);
                    loadingFile = "";
                }
            }
            else if ("com.talveno.lulu.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.talveno.lulu.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.talveno.lulu.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are ignored here, so they produce no ERROR broadcast.
                if (!merge && fileName != null && fileName.equals(loadingFile)) {
                    sendError();
                    loadingFile = "";
                }
            }
            else if ("com.talveno.lulu.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.talveno.lulu.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.talveno.lulu.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    // A merge source that does not exist is recorded as not found, so wasNotFound
                    // reports true for it later. No broadcast is sent.
                    markNotFound(AudioCacheService.this, fileName);
                }
                else {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        sendError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    // AudioCacheUpdaterReceiver
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talveno.lulu.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.talveno.lulu.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.talveno.lulu.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.talveno.lulu.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.talveno.lulu.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Read before the key is removed from pendingUrls.
                    boolean isPending = isPending(key);
                    if (isPending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        sendDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        // A key this service is not tracking still gets a DOWNLOADED broadcast,
                        // but the count is left alone.
                        sendDownloaded(key, path);
                    }
                }
            }
            else if ("com.talveno.lulu.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.talveno.lulu.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.talveno.lulu.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.talveno.lulu.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves under currentFile only when touched since the last confirmed save. This is a no-op if
     * currentFile is empty, the map is null, or a save of that name is already running.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            startSave(currentFile, cache);
        }
    }

    /**
     * Ignores empty names and a name already loading. loadingFile is set before the loader starts,
     * so a second request for that name is skipped. The request carries no MERGE_AND_DELETE extra.
     */
    void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.talveno.lulu.extra.FILENAME", fileName);
            loadingFile = fileName;
            startService(intent);
            if (fileName.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Saves without the isChanged check.
     */
    void saveFile(String fileName) {
        startSave(fileName, cache);
    }

    /**
     * The saver intent carries only the name, so the map is registered under that name first.
     * savingTime records when the save began, for the SAVED handler. ContextCompat starts the
     * saver as a foreground service on API 26 and later, and as a plain service before.
     */
    private void startSave(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(fileName, map);
            intent.putExtra("com.talveno.lulu.extra.FILENAME", fileName);
            savingFile = fileName;
            savingTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Requires a name other than currentFile that has a registered map; otherwise it returns
     * false. Example: with currentFile "b" and map B current, merging "a" puts B's entries into
     * map A. A becomes current and is registered under "b", the stored file for "a" is deleted in
     * the background, "a" is marked not found and dropped from the registry, and the method
     * returns true.
     */
    private boolean mergeAndDelete(String fromFile) {
        boolean success = false;
        if (fromFile != null && fromFile.length() > 0 && !fromFile.equals(currentFile)) {
            AudioCacheMap map = getCache(fromFile);
            if (map != null) {
                if (map != null) {
                    map.deleteCallback = deleteCallback;
                    map.statusListener = statusListener;
                    if (map != cache && cache != null) {
                        map.mergeFrom(cache);
                    }
                    cache = map;
                    putCache(currentFile, cache);
                }
                // getFileStreamPath resolves the name inside the app's private files directory.
                File file = getFileStreamPath(fromFile);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    FileDeleter task = new FileDeleter(new FileDeleter.DeleteListener() {
                        @Override
                        public void onFileDeleted(boolean success) {
                            // success not used here, we don't care
                        }
                    });
                    task.execute(path);
                }
                markNotFound(this, fromFile);
                if (fromFile != null && fromFile.length() > 0) {
                    if (caches != null) {
                        caches.remove(fromFile);
                    }
                }
                success = true;
            }
        }
        return success;
    }

    /**
     * Reads the "notfound_" flag for this name from the "AudioCacheService" preferences; an empty
     * name gives false.
     */
    static boolean wasNotFound(Context context, String fileName) {
        boolean notFound = false;
        if (fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return notFound;
    }

    /**
     * Sets the flag that wasNotFound reads. apply() saves it in the background. No method shown
     * clears it.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The comparison is strict, so equal times count as unchanged. Example: touch 1500 and saved
     * 1000 gives true; both 1000 gives false.
     */
    private boolean isChanged() {
        return lastTouchTime > lastSavedTime;
    }

    /**
     * Creates the set lazily, because the receivers null it out whenever it empties.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * Null-safe for both the set and the URL.
     */
    final boolean isPending(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * Built once and reused for every notification. It is ongoing, alerts only once so progress
     * updates stay silent, and uses the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The status is sent as its enum name, and the key travels in the FILE extra.
     */
    private void sendStatusChange(String key, CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.talveno.lulu.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talveno.lulu.extra.STATUS", status.name());
        intent.putExtra("com.talveno.lulu.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Download results and deletions share the FROM_URI and TO_PATH extras.
     */
    void sendDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.talveno.lulu.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talveno.lulu.extra.FROM_URI", url);
        intent.putExtra("com.talveno.lulu.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    void sendDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.talveno.lulu.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talveno.lulu.extra.FROM_URI", url);
        intent.putExtra("com.talveno.lulu.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloading(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.talveno.lulu.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talveno.lulu.extra.FROM_URI", url);
        intent.putExtra("com.talveno.lulu.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Cancelled and loaded notices carry the cache file name in FILENAME.
     */
    void sendCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.talveno.lulu.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talveno.lulu.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    void sendLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.talveno.lulu.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talveno.lulu.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    void sendSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.talveno.lulu.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talveno.lulu.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error with an empty FILE extra and no message.
     */
    void sendError() {
        Intent intent = new Intent();
        intent.setAction("com.talveno.lulu.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talveno.lulu.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike sendError, this puts the message in ERROR_MESSAGE and the key in FILE.
     */
    void sendErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.talveno.lulu.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talveno.lulu.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.talveno.lulu.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }
}
