/*
 * Drives an Android audio player screen: it shows a list of tracks, hands that list to a bound
 * playback service, and mirrors the service's state in a seek bar, time labels, play and pause
 * buttons, and shuffle and repeat indicators. The list comes either straight from resource arrays
 * or from a separate playlist manager service, whose load, expand and error results arrive as
 * broadcasts. A second bound service tracks downloaded copies, and a background task reconciles
 * its entries with the list. Services are bound and receivers registered in onStart and released
 * in onStop, and the callbacks share state through fields. A long-press menu per track sets sounds
 * after permission steps, shares text, manages downloads or shows a track info dialog filled by
 * background tasks.
 */
package com.rendario.tyjfjy;

import android.app.Dialog;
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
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
import java.util.concurrent.TimeUnit;

/**
 * Implements the button click listener plus the adapter's row-click and context-menu callbacks, so
 * the adapter routes row taps to onItemClick and long-presses to onCreateContextMenu.
 */
public class Audio292997 extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener {
    private static boolean sInitialized = true;
    
    /**
     * Shared by all instances; isParentReachable asks it whether a parent screen can be reached,
     * passing "material".
     */
    private static AndromoActivity.ParentChecker sActivityHelper = new AndromoActivity.ParentChecker();
    
    /**
     * Set only by playerConnection once the bind completes and cleared in onDestroy; almost every
     * playback path checks it for null because the bind may still be pending.
     */
    private AudioService audioService;
    /**
     * True once bindService for the cache service succeeds or its connection arrives; onStart uses
     * it to avoid a second bind and onStop to decide whether to unbind.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The most recent reconciliation task; onStop cancels it so a running loop stops at its next
     * isCancelled check.
     */
    private CacheSyncTask cacheSyncTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean retainingInstance;
    /**
     * Resource id of the app label, looked up once in onCreate and used as the last fallback for
     * share text.
     */
    int appLabelId = -1;
    // These are from the track info dialog
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog is meant to be open; set by showTrackInfo and cleared by
     * the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Item whose info is being fetched; saved as a parcelable so a recreated screen knows a lookup
     * was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * Background lookup started by onPrepareDialog; cancelled from the progress dialog's cancel
     * handler and from onDestroy.
     */
    PendingTask trackInfoTask;
    /**
     * Stream url recorded as returning unusable HTML; hasNewHtml compares against it so that
     * stream gets empty metadata instead of a new query. Being volatile, a write from any thread
     * is seen by the main thread's next read.
     */
    volatile String lastBadHtml;    
    /**
     * Whether the track list is expandable by the playlist manager; decides in onStop and
     * onRestart whether to save or reload through the manager.
     */
    private boolean playlistExpandable;
    
    /**
     * Request to start track 0 once both the list and the service are ready; onServiceConnected
     * and refreshList both act on it and clear it.
     */
    private boolean pendingAutoPlay;
    private AudioLoadTask cacheInfoTask;
    /**
     * Name the cache service is asked for when it connects; PLAYLIST_FILENAME names the file the
     * manager loads and saves.
     */
    private static final String CACHE_FILENAME = "Audio292997_cache.dat";
    private static final String PLAYLIST_FILENAME = "Audio292997_playlist.json";
    
    /**
     * Bundle keys for the state onSaveInstanceState writes and onCreate reads back.
     */
    private static final String SAVED_IS_SHOWING_INFO = "ShowingTrackInfo";
    private static final String SAVED_LAST_BAD_HTML = "LastBad7Html";
    private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_REFRESH_SPINNER_PENDING = "StartProgressWhenActionReady";
    private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_STATUS_TEXT = "StatusText";

    /**
     * The toolbar refresh action, known only after onCreateOptionsMenu; null while the menu isn't
     * built or has no refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was requested before the menu existed, so onCreateOptionsMenu
     * can start it then; kept across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh entry; true for expandable lists.
     */
    private boolean needRefreshAction;
    
    /**
     * The list this screen shows. After onServiceConnected adopts a matching list it is the very
     * object the service plays.
     */
    private Playlist playlist;
    
    /**
     * View references fetched lazily; seekBar and titleView are reset to null in onStop and looked
     * up again on next use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    /**
     * Replaced in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * Starting tints, replaced by applyTheme from the toolbar theme or swatch; the active tint
     * marks enabled controls and the inactive one the off state of shuffle and repeat.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    
    /**
     * Last text put in the title view, saved so a recreated screen shows the same line.
     */
    private String statusText;
    
