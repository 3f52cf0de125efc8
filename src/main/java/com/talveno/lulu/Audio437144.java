package com.talveno.lulu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the control buttons and its own track-click and
 * context-menu listener for the playlist adapter, so every row tap, long press and button press
 * ends up in the methods below.
 */
public class Audio437144 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean flagEnabled = true;
    /**
     * Static, so the ad decision made in shouldShowAds is computed once and then shared by every
     * instance for the rest of the process.
     */
    private static AndromoActivity.LazyFlag adState = new AndromoActivity.LazyFlag();
    private int accentColor;
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy; it is null before the bind completes,
     * which is why nearly every use below checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True between onServiceConnected and onServiceDisconnected of cacheConnection, and reset in
     * onStop when the bind is dropped.
     */
    private boolean cacheBound;
    /**
     * Cache service instance reached through its binder; context-menu download actions fall back
     * to starting the service with an intent when this is still null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation started once the cache service connects; onStop cancels it so it
     * stops walking the playlist after the activity is hidden.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog so a recreated dialog reopens at the same place.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo texts are the contents of the info dialog (id 2); they are filled before
     * showDialog(2) and saved in the instance state, and onPrepareDialog hides each section whose
     * text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) is up; it is saved in the
     * bundle, and a non-null value restored in onCreate counts as a fetch still in progress.
     */
    AudioItem pendingItem;
    /**
     * Running info task, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    InfoLoadTask infoTask;
    /**
     * isNewHtml treats a stream URI equal to this value as not worth fetching again; it is saved
     * and restored across recreation, and volatile makes writes visible across threads.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist comes from the manager service rather than directly from resource
     * arrays; it decides whether onStop saves and onRestart reloads or re-expands.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item that shows the spinner; null until onCreateOptionsMenu runs or when the
     * menu has no refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request that arrived before the menu existed, so onCreateOptionsMenu can
     * start it later.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh action; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be visible; cleared by its OK button and cancel
     * listener, and saved so recreation can reopen it.
     */
    boolean showingTrackInfo;
    /**
     * This screen's own playlist; isPlaylistActive compares it with the service's playlist to
     * decide whether service broadcasts and controls apply here.
     */
    private Playlist playlist;
    private AudioCacheController pendingTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Position of this class in the activity_000_classes array, looked up once in onCreate; it
     * picks the activity title used as fallback share text.
     */
    int activityIndex = -1;
    /**
     * A pending ringtone request: the code is 1, 2 or 3 for ringtone, notification or alarm, and
     * -1 in either field means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so successive messages update a single toast rather than
     * stacking new ones.
     */
    private Toast toast = null;
    /**
     * Both colors are replaced by applyThemeColors from onCreate and onThemeColorsChanged; active
     * tints the controls and inactive tints the shuffle and repeat indicators when off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound follows the connection callbacks; bindRequested marks a bind that was asked for
     * but may not have connected, so onStart does not bind twice and onStop still unbinds it.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches checked both when building the track context menu and again when its items
     * are handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Which visibility the next blink step applies; it flips on every tick.
     */
    private boolean timeBlinkState = false;
    /**
     * Created with the activity on the main thread, so runnables posted from background callbacks
     * run on the main thread where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is reset
     * to -1 once refreshList or onServiceConnected has dealt with it.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to the playback service; its callbacks align this screen's playlist with the
     * service's and run any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; the null checks that follow cover a
            // reference that yields no service.
            Audio437144.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio437144.this.serviceBound = true;
            Audio437144.this.updatePlayerUi();
            // A paused service that is playing this playlist makes the current time blink straight
            // away, as the Paused broadcast would.
            if (Audio437144.this.audioService != null && Audio437144.this.isPlaylistActive()
                    && Audio437144.this.audioService.getState() == AudioService.State.Paused) {
                Audio437144.this.startTimeBlink();
            }
            if (Audio437144.this.playlist != null && Audio437144.this.audioService != null) {
                Playlist servicePlaylist = Audio437144.this.audioService.getPlaylist();
                // Only a non-empty service playlist counts as one to reconcile with; an empty or
                // absent one is replaced by this screen's playlist in the else branch.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds an equivalent playlist, its instance is taken
                    // over so both sides share one current index and player state, and the adapter
                    // is pointed at it.
                    if (Audio437144.this.playlist.isSameAs(servicePlaylist)) {
                        Audio437144.this.playlist = servicePlaylist;
                        Audio437144.this.audioService.trackOffset = 0;
                        Audio437144.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio437144.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio437144.this.audioService.setPlaylist(Audio437144.this.playlist);
                    Audio437144.this.audioService.trackOffset = 0;
                    Audio437144.this.audioService.setAutoPlay(false);
                }
                // Auto-play runs only after the service and playlist are aligned; a specific track
                // from the intent wins over the generic pending flag, which plays track 0.
                if (Audio437144.this.autoPlayTrack >= 0) {
                    Audio437144.this.playTrack(Audio437144.this.autoPlayTrack);
                    Audio437144.this.autoPlayTrack = -1;
                    Audio437144.this.autoPlayPending = false;
                } else if (Audio437144.this.autoPlayPending) {
                    Audio437144.this.playTrack(0);
                    Audio437144.this.autoPlayPending = false;
                }
            }
            // Called even when no playlist is set yet, since the indicators read the stored modes
            // first.
            Audio437144.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            Audio437144.this.serviceBound = false;
        }
    };
    /**
     * Connection to the cache service; on connect it switches the service to this screen's cache
     * file, asks for another cache file to be merged, and starts CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio437144.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio437144.this.cacheBound = true;
            AudioCacheService audioCacheService = Audio437144.this.audioCacheService;
            if ("audio_cache.dat".length() > 0) {
                // With cache data loaded under another file name, that data is written back under
                // its own name before switching, so switching files loses nothing; with no file
                // name set, the current data is simply taken over, and with no cache loaded the
                // switch just reads the new file.
                if (audioCacheService.cache != null) {
                    if (!"audio_cache.dat".equals(audioCacheService.currentFile)) {
                        if (audioCacheService.currentFile == null || audioCacheService.currentFile.length() <= 0) {
                            audioCacheService.setCurrent("audio_cache.dat", true);
                        } else {
                            AudioCacheService.putCache(audioCacheService.currentFile, audioCacheService.cache);
                            audioCacheService.saveFile(audioCacheService.currentFile);
                            audioCacheService.setCurrent("audio_cache.dat", false);
                        }
                    }
                } else {
                    audioCacheService.setCurrent("audio_cache.dat", false);
                }
            }
            // Unless that second file was reported missing or is already current, AudioCacheLoader
            // is started with the merge-and-delete flag so its entries are folded into the current
            // cache.
            if ("Audio437144_cache.dat".length() > 0
                    && !AudioCacheService.wasNotFound(audioCacheService, "Audio437144_cache.dat")
                    && !"Audio437144_cache.dat".equals(audioCacheService.currentFile)) {
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.talveno.lulu.extra.FILENAME", "Audio437144_cache.dat");
                intent.putExtra("com.talveno.lulu.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }
            // The sync task needs audioCacheService, so it starts only here; owner must be set
            // before execute because doInBackground reads everything through it.
            Audio437144.this.cacheTask = new CacheSyncTask();
            Audio437144.this.cacheTask.owner = Audio437144.this;
            Audio437144.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // pendingTask is dropped along with the binding.
            Audio437144.this.cacheBound = false;
            Audio437144.this.pendingTask = null;
        }
    };
    // Blinks the current time while playback is paused
    private DelayedBlinker timeBlinker = new DelayedBlinker(new Runnable() {
        @Override
        public final void run() {
            if (Audio437144.this.currentTimeView != null) {
                // INVISIBLE keeps the layout from shifting while the time text blinks.
                Audio437144.this.currentTimeView.setVisibility(Audio437144.this.timeBlinkState ? View.VISIBLE
                        : View.INVISIBLE);
                Audio437144.this.timeBlinkState = !Audio437144.this.timeBlinkState;
            }
        }
    });
    /**
     * Updates the seek bar and current time once and re-posts itself one second later only while
     * the service reports playing, so the ticking stops by itself on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio437144.this.audioService != null) {
                if (Audio437144.this.seekBar != null) {
                    int position = Audio437144.this.audioService.getPosition();
                    // A position of -1 means the service has none, and the label falls back to
                    // 0:00.
                    if (position != -1) {
                        Audio437144.this.seekBar.setProgress(position);
                        Audio437144.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio437144.this.seekBar.setProgress(position);
                        Audio437144.this.setCurrentTimeText("0:00");
                    }
                    if (Audio437144.this.audioService.isPlaying()) {
                        Audio437144.this.seekBar.postDelayed(Audio437144.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text, e.g. title "Song", artist "A", year "1999" gives "Song (A, 1999)",
     * with the web URI appended after a space when the item has one. With no title only the URI is
     * used, and with neither the text is empty, so that the callers fall back to the activity title.
     */
    private String describeItem(AudioItem item) {
        // Example: title "Song", album "B" and year "1999" with no artist take the album branch
        // and give "Song (B, 1999)".
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                // Each detail counts only when non-null and non-empty; with all three missing the
                // title is used bare.
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // For an item with a web URI, "Song (A, 1999)" becomes "Song (A, 1999) " followed
                // by the URI.
                text = item.hasWebUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // A non-empty result is wrapped in the listening_to format string; an empty one stays
        // empty so callers can tell there was nothing to describe.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; the outcome is expected
     * back through the manager broadcasts that PlaylistManagerReceiver listens for.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.talveno.lulu.Audio437144.PlaylistManager.action.LOAD", null, this,
                Audio437144_PlaylistManager.class);
        intent.putExtra("com.talveno.lulu.PlaylistManager.extra.FILENAME", "Audio437144_playlist.json");
        // Callers pass either one day (86400000 ms) or 0, the latter when recreated while track
        // info is shown or being fetched.
        intent.putExtra("com.talveno.lulu.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the info dialog fields for a live stream; artist, album and year are set to empty so
     * onPrepareDialog hides those sections.
     */
    private void fillStreamInfo(AudioItem item, TrackResult result) {
        String shoutcast;
        // The result is compared by identity with the shared empty result that showStreamInfo gets
        // when no fetch was made.
        if (result != null && result != TrackResult.empty()) {
            String separator = System.getProperty("line.separator");
            // With a stream title, e.g. item title "Radio" and stream title "Song", the title
            // becomes "Radio", two line breaks, then "Song"; an empty stream title leaves just
            // "Radio".
            trackInfoTitle = result.getTitle().length() > 0
                    ? item.title + separator + separator + result.getTitle() : item.title;
            // One line each for online/offline status, current and unique listeners, peak
            // listeners, maximum listeners and bitrate, joined with the platform line separator.
            shoutcast = new StringBuilder()
                    .append(getString(result.serverStatus != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, result.peakListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, result.maxListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, result.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Completion path for a stream info fetch, which may arrive off the main thread; the task and
     * pending item are cleared at once so the cancel listener and onSaveInstanceState no longer
     * see a fetch running.
     */
    void showStreamInfo(final AudioItem item, final TrackResult result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) creates a fresh one and onPrepareDialog starts a new fetch.
                    Audio437144.this.removeDialog(3);
                    Audio437144.this.fillStreamInfo(item, result);
                    // Scroll starts at the top for newly fetched info; only a restored dialog
                    // reuses a saved offset.
                    Audio437144.this.trackInfoScrollY = 0;
                    Audio437144.this.showingTrackInfo = true;
                    Audio437144.this.showDialog(2);
                    Audio437144.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps whatever icon is set and tints it active; SEQUENTIAL and any other value reset
     * the plain shuffle icon and tint it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, updates the
     * indicator, stores the mode and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            // Switching to SHUFFLE builds a new order; switching back to SEQUENTIAL only changes
            // the mode and leaves any old order in place.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean copied = false;
                Playlist own = this.playlist;
                // reuse the local shuffle order when it fits the service's playlist
                if (own != null && own.shuffleOrder != null && (servicePlaylist.items == null
                        || servicePlaylist.items.size() == 0
                        || own.shuffleOrder.size() == servicePlaylist.items.size())) {
                    // Copied into a new list so later changes on one side do not alter the other.
                    servicePlaylist.shuffleOrder = new ArrayList<>(own.shuffleOrder);
                    copied = true;
                }
                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored by enum name under PLAYLIST_MODE, which loadShuffleMode reads back with
                // valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a following loadShuffleMode on this thread sees
                // the new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon tinted inactive, ONE_TRACK the repeat-one icon tinted
     * active, and ALL_TRACKS the plain icon whose final tint is the active color applied after the
     * switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, updates the indicator and stores the
     * mode under REPEAT_MODE for loadRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons, told apart by which.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener);
        // negative button: "Cancel", handled by the same click listener
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is shown only when playing and the service is playing this activity's
        // playlist; otherwise the play button is shown.
        boolean showPause = playing && isPlaylistActive();
        // The button views are looked up lazily and cached; onStop does not clear these two,
        // unlike the title and seek bar.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty, so callers treat
     * such entries as missing files.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * True for any non-null URI other than lastBadHtml; a null URI gives false, which makes
     * onPrepareDialog show a live stream without fetching.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Request codes 1, 2 and 3 map to the ringtone, notification and alarm types.
     * The code and track index are stored first because the permission result arrives later in
     * onRequestPermissionsResult; both are reset to -1 once handled or declined.
     */
    private void requestStorageAndSet(int permissionRequestCode, int pendingTrackIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        // Without the storage permission the action cannot run yet; the pending code and index
        // stay set for onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the explanation dialog comes first and only
            // its OK button triggers the permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK passes the stored code on as the permission request code, so the
                        // result comes back under 1, 2 or 3; Cancel and any other button clear the
                        // pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio437144.this.permissionRequestCode = -1;
                                Audio437144.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio437144.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio437144.this.permissionRequestCode);
                                return;
                            default:
                                Audio437144.this.permissionRequestCode = -1;
                                Audio437144.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio437144.this.permissionRequestCode = -1;
                        Audio437144.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale needed: the request goes out directly with the pending code as its
            // request code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    permissionRequestCode);
            return;
        }
        // Permission already granted: the matching type is set immediately and the pending request
        // is then cleared.
        switch (permissionRequestCode) {
            case 1:
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected
    private void adoptPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                // With the service holding a playlist, the checks below decide whether the new
                // playlist should take over the service's current track.
                Playlist.initialize();
                Playlist own = playlist;
                boolean same = true;
                // The two count as the same when they are one object or all listed fields match,
                // including items and shuffle order.
                if (own != current) {
                    if (own != null) {
                        if (!ObjectUtils.equal(current.path, own.path) || !ObjectUtils.equal(current.id, own.id)
                                || !ObjectUtils.equal(current.title, own.title)
                                || !ObjectUtils.equal(current.folder, own.folder)
                                || !ObjectUtils.equal(current.shuffleMode, own.shuffleMode)
                                || !ObjectUtils.equal(current.loadMode, own.loadMode)
                                || !ObjectUtils.equal(current.repeatMode, own.repeatMode)
                                || !ObjectUtils.equal(current.ownerClassName, own.ownerClassName)
                                || !ObjectUtils.equal(current.items, own.items)
                                || !ObjectUtils.equal(current.shuffleOrder, own.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                // When the service's playlist differs from this screen's, the new playlist is
                // handed over only if it is equivalent by isSameAs; otherwise the method returns
                // and the service keeps its own list.
                if (!same) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept if it still points at the item the
                    // service is playing; otherwise that item is searched for in the new list,
                    // first by equals and then by case-insensitive URI.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        index = -1;
                        if (item != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (item.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = item.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index still -1 or out of range leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's state so row rendering and
                // savePlaybackState reflect what is really playing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackOffset = 0;
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means take the primary color of the toolbar theme; without a toolbar theme
     * activeColor keeps its previous value. The inactive color is derived from the active one by
     * the theme when possible.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }
        ImageView playImage = findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleLabel = findViewById(R.id.track_title);
        if (titleLabel != null) {
            titleLabel.setTextColor(activeColor);
        }
        TextView currentTimeLabel = findViewById(R.id.time_current);
        if (currentTimeLabel != null) {
            currentTimeLabel.setTextColor(activeColor);
        }
        ImageView prevImage = findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeLabel = findViewById(R.id.time_total);
        if (totalTimeLabel != null) {
            totalTimeLabel.setTextColor(activeColor);
        }
    }

    /**
     * Used when Settings.System.canWrite is false; OK opens the system write-settings screen for
     * request code 50, and onActivityResult continues from there with the stored code and index.
     */
    private void requestWriteSettings(int permissionRequestCode, int pendingTrackIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio437144.this.permissionRequestCode = -1;
                        Audio437144.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI points the settings screen at this app's own entry.
                        intent.setData(Uri.parse("package:com.talveno.lulu"));
                        Audio437144.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        Audio437144.this.permissionRequestCode = -1;
                        Audio437144.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio437144.this.permissionRequestCode = -1;
                Audio437144.this.pendingTrackIndex = -1;
            }
        });
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets the current index, then starts the service's play action for that index; the item is
     * looked up through the adapter's playlist, so nothing starts when the adapter or item is
     * missing.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null
                ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
        if (item != null && audioService != null) {
            // The service is given this playlist before the play intent so the index refers to the
            // same list.
            audioService.setPlaylist(playlist);
            audioService.trackOffset = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.talveno.lulu.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view lets updatePlayerUi take the service's now-playing
            // text even if a title is already shown.
            trackTitleView = null;
            // Without a live binding, a bind is requested and the UI update waits for
            // onServiceConnected; with one, the UI is refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * Type is RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. Requires mounted
     * external storage and a valid index; live streams cannot be set, and a ringtone needs a phone
     * radio.
     */
    private void setAsRingtone(int index, int type) {
        // "mounted" is the storage state for read-write external storage; any other state ends in
        // the no-external-storage toast.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams are refused with a toast naming the sound type, e.g. "alarm
                    // sound" for TYPE_ALARM.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The actual work is done by SetRingtoneService, given the item, the playlist
                    // folder and the type; its outcome is broadcast as RINGTONE_SET or ERROR.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.talveno.lulu.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.talveno.lulu.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.talveno.lulu.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Any other type throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        int resId;
        // TYPE_ALARM takes the outer branch; the switch maps the two remaining valid types.
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * statusText keeps the text even when the view is missing; other methods compare it with the
     * no_track string and it is saved in the instance state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Starts a rebuild of the playlist from resource arrays in the manager service: a skeleton
     * playlist with the stored modes is set as the manager's current one, and the intent names the
     * arrays to read and asks for a save afterwards. The result arrives as PLAYLIST_EXPANDED or an
     * ERROR broadcast, which stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.talveno.lulu.Audio437144.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio437144_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio437144/playlist_862159_367906_437144";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio437144_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.talveno.lulu.PlaylistManager.extra.FILES_RES_ID", R.array.Audio437144_track_files);
        intent.putExtra("com.talveno.lulu.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio437144_track_titles);
        intent.putExtra("com.talveno.lulu.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio437144_track_descriptions);
        intent.putExtra("com.talveno.lulu.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio437144_track_types);
        intent.putExtra("com.talveno.lulu.PlaylistManager.extra.FILENAME", "Audio437144_playlist.json");
        intent.putExtra("com.talveno.lulu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Attaches a new adapter on first use or hands the current playlist to the existing one,
     * restores the saved scroll position, and then resolves any pending auto-play.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is this activity's private file, separate from the shared file from
        // getPrefs; savePlaybackState writes listIndex there.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // A requested track starts only when the service is stopped, or paused on a different
            // playlist, so playback of the same list is not interrupted; the request is dropped
            // either way.
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending auto-play flag nothing else is done.
                if (!autoPlayPending) {
                    return;
                }
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shared preference file holding the stored shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.talveno.lulu.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // name; a missing key gives OFF.
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        // Only reached without a preference file; the fallbacks are the local playlist, then the
        // service, then OFF.
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Both the bar and the label go back to zero, as for a stopped player.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Same pattern as loadRepeatMode, with SEQUENTIAL as the default and the last fallback.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode mode;
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the list scroll position and, with a playlist, its player state and current track into
     * the activity's private preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is completely visible, e.g. a single row taller than the list, so
            // the scroll restores to the top.
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // Stored by enum name; currentTrack is the playlist's index, -1 when none
                        // is current.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The running flag stops a second call from posting the blink runnable again while it is
     * already scheduled.
     */
    private void startTimeBlink() {
        if (timeBlinker != null) {
            DelayedBlinker blinker = timeBlinker;
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.runnable, blinker.delayMillis);
                blinker.running = true;
            }
        }
    }

    /**
     * True only when the service is bound and holds a playlist equivalent to this screen's;
     * service broadcasts and prev/next use it to decide whether they apply.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 there is no runtime check for writing system settings, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a radio; PHONE_TYPE_NONE means no cellular radio.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With no menu item yet, the request is remembered and onCreateOptionsMenu starts the spinner.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears a remembered request, so a menu created later does not start a spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * Rebuilds the player controls from the service: an active playlist gets the live duration,
     * position, title and an enabled seek bar, and anything else resets the controls to the
     * no-track state.
     */
    private void updatePlayerUi() {
        // Looked up again on every call because onStop clears the cached seek bar.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                // Duration and position are read only from a prepared player; an active but
                // unprepared one just shows zero progress.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view was just cleared or the status is
                    // unset or the placeholder, so a title set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress ticking; progressRunnable re-posts
                        // itself while playing.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is installed on each call; fromUser separates drags from the
                // programmatic setProgress calls above.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio437144.this.audioService != null) {
                            // Seeking goes to the service only while it plays this playlist; the
                            // time label follows the drag in either case.
                            if (Audio437144.this.isPlaylistActive()) {
                                Audio437144.this.audioService.seekTo(progress);
                            }
                            Audio437144.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Inactive branch: controls reset to 0:00 and the placeholder title, blinking stops,
            // and rows are redrawn so none looks current.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The manager takes the playlist from its static current slot, so it is set before the SAVE
     * intent is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.talveno.lulu.Audio437144.PlaylistManager.action.SAVE", null, this,
                Audio437144_PlaylistManager.class);
        intent.putExtra("com.talveno.lulu.PlaylistManager.extra.FILENAME", "Audio437144_playlist.json");
        Audio437144_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Nothing is removed when the time view was never looked up; otherwise the callback is removed
     * and the label is left visible.
     */
    private void stopTimeBlink() {
        if (this.timeBlinker != null && currentTimeView != null) {
            DelayedBlinker blinker = this.timeBlinker;
            blinker.handler.removeCallbacks(blinker.runnable);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackClick(int index) {
        // Negative indexes, such as a row with no valid position, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getString(R.string.Audio437144_activity_title);
    }

    /**
     * A background color of -1 leaves the controls' background unchanged; the control color is
     * passed on, where -1 again means derive it from the theme.
     */
    @Override
    protected final void onThemeColorsChanged(int backgroundColor, int controlColor) {
        if (backgroundColor != -1) {
            accentColor = backgroundColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(accentColor);
            }
        }
        applyThemeColors(controlColor);
    }

    /**
     * The group id encodes the action and the item id carries the track index, which
     * onContextItemSelected reads back; group 6 is track info, and 1 to 4 are ringtone,
     * notification, alarm and share.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a cellular radio, matching the check in setAsRingtone.
            if (ringtoneEnabled && hasCellularRadio()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio437144_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Computed on the first call only; later calls and other instances reuse the cached value.
        if (!adState.computed) {
            adState.value = !"none".equals("none") || AdProvider.get(this) != null;
            adState.computed = true;
        }
        return adState.value;
    }

    @Override
    protected final void applyLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void onAdsLoaded() {
        super.onAdsLoaded();
        // Once ads are loaded the content ad is placed into contentAdLayout, as onCreate does.
        ContentHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 is the return from the write-settings screen; with the permission now
        // granted the pending request goes on to the storage step, and otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageAndSet(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the service this playlist and starts the play action at the current
            // index, or at 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackOffset = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.talveno.lulu.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.talveno.lulu.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio437144_activity_title);
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                // While the service plays this playlist, previous and next are sent to it;
                // otherwise only the local current index moves and the rows are redrawn, without
                // starting playback.
                if (id == R.id.prev) {
                    if (isPlaylistActive()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlaylistActive()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    // Shuffle toggles between the two modes using the stored value, with a toast
                    // naming the new state.
                    if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with
                    // its toast.
                    Playlist.RepeatMode mode = loadRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set when the menu was built; -1 is not a track entry and
        // goes to the base class.
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean changed = false;
                switch (groupId) {
                    // Ringtone, notification and alarm share one chain: write-settings permission
                    // first, then the storage permission in requestStorageAndSet, which finally
                    // calls setAsRingtone.
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestStorageAndSet(1, itemId);
                                return true;
                            }
                            requestWriteSettings(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestStorageAndSet(2, itemId);
                                return true;
                            }
                            requestWriteSettings(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestStorageAndSet(3, itemId);
                                return true;
                            }
                            requestWriteSettings(3, itemId);
                            return true;
                        }
                        break;
                    // Share sends the describeItem text, or a listening_to line with the activity
                    // title when the item gives no text.
                    case 4:
                        if (shareEnabled) {
                            if (this.playlist != null) {
                                AudioItem selected = this.playlist.getItem(itemId);
                                if (selected != null) {
                                    String text = describeItem(selected);
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to, ActivityTitles.get(this, activityIndex))
                                            : text;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    // Download then play: a play PendingIntent for this track, carrying the
                    // playlist id, manager prefix, title and a second PendingIntent that reloads
                    // the playlist, is handed to the cache service to fire when the download
                    // completes.
                    case 11:
                        if (this.playlist != null) {
                            AudioItem selected = this.playlist.getItem(itemId);
                            if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
                                // Fresh request codes keep each PendingIntent separate from those
                                // made for other tracks, since the system matches PendingIntents
                                // by request code and intent but ignores extras.
                                int requestCode = RequestCodes.next();
                                Playlist current = this.playlist;
                                String title = selected.title;
                                Intent playIntent = new Intent("com.talveno.lulu.audio.action.PLAY", null,
                                        this, AudioService.class);
                                playIntent.putExtra("com.talveno.lulu.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.talveno.lulu.extra.PLAYER_TYPE", 0);
                                if (current != null) {
                                    playIntent.putExtra("com.talveno.lulu.extra.PLAYLIST_ID", current.id);
                                }
                                playIntent.putExtra("com.talveno.lulu.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio437144_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.talveno.lulu.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio437144_PlaylistManager.createLoadIntent(this,
                                        "Audio437144_playlist.json");
                                playIntent.putExtra("com.talveno.lulu.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (service != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(selected.uri, false, true, service);
                                    } else {
                                        Intent downloadIntent = new Intent("com.talveno.lulu.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.talveno.lulu.extra.FROM_URI", selected.uri);
                                        downloadIntent.putExtra("com.talveno.lulu.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.talveno.lulu.extra.AUTOPLAY_INTENT", service);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getString(R.string.Audio437144_activity_title);
                                    return true;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break;
                    // Queues a download without auto-play, for remote non-stream tracks only,
                    // either directly or through a DOWNLOAD intent.
                    case 12:
                        if (this.playlist != null) {
                            AudioItem selected = this.playlist.getItem(itemId);
                            if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(selected.uri);
                                    return true;
                                }
                                Intent downloadIntent = new Intent("com.talveno.lulu.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.talveno.lulu.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.talveno.lulu.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                        break;
                    // Cancels a download only while the entry is QUEUED or DOWNLOADING; the
                    // FileDownloader intent names the URI, a timestamp and the current cache file.
                    case 13:
                        if (this.playlist != null && audioCacheService != null) {
                            AudioItem selected = this.playlist.getItem(itemId);
                            if (selected != null) {
                                String uri = selected.uri;
                                if (audioCacheService.cache != null && uri != null && uri.length() > 0) {
                                    CacheItem.CacheStatus status = audioCacheService.cache.getStatus(uri);
                                    if (status == CacheItem.CacheStatus.QUEUED
                                            || status == CacheItem.CacheStatus.DOWNLOADING) {
                                        Intent cancelIntent = new Intent("com.talveno.lulu.FileDownloader.action.CANCEL",
                                                null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                        cancelIntent.putExtra("com.talveno.lulu.extra.FROM_URI", uri);
                                        cancelIntent.putExtra("com.talveno.lulu.extra.TIMESTAMP",
                                                System.currentTimeMillis());
                                        cancelIntent.putExtra("com.talveno.lulu.extra.AUDIO_CACHE_FILENAME",
                                                audioCacheService.currentFile);
                                        audioCacheService.startService(cancelIntent);
                                        return true;
                                    }
                                }
                            }
                        }
                        break;
                    // Both groups play the chosen track.
                    case 14:
                    case 15:
                        playTrack(itemId);
                        getEventName();
                        getString(R.string.Audio437144_activity_title);
                        return true;
                    // Pause and stop apply only when the chosen track is the current one of the
                    // playlist the service is playing; otherwise nothing is sent.
                    case 16:
                        if (audioService != null && this.playlist != null
                                && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                            audioService.trackOffset = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        break;
                    case 17:
                        if (audioService != null && this.playlist != null
                                && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                            audioService.trackOffset = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        break;
                    // Rewind: the current track of the active playlist is sought to 0 and its
                    // saved progress is cleared; for any other track only the saved progress is
                    // reset, and the rows are redrawn to show it.
                    case 18:
                        if (audioService != null && this.playlist != null) {
                            if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                                audioService.trackOffset = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    // Deletes the cached copy of the track, directly or through a DELETE intent to
                    // the cache service.
                    case 19:
                        if (this.playlist != null) {
                            AudioItem selected = this.playlist.getItem(itemId);
                            if (selected != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.delete(selected.uri);
                                    return true;
                                }
                                Intent deleteIntent = new Intent("com.talveno.lulu.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.talveno.lulu.extra.FROM_URI", selected.uri);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    pendingItem = selected;
                    showDialog(3);
                }
            }
            // Recognised groups end here as handled even when their conditions failed.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.show();
            supportActionBar.setTitle(R.string.Audio437144_activity_title);
        }
        // The controls are inflated into the stub; NO_ID keeps the id from the inflated layout,
        // and a failed inflate hides the stub.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);
        // The activity's index is found by matching its full class name against the package prefix
        // plus each array entry; e.g. the entry "Audio437144" matches
        // com.talveno.lulu.Audio437144.
        if (activityIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String name = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int n = 0; n < classNames.length; n++) {
                if (name.equals(prefix + classNames[n])) {
                    index = n;
                    break;
                }
            }
            activityIndex = index;
        }
        boolean gettingTrackInfo;
        // Restores the fields written in onSaveInstanceState, including the track info texts and
        // flags.
        if (bundle != null) {
            gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = bundle.getParcelable("GettingTrackInfo");
            // A restored pending item counts as a fetch in progress.
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra asks for a track to start once the playlist and service are
            // ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // With the manager idle, an expandable playlist is loaded from its saved file and any
        // other is built here from resource arrays; with the manager busy, its broadcasts will
        // deliver the playlist.
        if (!Audio437144_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start with no dialog passes one day as the maximum age, while
                // recreation with track info shown or being fetched passes 0.
                requestPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio437144/playlist_862159_367906_437144";
                expander.source = Playlist.PlaylistExpander.Source.RESOURCE_ARRAYS;
                Resources resources = getResources();
                expander.setTracks(resources.getStringArray(R.array.Audio437144_track_files),
                        resources.getStringArray(R.array.Audio437144_track_titles),
                        resources.getStringArray(R.array.Audio437144_track_descriptions),
                        resources.getStringArray(R.array.Audio437144_track_types));
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.ownerClassName = getClass().getName();
                // The playlist is built synchronously here, so refreshList can show it right away.
                playlist = expander.build();
                refreshList();
            }
        } else {
            if (bundle == null) {
                // Both flags come from isExpandable only on a fresh start; after recreation the
                // restored values are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            // An expansion already running shows the refresh spinner, which PLAYLIST_EXPANDED or
            // an expanding error will stop.
            if (Audio437144_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys control playback volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ContentHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors take the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 the progress dialog shown while info is
     * fetched; each is created once and reused until removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio437144.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio437144.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so a
                // later request starts over.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio437144.this.infoTask != null) {
                            Audio437144.this.infoTask.cancel(true);
                            Audio437144.this.infoTask = null;
                            Audio437144.this.pendingItem = null;
                            Audio437144.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists; a spinner requested before the
        // menu existed starts here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The menu is finished by the base class's createOptionsMenu with the same inflater.
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    protected void onDestroy() {
        // A running info task is cancelled so it does not post results to a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This entry only shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the scroll and state first, then rebuilds the playlist through the
            // manager service.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio437144_activity_title);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // While the service has a prepared track, the text is its now-playing line plus the
            // item's web URI; otherwise the local current track is described; with no text the
            // activity title is used.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasWebUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, ActivityTitles.get(this, activityIndex)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // handled stays false for the two shuffle items, so after the mode is applied they are
            // also passed to super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving in onPause keeps the scroll position and player state for the next refreshList.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the info dialog from the trackInfo fields; every section with a null or empty
        // value is hidden together with its heading and divider line.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog is laid out; it is
                        // restored only when the description section is visible.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio437144.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Starts the info fetch for the stored track; every path ends by removing this
            // progress dialog, either from the result callback or directly.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose URI differs from lastBadHtml is queried by
                    // StreamInfoTask; a matching or null URI is shown straight away with an empty
                    // result.
                    if (isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoListener(this, item),
                                new TrackInfoErrorToast(this));
                        infoTask = streamTask;
                        streamTask.execute(item.uri);
                        return;
                    }
                    showStreamInfo(item, TrackResult.empty());
                    return;
                }
                this.pendingItem = item;
                // The metadata callback may come off the main thread, so the dialog switch is
                // posted to the handler; a missing or empty title falls back to the track's own
                // title.
                MetadataTask.Listener listener = new MetadataTask.Listener() {
                    @Override
                    public void onMetadata(final String title, final String album, final String artist,
                            final String year) {
                        Audio437144.this.infoTask = null;
                        Audio437144.this.pendingItem = null;
                        if (Audio437144.this.handler != null) {
                            Audio437144.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio437144.this.removeDialog(3);
                                    Audio437144.this.trackInfoTitle = title != null && title.length() > 0
                                            ? title : item.title;
                                    Audio437144.this.trackInfoAlbum = album;
                                    Audio437144.this.trackInfoArtist = artist;
                                    Audio437144.this.trackInfoYear = year;
                                    Audio437144.this.trackInfoShoutcast = "";
                                    Audio437144.this.trackInfoDescription = item.description;
                                    Audio437144.this.trackInfoScrollY = 0;
                                    Audio437144.this.showingTrackInfo = true;
                                    Audio437144.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Assets are opened through the asset manager; with folder "music" and URI "a.mp3"
                // the path is "music/a.mp3", and an empty or null folder uses the URI alone.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio437144.this.removeDialog(3);
                                    Audio437144.this.trackInfoTitle = item.title;
                                    Audio437144.this.trackInfoAlbum = "";
                                    Audio437144.this.trackInfoArtist = "";
                                    Audio437144.this.trackInfoYear = "";
                                    Audio437144.this.trackInfoShoutcast = "";
                                    Audio437144.this.trackInfoDescription = item.description;
                                    Audio437144.this.trackInfoScrollY = 0;
                                    Audio437144.this.showingTrackInfo = true;
                                    Audio437144.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                MetadataTask metadataTask = new MetadataTask(listener);
                infoTask = metadataTask;
                metadataTask.execute(item.uri);
                return;
            }
            // No pending item, e.g. after the fetch finished or was cancelled, so the progress
            // dialog is simply removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio437144.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the shuffle and repeat submenu entries that match the stored modes each time the
        // menu is shown.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the ones requestStorageAndSet used; a grant sets the sound type for the
        // stored track, and the pending request is cleared afterwards whatever the outcome.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to an expandable playlist re-expands it when the manager reports EXPANDED, and
        // reloads the saved file with a one-day maximum age when it reports SAVED.
        if (playlistExpandable) {
            ContentHelper.refresh();
            PlaylistStatus status = Audio437144_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The keys match those read in onCreate; the pending item is saved only while a fetch
        // runs.
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only when it is showing; otherwise the
        // stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds the playback service and the cache service once; bindRequested blocks a second
        // bind while the first is still connecting.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.talveno.lulu.audio.action.START", null, this, AudioService.class);
            // Player type 0 is passed with the start action, as with the play button.
            intent.putExtra("com.talveno.lulu.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // The three receivers are registered with the local broadcast manager only when not
        // already registered, and onStop unregisters them.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talveno.lulu.broadcast.STATE_CHANGED");
            filter.addAction("com.talveno.lulu.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.talveno.lulu.broadcast.POSITION_CHANGED");
            filter.addAction("com.talveno.lulu.broadcast.TRACK_CHANGED");
            filter.addAction("com.talveno.lulu.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talveno.lulu.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.talveno.lulu.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talveno.lulu.Audio437144.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.talveno.lulu.Audio437144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.talveno.lulu.Audio437144.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.talveno.lulu.Audio437144.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.talveno.lulu.Audio437144.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Refreshes the controls with whatever service is already known; onServiceConnected
        // refreshes them again once the bind completes.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio437144_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync task is cancelled; its loops check isCancelled and onPostExecute skips the
        // refresh.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Receivers and cached views are released so broadcasts and updates stop while the
        // activity is stopped.
        // A requested bind is unbound too, whether it has not connected yet or has lost its
        // service; the cache was bound together with the player in onStart.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {}

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.talveno.lulu.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.talveno.lulu.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's answers: a loaded or expanded playlist replaces the local one
     * and is handed to the service, a failed load starts an expansion, and an expanding error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean reattach = true;
            if ("com.talveno.lulu.Audio437144.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // reattach is false when there is no service or the service holds a different
                // playlist, so the service's list is replaced only when it already had this one or
                // none; when true, audioService is known to be non-null.
                if (Audio437144.this.audioService == null
                        || Audio437144.this.audioService.getPlaylist() != null
                        && !Audio437144.this.audioService.getPlaylist().isSameAs(Audio437144.this.playlist)) {
                    reattach = false;
                }
                // The modes are read before the playlist is replaced, so a fallback still sees the
                // old playlist.
                Playlist.RepeatMode repeatMode = Audio437144.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio437144.this.loadShuffleMode();
                Playlist loaded = Audio437144_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio437144.this.playlist = loaded;
                    Audio437144.this.playlist.repeatMode = repeatMode;
                    Audio437144.this.playlist.shuffleMode = shuffleMode;
                    Audio437144.this.adoptPlaylist(Audio437144.this.playlist);
                    Audio437144.this.refreshList();
                    Audio437144.this.updateModeIndicators();
                    // The freshly loaded playlist is saved back through the manager.
                    Audio437144.this.savePlaylist();
                    if (reattach) {
                        Audio437144.this.audioService.setPlaylist(Audio437144.this.playlist);
                        Audio437144.this.audioService.trackOffset = 0;
                    }
                    Audio437144.this.updatePlayerUi();
                    if (Audio437144.this.audioService != null && Audio437144.this.isPlaylistActive()
                            && Audio437144.this.audioService.getState() == AudioService.State.Paused) {
                        Audio437144.this.startTimeBlink();
                    }
                }
                return;
            }
            // A failed load falls back to expanding the playlist from resource arrays.
            if ("com.talveno.lulu.Audio437144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio437144.this.expandPlaylist();
                return;
            }
            // Same handover as a load, without saving here since the expand request already asked
            // the manager to save, and the refresh spinner stops.
            if ("com.talveno.lulu.Audio437144.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio437144.this.audioService == null
                        || Audio437144.this.audioService.getPlaylist() != null
                        && !Audio437144.this.audioService.getPlaylist().isSameAs(Audio437144.this.playlist)) {
                    reattach = false;
                }
                Playlist.RepeatMode repeatMode = Audio437144.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio437144.this.loadShuffleMode();
                Playlist loaded = Audio437144_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio437144.this.playlist = loaded;
                    Audio437144.this.playlist.repeatMode = repeatMode;
                    Audio437144.this.playlist.shuffleMode = shuffleMode;
                    Audio437144.this.adoptPlaylist(Audio437144.this.playlist);
                    Audio437144.this.refreshList();
                    Audio437144.this.updateModeIndicators();
                    if (reattach) {
                        Audio437144.this.audioService.setPlaylist(Audio437144.this.playlist);
                        Audio437144.this.audioService.trackOffset = 0;
                    }
                }
                Audio437144.this.stopRefreshAnimation();
                return;
            }
            // ERROR broadcasts carry a status name; valueOf throws on a name that is not a
            // PlaylistStatus, and only ERROR_EXPANDING has an effect.
            if (!"com.talveno.lulu.Audio437144.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.talveno.lulu.Audio437144.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.talveno.lulu.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio437144.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors playback service broadcasts in the controls, ignoring every broadcast while the
     * service is not playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio437144.this.isPlaylistActive()) {
                return;
            }
            if ("com.talveno.lulu.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.talveno.lulu.extra.STATE");
                intent.getIntExtra("com.talveno.lulu.extra.PLAYER_TYPE", 0);
                switch (AudioService.State.valueOf(state)) {
                    // Preparing shows the new track title, the pause button and zero progress, and
                    // ends any blinking.
                    case Preparing:
                        if (Audio437144.this.audioService != null) {
                            Audio437144.this.setTrackTitle(Audio437144.this.audioService.getNowPlayingText());
                        }
                        Audio437144.this.updatePlayPauseButtons(true);
                        Audio437144.this.stopTimeBlink();
                        if (Audio437144.this.seekBar != null) {
                            Audio437144.this.seekBar.setProgress(0);
                        }
                        Audio437144.this.setCurrentTimeText("0:00");
                        break;
                    // Stopped resets progress and shows the play button; a real title is blanked,
                    // while the placeholder stays.
                    case Stopped:
                        Audio437144.this.resetSeekBar();
                        Audio437144.this.updatePlayPauseButtons(false);
                        Audio437144.this.stopTimeBlink();
                        if (Audio437144.this.statusText != null
                                && !Audio437144.this.statusText.equals(Audio437144.this.getString(R.string.no_track))) {
                            Audio437144.this.setTrackTitle("");
                        }
                        break;
                    // Playing rebuilds the controls, which also restarts the progress ticking.
                    case Playing:
                        Audio437144.this.updatePlayerUi();
                        Audio437144.this.updatePlayPauseButtons(true);
                        Audio437144.this.stopTimeBlink();
                        break;
                    case Paused:
                        Audio437144.this.updatePlayPauseButtons(false);
                        Audio437144.this.startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after each state change so the current row reflects the new
                // state.
                RecyclerView.Adapter adapter = Audio437144.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position broadcasts move the seek bar and time label directly, without asking the
            // service.
            if ("com.talveno.lulu.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio437144.this.seekBar != null) {
                    int position = intent.getIntExtra("com.talveno.lulu.extra.SEEK_POSITION", 0);
                    Audio437144.this.seekBar.setProgress(position);
                    Audio437144.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.talveno.lulu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.talveno.lulu.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the placeholder; a stopped service with a real title gets
                // an empty title, so a late text does not reappear after stop.
                if (text != null && text.length() != 0) {
                    if (Audio437144.this.audioService != null
                            && Audio437144.this.audioService.getState() == AudioService.State.Stopped
                            && Audio437144.this.statusText != null
                            && !Audio437144.this.statusText.equals(Audio437144.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio437144.this.getString(R.string.no_track);
                }
                Audio437144.this.setTrackTitle(text);
                return;
            }
            // Error broadcasts put their message in the title line.
            if (!"com.talveno.lulu.broadcast.TRACK_CHANGED".equals(action)
                    && "com.talveno.lulu.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.talveno.lulu.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio437144.this.setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles each track's cache entry with the files on storage and with the player's state,
     * off the main thread; it returns whether anything changed, and onPostExecute then redraws the
     * list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio437144 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = owner.playlist;
            boolean changed = false;
            if (playlist != null && owner.audioCacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // "mounted_ro" counts too, since checking that a cached file exists only needs
                // read access.
                boolean storageAvailable = "mounted".equals(externalStorageState)
                        || "mounted_ro".equals(externalStorageState);
                boolean canDownload = NetworkChecker.isConnected();
                if (owner.audioService != null) {
                    // Player state is written only for the current track of an active playlist;
                    // otherwise every entry is handled only as a file entry.
                    boolean active = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem current;
                    if (active) {
                        current = owner.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }
                    int count = owner.playlist.size();
                    for (int n = 0; n < count && !isCancelled(); n++) {
                        AudioItem track = owner.playlist.getItem(n);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent;
                            // URIs are compared after normalizeUri and ignoring case, so two
                            // spellings of the same address count as the current track.
                            if (current != null && track.uri != null && current.uri != null) {
                                isCurrent = AudioItem.normalizeUri(track.uri)
                                        .equalsIgnoreCase(AudioItem.normalizeUri(current.uri));
                            } else {
                                isCurrent = false;
                            }
                            if (owner.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                // An entry marked saved whose file is gone is marked unsaved.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.audioCacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageAvailable && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setSaved(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // While connected, queued entries for remote non-stream tracks are
                                // handed back to the download queue.
                                if (canDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (track.isRemote() && !track.type.isLiveStream()) {
                                        owner.audioCacheService.enqueueDownload(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING) && (!active || !isCurrent)) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            if (active && isCurrent) {
                                CacheItem.CacheStatus newStatus;
                                // The current track gets STREAMING or PLAYING while playing and
                                // PAUSED while paused; in any other state its status is left
                                // unchanged.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                owner.audioCacheService.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only the file checks run, with the same rules
                    // as above.
                    int count = owner.playlist.size();
                    for (int n = 0; n < count && !isCancelled(); n++) {
                        AudioItem track = owner.playlist.getItem(n);
                        if (track != null) {
                            String uri = track.uri;
                            if (owner.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setSaved(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setSaved(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or an unchanged cache leaves the list alone.
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
