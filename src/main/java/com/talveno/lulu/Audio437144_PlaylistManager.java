/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports the outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in private shared preferences, so the static queries can read the status from any
 * context. The loaded or expanded playlist is kept in a static field that expand and save read, so
 * a load or setCurrentPlaylist must come first. Cancellation arrives through onStartCommand on the
 * main thread. It flags the volatile fields, and the worker checks them after its long steps.
 */
package com.talveno.lulu;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio437144_PlaylistManager extends IntentService
{

    /**
     * The field is static, so it outlives the service instance; only onHandleIntent and
     * setCurrentPlaylist replace it.
     */
    private static Playlist currentPlaylist;
    /**
     * These are volatile because onStartCommand and onDestroy, on the main thread, mark these
     * in-flight objects cancelled while the worker thread is using them.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.Expander expander;
    private volatile PlaylistStatus status;
    /**
     * Only a CANCEL start command sets this, and it is never reset on this instance, so later LOAD
     * and EXPAND requests in the same instance end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * This is set in onCreate, which runs before any onHandleIntent call, so the broadcast paths
     * can rely on it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio437144_PlaylistManager()
    {
        super("Audio437144_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent("com.talveno.lulu.Audio437144.PlaylistManager.action.LOAD", null, context, Audio437144_PlaylistManager.class);
        intent.putExtra("com.talveno.lulu.PlaylistManager.extra.FILENAME", fileName);
        // A maximum age of 0 turns off the staleness check in loadPlaylist; an intent without this
        // extra would get one day instead.
        intent.putExtra("com.talveno.lulu.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads fileName into a fresh PlaylistFile and returns a Playlist only when the read finished,
     * was not cancelled and is not too old. Otherwise it returns null, with the status set to
     * STALE, ERROR_LOADING or NOT_FOUND, or left as it was after a cancelled read.
     */
    private Playlist loadPlaylist(String fileName, long maxAge)
    {
        playlistFile = new Playlist.PlaylistFile();
        Playlist.PlaylistFile file = playlistFile;
        Playlist playlist = null;
        if (file != null)
        {
            PlaylistStatus result;
            try
            {
                // The time is captured before the read, so the measured age does not include how
                // long the load itself takes.
                long now = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                if (!playlistFile.isCancelled() && playlistFile.state != Playlist.PlaylistFile.State.FAILED)
                {
                    long age = now - playlistFile.timestamp;
                    // A non-positive maximum age disables the staleness check.
                    if (maxAge > 0L && (age < 0L || age > maxAge))
                    {
                        // Example: with maxAge 86400000, a timestamp 90000000 ms old is stale, and
                        // so is a timestamp in the future, which gives a negative age.
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = new Playlist(playlistFile, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before onHandleIntent sends
                    // the PLAYLIST_LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                // A cancelled read returns null without changing the status; a failed one is an
                // error.
                if (playlistFile.state == Playlist.PlaylistFile.State.FAILED)
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            catch (FileNotFoundException e)
            {
                result = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                result = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(result);
        }
        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.talveno.lulu.Audio437144.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getActionPrefix()
    {
        return "com.talveno.lulu.Audio437144.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to a private app file and broadcasts PLAYLIST_SAVED with the file name.
     * A null playlist, a null or empty name, or an IOException instead ends in ERROR_SAVING and an
     * ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if (playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null)
                return;
            try
            {
                Playlist.PlaylistFile file = playlistFile;
                file.state = Playlist.PlaylistFile.State.WRITING;
                DataOutputStream out = null;
                try
                {
                    // openFileOutput with MODE_PRIVATE replaces any existing file of that name.
                    out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
                    file.write(out);
                    file.state = Playlist.PlaylistFile.State.WRITTEN;
                }
                catch (IOException e)
                {
                    // The file is marked FAILED before rethrowing, and the outer catch then falls
                    // through to ERROR_SAVING.
                    file.state = Playlist.PlaylistFile.State.FAILED;
                    throw e;
                }
                finally
                {
                    // Flush and close run even after a failed write, and close even after a
                    // failed flush; an exception thrown here replaces the original one.
                    if (out != null)
                    {
                        try
                        {
                            out.flush();
                        }
                        finally
                        {
                            out.close();
                        }
                    }
                }
                // This is reached only when the write, flush and close all succeeded.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.talveno.lulu.Audio437144.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.talveno.lulu.PlaylistManager.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates the in-memory status that broadcasts use and persists it with a synchronous commit,
     * so a getStatus call right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences("com.talveno.lulu.Audio437144.PlaylistManager", MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The ERROR broadcast carries the current status name, which every caller sets just before;
     * the file name and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.talveno.lulu.Audio437144.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.talveno.lulu.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            intent.putExtra("com.talveno.lulu.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            intent.putExtra("com.talveno.lulu.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A read or write in progress is marked cancelled unless the status is SAVING, so a save
        // keeps its own file state.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.state == Playlist.PlaylistFile.State.READING || playlistFile.state == Playlist.PlaylistFile.State.WRITING))
            playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        // Only an expander that is still pending or running is cancelled.
        if (expander != null && (expander.state == Playlist.Expander.State.PENDING || expander.state == Playlist.Expander.State.RUNNING))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Handles one queued intent on the worker thread, with the action string choosing load, expand
     * or save. A CANCEL that reaches here does nothing, because onStartCommand already acted on
     * it.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        String action = intent.getAction();
        if ("com.talveno.lulu.Audio437144.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.talveno.lulu.PlaylistManager.extra.FILENAME");
            // The one-day default applies only when the sender left out the extra;
            // createLoadIntent always sets 0.
            long maxAge = intent.getLongExtra("com.talveno.lulu.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (fileName == null || "".equals(fileName))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            Playlist loaded = loadPlaylist(fileName, maxAge);
            // Any cancellation flag turns the result into CANCELLED_LOADING even when a playlist
            // was read. This includes an expander left cancelled by an earlier EXPAND in the same
            // instance.
            if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled()))
            {
                if (loaded != null)
                {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.talveno.lulu.Audio437144.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    // currentPlaylist is replaced before the broadcast, so receivers calling
                    // getCurrentPlaylist already see the new playlist.
                    currentPlaylist = loaded;
                    loadedIntent.putExtra("com.talveno.lulu.PlaylistManager.extra.FILENAME", fileName);
                    loadedIntent.putExtra("com.talveno.lulu.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                    return;
                } else
                {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.talveno.lulu.Audio437144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    // The status sent here is whatever loadPlaylist set, such as STALE or
                    // NOT_FOUND.
                    notLoadedIntent.putExtra("com.talveno.lulu.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.talveno.lulu.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
            } else
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
        }
        if ("com.talveno.lulu.Audio437144.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if (playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            // All four ids must name string-array resources; 0, the default for a missing extra,
            // is not a valid resource id, and getStringArray throws for it.
            int filesResId = intent.getIntExtra("com.talveno.lulu.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.talveno.lulu.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.talveno.lulu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.talveno.lulu.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String fileName = intent.getStringExtra("com.talveno.lulu.PlaylistManager.extra.FILENAME");
            boolean saveAfterExpanding;
            // A null file name passes this check, so saving can still be requested; savePlaylist
            // then rejects the null name with ERROR_SAVING.
            if (!"".equals(fileName))
                saveAfterExpanding = intent.getBooleanExtra("com.talveno.lulu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            else
                saveAfterExpanding = false;
            Playlist expanded;
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else
            if (playlist != null)
            {
                Resources resources = getResources();
                if (resources != null)
                {
                    // The expander is kept in the field so that CANCEL and onDestroy can reach it
                    // while the expansion runs.
                    expander = new Playlist.Expander(playlist.id, playlist.title);
                    if (expander != null)
                    {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.Expander playlistExpander = expander;
                        // The expander copies the playlist's artist, album, genre and year so the
                        // built playlist carries the same metadata.
                        playlistExpander.artist = playlist.artist;
                        playlistExpander.album = playlist.album;
                        playlistExpander.genre = playlist.genre;
                        playlistExpander.year = playlist.year;
                        expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    } else
                    {
                        expanded = null;
                    }
                } else
                {
                    expanded = null;
                }
            } else
            {
                expanded = null;
            }
            // This check runs after expand returns, so a cancel during the expansion wins over its
            // result.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expanded != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the playlist as it was before expansion; currentPlaylist
                // switches to the expanded one only below.
                AudioService.onPlaylistExpanded(playlist);
                if (expanded != null)
                {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.talveno.lulu.Audio437144.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = expanded;
                    expandedIntent.putExtra("com.talveno.lulu.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }
                // Saving runs in the same request, so the status moves on from EXPANDED to SAVING
                // and then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding)
                {
                    savePlaylist(expanded, fileName);
                    return;
                }
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }
        if ("com.talveno.lulu.Audio437144.PlaylistManager.action.SAVE".equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds; if nothing has been loaded, this ends in
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.talveno.lulu.PlaylistManager.extra.FILENAME"));
            return;
        }
        "com.talveno.lulu.Audio437144.PlaylistManager.action.CANCEL".equals(action);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
        // the request in progress instead of waiting its turn. The intent is still passed to super
        // afterwards.
        if (intent != null && "com.talveno.lulu.Audio437144.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistFile != null)
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            if (expander != null)
                expander.cancel();
            // stopSelf ends the service, which leads to onDestroy and its own cancellation of
            // in-flight work.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