    /**
     * serviceBound follows the live connection; serviceStarted records that a bind was requested,
     * so onStart does not bind twice and onStop unbinds even if no connection has arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    
    /**
     * Switches for the context menu entries; the same flags gate both adding an entry and acting
     * on it.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    
    /**
     * On connect, takes the service from the binder, restores the seek bar and the paused blink,
     * then reconciles lists: an empty service gets this list, a service holding an equal list
     * lends its own object to this screen, and a service playing a different list is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder) {
            ServiceBinder b = (ServiceBinder)paramIBinder;
            audioService = ((AudioService)b.serviceRef.get());
            serviceBound = true;
            updateSeekBarState();
            // A paused track blinks its elapsed time, but only for this screen's list.
            if (audioService.getState() == AudioService.PlayerState.Paused && blinker != null
                && isPlayingPlaylist()) {
                blinker.start();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this list without starting playback; startPosition 0 and
                // autoPlay false keep it idle.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A start requested before the bind finished happens here, from the first track.
                if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            // Indicators are redrawn from the stored modes, which onClick and the menu keep in
            // preferences.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        public final void onServiceDisconnected(ComponentName paramComponentName) {
            serviceBound = false;
        }
    };

    /**
     * On connect, asks the cache service for the cache file and starts a CacheSyncTask so row
     * cache states match the files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            cacheService.requestItem(Audio292997.CACHE_FILENAME);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio292997.this;
            cacheSyncTask.execute();
        }

        // Clearing cacheBound lets the next onStart bind again.
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheInfoTask = null;
        }
    };
    
    /**
     * Runs on each blinker tick, alternating the elapsed-time label between visible and invisible;
     * blinkVisible holds the state for the next tick. It is started for paused tracks and stopped,
     * with the label forced visible, in every other state.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    private boolean blinkVisible = false;
    /**
     * Main-thread handler that showTrackInfo and onPrepareDialog post UI work through.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    
    /**
     * Routes the player buttons. Play hands this list to the service and sends a play action for
     * the list's current index; pause and stop only forward their action. Previous and next go
     * through the service when it holds this list and otherwise only move the local selection.
     * Shuffle toggles and repeat cycles, each persisting the new mode.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        Intent intent;
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service gets this list before the play action, so pressing play switches it
                // away from any other list; index 0 is sent when there is no list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(
                    "com.rendario.tyjfjy.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0
                );
                intent.putExtra("com.rendario.tyjfjy.extra.PLAYER_TYPE", 0);
                startService(intent);
                Audio292997.getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service isn't on this list, only the highlighted row changes and nothing
            // starts playing.
            if (isPlayingPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
                ).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
                ).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                    Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on)
                );
            } else {
                setShuffleMode(
                    Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off)
                );
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Each tap moves one step round OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
            // toast naming the new mode.
            switch (mode) {
                case OFF:
                    setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song)
                    );
                    break;

                case ONE_TRACK:
                    setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs)
                    );
                    break;

                case ALL_TRACKS:
                    setRepeatMode(
                        Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off)
                    );
                    break;

                default:
                    break;
            }
        }
    }
    
    /**
     * Polls the service's position once a second while it plays, moving the bar and elapsed label;
     * it stops rescheduling itself once playback stops, and updateSeekBarState posts it again
     * later. A position of -1 shows as 0:00.
     */
    private Runnable seekUpdater = new Runnable() {
        public final void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int ms = audioService.getCurrentPosition();
            if (ms != -1) {
                seekBar.setProgress(ms);
                setCurrentTimeText(TimeFormatter.format(ms));
            } else {
                seekBar.setProgress(ms);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(seekUpdater, 1000L);
            }
        }
    };
    
    /**
     * Mirrors broadcasts from the playback service. Every broadcast is dropped unless the service
     * holds this screen's list, so another list's playback never changes these controls. The rows
     * are redrawn after each state change.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.rendario.tyjfjy.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.rendario.tyjfjy.extra.STATE");
                intent.getIntExtra("com.rendario.tyjfjy.extra.PLAYER_TYPE", 0);
                // Preparing and Playing show the pause button and a steady time label; Stopped and
                // Paused show play, and Paused also blinks the time.
                switch (AudioService.PlayerState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is blanked, except when it already reads the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateSeekBarState();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.rendario.tyjfjy.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int ms = intent.getIntExtra("com.rendario.tyjfjy.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(ms);
                    setCurrentTimeText(TimeFormatter.format(ms));
                }
            } else if ("com.rendario.tyjfjy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackText = intent.getStringExtra("com.rendario.tyjfjy.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Otherwise a stopped service whose current title
                // isn't no_track blanks the line. Example: text "Song" arriving while Stopped with
                // title "Song" shown sets the title to "".
                if (trackText == null || trackText.length() == 0) {
                    trackText = getString(R.string.no_track);
                } else if (
                    audioService != null
                        && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))
                ) {
                    trackText = "";
                }
                setTrackTitle(trackText);
            } else if ("com.rendario.tyjfjy.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.rendario.tyjfjy.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.rendario.tyjfjy.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.rendario.tyjfjy.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reconciles the cache service's entries with the tracks of owner's list off the main thread
     * and reports whether anything changed. owner must be set before execute, and the task reads
     * owner's fields directly while it runs.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio292997 owner;

        protected final void onCancelled() {
        }

        /**
         * With the playback service bound, each cached track is checked for its file, queued
         * downloads start when allowed, PLAYING or STREAMING marks on any track but the current
         * one are stopped, and the current track of the service's list gets STREAMING, PLAYING or
         * PAUSED. Without it only the file check runs. No list or no cache service returns false
         * at once.
         */
        protected final Object doInBackground(Object[] oArr) {
            Playlist playlist = owner.playlist;
            if (playlist == null || owner.cacheService == null) {
                if (playlist != null) {
                    AudioCacheService service = owner.cacheService;
                }
                return new Boolean(false);
            }
            boolean changed = false;
            // Both network policies are read once per run, so a change during the loop takes
            // effect on the next run.
            boolean wifi = NetworkUtils.isCachingAllowed();
            boolean allowDownload = NetworkUtils.isDownloadingAllowed();
            if (owner.audioService != null) {
                // currentItem is the empty item when the service plays another list, so no row
                // counts as current.
                boolean isCurrentPlaylist = playlist.isSameAs(owner.audioService.getPlaylist());
                AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                int count = playlist.size();
                // isCancelled is checked before every track, so a cancel from onStop ends the loop
                // early; tracks already updated stay updated.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String url = item.uri;
                        boolean isCurrent = item.matches(currentItem);
                        if (owner.cacheService.contains(url)) {
                            CacheItem cached = owner.cacheService.getItem(url);
                            if (cached.cached) {
                                boolean removeCache = true;
                                // A file check needs caching allowed and a non-empty url.
                                // Whenever removeCache stays true, the entry is marked incomplete.
                                if (wifi && owner.cacheService != null && url != null && url.length() > 0) {
                                    removeCache = !new File(owner.cacheService.getPath(url)).exists();
                                }
                                if (removeCache) {
                                    owner.cacheService.setSaved(url, false);
                                    changed = true;
                                }
                            }
                            CacheItem.CacheState state = cached.state;
                            // A queued entry starts downloading only if downloads are allowed and
                            // the track is cacheable and not a live stream; with downloads
                            // disallowed it only goes through the stale-state check below.
                            if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    owner.cacheService.startDownload(item.uri, false, false);
                                }
                            } else {
                                if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Only the current track of the service's own list may keep a
                                    // PLAYING or STREAMING mark.
                                    if (!isCurrentPlaylist || !isCurrent) {
                                        owner.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                        // The current track is marked even without a cache entry, since this sits
                        // outside the contains check. Playing becomes STREAMING or PLAYING by
                        // isStreaming, paused becomes PAUSED, and a stopped service leaves the
                        // state alone.
                        if (isCurrentPlaylist && isCurrent) {
                            if (owner.audioService.isPlaying()) {
                                CacheItem.CacheState nextState;
                                if (owner.audioService.isStreaming()) {
                                    nextState = CacheItem.CacheState.STREAMING;
                                } else {
                                    nextState = CacheItem.CacheState.PLAYING;
                                }
                                owner.cacheService.setState(
                                    url,
                                    nextState
                                );
                                changed = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.cacheService.setState(
                                    url,
                                    CacheItem.CacheState.PAUSED
                                );
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                int count = playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String url = item.uri;
                        if (owner.cacheService.contains(url)) {
                            CacheItem cached = owner.cacheService.getItem(url);
                            if (cached.cached) {
                                boolean removeCache = true;
                                if (wifi && owner.cacheService != null && url != null && url.length() > 0) {
                                    removeCache = !new File(owner.cacheService.getPath(url)).exists();
                                }
                                if (removeCache) {
                                    owner.cacheService.setSaved(url, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        /**
         * Redraws the rows only when doInBackground reported a change.
         */
        protected final void onPostExecute(Object obj) {
            Boolean isChanged = (Boolean)obj;
            if (isCancelled()) {
                return;
            }
            if (isChanged && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    /**
     * Reacts to the playlist manager. LOADED and EXPANDED adopt the manager's current list while
     * keeping the stored shuffle and repeat modes; NOT_LOADED asks for an expansion instead; ERROR
     * stops the spinner only for a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            boolean serviceOwnedPlaylist = true;
            String action = intent.getAction();
            String status;
            if ("com.rendario.tyjfjy.Audio292997.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, so it compares the service's list with the
                // old one: false when there is no service or it plays some other list, true when
                // it has no list or the old one. When true, audioService is non-null below.
                if (
                    audioService == null
                        || audioService.getPlaylist() != null
                            && !audioService.getPlaylist().isSameAs(playlist)
                ) {
                    serviceOwnedPlaylist = false;
                }
                // Modes are read before the swap and reapplied, so the new list carries the user's
                // current choices.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newList = Audio292997_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // syncServicePlaylist may already hand the list over; when
                    // serviceOwnedPlaylist holds, the step below hands it over again with start
                    // position 0.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only this branch saves; the expand request sent by expandPlaylist already
                    // asks the manager to save after expanding.
                    savePlaylist();
                    if (serviceOwnedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBarState();
                    if (
                        audioService != null
                            && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused
                    ) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.rendario.tyjfjy.Audio292997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that couldn't be loaded is rebuilt from the resource arrays.
                Audio292997.this.expandPlaylist();
            } else if ("com.rendario.tyjfjy.Audio292997.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (
                    audioService == null
                        || audioService.getPlaylist() != null
                            && !audioService.getPlaylist().isSameAs(playlist)
                ) {
                    serviceOwnedPlaylist = false;
                }
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newList = Audio292997_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceOwnedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops whether or not the manager supplied a list.
                stopRefreshSpinner();
            } else if ("com.rendario.tyjfjy.Audio292997.PlaylistManager.broadcast.ERROR".equals(action)) {
                status = intent.getStringExtra("com.rendario.tyjfjy.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus lacks.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist loadedList) {
        // A service with no list simply receives the loaded one. Otherwise, unless the old list
        // already matches the loaded list, the loaded list is handed over only when isSameAs
        // holds, after its current index is pointed at the track the service is on.
        if (audioService != null && loadedList != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.syncState();
                if (!oldList.matches(playlist)) {
                    if (!oldList.isSameAs(loadedList)) {
                        return;
                    }
                    // The old list's current index is kept when it still names the service's
                    // track; otherwise the track is searched in the loaded list, first by item
                    // equality, then by uri. Example: the service plays "b.mp3", old index 2 names
                    // "a.mp3", and the loaded list has "b.mp3" at 4, so 4 becomes current.
                    int lastPlayingIndex = oldList.getCurrentIndex();
                    if (lastPlayingIndex == -1
                        || !AudioItem.areSame(
                            oldList.getItem(lastPlayingIndex),
                            audioService.getCurrentItem()
                        )) {
                        AudioItem oldTrack = audioService.getCurrentItem();
                        if (oldTrack != null) {
                            lastPlayingIndex = loadedList.indexOf(
                                oldTrack
                            );
                            if (lastPlayingIndex == -1) {
                                lastPlayingIndex = loadedList.indexOfUri(
                                    oldTrack.uri
                                );
                            }
                        } else {
                            lastPlayingIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the loaded list leaves the loaded list's
                    // current index as it was.
                    if (loadedList.isValidIndex(lastPlayingIndex)) {
                        loadedList.setCurrentIndex(
                            lastPlayingIndex
                        );
                    }
                }
                // The player state is copied before the hand-over, so the list the service
                // receives records what the service is doing.
                loadedList.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedList);
            audioService.startPosition = 0;
        }
    }

    /**
     * Builds the share line for a track: the title, then album, artist and year in parentheses
     * with commas between those present, then the uri for remote tracks; a track without a title
     * uses its uri alone. Example: title "Song", album "A", no artist, year "1999", local, gives
     * "Song (A, 1999)"; with only a year it gives "Song (1999)". The result is always wrapped in
     * listening_to, even when the text is empty.
     */
    private String describeNowPlaying(AudioItem item) {
        String title = "";
        if (item != null) {
            String text = item.title;
            if (text == null || text.length() <= 0) {
                text = item.uri;
                if (text != null && text.length() > 0) {
                    title = item.uri;
                }
            } else {
                boolean hasAlbum;
                boolean hasArtist;
                boolean hasYear;
                String shareText = text;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                } else {
                    hasAlbum = false;
                }
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                } else {
                    hasArtist = false;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                } else {
                    hasYear = false;
                }
                if (hasAlbum || hasArtist || hasYear) {
                    shareText = shareText + " (";
                    if (hasAlbum) {
                        shareText = shareText + album;
                        if (hasArtist) {
                            shareText = shareText + ", " + artist;
                            if (hasYear) {
                                shareText = shareText + ", " + year;
                            }
                        } else if (hasYear) {
                            shareText = shareText + ", " + year;
                        }
                    } else if (hasArtist) {
                        shareText = shareText + artist;
                        if (hasYear) {
                            shareText = shareText + ", " + year;
                        }
                    } else if (year != null) {
                        shareText = shareText + year;
                    }
                    shareText = shareText + ")";
                }
                title = shareText;
                // Remote tracks get their uri appended after a space, so the shared text names the
                // stream.
                if (item.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText = shareText + " ";
                    }
                    title = shareText + item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }
    
    /**
     * Second step of setting a sound: checks storage write permission. If granted, the sound is
     * set at once and the pending request cleared. If not, it asks, first through a confirm dialog
     * when Android wants a rationale, using type itself as the request code so
     * onRequestPermissionsResult can map 1, 2 and 3 back. The pending fields hold the request
     * until a result arrives; -1 in both means none.
     */
    private void setAsSoundWithPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        if (
            ContextCompat.checkSelfPermission(
                this,
                "android.permission.WRITE_EXTERNAL_STORAGE"
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            if (
                ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                )
            ) {
                DialogInterface.OnClickListener simpleListener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        // -1 is DialogInterface.BUTTON_POSITIVE and -2 BUTTON_NEGATIVE; as one
                        // listener serves both buttons, any choice other than OK drops the pending
                        // request.
                        switch (which) {
                            case -1:
                                ActivityCompat.requestPermissions(
                                    Audio292997.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE" },
                                    pendingRequestCode
                                );
                                break;

                            case -2:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener pendingCancelListener = new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, simpleListener, pendingCancelListener);
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE" },
                    type
                );
            }
        } else {
            // Menu type 3 maps to ringtone type 4, the alarm value getSetTypeLabel accepts; 1 and
            // 2 pass through as ringtone and notification.
            switch (type) {
                case 1:
                    setAsRingtoneOfType(trackIndex, 1);
                    break;

                case 2:
                    setAsRingtoneOfType(trackIndex, 2);
                    break;

                case 3:
                    setAsRingtoneOfType(trackIndex, 4);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    
    /**
     * Asks the playlist manager service to load the list saved under PLAYLIST_FILENAME with the
     * given maximum age in milliseconds; the outcome comes back as a broadcast handled by
     * playlistReceiver.
     */
    private void startPlaylistLoad(long maxAgeMsecs) {
        Intent intent = new Intent(
            "com.rendario.tyjfjy.Audio292997.PlaylistManager.action.LOAD",
            null,
            this,
            Audio292997_PlaylistManager.class
        );
        intent.putExtra(
            "com.rendario.tyjfjy.PlaylistManager.extra.FILENAME",
            Audio292997.PLAYLIST_FILENAME
        );
        intent.putExtra(
            "com.rendario.tyjfjy.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMsecs
        );
        startService(intent);
    }
    
    /**
     * Fills the info dialog fields from item and optional stream metadata, then shows the dialog,
     * all posted to the main handler. With metadata the title gets the current song after a blank
     * line, e.g. "Station", blank, "Tune", and a block lists online status, current and unique
     * listeners, peak and maximum listeners and bitrate, one per line. Without metadata only the
     * item's title is used. Artist, album and year are left empty here.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // The lookup is over, so the running task and pending item are dropped before the dialog
        // swap.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                public final void run() {
                    // Removing rather than dismissing makes the next showDialog for this id build
                    // the progress dialog afresh through onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String artist;
                    String album;
                    String year;
                    String shoutcast;
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        artist = "";
                        album = "";
                        year = "";
                        String lineEnd = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineEnd + lineEnd + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online, zero as offline.
                        shoutcast = getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline);
                        shoutcast = shoutcast + lineEnd;
                        shoutcast = shoutcast + getString(
                            R.string.metadata_current_listeners,
                            metadata.currentListeners,
                            metadata.uniqueListeners
                        );
                        shoutcast = shoutcast + lineEnd;
                        shoutcast = shoutcast + getString(
                            R.string.metadata_peak_listeners,
                            metadata.peakListeners
                        );
                        shoutcast = shoutcast + lineEnd;
                        shoutcast = shoutcast + getString(
                            R.string.metadata_max_listeners,
                            metadata.maxListeners
                        );
                        shoutcast = shoutcast + lineEnd;
                        shoutcast = shoutcast + getString(
                            R.string.metadata_bitrate,
                            metadata.bitrate
                        );
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                        artist = "";
                        album = "";
                        year = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoDescription = item.description;
                    // A fresh dialog starts at the top; only a restored one uses a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }
    
    /**
     * Shuffle shows the active tint; sequential and any other mode show the shuffle icon in the
     * inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp
                        )
                    );
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp
                        )
                    );
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * Off and unknown modes use the repeat icon in the inactive tint; one-track uses the
     * repeat-one icon and all-tracks the repeat icon, both ending in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeat) {
                case OFF:
                    indicator.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp
                        )
                    );
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp
                        )
                    );
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp
                        )
                    );
                    indicator.setColorFilter(
                        ThemeUtils.getAttrColor(this, R.attr.colorPrimary)
                    );
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp
                        )
                    );
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and this list, redraws, and stores the mode name under
     * REPEAT_MODE, where getRepeatMode reads it back. commit writes synchronously, so the stored
     * value is current before the toast. A null or empty toastText, as the menu paths pass, shows
     * no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }
    
    /**
     * Sets the mode on this list and on the service's list, shuffling when turning shuffle on; the
     * service's list is shuffled only when hasSameOrder finds its order differs from this list's.
     * Turning shuffle off only sets the mode. The mode name is stored under PLAYLIST_MODE for
     * getShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        Playlist current = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            current = audioService.getPlaylist();
        }
        if (current != null) {
            current.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!current.hasSameOrder(playlist)) {
                        current.shuffle();
                    }
                } else {
                    current.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }
    
    /**
     * One listener serves both buttons and tells them apart by the which argument; closing by back
     * or an outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener
    ) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(
            (CharSequence)message).setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(
            cancelListener).create().show();
    }
    
    /**
     * The pause button shows only when isPlaying is true and the service holds this list; every
     * other case shows play. Buttons are looked up once and kept.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = true;
        if (!isPlaying || !isPlayingPlaylist()) {
            playing = false;
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
 
    /**
     * True when streamUrl is non-null and differs from the last url that returned unusable HTML.
     * Example: lastBadHtml null and a url given returns true; a url equal to lastBadHtml returns
     * false, so no lookup runs.
     */
    private boolean hasNewHtml(String streamUrl) {
        boolean hasNewHtml;
        if (streamUrl != null && !streamUrl.equals(lastBadHtml)
        ) {
            hasNewHtml = true;
        } else {
            hasNewHtml = false;
        }
        return hasNewHtml;
    }

    /**
     * First step of setting a sound when the app can't write system settings: a confirm dialog
     * sends the user to the system settings page for this package, started with request code 50.
     * onActivityResult then retries setAsSoundWithPermission with the stored pending values if the
     * permission now holds.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener simpleListener = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1:
                        Intent intent =
                            new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(
                            Uri.parse("package:com.rendario.tyjfjy")
                        );
                        startActivityForResult(intent, 50);
                        break;

                    case -2:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener pendingCancelListener = new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, simpleListener, pendingCancelListener);
    }
    
    /**
     * Reuses one Toast so a new message replaces the one showing instead of queueing behind it.
     */
    private void showToast(String text) {
        if (text == null || text.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }
    
    private Toast toast = null;
    
    /**
     * Sets the tints for the player controls. A color of -1 derives the active tint from the
     * toolbar theme as a contrasting color; any other value is used as given. The inactive tint is
     * then derived from the theme color and the active tint, or equals the active tint when no
     * toolbar theme attribute exists. Shuffle and repeat start inactive; their indicator updates
     * may switch them later.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getContrastColor(
                    ThemeUtils.getThemeColor(this, themeId)
                );
                activeTint = color;
            }
        } else {
            activeTint = color;
        }
        inactiveTint = activeTint;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, themeId), activeTint);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        TextView textView2 = (TextView)findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(activeTint);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView3 = (TextView)findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(activeTint);
        }
    }

    /**
     * Checks that storage is mounted, that the track exists and isn't a live stream, and that a
     * ringtone is only set on a phone-capable device, each failure ending with a long toast; then
     * hands the item, list folder and type to SetRingtoneService. "mounted" is the value of
     * Environment.MEDIA_MOUNTED.
     */
    private void setAsRingtoneOfType(int trackIndex, int ringtoneType) {
        String status = Environment.getExternalStorageState();
        if (!"mounted".equals(status)) {
            String message = getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String message = getString(
                        R.string.unable_to_set_live_stream,
                        getSetTypeLabel(ringtoneType)
                    );
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                
                boolean phoneCanSetRingtones = isPhoneCapable();
                if (!phoneCanSetRingtones && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra(
                    "com.rendario.tyjfjy.SetRingtoneService.AUDIO_ITEM",
                    item
                );
                intent.putExtra(
                    "com.rendario.tyjfjy.SetRingtoneService.AUDIO_FOLDER",
                    playlist.folder
                );
                intent.putExtra(
                    "com.rendario.tyjfjy.SetRingtoneService.RINGTONE_TYPE",
                    ringtoneType
                );
                startService(intent);
            } else {
                Toast.makeText(
                    this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(
                this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG
            ).show();
        }
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }
    
    /**
     * Sets the local current index first, even when nothing ends up played.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem starterTrack = adapter != null
            ? (AudioItem)adapter.getItem(index) : null;
        // A play intent goes out only when the adapter has an item at this index and the service
        // is connected. The service receives this list with start position and auto-play cleared.
        if (starterTrack != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(
                "com.rendario.tyjfjy.extra.TRACK_INDEX",
                index
            );
            startService(intent);
            // Clearing titleView makes updateSeekBarState refill the title from the service, since
            // it only sets the title while this is null.
            titleView = null;
            // When not bound yet, the same play intent is used to bind, and serviceStarted records
            // the pending bind for onStop.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(
                    intent,
                    playerConnection,
                    Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBarState();
            }
        }
    }
    
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView =
                (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }
    
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Maps a RingtoneManager type to its label for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSetTypeLabel(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }
    
    /**
     * Also records the text in statusText, which onSaveInstanceState keeps.
     */
    private void setTrackTitle(String status) {
        statusText = status;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(status);
        }
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Rebuilds the list from the resource arrays through the playlist manager: an empty expander
     * with the stored modes becomes the manager's current list, then an EXPAND request names the
     * resource arrays and file and asks for a save afterwards. The result arrives as
     * PLAYLIST_EXPANDED or ERROR, and the spinner started here stops on either.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.rendario.tyjfjy.Audio292997.PlaylistManager.action.EXPAND",
            null,
            this.getApplicationContext(),
            Audio292997_PlaylistManager.class
        );
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio292997/playlist_775145_703316_292997";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio292997_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(
            "com.rendario.tyjfjy.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio292997_track_files
        );
        intent.putExtra(
            "com.rendario.tyjfjy.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio292997_track_titles
        );
        intent.putExtra(
            "com.rendario.tyjfjy.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio292997_track_descriptions
        );
        intent.putExtra(
            "com.rendario.tyjfjy.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio292997_track_types
        );
        intent.putExtra(
            "com.rendario.tyjfjy.PlaylistManager.extra.FILENAME",
            Audio292997.PLAYLIST_FILENAME
        );
        intent.putExtra(
            "com.rendario.tyjfjy.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true
        );
        startService(intent);
        startRefreshSpinner();
    }
    
    /**
     * Shows the current list, creating the adapter once and later swapping its list; starts a
     * fresh cache reconciliation when the cache service is bound; scrolls back to the position
     * savePlaybackState stored under listIndex, 0 by default. A pending auto-play starts track 0
     * when the service is stopped, or paused on a different list.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio292997
                )
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // A new list brings the cache in line with it once the cache service is bound.
        if (cacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = this;
            cacheSyncTask.execute();
        }
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int scrollPosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }
        if (pendingAutoPlay && playlist != null && audioService != null) {
            boolean switchPlaylists =
                !playlist.isSameAs(audioService.getPlaylist());
            // && binds tighter than ||, so this reads as stopped, or paused with a list switch; a
            // service paused on this same list stays paused.
            if (audioService.isStopped()
                || audioService.isPaused() && switchPlaylists) {
                playTrackAt(0);
            }
            // The request is cleared even when nothing was played.
            pendingAutoPlay = false;
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // onCreateContextMenu stores the track index as the item id and the action as the group
        // id. An id of -1 is passed to the superclass.
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        // Groups 1 to 3 set a sound, through the write-settings page first when needed; 4 shares;
        // 6 fetches track info; 16 and 17 pause and stop the service's current track of this list;
        // 18 rewinds; 14 and 15 play; 11 and 12 download with and without auto-play; 13 cancels
        // and 19 deletes a download. onCreateContextMenu adds groups 1, 2, 3, 4 and 6.
        switch(menuItem.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                    return true;
                }
                // A disabled entry is still reported as handled by the final return true.
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                    return true;
                }
                break;

            case 4:
                Intent intent = null;
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem track =  playlist.getItem(trackIndex);
                        if (track != null) {
                            String message = describeNowPlaying(track);
                            // describeNowPlaying wraps its text in listening_to. The app label
                            // name is only a fallback when that result is empty.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, ColorUtils.getAppLabel(this, appLabelId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                    return true;
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingTrackItem = item;
                        // onPrepareDialog for the progress dialog starts the lookup for
                        // pendingTrackItem.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case 16:
                // Pausing from a row acts only on the row the service is currently on in this same
                // list; other rows fall through and return true without an action.
                if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)
                ) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intentPlay = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intentPlay);
                    return true;
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)
                ) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intentPlay = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intentPlay);
                    return true;
                }
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    // Rewind restarts the service's current track at 0, or clears the stored
                    // progress of another row when the cache service is bound; rows are redrawn
                    // only if one of these happened.
                    boolean didIt = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        didIt = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        didIt = true;
                    }
                    if (didIt) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 14:
            case 15:
                playTrackAt(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        // With the cache service bound the download starts directly; unbound, a
                        // DOWNLOAD intent starts the service with the uri, and AUTOPLAY is true
                        // here against false for group 12.
                        if (cacheService != null) {
                            cacheService.startDownload(selectedItem.uri, false, true);
                        } else {
                            Intent downloadIntent = new Intent(
                                "com.rendario.tyjfjy.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                            );
                            downloadIntent.putExtra(
                                "com.rendario.tyjfjy.extra.FROM_URI",
                                selectedItem.uri
                            );
                            downloadIntent.putExtra(
                                "com.rendario.tyjfjy.extra.AUTOPLAY",
                                true
                            );
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(selectedItem.uri, false, false);
                        } else {
                            Intent downloadIntent = new Intent(
                                "com.rendario.tyjfjy.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                            );
                            downloadIntent.putExtra(
                                "com.rendario.tyjfjy.extra.FROM_URI",
                                selectedItem.uri
                            );
                            downloadIntent.putExtra(
                                "com.rendario.tyjfjy.extra.AUTOPLAY",
                                false
                            );
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                break;

            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        // Cancelling needs the bound cache service; unbound, the entry returns
                        // true without effect.
                        cacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        // Deletion works bound or not, using a DELETE intent to the cache service
                        // when unbound.
                        if (cacheService != null) {
                            cacheService.deleteItem(selectedItem.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                "com.rendario.tyjfjy.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                            );
                            deleteIntent.putExtra(
                                "com.rendario.tyjfjy.extra.FROM_URI",
                                selectedItem.uri
                            );
                            startService(deleteIntent);
                        }
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }
 
    /**
     * Named preferences file holding the shuffle and repeat modes; savePlaybackState writes to the
     * activity's own preferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
            "com.rendario.tyjfjy.AudioActivity",
            Context.MODE_PRIVATE
        );
    }
    
    /**
     * Reads REPEAT_MODE with OFF as default; valueOf throws for a stored name that isn't a
     * RepeatMode. The list, the service and OFF are consulted only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String repeatString = preferences.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()
            );
            repeatMode = Playlist.RepeatMode.valueOf(repeatString);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    /**
     * Same scheme as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String shuffleString = preferences.getString(
                "PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()
            );
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleString);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the list's player
     * state and current index, in this activity's own preferences; refreshList scrolls back to
     * listIndex. Nothing is stored before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int scrollPosition =
                layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPosition == -1) {
                scrollPosition = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollPosition);
                    if (playlist != null) {
                        editor.putString(
                            "playerState",
                            playlist.playerState.name()
                        );
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * True when the service holds a list isSameAs this one, whether or not audio is playing; UI
     * updates use it to tell this list's playback from another's.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlaying = false;
        if (audioService != null
            && playlist != null
            && playlist.isSameAs(audioService.getPlaylist())
        ) {
            isPlaying = true;
        }
        return isPlaying;
    }
 
    private boolean shareMenuVisible = true;
    
    /**
     * Completes the storage request from setAsSoundWithPermission: request codes 1, 2 and 3 set
     * ringtone types 1, 2 and 4 for pendingTrackIndex when the first result is granted. A denied
     * or empty result does nothing, and the pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                ) {
                    setAsRingtoneOfType(pendingTrackIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                ) {
                    setAsRingtoneOfType(pendingTrackIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                ) {
                    setAsRingtoneOfType(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    
    /**
     * Pending sound request across the permission round trips; -1 in both means none.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    
    /**
     * Settings.System.canWrite exists from API 23; earlier versions report true here.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }
    
    /**
     * False only when the telephony service exists and reports no phone type; a missing service
     * counts as capable. Used to hide and block the ringtone option.
     */
    private boolean isPhoneCapable() {
        boolean canMaybe = true;
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null
            && telephonyManager.getPhoneType()
                == TelephonyManager.PHONE_TYPE_NONE) {
            canMaybe = false;
        }
        return canMaybe;
    }

    
    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    
    /**
     * Expands the refresh action view as a spinner when the menu exists; otherwise flags it
     * pending so onCreateOptionsMenu starts it.
     */
    private void startRefreshSpinner() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        this.progressPending = pending;
    }
    
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressPending = false;
    }
    
    /**
     * Re-finds the seek bar, since onStop drops the reference, and enables it only while the
     * service holds this list. When the service is prepared it sets the maximum to the duration,
     * shows current and total times with -1 shown as 0:00, and starts seekUpdater if playing; the
     * change listener seeks only on user drags and only for this list.
     */
    private void updateSeekBarState() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refilled from the service only when titleView was cleared, as
                    // after onStop or playTrackAt.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int current = audioService.getCurrentPosition();
                    String timeText = "0:00";
                    if (current != -1) {
                        seekBar.setProgress(current);
                        timeText = TimeFormatter.format(current);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeText);
                    int max = audioService.getDuration();
                    if (max != -1) {
                        timeText = TimeFormatter.format(max);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        public final void onProgressChanged(SeekBar seekBar,
                                                            int progress,
                                                            boolean fromUser) {
                            if (!fromUser || audioService == null) {
                                return;
                            }
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }

                        public final void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        public final void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    }
                );
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }
    
    /**
     * Publishes the current list as the manager's current playlist, then asks it to save to
     * PLAYLIST_FILENAME; the static hand-over comes first because the intent carries only the
     * filename.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.rendario.tyjfjy.Audio292997.PlaylistManager.action.SAVE",
            null,
            this,
            Audio292997_PlaylistManager.class
        );
        intent.putExtra(
            "com.rendario.tyjfjy.PlaylistManager.extra.FILENAME",
            Audio292997.PLAYLIST_FILENAME
        );
        Audio292997_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected boolean isParentReachable() {
        return sActivityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio292997_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Inflates the controls, wires buttons and the list view, and restores saved dialog, title and
     * refresh state. It then obtains the list: an expandable list is loaded through the manager,
     * any other is built from the resource arrays and shown at once. While the manager is already
     * busy, only the refresh state is set. Volume keys are tied to the music stream and the
     * control tints applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean restoredIsHandlingTrackInfo = false;

        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio292997_activity_title);

        // Initialize the music controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // setInflatedId(-1), which is View.NO_ID, lets the inflated layout keep its own id.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Wire up button click listeners
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Set up the track list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the list skip re-measuring itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = ColorUtils.getAppLabelId(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo =
                savedInstanceState.getBoolean(SAVED_IS_SHOWING_INFO);
            lastBadHtml =
                savedInstanceState.getString(SAVED_LAST_BAD_HTML);
            pendingTrackItem =
                (AudioItem)savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);
            // A restored pending item means a track info lookup was under way, which changes the
            // load's max age below.
            if (pendingTrackItem != null) {
                restoredIsHandlingTrackInfo = true;
            }
            trackInfoTitle =
                savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum =
                savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist =
                savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear =
                savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast =
                savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription =
                savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY =
                savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
                
            progressPending =
                savedInstanceState.getBoolean(SAVED_REFRESH_SPINNER_PENDING);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
            playlistExpandable =
                savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
        }
        // Auto-play is never carried across recreation.
        pendingAutoPlay = false;
        // While the manager is not loading, an expandable list is loaded from file and shows a
        // refresh action. Any other list is built at once from the resource arrays.
        if (!Audio292997_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio292997_track_types,
                R.array.Audio292997_track_files
            );
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day is 86,400,000 ms; while an info dialog or lookup is being restored the
                // max age is 0 instead.
                startPlaylistLoad(
                    (!showingTrackInfo && !restoredIsHandlingTrackInfo)
                        ? TimeUnit.DAYS.toMillis(1)
                        : 0L
                );
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio292997/playlist_775145_703316_292997";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(
                    this,
                    R.array.Audio292997_track_files,
                    R.array.Audio292997_track_titles,
                    R.array.Audio292997_track_descriptions,
                    R.array.Audio292997_track_types
                );
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh start while the manager is loading, the refresh action follows
            // expandability. A restored instance keeps the saved flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio292997_track_types,
                    R.array.Audio292997_track_files
                );
                needRefreshAction = playlistExpandable;
            }
            if (Audio292997_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyTheme to derive tints from the toolbar theme; onToolbarSwatchReady may
        // later apply a swatch color.
        applyTheme(-1);
    }

    /**
     * Request code 50 is the write-settings page from requestWriteSettingsPermission. If the
     * permission now holds, the stored request continues to the storage check; if not, it is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1
                    && pendingTrackIndex != -1) {
                    setAsSoundWithPermission(
                        pendingRequestCode,
                        pendingTrackIndex
                    );
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels a running info lookup and drops the pending item and the service reference;
     * unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        
        audioService = null;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Returning to an expandable list: an EXPANDED manager status triggers a new expansion and
     * SAVED reloads with a one-day max age; other states do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Audio292997_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(TimeUnit.DAYS.toMillis(1));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Scroll position and player state are stored each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }
 
    /**
     * Row taps play that track; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int pos) {
        if (pos < 0) {
            return;
        }
        playTrackAt(pos);
        Audio292997.getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu; every item's id is the track index and its group is the action
     * onContextItemSelected switches on. Invalid indexes get no menu. The info entry needs a real
     * item and the ringtone entry a phone-capable device.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null) {
            return;
        }
        boolean isPlaylistTrack = playlist.isValidIndex(trackIndex);
        if (!isPlaylistTrack) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            String trackTitle = item.title;
            menu.setHeaderTitle(trackTitle);
            menu.add(
                6,
                trackIndex,
                0,
                R.string.audio_context_menu_track_info
            );
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && isPhoneCapable()) {
            menu.add(
                1,
                trackIndex,
                0,
                R.string.audio_context_menu_ringtone
            );
        }
        if (notificationMenuEnabled) {
            menu.add(
                2,
                trackIndex,
                0,
                R.string.audio_context_menu_notification_sound
            );
        }
        if (alarmMenuEnabled) {
            menu.add(
                3,
                trackIndex,
                0,
                R.string.audio_context_menu_alarm_sound
            );
        }
        if (shareMenuEnabled) {
            menu.add(
                4,
                trackIndex,
                0,
                R.string.audio_context_menu_share
            );
        }
    }

    /**
     * Loads the player type, binds the playback and cache services unless already bound, registers
     * the three receivers once each, then redraws the seek bar. onStop undoes each step, so every
     * onStart begins from scratch.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The bind carries a START action and player type 0; the service itself arrives in
        // playerConnection.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent(
                "com.rendario.tyjfjy.audio.action.START",
                null,
                this,
                AudioService.class
            );
            intent.putExtra(
                "com.rendario.tyjfjy.extra.PLAYER_TYPE",
                0
            );
            bindService(
                intent,
                playerConnection,
                Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's result, so a failed bind is retried on the next
            // onStart.
            cacheBound = bindService(
                new Intent(this, AudioCacheService.class),
                cacheConnection,
                Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter itemFilter = new IntentFilter(
                "com.rendario.tyjfjy.broadcast.STATE_CHANGED"
            );
            itemFilter.addAction(
                "com.rendario.tyjfjy.broadcast.NOW_PLAYING_TEXT_CHANGED"
            );
            itemFilter.addAction(
                "com.rendario.tyjfjy.broadcast.POSITION_CHANGED"
            );
            itemFilter.addAction(
                "com.rendario.tyjfjy.broadcast.TRACK_CHANGED"
            );
            itemFilter.addAction(
                "com.rendario.tyjfjy.broadcast.ERROR"
            );
            itemFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(
                    audioReceiver,
                    itemFilter
                );
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter itemFilter = new IntentFilter(
                "com.rendario.tyjfjy.SetRingtoneService.RINGTONE_SET"
            );
            itemFilter.addAction(
                "com.rendario.tyjfjy.SetRingtoneService.ERROR"
            );
            itemFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(
                    ringtoneReceiver,
                    itemFilter
                );
            }
        }
        
        if (playlistReceiver == null) {
            IntentFilter itemFilter = new IntentFilter(
                "com.rendario.tyjfjy.Audio292997.PlaylistManager.broadcast.PLAYLIST_LOADED"
            );
            itemFilter.addAction(
                "com.rendario.tyjfjy.Audio292997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
            );
            itemFilter.addAction(
                "com.rendario.tyjfjy.Audio292997.PlaylistManager.broadcast.PLAYLIST_SAVED"
            );
            itemFilter.addAction(
                "com.rendario.tyjfjy.Audio292997.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
            );
            itemFilter.addAction(
                "com.rendario.tyjfjy.Audio292997.PlaylistManager.broadcast.ERROR"
            );
            itemFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(
                    playlistReceiver,
                    itemFilter
                );
            }
        }
        updateSeekBarState();
    }

    /**
     * Releases what onStart acquired: stops the blink, saves an expandable list unless the manager
     * is already saving, cancels the cache task, unbinds both services, unregisters the receivers
     * and drops cached views. Receivers are nulled so onStart registers fresh ones.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The blinker is stopped here and started again by onServiceConnected after the next bind.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (playlistExpandable && !Audio292997_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // Unbinding when only serviceStarted is set covers a bind whose connection hasn't arrived
        // yet.
        if (serviceBound || serviceStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        titleView = null;
        seekBar = null;
        // The spinner stops, and its pending flag clears, while the screen is hidden.
        stopRefreshSpinner();
    }

    /**
     * Handles toolbar actions; items not consumed here go to the superclass. The shuffle items set
     * the mode without a toast and, like the repeat items when there is no list, still reach the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean consumed;
        int menuId = menuItem.getItemId();

        consumed = false;

        switch (menuId) {
            case R.id.goto_current_track:
                Toast.makeText(
                    this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            // Refresh saves the scroll position first, then rebuilds the list from the resource
            // arrays through the manager.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.share:
                String nowPlayingText = "";
                // Share text comes from the service only when it is prepared, with a remote uri
                // appended. Otherwise it comes from the playlist's current item. The app label
                // is the last fallback.
                if (audioService != null && audioService.isPrepared()) {
                    String songTitle = audioService.getNowPlayingText();
                    if (songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, songTitle);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item = playlist.getCurrentItem();
                    nowPlayingText = describeNowPlaying(item);
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, ColorUtils.getAppLabel(this, appLabelId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                consumed = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intentStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intentStop);
                }
                consumed = true;
                break;

            default:
                break;
        }
        if (!consumed) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }
    
    /**
     * Inflates the menu, pins share as an action with its icon or removes it, and keeps the
     * refresh entry only when needRefreshAction is set, starting its spinner if a refresh was
     * requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * Checks the shuffle and repeat submenu items matching the stored modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int shuffleId =
                    (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem shuffleItem = subMenu.findItem(shuffleId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (repeat) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(repeatId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Stores the info dialog state, the pending lookup item, the title line and the refresh flags.
     * The dialog's scroll offset is read from the live view only while the dialog is showing;
     * otherwise the key is left out and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(
                SAVED_GETTING_TRACK_INFO, pendingTrackItem
            );
        }
        outState.putString(SAVED_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SAVED_IS_SHOWING_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SAVED_REFRESH_SPINNER_PENDING, progressPending);
        outState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SAVED_STATUS_TEXT, statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * Builds the two managed dialogs. The info dialog inflates trackInfoView, which
     * onPrepareDialog fills and onSaveInstanceState reads the scroll from; closing it either way
     * clears showingTrackInfo. The progress dialog's cancel stops the running lookup and removes
     * the dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView =
                    inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .create();

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            // With no task running, cancelling only dismisses the dialog.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    }
                );
                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Fills the dialogs each time they are shown. The info dialog sets its title, falling back to
     * track_has_no_title, and shows the artist, album, year, stream and description sections only
     * when their text is non-empty, hiding heading, line and text together otherwise. The progress
     * dialog starts the lookup for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    String text;
                    TextView titleView =
                        (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        text = trackInfoTitle;
                        if (text != null && text.length() > 0) {
                            titleView.setText(text);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    final View artistHeading =
                        (View)trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine =
                        (View)trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText =
                        (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (!TextUtils.isEmpty(trackInfoArtist)) {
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

                    final View albumHeading =
                        (View)trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine =
                        (View)trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText =
                        (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (!TextUtils.isEmpty(trackInfoAlbum)) {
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

                    final View yearHeading =
                        (View)trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine =
                        (View)trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText =
                        (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (!TextUtils.isEmpty(trackInfoYear)) {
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
                    
                    final View shoutcastHeading =
                        (View)trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine =
                        (View)trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText =
                        (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (!TextUtils.isEmpty(trackInfoShoutcast)) {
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

                    final View descriptionHeading =
                        (View)trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine =
                        (View)trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText =
                        (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (!TextUtils.isEmpty(trackInfoDescription)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new description text has
                                // been laid out.
                                scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(
                                                0,
                                                trackInfoScrollY
                                            );
                                        }
                                    }
                                );
                            }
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
                }
                break;

            // Live streams query stream metadata unless their url last gave unusable HTML, in
            // which case empty metadata is shown at once. Other tracks read file info, from an
            // asset descriptor for bundled tracks or from the uri otherwise. Without a pending
            // item an error runnable is posted.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            StreamInfoTask task = new StreamInfoTask(
                                new Audio292997BadHtmlListener(this, item)
                            );
                            trackInfoTask = task;
                            task.execute(new String[] {item.uri});
                        } else {
                            StreamMetadata metadata = StreamMetadata.empty();
                            showTrackInfo(item, metadata);
                        }

                    } else {
                        pendingTrackItem = item;
                        TrackInfoCallback listener =
                            new Audio292997TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String assetPath = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Assets live under the list's folder when one is set: folder
                                // "music" and uri "a.mp3" open "music/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                task.execute(new AssetFileDescriptor[] {afd});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                // Tell the UI the bad news.
                                if (mainHandler != null) {
                                    mainHandler.post(new Audio292997ShowInfoTask(this, item));
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[] {item.uri});
                        }
                    }
                } else {
                    if (mainHandler != null) {
                        mainHandler.post(new Audio292997InfoErrorTask(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * A swatch background other than -1 colors the controls bar; the foreground always goes to
     * applyTheme, where -1 falls back to theme-derived tints.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int foreground) {
        if (background != -1) {
            toolbarColor = background;
            LinearLayout layout =
                (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(foreground);
    }
    
    private int toolbarColor;
}
