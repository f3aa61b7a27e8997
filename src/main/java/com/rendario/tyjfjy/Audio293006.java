/*
 * Shows a list of audio tracks with a player bar and drives playback through a bound AudioService,
 * mostly by sending it play, pause, stop, previous and next intents built from the service's own
 * action strings. The playlist is either built at once from resource arrays or, when
 * Playlist.isExpandable says so, loaded, expanded and saved through Audio293006_PlaylistManager,
 * whose broadcasts hand the result back to PlaylistManagerReceiver. onStart binds the audio and
 * cache services and registers three receivers, and onStop saves the list and undoes each of these
 * steps. Service broadcasts update the seek bar, title and play or pause buttons, while shuffle
 * and repeat modes persist in shared preferences and are mirrored into both the local and the
 * service playlist. Row context menus set sounds after write-settings and storage permission
 * steps, fetch track details through background tasks shown in two managed dialogs, and share,
 * download or reset items.
 */
package com.rendario.tyjfjy;

import android.Manifest;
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

/**
 * The activity is its own click listener for the player bar and its own row-click and context-menu
 * listener for PlaylistAdapter, so every user action on the controls or the rows ends in onClick,
 * onItemClick or onContextItemSelected.
 */
public class Audio293006 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Managed dialog id for the track info dialog; onCreateDialog builds it and onPrepareDialog
     * fills its rows each time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog id for the progress dialog; showing it is what starts the metadata read,
     * because onPrepareDialog launches that work for pendingInfoItem.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code passed to startActivityForResult for the system write-settings screen and
     * matched again in onActivityResult.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    /**
     * These three codes serve twice: as the type argument of applyWithStoragePermission and as the
     * permission request code, so onRequestPermissionsResult can map 1, 2 and 3 back to the
     * ringtone, notification and alarm types. Permission codes and dialog ids are separate number
     * spaces, so sharing values with the dialog ids causes no clash.
     */
    private static final int WRITE_STORAGE_PERMISSION_REQUEST_RINGTONE = 1;
    private static final int WRITE_STORAGE_PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int WRITE_STORAGE_PERMISSION_REQUEST_ALARM = 3;
    /**
     * Keys in the getPrefs file; the stored values are enum names that getSavedRepeatMode and
     * getSavedShuffleMode read back with valueOf.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Bundle keys written by onSaveInstanceState and read in onCreate, covering the track info
     * dialog, the failed stream URL, the refresh indicator and the status text.
     */
    private static final String LAST_BAD_7HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Key in the activity's own getPreferences file, not in getPrefs; it holds the first fully
     * visible row so refreshPlaylistView can scroll back to it.
     */
    private static final String LAST_LIST_INDEX = "listIndex";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Keys written to getPreferences by savePlaybackState next to the list position.
     */
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";
    /**
     * File name handed to Audio293006_PlaylistManager in the load, expand and save intents, so all
     * three act on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio293006_playlist.json";
    /**
     * Name requested from the cache service as soon as cacheConnection connects.
     */
    private static final String CACHE_FILENAME = "Audio293006_cache.dat";
    /**
     * Static, so one checker is shared by every instance of this activity and outlives recreation.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean playbackReady = true;
    /**
     * -1 marks the label id as not yet looked up; onCreate resolves it once, and the share paths
     * pass it to ColorUtils.getAppLabel.
     */
    int appLabelId = -1;
    /**
     * Item whose details are being fetched; set by the context-menu choice and cleared by the
     * result, a cancel or onDestroy. It is saved in the bundle so a recreated activity knows a
     * fetch was under way.
     */
    AudioItem pendingInfoItem;
    /**
     * Task currently reading track details; kept so the progress dialog's cancel and onDestroy can
     * cancel it.
     */
    PendingTask infoTask;
    /**
     * volatile so a value written on one thread is seen by the others; isNewFailedUrl compares
     * stream URLs against it and skips a fresh stream query for the URL it holds.
     */
    volatile String lastBadUrl;
    /**
     * The main playlist
     */
    private Playlist playlist;
    /**
     * Ringtone request kept across the permission dialogs and the settings screen; -1 in both
     * means none pending, and every path that ends a request resets both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    /**
     * A single toast reused by showToast, which changes its text and shows it again instead of
     * creating a new toast per message.
     */
    private Toast toast = null;
    /**
     * Both colors are replaced by applyThemeColors in onCreate and again in onToolbarSwatchReady;
     * the accent tints the transport controls and active indicators, the inactive color tints
     * indicators whose mode is off.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Set when audioConnection connects and cleared only in onDestroy; most uses check it for null
     * because clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true on connect; serviceBindRequested is true from the bindService call
     * on, so onStart does not bind twice while a bind is pending, and onStop unbinds when either
     * is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Set when the refresh progress should appear but no refresh menu item exists yet;
     * onCreateOptionsMenu then calls updateRefreshButton. It is saved in the bundle so the
     * indicator comes back after recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it true for playlists that go
     * through the PlaylistManager.
     */
    private boolean refreshActionNeeded;
    /**
     * Switches for the context-menu entries and the toolbar share action; all start true and
     * nothing in this class changes them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Each receiver is non-null only while registered: onStart creates and registers it, onStop
     * unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * View references looked up lazily on first use; onStop nulls trackTitleView and seekBar so
     * they are found again afterwards.
     */
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * Visibility the blinker applies on its next run; it flips after each run.
     */
    private boolean titleVisible = false;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Blinks the current-time label while playback is paused by toggling it between visible and
     * invisible on each run. The Preparing, Playing and Stopped broadcasts and onStop stop it and
     * force the label visible again, and a Paused broadcast or a connect in the paused state
     * starts it.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * Moves the seek bar and current-time label to the service position once a second. It re-posts
     * itself only while the service reports playing, so the loop ends by itself after a pause or
     * stop and is restarted by updateSeekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                final int position = audioService.getCurrentPosition();
                // -1 means the service has no position; the label then reads 0:00 rather than a
                // formatted -1.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Content view for the track info dialog
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info content, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog so a recreated dialog opens at the same place.
     */
    int trackInfoScrollY;
    /**
     * Filled by showTrackInfoDialog and read by onPrepareDialog; a null or empty field hides its
     * heading, divider line and text.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last status color from onToolbarSwatchReady, used as the player bar background.
     */
    private int toolbarColor;
    /**
     * True when Playlist.isExpandable reports that the track arrays go through the
     * PlaylistManager; it then controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True from showTrackInfoDialogLater until OK or cancel; onPrepareDialog leaves the info
     * dialog untouched while it is false, and a true value is restored across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The refresh item of the current options menu, or null when it has been removed or the menu
     * is not yet created.
     */
    private MenuItem refreshMenuItem;
    /**
     * The RecyclerView that displays the main playlist
     */
    protected RecyclerView recyclerView;
    /**
     * Used both to restore the saved scroll position and, in savePlaybackState, to record the
     * first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Flag to track whether playback should begin as soon as the playlist changes
     */
    private boolean pendingPlay;
    private AudioLoadTask metadataTask;
    /**
     * Bound cache service, or null; CacheSyncTask reads it from its background thread through
     * owner.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Most recent sync task; onStop cancels it before unbinding the cache service.
     */
    private Audio293006.CacheSyncTask cacheSyncTask;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing so it can be saved and
     * restored; the Stopped and now-playing handlers compare it with the no_track string.
     */
    private String statusText;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the main
     * thread, where dialogs are shown and removed.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Connection to AudioService. On connect it takes the service instance, refreshes the seek
     * bar, restarts the blinker when paused, reconciles the playlist with the service's one and
     * redraws the mode indicators from the saved preferences.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            // The binder is expected to be a ServiceBinder; the service instance comes from its
            // serviceRef.
            audioService = (AudioService) sb.serviceRef.get();
            serviceBound = true;
            // Update the seek bar
            updateSeekBar();
            // If paused, start the blinker
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            // Assign the current playlist to the AudioService
            if (playlist != null && audioService != null) {
                Playlist playlist2 = audioService.getPlaylist();
                if (playlist2 == null || playlist2.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(playlist2)) {
                    playlist = playlist2;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist2);
                    }
                }
                // If a track was pending playback, start playing now
                if (pendingPlay) {
                    playTrack(0);
                    pendingPlay = false;
                }
            }
            // Update the shuffle indicator based on the shuffle mode
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            updateShuffleIndicator(shuffleMode);
            // Update the repeat indicator based on the repeat mode
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService; on connect it requests the cache file and starts a
     * CacheSyncTask that brings cache entries in line with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            cacheService = (AudioCacheService) sb.serviceRef.get();
            cacheServiceBound = true;
            cacheService.requestItem(CACHE_FILENAME);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio293006.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            metadataTask = null;
        }
    };

    /**
     * Returns the name of the analytics event for this activity type.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Tells whether the cache service holds an existing file for the given URL.
     */
    private static boolean isCachedFile(Audio293006 activity, String url) {
        return activity.cacheService != null && url != null && url.length() > 0
                && new File(activity.cacheService.getPath(url)).exists();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            // Play hands the whole list to the service and starts it at the list's current index,
            // or at 0 when there is no list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                int currentIndex = 0;
                if (playlist != null) {
                    currentIndex = playlist.getCurrentIndex();
                }
                Intent intent =
                        new Intent(audioService.getPlayAction(), null, Audio293006.this,
                                audioService.getClass());
                intent.putExtra("com.rendario.tyjfjy.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.rendario.tyjfjy.extra.PLAYER_TYPE", 0);
                startService(intent);
                String eventName = getEventName();
                String activityTitleForAnalytics =
                        getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        Audio293006.this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            // Stop, like pause, is only sent once the service is bound; before that the click has
            // no effect.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        Audio293006.this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // When the service plays another list or none, the button only moves this list's
            // selection and redraws the rows; with no list at all an error toast appears.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        Audio293006.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast toastShort =
                        Toast.makeText(Audio293006.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG);
                toastShort.show();
            }
        } else if (viewId == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        Audio293006.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Advancing with reason MANUAL marks this as a user step rather than the end of a
                // track.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast toastShort =
                        Toast.makeText(Audio293006.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG);
                toastShort.show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE, starting from the saved
            // mode rather than the playlist field, and shows a toast naming the new state.
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                // Turn shuffle on
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                // Turn shuffle off
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, again starting
            // from the saved mode.
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            switch (repeatMode) {
                case OFF:
                    // Set to repeat the current track
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    // Set to repeat all tracks
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    // Turn repeat off
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);
        setToolbarTitle(R.string.Audio293006_activity_title);

        // Inflate the music controller layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The player bar is inflated from a ViewStub; if nothing comes back the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Set up the music controller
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Set up the shuffle and repeat indicator buttons
        ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton =
                (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Initialize the playlist RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the app label
        if (appLabelId == -1) {
            appLabelId = ColorUtils.getAppLabelId(this);
        }

        // If this activity is being re-initialized after stopping,
        // get information from the instance state
        boolean isGettingTrackInfo = false;
        boolean isShowingTrackInfo = false;
        if (inState != null) {
            isShowingTrackInfo = inState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = isShowingTrackInfo;
            lastBadUrl = inState.getString(LAST_BAD_7HTML);
            pendingInfoItem = inState.getParcelable(GETTING_TRACK_INFO);
            isGettingTrackInfo = pendingInfoItem != null;
            trackInfoTitle = inState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = inState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = inState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = inState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = inState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = inState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = inState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = inState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady =
                    inState.getBoolean(START_PROGRESS_WHEN_READY);
            refreshActionNeeded = inState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = inState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        pendingPlay = false;
        // A load starts only when the PlaylistManager is not already loading; otherwise the
        // running work reports through its broadcast.
        if (!Audio293006_PlaylistManager.isLoading(this)) {
            // Get the main playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio293006_track_types,
                    R.array.Audio293006_track_files);
            // For expandable lists a saved copy up to 86400000 ms (one day) old is accepted, but
            // when a track info dialog was showing or being fetched 0 is passed instead. For
            // example, after a rotation with the info dialog open, isShowingTrackInfo is true, so
            // maxAgeMillis is 0.
            if (playlistExpandable) {
                refreshActionNeeded = true;
                boolean needFullExpansion =
                        !isShowingTrackInfo && !isGettingTrackInfo;
                long maxAgeMillis = needFullExpansion ? 86400000 : 0;
                loadPlaylist(maxAgeMillis);
            } else {
                // A plain list is built at once from the four resource arrays with the saved
                // shuffle and repeat modes, and shown immediately.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.path = "Audio293006/playlist_775145_703316_293006";
                expander = expander
                        .fromResources(this, R.array.Audio293006_track_files,
                                R.array.Audio293006_track_titles,
                                R.array.Audio293006_track_descriptions,
                                R.array.Audio293006_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, a fresh start still works out whether the list is
            // expandable, and an expansion in progress brings back the refresh indicator.
            if (inState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio293006_track_types,
                        R.array.Audio293006_track_files);
                refreshActionNeeded = playlistExpandable;
            }
            if (Audio293006_PlaylistManager.isExpanding(this)) {
                updateRefreshButton();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        WindowManager wm =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The content view is inflated once per dialog creation and kept in trackInfoView
                // so onPrepareDialog and onSaveInstanceState can reach its rows.
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                // Handle OK button click
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                showingTrackInfo = false;
                                            }
                                        })
                                // Handle cancel (i.e., when the back button is pressed)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                showingTrackInfo = false;
                                            }
                                        });
                return builder.create();
            case DIALOG_GETTING_TRACK_INFO:
                // Display a modal indefinite progress dialog
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Allow the user to cancel getting the track info
                dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingInfoItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Handle the share action
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is reassigned on every creation so updateRefreshButton and
        // stopRefreshAnimation act on the current menu.
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean recognized = false;
        int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            // This item always answers with the no_current_track toast.
            recognized = true;
            Toast toast = Toast.makeText(Audio293006.this,
                    R.string.no_current_track, Toast.LENGTH_LONG);
            toast.show();
        } else if (id == R.id.stop) {
            recognized = true;
            // Stop from the menu sends the same intent as the player bar's stop button.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        Audio293006.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                recognized = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                recognized = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                recognized = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.share) {
            recognized = true;
            String message = "";
            // Share text is taken from the service when it has a prepared track: its title unless
            // empty or no_track, plus the URL of a streamable item. Otherwise it comes from the
            // playlist's current item. The listening_to text with the app label is the last
            // resort.
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(
                        getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, title);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.isCacheable()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item2.uri;
                }
            } else if (playlist != null) {
                // Without a prepared service the share text comes from the list's current item,
                // and only when the list has one.
                if (playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
            }
            if (message.length() == 0) {
                message = getString(R.string.listening_to,
                        ColorUtils.getAppLabel(this, appLabelId));
            }
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);
        } else if (id == R.id.refresh) {
            recognized = true;
            // Refresh records the list position and player state before a new expansion replaces
            // the list.
            savePlaybackState();
            expandPlaylist();
            String eventName = getEventName();
            String activityTitleForAnalytics = getActivityTitleForAnalytics();
        }
        // If the item was recognized, then consume the event. If it wasn't,
        // then pass it up the chain in case it's recognized there.
        if (recognized) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio293006_activity_title);
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (!showingTrackInfo) {
                return;
            }

            if (trackInfoView == null) {
                return;
            }
            // Set the title
            TextView titleTextView =
                    (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                String title;
                // An empty or missing title falls back to the track_has_no_title string.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    title = trackInfoTitle;
                } else {
                    title = getString(R.string.track_has_no_title);
                }
                titleTextView.setText(title);
            }
            // Set the artist
            View artistHead = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView =
                    (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                // Show artist
                if (artistHead != null) {
                    artistHead.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                // Hide artist
                if (artistHead != null) {
                    artistHead.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }
            // Set the album
            View albumHead = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView =
                    (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                // Show album
                if (albumHead != null) {
                    albumHead.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                // Hide album
                if (albumHead != null) {
                    albumHead.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }
            // Set the year
            View yearHead = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView =
                    (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                // Show year
                if (yearHead != null) {
                    yearHead.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                // Hide year
                if (yearHead != null) {
                    yearHead.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }
            // Set the Shoutcast metadata
            View scHead =
                    trackInfoView.findViewById(R.id.shoutcast_heading);
            View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView scTextView =
                    (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                // Show Shoutcast metadata
                if (scHead != null) {
                    scHead.setVisibility(View.VISIBLE);
                }
                if (scLine != null) {
                    scLine.setVisibility(View.VISIBLE);
                }
                if (scTextView != null) {
                    scTextView.setText(trackInfoShoutcast);
                    scTextView.setVisibility(View.VISIBLE);
                }
            } else {
                // Hide Shoutcast metadata
                if (scHead != null) {
                    scHead.setVisibility(View.GONE);
                }
                if (scLine != null) {
                    scLine.setVisibility(View.GONE);
                }
                if (scTextView != null) {
                    scTextView.setVisibility(View.GONE);
                }
            }
            // Set the description
            View descriptionHead =
                    trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine =
                    trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView =
                    (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null &&
                    trackInfoDescription.length() > 0) {
                // Show description
                if (descriptionHead != null) {
                    descriptionHead.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    final ScrollView scroll = (ScrollView)
                            trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling earlier would have no content height to move within.
                        scroll.post(new Runnable() {
                            @Override
                            public void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                // Hide description
                if (descriptionHead != null) {
                    descriptionHead.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Chooses how to read metadata. Live streams are queried by URL unless it equals
            // lastBadUrl. Assets are opened through the asset manager. Anything else is read as a
            // file by URL. Every successful path ends by showing the track info dialog.
            final AudioItem item = pendingInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream is queried only when its URL is non-null and differs from
                    // lastBadUrl; for example, with URL A in lastBadUrl an item at URL B is
                    // queried, while an item at URL A is not.
                    final boolean newUrl = isNewFailedUrl(item.uri);
                    if (newUrl) {
                        pendingInfoItem = item;
                        StreamInfoTask streamInfoTask =
                                new StreamInfoTask(new Audio293006BadHtmlListener(this, item));
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    } else {
                        // For the URL in lastBadUrl no request is made and the dialog shows the
                        // item with empty metadata.
                        StreamMetadata metadata = StreamMetadata.empty();
                        showTrackInfoDialogLater(item, metadata);
                    }
                } else {
                    pendingInfoItem = item;
                    final Audio293006TrackInfoCallback listener = new Audio293006TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask =
                                new AssetInfoTask(listener);
                        infoTask = assetInfoTask;
                        try {
                            String filename = item.uri;
                            // Asset paths are relative to the playlist folder when one is set; an
                            // item "a.mp3" in folder "music" is opened as "music/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor descriptor =
                                    getAssets().openFd(filename);
                            assetInfoTask.execute(descriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Audio293006ShowInfoTask(this, item));
                            }
                        }
                    } else {
                        FileInfoTask fileInfoTask =
                                new FileInfoTask(listener);
                        infoTask = fileInfoTask;
                        fileInfoTask.execute(item.uri);
                    }
                }
            } else {
                // With no pending item a runnable reporting the failure is posted instead.
                if (mainHandler != null) {
                    mainHandler.post(new Audio293006InfoErrorTask(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the currently selected shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                int selectedItemId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(selectedItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        // Check the currently selected repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int selectedItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        selectedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedItemId = R.id.repeat_mode_all;
                        break;
                }
                item = submenu.findItem(selectedItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        int ringtoneType;
        switch (requestCode) {
            case WRITE_STORAGE_PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtoneForItem(pendingTrackIndex, ringtoneType);
                }
                break;
            case WRITE_STORAGE_PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtoneForItem(pendingTrackIndex, ringtoneType);
                }
                break;
            case WRITE_STORAGE_PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtoneForItem(pendingTrackIndex, ringtoneType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status =
                    Audio293006_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingInfoItem);
        }
        outState.putString(LAST_BAD_7HTML, lastBadUrl);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY,
                startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshActionNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playbackSource = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service when it is not running.
            Intent intent = new Intent(
                    "com.rendario.tyjfjy.audio.action.START", null,
                    Audio293006.this, AudioService.class);
            intent.putExtra("com.rendario.tyjfjy.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The flag takes bindService's return value, true once the bind is accepted and before
            // the connection arrives, so a later onStart does not bind again.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Initialize the broadcast receiver intent filter
        if (audioServiceReceiver == null) {
            // Set up the intent filter - add actions so the receiver
            // receives notifications from AudioService
            IntentFilter intentFilter = new IntentFilter(
                    "com.rendario.tyjfjy.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.rendario.tyjfjy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.rendario.tyjfjy.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.rendario.tyjfjy.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.rendario.tyjfjy.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Set up the receiver
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        // Initialize the SetRingtoneReceiver intent filter
        if (ringtoneReceiver == null) {
            // Set up the intent filter - add actions so the receiver
            // receives notifications from SetRingtoneService
            IntentFilter intentFilter = new IntentFilter(
                    "com.rendario.tyjfjy.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.rendario.tyjfjy.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Set up the receiver
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        // Initialize the PlaylistManagerReceiver intent filter
        if (playlistReceiver == null) {
            // Set up the intent filter - add actions so the receiver
            // receives notifications from PlaylistManager events
            IntentFilter intentFilter = new IntentFilter(
                    "com.rendario.tyjfjy.Audio293006.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.rendario.tyjfjy.Audio293006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.rendario.tyjfjy.Audio293006.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.rendario.tyjfjy.Audio293006.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.rendario.tyjfjy.Audio293006.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Set up the receiver
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio293006_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        // Cancel cache sync task
        if (cacheSyncTask != null) {
            // cancel(true) lets the background loop stop at its next isCancelled check.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind from audio service
        if (serviceBound || serviceBindRequested) {
            // A pending bind is unbound too, because bindService registered the connection even
            // though it has not connected yet.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        // Unregister the update receiver
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // Unregister the PlaylistManagerReceiver
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These views are looked up again the next time they are needed.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        // The blinker is stopped here and started again by onServiceConnected after the next bind.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int statusColor, int swatchColor) {
        // Set the music controller background color to match the status color
        if (statusColor != -1) {
            toolbarColor = statusColor;
            LinearLayout musicControllerLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControllerLayout != null) {
                musicControllerLayout.setBackgroundColor(toolbarColor);
            }
        }
        // Apply the swatch color to the player controls
        applyThemeColors(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets the item as a sound of the given type once storage write permission is held: at once
     * when already granted, otherwise through a rationale dialog or a direct request whose result
     * arrives in onRequestPermissionsResult. type must be one of the three
     * WRITE_STORAGE_PERMISSION_REQUEST codes.
     */
    private void applyWithStoragePermission(int type, int trackIndex) {
        // Save the parameters since they will be used after the user responds to the permission request
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        // Check whether the app has write storage permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            // Permission has already been granted
            switch (type) {
                case WRITE_STORAGE_PERMISSION_REQUEST_RINGTONE:
                    setRingtoneForItem(trackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                case WRITE_STORAGE_PERMISSION_REQUEST_NOTIFICATION:
                    setRingtoneForItem(trackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case WRITE_STORAGE_PERMISSION_REQUEST_ALARM:
                    setRingtoneForItem(trackIndex,
                            RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request handling is complete, so clear the pending information
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        } else {
            // Permission has not been granted. If the user has denied permission at least once,
            // display a rationale. Otherwise, request the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(
                        R.string.file_save_permission_request);
                showPermissionDialog(msg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRingtoneType still holds the type code, so it
                                        // serves as the request code that
                                        // onRequestPermissionsResult switches on.
                                        ActivityCompat.requestPermissions(Audio293006.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // The request handling is complete, so clear the pending information
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // The request handling is complete, so clear the pending information
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // Without a rationale the request goes straight out with type as its request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
    }

    /**
     * Loads the playlist from the PlaylistManager
     *
     * @param maxAgeMillis the maximum age of a saved playlist to load
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent =
                new Intent("com.rendario.tyjfjy.Audio293006.PlaylistManager.action.LOAD", null,
                        Audio293006.this, Audio293006_PlaylistManager.class);
        // Always pass the filename of the playlist to load
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Pass the maximum age of saved data to accept
        intent.putExtra(
                "com.rendario.tyjfjy.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    private void showPermissionDialog(String msg,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Fills the track info fields from the item and its stream metadata.
     */
    private void showTrackInfoDialog(AudioItem item,
                                     StreamMetadata metadata) {
        // Metadata is used only when it is non-null and not the very object returned by
        // StreamMetadata.empty().
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String nl = System.getProperty("line.separator");

            // With a stream song title, the dialog title becomes the item title, a blank line and
            // that song title: item "Radio One" with song "Tune" gives "Radio One", two line
            // separators, then "Tune".
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Builds five lines joined by the platform line separator: online or offline, current
            // and unique listeners, peak, max and bitrate. For example, 12 current listeners of
            // whom 10 are unique fill metadata_current_listeners with 12 and 10.
            trackInfoShoutcast = "" +
                    getString(metadata.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + nl +
                    getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners)) + nl +
                    getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners)) + nl +
                    getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners)) + nl +
                    getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        } else {
            // Without metadata the stream section is empty, which hides it.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends a metadata read: the pending task and item are cleared at once, and the dialog work is
     * posted to the main thread, where it removes the progress dialog, fills the fields, resets
     * the scroll to the top and shows the info dialog.
     */
    void showTrackInfoDialogLater(final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        pendingInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    showTrackInfoDialog(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * Builds the "listening to" text for sharing the given item.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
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
                text = item.isCacheable()
                        ? (title.length() > 0 ? title + " " : title) + item.uri
                        : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Hands the loaded playlist to the playback service, keeping the
     * service's current track selected in it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.syncState();
                if (!currentPlaylist.matches((Object) playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's index is trusted only when it points at the item the
                    // service is playing; otherwise the item is looked up in the new list, first
                    // as an item and then by URI. An index the new list cannot hold is not
                    // applied.
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(
                            currentPlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        // The current index is invalid, so look for the current
                        // service item
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentIndex = newPlaylist.indexOf(serviceItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's player state before it replaces the
                // service's list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Responds to the user's selection of a shuffle-mode menu item
     *
     * @param mode  the new value for the shuffle mode
     * @param toast a toast string to be displayed after the mode is set, or
     *              null to display no toast
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Turning shuffle on reorders the local list right away; turning it off only changes
            // the mode.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        // The service's list gets the same mode. On SHUFFLE it is reshuffled only when there is no
        // local list or its order differs from the local list's, so a list already in the local
        // order is not shuffled again.
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null ||
                        !currentPlaylist.hasSameOrder(playlist)) {
                    currentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit writes the preference file before returning, so the saved mode is in
                // place for the next read.
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Responds to the user's selection of a repeat-mode menu item
     *
     * @param mode  the new value for the repeat mode
     * @param toast a toast string to be displayed after the mode is set, or
     *              null to display no toast
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        // Sets the mode on the service, the local list, the indicator and the preference, in that
        // order; a null or empty toast shows nothing.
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
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Updates the play and pause icons to reflect the supplied playback
     * state.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = isPlaying && isPlaylistPlaying();
        // Play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        // Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the shuffle indicator button to reflect the selected mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the repeat indicator button to reflect the supplied repeat mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows a toast notification with the specified message.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * -1 means no color was supplied, so the accent is the color that reads on the toolbar theme. A theme
     * resource of 0 leaves the previous accent. The inactive color starts equal to the accent and
     * is replaced by the theme tint when the theme resolves.
     */
    private void applyThemeColors(int themeColor) {
        // If no color was supplied, take it from the toolbar theme
        if (themeColor == -1) {
            // A theme resource id of 0 means no toolbar theme; accentColor then keeps its previous
            // value.
            int themeResId =
                    ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                int fallbackColor = ThemeUtils.getThemeColor(
                        this, themeResId);
                accentColor = ThemeUtils.getContrastColor(fallbackColor);
            }
        } else {
            accentColor = themeColor;
        }
        // Set the toolbar and button colors
        inactiveColor = accentColor;
        int themeResId = ThemeUtils.getAttrResourceId(
                this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            int color = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemeColor(this, themeResId), accentColor);
            inactiveColor = color;
        }
        // Set the color of the play, pause, previous, next, repeat, and shuffle buttons
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView =
                (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Sets the currently selected item as a ringtone, notification sound, or alarm sound.
     *
     * @param trackIndex The item to use as a ringtone
     * @param type       RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, or
     *                   RingtoneManager.TYPE_ALARM
     */
    private void setRingtoneForItem(int trackIndex, int type) {
        // Checks run in order: mounted external storage, a playlist, a valid index, not a live
        // stream, and for TYPE_RINGTONE a telephony-capable device. Each failure shows a toast,
        // naming the sound type where it applies, and stops.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String message = getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            Toast toast = Toast.makeText(Audio293006.this,
                    message, Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item == null) {
                Toast toast =
                        Toast.makeText(Audio293006.this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG);
                toast.show();
                return;
            }
        } else {
            Toast toast = Toast.makeText(Audio293006.this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        if (item.type.isLiveStream()) {
            String message = getString(
                    R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(type));
            Toast toast = Toast.makeText(Audio293006.this,
                    message, Toast.LENGTH_LONG);
            toast.show();
            return;
        } else if (!hasTelephony() &&
                type == RingtoneManager.TYPE_RINGTONE) {
            String message = getString(
                    R.string.unable_to_set_ringtone_on_wifi);
            Toast toast = Toast.makeText(this, message,
                    Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        // The work itself runs in SetRingtoneService, which gets the item, the playlist folder and
        // the type; its outcome is broadcast to SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.rendario.tyjfjy.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.rendario.tyjfjy.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
        intent.putExtra("com.rendario.tyjfjy.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Sets the text of the summary total time label.
     */
    private void setTotalTimeText(String totalTime) {
        // The label is looked up on first use and skipped when the layout lacks it.
        if (totalTimeView == null) {
            totalTimeView =
                    (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Plays the item with the supplied index in the playlist.
     *
     * @param index The index of the item to play
     */
    private void playTrack(int index) {
        // The local index changes first; the item is read from the adapter and playback starts
        // only when both it and the service exist. A missing bind is then requested with the same
        // play intent, otherwise the seek bar is refreshed at once.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent =
                    new Intent(audioService.getPlayAction(), null, Audio293006.this,
                            audioService.getClass());
            intent.putExtra("com.rendario.tyjfjy.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar look it up again and set
            // the now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                // Update the seek bar
                updateSeekBar();
            }
        }
    }

    /**
     * Sets the text of the summary current time label.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView =
                    (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Returns the name of the specified ringtone type
     */
    private String getRingtoneTypeName(int type) {
        // Maps the three RingtoneManager types to display names; any other value throws
        // IllegalArgumentException.
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    /**
     * Sets the status text shown as the title of the current track.
     */
    private void setTrackTitle(String title) {
        // statusText is set even when the view is missing, so the text still reaches
        // onSaveInstanceState.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView =
                    (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts a full expansion in the PlaylistManager, which saves the result to PLAYLIST_FILENAME
     * and reports PLAYLIST_EXPANDED. The playlist built here carries only settings such as the
     * path, load mode, modes and owner class; the track arrays travel as resource ids in the
     * intent.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.rendario.tyjfjy.Audio293006.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio293006_PlaylistManager.class);
        // Hand the expander's playlist to the PlaylistManager before starting it
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.path = "Audio293006/playlist_775145_703316_293006";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist expanderPlaylist = expander.build();
        // The manager takes the playlist through a static setter rather than the intent, so it
        // must be set before startService.
        Audio293006_PlaylistManager.setCurrentPlaylist(expanderPlaylist);

        // Pass parameters for a full expansion.
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio293006_track_files);
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio293006_track_titles);
        intent.putExtra(
                "com.rendario.tyjfjy.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio293006_track_descriptions);
        intent.putExtra(
                "com.rendario.tyjfjy.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio293006_track_types);
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(
                "com.rendario.tyjfjy.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // Shows the refresh indicator now, or schedules it until the menu exists.
        updateRefreshButton();
    }

    /**
     * Resets the playlist view so that it displays the current playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // Create the adapter
            PlaylistAdapter adapter =
                    new PlaylistAdapter(Audio293006.this, Audio293006.this,
                            Audio293006.this, playlist, R.layout.audio_list_row_audio293006);
            recyclerView.setAdapter(adapter);
        } else {
            // Update the playlist used by the adapter
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // A new list brings the cache in line with it once the cache service is bound.
        if (cacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio293006.this;
            cacheSyncTask.execute();
        }
        // If a previous list index was saved, scroll to that position
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt(LAST_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // If a track was pending playback, start playing now
        if (pendingPlay && playlist != null && audioService != null) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.getState() == AudioService.PlayerState.Preparing || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
            pendingPlay = false;
        }
    }

    /**
     * Repeat and shuffle modes live in this named, private preferences file, separate from the
     * activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.rendario.tyjfjy.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the saved repeat mode, OFF when none is stored; valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String name = preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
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
     * Reads the saved shuffle mode, SEQUENTIAL when none is stored, with the same valueOf rule as
     * the repeat mode.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String name = preferences.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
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
     * Records the first completely visible row, 0 when none is fully visible, plus the list's
     * player state and current index, in the activity's private preferences. Nothing is written
     * without a layout manager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences =
                    getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LAST_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE,
                                playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK,
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's list has the same content as this one, whatever the player state;
     * the controls use it to decide whether commands go to the service or only move the local
     * selection.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so it reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A device without a TelephonyManager is treated as having telephony; otherwise any phone type
     * other than PHONE_TYPE_NONE counts.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null ||
                manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With a refresh item, expanding its action view shows the progress at once and the flag is
     * cleared; without one, the flag is set so onCreateOptionsMenu calls this again.
     */
    private void updateRefreshButton() {
        boolean start;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            start = false;
        } else {
            start = true;
        }
        startProgressWhenReady = start;
    }

    /**
     * Collapses the refresh item if it exists and always clears the flag.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * A null URL never counts as new.
     */
    private boolean isNewFailedUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Looks up the seek bar on every call and enables it only when the service plays this list.
     * Once prepared it sets max to the duration, fills the title if its view was reset, shows
     * position and duration as text with 0:00 for -1, starts progressUpdater while playing,
     * installs the seek listener and updates the play and pause buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String currentTime = "0:00";
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTime);
                    String totalTime;
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTimeText(totalTime);
                    // If playback is underway, start seek bar updates
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Each call installs a new listener in place of the old one. Only user drags seek,
                // and only while the service plays this list, though the label follows the drag
                // whenever the service is bound.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void
                            onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlaylistPlaying()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTimeText(TimeFormatter.format(progress));
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Saves through the PlaylistManager; the list goes through the static setter before the start
     * intent, which carries only the file name.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent("com.rendario.tyjfjy.Audio293006.PlaylistManager.action.SAVE", null,
                        Audio293006.this, Audio293006_PlaylistManager.class);
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio293006_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        String eventName = getEventName();
        String activityTitleForAnalytics = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int position) {
        // Only create the menu if the playlist and the selected item are available
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                String title = item.title;
                contextMenu.setHeaderTitle(title);
                // Add the track info item
                contextMenu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(
                        R.string.audio_context_menu_title);
            }
            // Add the ringtone item if enabled
            if (ringtoneMenuEnabled && hasTelephony()) {
                contextMenu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            // Add the notification item if enabled
            if (notificationMenuEnabled) {
                contextMenu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            // Add the alarm item if enabled
            if (alarmMenuEnabled) {
                contextMenu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            // Add the share item if enabled
            if (shareMenuEnabled) {
                contextMenu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int selectedIndex = menuItem.getItemId();
        // If there is no selected index, pass the event up the chain
        if (selectedIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        boolean logEvent = false;
        switch (groupId) {
            // Info: the item is remembered and the progress dialog shown, whose preparation starts
            // the read.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(selectedIndex);
                    if (item != null) {
                        boolean isStreaming = item.type.isLiveStream();
                        pendingInfoItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Ringtone, notification and alarm first ask for the write-settings grant when
            // canWriteSettings says no; the storage permission step follows in
            // applyWithStoragePermission.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(
                                WRITE_STORAGE_PERMISSION_REQUEST_RINGTONE,
                                selectedIndex);
                    } else {
                        requestWriteSettingsPermission(
                                WRITE_STORAGE_PERMISSION_REQUEST_RINGTONE,
                                selectedIndex);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(
                                WRITE_STORAGE_PERMISSION_REQUEST_NOTIFICATION,
                                selectedIndex);
                    } else {
                        requestWriteSettingsPermission(
                                WRITE_STORAGE_PERMISSION_REQUEST_NOTIFICATION,
                                selectedIndex);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(
                                WRITE_STORAGE_PERMISSION_REQUEST_ALARM, selectedIndex);
                    } else {
                        requestWriteSettingsPermission(
                                WRITE_STORAGE_PERMISSION_REQUEST_ALARM, selectedIndex);
                    }
                }
                break;
            // Share sends the item's text through ACTION_SEND; a missing item or list shows a
            // toast instead.
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(selectedIndex);
                        if (item != null) {
                            String message = buildNowPlayingText(item);
                            if (message.length() == 0) {
                                message =
                                        getString(R.string.listening_to,
                                                ColorUtils.getAppLabel(Audio293006.this,
                                                        appLabelId));
                            }
                            intent = new Intent(
                                    android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast toast =
                                    Toast.makeText(Audio293006.this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        Toast toast =
                                Toast.makeText(Audio293006.this,
                                        R.string.error_no_playlist,
                                        Toast.LENGTH_LONG);
                        toast.show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Groups 14 and 15 both play the row and mark the action for logging.
            case 14:
            case 15:
                playTrack(selectedIndex);
                logEvent = true;
                break;
            // Pause and stop act only when the row is the current track of the list the service
            // plays.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(selectedIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            Audio293006.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(selectedIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio293006.this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Resets the row's progress: for the current track of the service's list it also seeks
            // to 0, and in both cases the stored cache progress becomes 0 when the cache service
            // is bound. Rows are redrawn only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean invalidate = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(selectedIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(selectedIndex), 0);
                        }
                        invalidate = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(selectedIndex), 0);
                        invalidate = true;
                    }
                    if (invalidate) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Downloads a cacheable, non-live item through the bound cache service, or else by
            // intent; group 11 asks for autoplay and group 12 does not.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(selectedIndex);
                    if (item != null && item.isCacheable() &&
                            !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(item.uri, false, true);
                        } else {
                            Intent intent = new Intent(
                                    "com.rendario.tyjfjy.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.rendario.tyjfjy.extra.FROM_URI",
                                    item.uri);
                            intent.putExtra(
                                    "com.rendario.tyjfjy.extra.AUTOPLAY",
                                    true);
                            startService(intent);
                        }
                        logEvent = true;
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(selectedIndex);
                    if (item != null && item.isCacheable() &&
                            !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(item.uri, false, false);
                        } else {
                            Intent intent = new Intent(
                                    "com.rendario.tyjfjy.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.rendario.tyjfjy.extra.FROM_URI",
                                    item.uri);
                            intent.putExtra(
                                    "com.rendario.tyjfjy.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; otherwise the choice does
            // nothing.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(selectedIndex);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Deletes the item's cached copy, through the bound service or else by intent.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(selectedIndex);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(item.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.rendario.tyjfjy.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.rendario.tyjfjy.extra.FROM_URI",
                                    item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        if (logEvent) {
            // Analytics event data for the selected action
            String eventName = getEventName();
            String activityTitleForAnalytics = getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Remembers the request and asks the user to allow system-settings writes; OK opens the system
     * screen for this package with the result arriving in onActivityResult, while any other answer
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.rendario.tyjfjy"));
                                startActivityForResult(intent,
                                        WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // The request handling is complete, so clear the pending information
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The request handling is complete, so clear the pending information
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
        showPermissionDialog(message, listener, cancelListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    applyWithStoragePermission(pendingRingtoneType,
                            pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the player bar from AudioService broadcasts. Everything is ignored unless the
     * service plays this list, and state names are turned into PlayerState with valueOf.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.rendario.tyjfjy.broadcast.STATE_CHANGED".equals(action)) {
                String state =
                        intent.getStringExtra("com.rendario.tyjfjy.extra.STATE");
                intent.getIntExtra("com.rendario.tyjfjy.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows the new track title, the pause button and a zeroed position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(
                                    audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused swaps back to the play button and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    // Stopped zeros the position and clears the title, except when it already
                    // shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar =
                                    (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Reflect the new state in the UI of each visible list row
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.rendario.tyjfjy.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.rendario.tyjfjy.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.rendario.tyjfjy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. While the service is stopped and the title is not
                // no_track, the new text is replaced by an empty title.
                String newText = intent.getStringExtra("com.rendario.tyjfjy.extra.NOW_PLAYING_TEXT");
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    newText = "";
                }
                setTrackTitle(newText);
            } else if ("com.rendario.tyjfjy.broadcast.TRACK_CHANGED"
                    .equals(action)) {

            } else if ("com.rendario.tyjfjy.broadcast.ERROR"
                    .equals(action)) {
                // An error message replaces the title; a missing message leaves it unchanged.
                String text = intent.getStringExtra("com.rendario.tyjfjy.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rendario.tyjfjy.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.rendario.tyjfjy.SetRingtoneService.ERROR"
                    .equals(action)) {
            }
        }
    }

    /**
     * Applies PlaylistManager results. Loaded and expanded lists take the saved repeat and shuffle
     * modes, are synced to the service, shown and get fresh indicators; a failed load falls back
     * to an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        // The callback for PlaylistManager service events
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rendario.tyjfjy.Audio293006.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old one; it is also true when the service has no list.
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loaded = Audio293006_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // A loaded list is saved back at once; expanded lists are not, because the
                    // expand intent already asked the manager to save.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // The blinker restarts when the service is paused on this list, since the new
                    // list views replaced the old state.
                    if (audioService != null && isPlaylistPlaying() &&
                            audioService.getState() ==
                                    AudioService.PlayerState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.rendario.tyjfjy.Audio293006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If loading the playlist failed, expand it instead
                expandPlaylist();
            } else if ("com.rendario.tyjfjy.Audio293006.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loaded = Audio293006_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh indicator stops after every expansion broadcast, whether or not a
                // list came back.
                stopRefreshAnimation();
            } else if ("com.rendario.tyjfjy.Audio293006.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.rendario.tyjfjy.Audio293006.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.rendario.tyjfjy.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    // Only an expansion error changes the UI, by stopping the refresh indicator.
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings each playlist item's cache entry in line with the network rules and the service state
     * on a background thread, reading owner's fields directly. doInBackground reports whether any
     * entry changed, and onPostExecute then redraws the rows.
     */
    final class CacheSyncTask
            extends AsyncTask<Void, Void, Boolean> {
        Audio293006 owner;

        @Override
        protected Boolean doInBackground(Void... unused) {
            Playlist playlist = owner.playlist;
            boolean dataChanged = false;
            if (playlist != null && owner.cacheService != null) {
                // Both network checks are made once per run, not once per item.
                final boolean isWifi = NetworkUtils.isCachingAllowed();
                final boolean queueEnabled = NetworkUtils.isDownloadingAllowed();
                if (owner.audioService != null) {
                    boolean samePlaylist =
                            playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (samePlaylist) {
                        currentItem = owner.audioService.getCurrentItem();
                    } else {
                        // This value only feeds isCurrentItem, which matters only when
                        // samePlaylist is true, so it does not change the outcome here.
                        currentItem = AudioItem.empty();
                    }
                    int itemCount = playlist.size();
                    for (int i = 0;
                         i < itemCount && isCancelled() == false; i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean isCurrentItem = item.matches(currentItem);
                        if (owner.cacheService.contains(url)) {
                            CacheItem cacheItem =
                                    owner.cacheService.getItem(url);
                            // Drop cached entries that no longer qualify
                            if (cacheItem.cached && !(isWifi && isCachedFile(owner, url))) {
                                owner.cacheService.setSaved(url, false);
                                dataChanged = true;
                            }
                            CacheItem.CacheState state =
                                    cacheItem.state;
                            // Queued items start downloading when downloading is allowed; a
                            // PLAYING or STREAMING mark on anything but the service's current
                            // track of this list becomes STOPPED.
                            if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() &&
                                        !item.type.isLiveStream()) {
                                    owner.cacheService.startDownload(item.uri, false, false);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                if (samePlaylist == false || isCurrentItem == false) {
                                    owner.cacheService.setState(url,
                                            CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                        }
                        // The current track's entry copies the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused; other states leave it unchanged.
                        if (samePlaylist && isCurrentItem) {
                            // If the item is currently playing, make the state
                            // match the service state
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.cacheService.setState(url,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.cacheService.setState(url,
                                            CacheItem.CacheState.PLAYING);
                                }
                                dataChanged = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.cacheService.setState(url,
                                        CacheItem.CacheState.PAUSED);
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the saved-flag rule is applied.
                    int itemCount = playlist.size();
                    for (int i = 0;
                         i < itemCount && isCancelled() == false; i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (owner.cacheService.contains(url)
                                && owner.cacheService.getItem(url).cached
                                && !(isWifi && isCachedFile(owner, url))) {
                            owner.cacheService.setSaved(url, false);
                            dataChanged = true;
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            return new Boolean(dataChanged);
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Boolean dataChanged) {
            // A cancelled task leaves the list untouched.
            if (isCancelled() == false) {
                if (dataChanged && owner.recyclerView != null) {
                    RecyclerView.Adapter adapter =
                            owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
