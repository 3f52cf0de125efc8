package com.talveno.lulu;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * The player: plays the tracks of its playlist with MediaPlayer (bundled files from the playlist's
 * asset folder, remote files and live streams by address), moves on at the end of a track by the
 * repeat mode and the play order, and reports its state, track and errors as local broadcasts.
 * Screens bind it and send it the actions below.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    enum State { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.talveno.lulu.audio.action.";
    private static final String BROADCAST = "com.talveno.lulu.broadcast.";
    private static final String EXTRA = "com.talveno.lulu.extra.";

    /** The running player, for the playlist manager's static calls. */
    private static WeakReference<AudioService> running = new WeakReference<>(null);

    /**
     * onPlaylistLoaded may be called from any thread; its play is posted here to run on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private State state = State.Stopped;
    private Playlist playlist;
    private boolean streaming;
    private boolean autoPlay;
    /** Where the next track starts, in milliseconds; used once. */
    public int trackOffset;
    /** A play that waits for its playlist to be loaded: the playlist's id and the track. */
    private String waitingPlaylistId;
    private int waitingTrack = -1;

    /** A loaded playlist goes on with the play that waits for it, if any. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Only the playlist the player waits for is taken; any other, or a call with no running
        // player, is ignored.
        final AudioService service = running.get();
        if (service != null && loaded != null && loaded.id != null && loaded.id.equals(service.waitingPlaylistId)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Cleared before playing, so a report of the same playlist that comes after
                    // this has run does nothing.
                    service.waitingPlaylistId = null;
                    service.setPlaylist(loaded);
                    // waitingTrack may be -1; play returns at once for an index the playlist
                    // rejects.
                    service.play(service.waitingTrack);
                }
            });
        }
    }

    /** A playlist rebuilt from its arrays counts as loaded. */
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    String getPlayAction() {
        return ACTION + "PLAY";
    }

    String getPauseAction() {
        return ACTION + "PAUSE";
    }

    String getStopAction() {
        return ACTION + "STOP";
    }

    String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    String getNextAction() {
        return ACTION + "NEXT";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // A newer instance replaces the reference; being weak, it does not keep the service alive.
        running = new WeakReference<>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        running.clear();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as no action.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // -1 means no track given: a paused player resumes, otherwise the current track plays.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The track belongs to a playlist this player doesn't hold: it plays once loaded.
                waitingPlaylistId = playlistId;
                waitingTrack = index;
                // When the load intent was cancelled the wait is dropped and nothing plays.
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    waitingPlaylistId = null;
                }
            } else if (state == State.Paused && (index < 0 || index == playlist.getCurrentIndex())) {
                player.start();
                setState(State.Playing);
            } else if (playlist != null) {
                // A negative current index becomes 0, the first track.
                play(index >= 0 ? index : Math.max(playlist.getCurrentIndex(), 0));
            }
        } else if (getPauseAction().equals(action)) {
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                // previous() and next() pick the index; play ignores one the playlist rejects.
                play(playlist.previous());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                play(playlist.next(Playlist.AdvanceMode.MANUAL));
            }
        }
        // If the process is killed the service is not restarted.
        return START_NOT_STICKY;
    }

    /** Starts the playlist's track at the index; an index outside the playlist is ignored. */
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // Made current before anything can fail, so onError's getCurrentItem names this track.
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // Each track gets a new MediaPlayer; the old one is released first so two never play at
        // once.
        releasePlayer();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Bundled files are looked up under the playlist's folder when it has one: folder
                // "a" and uri "b.mp3" give "a/b.mp3".
                AssetFileDescriptor fd = getAssets().openFd(folder != null && !"".equals(folder)
                        ? folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer allows the descriptor to be closed once setDataSource has returned.
                fd.close();
                streaming = false;
            } else {
                player.setDataSource(item.uri);
                // Everything not bundled, remote files included, counts as streaming.
                streaming = true;
            }
            setState(State.Preparing);
            sendBroadcast("TRACK_CHANGED", new Intent());
            sendNowPlayingText();
            // prepareAsync goes last, after the Preparing state and the track broadcasts.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(item);
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
        sendNowPlayingText();
    }

    /** The track can't be played: the player stops and the error is reported. */
    private void fail(AudioItem item) {
        releasePlayer();
        setState(State.Stopped);
        sendBroadcast("ERROR", new Intent().putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play, item.title)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The offset applies to the first track prepared after it is set, then returns to 0.
        if (trackOffset > 0) {
            mediaPlayer.seekTo(trackOffset);
            trackOffset = 0;
        }
        mediaPlayer.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // next(AUTOMATIC) decides by repeat mode and order; a negative answer ends playing.
        int next = playlist != null ? playlist.next(Playlist.AdvanceMode.AUTOMATIC) : -1;
        if (next >= 0) {
            play(next);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        AudioItem item = getCurrentItem();
        fail(item != null ? item : AudioItem.empty());
        // true marks the error handled, so MediaPlayer does not go on to call onCompletion.
        return true;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps the player's state too, for those that read it there.
            playlist.playerState = newState;
        }
        sendBroadcast("STATE_CHANGED", new Intent().putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", 0));
    }

    private void sendNowPlayingText() {
        sendBroadcast("NOW_PLAYING_TEXT_CHANGED", new Intent().putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    private void sendBroadcast(String name, Intent intent) {
        intent.setAction(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    State getState() {
        return state;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    /** Playing or paused: the player holds a prepared track. */
    boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    /** The track comes from an address rather than from the app's files. */
    boolean isStreaming() {
        return streaming;
    }

    /** The position in the track in milliseconds, -1 with no prepared track. */
    int getPosition() {
        // The player is asked only while playing or paused; before that it has no track to
        // measure.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds, -1 when unknown. */
    int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    void seekTo(int millis) {
        if (isPrepared()) {
            player.seekTo(millis);
            // The broadcast carries the asked position, not one read back from the player.
            sendBroadcast("POSITION_CHANGED", new Intent().putExtra(EXTRA + "SEEK_POSITION", millis));
        }
    }

    /** The current track's title, "" while stopped. */
    String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        return state != State.Stopped && item != null ? item.title : "";
    }

    AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /** With auto-play on, a stopped player starts the new playlist's current (or first) track. */
    void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        if (newPlaylist != null) {
            // The new playlist takes the current state at once, before any auto-play changes it.
            newPlaylist.playerState = state;
            if (autoPlay && state == State.Stopped) {
                play(Math.max(newPlaylist.getCurrentIndex(), 0));
            }
        }
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    Playlist.RepeatMode getRepeatMode() {
        // With no playlist, repeat is OFF and order SEQUENTIAL.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        // With no playlist the mode is dropped, not kept for the next one.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
