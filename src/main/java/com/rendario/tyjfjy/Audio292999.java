/*
 * Runs an audio playlist screen. It shows the tracks in a RecyclerView, binds in onStart to
 * AudioService for playback and AudioCacheService for downloads, and in onStop unbinds both and
 * unregisters the three broadcast receivers it registered. The playlist is built straight from
 * resource arrays or, when expandable, through LOAD, EXPAND and SAVE intents to
 * Audio292999_PlaylistManager, whose results reach PlaylistManagerReceiver. Playback broadcasts
 * drive the seek bar, time labels, play/pause buttons and title. Shuffle and repeat modes persist
 * in a named preferences file. Context-menu media actions pass a write-settings check, then a
 * storage permission request.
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

public class Audio292999 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // ====================================================================================================
    // PRIVATE INSTANCE VARIABLES
    // ====================================================================================================
    private boolean retainingInstance;
    /**
     * Root of the inflated track-info layout, created in onCreateDialog for dialog 2.
     * onPrepareDialog fills its views and onSaveInstanceState reads its scroll offset, so it stays
     * null until that dialog has been built at least once.
     */
    private View trackInfoView;

    /**
     * Passed to ColorUtils.getAppLabel by both share paths to build the fallback "listening to"
     * text when no track title can be produced.
     */
    int appLabelId = -1;

    /**
     * Action waiting on a permission: 1 ringtone, 2 notification, 3 alarm, -1 none. The same
     * number serves as the permission request code, which lets onRequestPermissionsResult tell
     * which RingtoneManager type to apply once the user answers.
     */
    private int pendingType = -1;
    /**
     * Playlist position the pending action applies to. Every grant, refusal, dialog cancel or
     * direct run resets it to -1 together with pendingType, so a stale index is never reused by a
     * later answer.
     */
    private int pendingIndex = -1;

    /**
     * Overwritten in onStart from PodcastPreferences, so this initial value only holds until the
     * first start.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast. Each shuffle or repeat toggle rewrites its text and shows it
     * again instead of creating a new toast.
     */
    private Toast toast = null;

    /**
     * Background colour taken from the toolbar swatch in onToolbarSwatchReady and painted on the
     * music controls bar.
     */
    private int toolbarColor;
    /**
     * Active foreground colour for the play, pause, prev and next buttons, the time and title
     * labels, and the "on" state of the shuffle and repeat indicators. applyTheme replaces this
     * default.
     */
    private int shuffleColor = 0xDFFFFFFF;
    /**
     * Inactive colour for the shuffle and repeat indicators. applyTheme derives it from the
     * toolbar theme colour and shuffleColor, and falls back to shuffleColor when there is no
     * toolbar theme.
     */
    private int repeatColor = 0xDFFFFFFF;

    // ====================================================================================================
    // AUDIO SERVICE RELATED MEMBER VARIABLES
    // ====================================================================================================
    private boolean alarmEnabled = true;
    /**
     * Set as soon as bindService is called, before the connection arrives. This stops onStart from
     * binding a second time, and lets onStop unbind a connection that was requested but has not
     * connected yet.
     */
    private boolean audioBindRequested = false;
    /**
     * Compared with a stream URI in hasNewBadHtml. A live stream whose URI equals it skips the
     * network metadata query and is shown with empty metadata. The value is saved and restored
     * across recreation.
     */
    volatile String lastBadHtml;
    /**
     * The enable flags decide which entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on groups 1 to 4. A disabled group falls through and the
     * selection is still consumed.
     */
    private boolean notificationEnabled = true;
    /**
     * True when the track arrays need expanding by the playlist manager. When set, the list is
     * loaded, saved and re-expanded through manager intents, onRestart re-reads the manager
     * status, and onStop saves the list.
     */
    private boolean playlistExpandable;
    /**
     * Checked by refreshList and onServiceConnected, which then play track 0 and clear it.
     * onCreate always resets it, so it never survives recreation.
     */
    private boolean refreshPending;
    private boolean ringtoneEnabled = true;
    /**
     * Guards the share group in both the context menu and its handler.
     */
    private boolean shareEnabled = true;
    /**
     * When true, the toolbar share item is pinned with an icon; otherwise onCreateOptionsMenu
     * removes it.
     */
    private boolean shareVisible = true;
    /**
     * Keeps the refresh action in the options menu. It is only set from the expandable check and
     * is saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Records a spinner request made while refreshMenuItem did not exist yet. onCreateOptionsMenu
     * replays it once the item is found. Saved under StartProgressWhenActionReady.
     */
    private boolean refreshProgressShown;
    /**
     * Null before the menu is built, or when refresh was removed. In that case start and
     * stopRefreshProgress only update refreshProgressShown.
     */
    private MenuItem refreshMenuItem;
    /**
     * Expected to be present in the layout, since several handlers call getAdapter on it without a
     * null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's playlist. onServiceConnected may replace it with the service's own instance
     * when the two describe the same list, after which index changes made here act on the object
     * the service holds.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle. It is saved so the title survives recreation, and
     * compared with the no_track string to decide when a stopped player blanks the title.
     */
    private String statusText;
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;

    // ====================================================================================================
    // AUDIO SERVICE RELATED RUNTIME VARIABLES
    // ====================================================================================================
    private boolean audioBound = false;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. It can therefore
     * still hold a reference after onStop unbinds, which is why isPlayingPlaylist and most callers
     * check it before use.
     */
    private AudioService audioService;

    /**
     * Cached on first lookup. updatePlayControls always leaves exactly one of play and pause
     * visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Cached title view. onStop and playTrack set it to null, and updateSeekBar treats null as
     * "refresh the title from the service", so nulling it forces the now-playing text to be shown
     * again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Re-fetched in updateSeekBar and nulled in onStop. While it is null, POSITION_CHANGED
     * broadcasts and progressUpdater leave the seek bar and time label untouched.
     */
    private SeekBar seekBar;
    /**
     * Phase of the paused blink. Each run of the blinker shows the label when true, hides it when
     * false, then flips.
     */
    private boolean blinkOn = false;

    /**
     * Created with the thread that constructs the activity, so posted runnables run on the UI
     * thread. showTrackInfo and onPrepareDialog use it to swap dialogs.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Blinks the current-time label while playback is paused. It is started on Paused and when
     * connecting to a paused service, and stopped on Preparing, Playing, Stopped and in onStop.
     * Each stop also sets the label back to visible so it never stays hidden.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            // The label is looked up lazily by setCurrentTime, so the blinker does nothing until a
            // time has been shown once.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    // ====================================================================================================
    // OTHER MEMBER VARIABLES
    // ====================================================================================================
    private static ParentChecker helper = new ParentChecker();
    private static boolean restoreEnabled = true;

    // ====================================================================================================
    // TASKS
    // ====================================================================================================
    private CacheSyncTask cacheSyncTask;
    private AudioLoadTask trackInfoTask;
    /**
     * Running metadata lookup for the track-info dialog. Cancelling the progress dialog and
     * onDestroy cancel it, and showTrackInfo clears it when results arrive.
     */
    PendingTask metadataTask;
    /**
     * Item whose info is being fetched. Non-null means a lookup is under way. It is parcelled in
     * onSaveInstanceState, and on restore makes onCreate treat track info as showing.
     */
    AudioItem trackItem;

    /**
     * Values shown by the track-info dialog. showTrackInfo fills them and the saved state carries
     * them, so onPrepareDialog can rebuild the dialog after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog. onSaveInstanceState captures it from the live view, and
     * onPrepareDialog reapplies it after layout.
     */
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until the dialog is closed with OK or cancelled. onPrepareDialog
     * only fills the info views while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Set in cacheConnection.onServiceConnected. While it is null, adding and deleting cache
     * entries fall back to intents, and removal from the queue does nothing.
     */
    private AudioCacheService cacheService;
    /**
     * Each receiver is non-null exactly while it is registered. onStart registers and onStop
     * unregisters and nulls it, keeping the two calls paired.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Holds the return value of bindService, so a failed bind is retried on the next onStart and
     * onStop skips unbinding it.
     */
    private boolean cacheBound;

    // ====================================================================================================
    // LIFE CYCLE METHODS
    // ====================================================================================================

    /**
     * Activity callback method
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Local flag that also becomes true when a lookup was in progress. Either this or
        // showingTrackInfo makes the playlist load below use a max age of 0.
        boolean showTrackInfo = false;

        // Sets the toolbar title from a string resource.
        setToolbarTitle(R.string.Audio292999_activity_title);

        // music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // Inflates the music controls in place of the stub. setInflatedId(NO_ID) leaves the
        // inflated root with its own layout id instead of assigning a new one.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // play
        if (playButton == null) {
            // Buttons found in the layout route their clicks to onClick, which dispatches on the
            // view id. A missing button is simply left without a listener.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);

        }

        // pause
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);

        }

        // Prev, next and the two indicators are looked up fresh rather than cached, because only
        // their click routing is needed here.
        ImageButton buttonPrev = (ImageButton) findViewById(R.id.prev);
        if (buttonPrev != null) {
            buttonPrev.setOnClickListener(this);

        }

        ImageButton buttonNext = (ImageButton) findViewById(R.id.next);
        if (buttonNext != null) {
            buttonNext.setOnClickListener(this);

        }

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter content changes will not change its own size, so a
        // new playlist does not re-measure the list.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore state from prior instance, if any
        if (appLabelId == -1) {
            // -1 marks the app label as not yet resolved.
            appLabelId = ColorUtils.getAppLabelId(Audio292999.this);
        }

        // Managed dialogs are recreated by the framework and onPrepareDialog reads these fields,
        // so they must be restored here before any dialog is re-prepared.
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            // The key must match the one written in onSaveInstanceState, or the value is lost on
            // recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A lookup that was in flight counts as track info showing, which selects the zero max
            // age for the playlist load below.
            if (trackItem != null) {
                showTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Puts the last status text back into the title view through the same setter that
            // records it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Menu-related flags are restored so onCreateOptionsMenu can keep the refresh item and
            // replay a spinner request.
            refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every create, so no auto-play request carries over from a previous instance.
        refreshPending = false;

        // When the manager is not mid-load, the playlist is set up now. Expandable lists go
        // through a LOAD request; fixed lists are built synchronously from the resource arrays and
        // shown at once.
        if (!Audio292999_PlaylistManager.isLoading(Audio292999.this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio292999_track_types, R.array.Audio292999_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Max age is 0 while track info is showing or being fetched, and 1000*60*60*24 =
                // 86,400,000 ms (one day) otherwise. The value is passed through as
                // MAX_AGE_MILLISECS.
                loadPlaylist(showingTrackInfo || showTrackInfo ? 0 : (1000 * 60 * 60 * 24));
            } else {
                // Fixed list: the expander takes the path, is filled from the file, title,
                // description and type arrays, and is given the stored shuffle and repeat modes
                // and the owner class name before build().
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio292999/playlist_775145_703316_292999";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio292999_track_files,
                        R.array.Audio292999_track_titles, R.array.Audio292999_track_descriptions,
                        R.array.Audio292999_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = this.getClass().getName();
                this.playlist = loaded.build();
                // Creates the adapter, starts a cache sync if the cache service is bound, and
                // restores the scroll position.
                this.refreshList();
            }
        } else {
            // A load is already running. Expandability is only recomputed on a fresh start, so
            // after recreation the saved flags stand. The list itself arrives later through
            // PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio292999_track_types, R.array.Audio292999_track_files);
            }
            // The menu may not exist yet, in which case startRefreshProgress only records the
            // request for onCreateOptionsMenu to replay.
            if (Audio292999_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ads
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // getDefaultDisplay may be null, so the rotation keeps -1 in that case.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyTheme derive its colours from the toolbar theme attribute rather than from
        // a supplied text colour.
        applyTheme(-1);
    }

    /**
     * Activity callback method
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a changed preference takes effect when the user returns.
        streamType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and player type 0, and BIND_AUTO_CREATE creates the service
        // if needed. audioBindRequested is set before the call, so a second onStart before the
        // connection arrives does not bind again.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;

            Intent intent = new Intent("com.rendario.tyjfjy.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.rendario.tyjfjy.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Recording the result means a refused bind is retried on the next start.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered only while null. onStop unregisters and nulls them,
        // so a start after a stop registers fresh ones exactly once.
        if (audioServiceReceiver == null) {
            // Playback broadcasts from the audio service. AudioServiceReceiver drops them unless
            // the service is playing this activity's playlist.
            IntentFilter filter = new IntentFilter("com.rendario.tyjfjy.broadcast.STATE_CHANGED");

            filter.addAction("com.rendario.tyjfjy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.rendario.tyjfjy.broadcast.POSITION_CHANGED");
            filter.addAction("com.rendario.tyjfjy.broadcast.TRACK_CHANGED");
            filter.addAction("com.rendario.tyjfjy.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);

            }
        }

        if (ringtoneReceiver == null) {
            // Results of SetRingtoneService, which setAsMedia starts.
            IntentFilter filter = new IntentFilter("com.rendario.tyjfjy.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.rendario.tyjfjy.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Playlist manager results. LOADED and EXPANDED install a new list, NOT_LOADED
            // triggers an expansion, and ERROR stops the spinner on expand failures.
            IntentFilter filter = new IntentFilter("com.rendario.tyjfjy.Audio292999.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.rendario.tyjfjy.Audio292999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.rendario.tyjfjy.Audio292999.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.rendario.tyjfjy.Audio292999.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.rendario.tyjfjy.Audio292999.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // If the service is still unbound, the seek bar is simply disabled. onServiceConnected
        // calls this again once the binding arrives.
        updateSeekBar();
    }

    /**
     * Activity callback method
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Activity callback method
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Stores the first fully visible row, the player state and the current track each time the
        // screen loses focus, so refreshList can scroll back later.
        savePlaybackState();

        // Clears the flag set by onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    /**
     * Activity callback method
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The blinker is stopped here and started again by onServiceConnected after the next bind.
        if (blinkTimer != null && currentTimeView != null) {
            // Restoring visibility means the label is never left hidden mid-blink while stopped.
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Expandable lists are handed to the manager for saving, unless the manager reports a save
        // already running.
        if (playlistExpandable && !Audio292999_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The sync task reads the activity's services from a background thread, so it is cancelled
        // before they are unbound. Its loop checks isCancelled between items.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when the bind was only requested, since bindService was already called.
        // Both flags reset so the next onStart binds again.
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling these views forces fresh lookups next time, and stops POSITION_CHANGED and
        // progressUpdater from touching the seek bar while stopped.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action view and clears any queued spinner request.
        stopRefreshProgress();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Activity callback method
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels a running track-info lookup. Dropping trackItem and the service reference leaves
        // nothing for it to act on.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        trackItem = null;

        audioService = null;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After coming back from the background, an expandable list follows the manager's stored
        // status: EXPANDED expands again, and SAVED reloads with a one-day max age (86,400,000
        // ms). Any other status leaves the current list as it is.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio292999_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Retries the content ad into the same container used in onCreate.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change. onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Requests the storage permission if needed, then sets the item as ringtone, notification or alarm sound
     */
    private void requestStoragePermission(int type, int index) {
        // Remembered because the rationale dialog and the permission result come back through
        // later callbacks that do not carry the index.
        pendingType = type;
        pendingIndex = index;

        // Without WRITE_EXTERNAL_STORAGE, the type (1, 2 or 3) doubles as the request code, which
        // onRequestPermissionsResult maps back to ringtone, notification or alarm.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests a rationale, a confirm dialog comes first. Cancel, back or
            // touching outside clears the pending action without any request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingType as the request code. It equals type here
                                // because both were set on entry.
                                ActivityCompat.requestPermissions(Audio292999.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                // No rationale needed, so the system dialog is shown directly.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // With the permission already held, the action runs immediately. A type other than 1
            // to 3 does nothing, and the pending state is cleared either way.
            switch (type) {
                case 1:
                    setAsMedia(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsMedia(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsMedia(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the user to allow modifying system settings
     */
    private void requestWriteSettingsPermission(int type, int index) {
        // Remembers the action, then asks for consent. OK opens the system write-settings screen
        // for this package with request code 50, and onActivityResult resumes with
        // requestStoragePermission if access was granted.
        pendingType = type;
        pendingIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.rendario.tyjfjy"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Asks Audio292999_PlaylistManager to load the saved playlist file. maxAgeMillis goes through
     * unchanged, and PlaylistManagerReceiver handles the result broadcasts.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.rendario.tyjfjy.Audio292999.PlaylistManager.action.LOAD", null, this, Audio292999_PlaylistManager.class);

        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", "Audio292999_playlist.json");
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * One listener serves both buttons, so callers switch on the button id. cancelListener covers
     * back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String dialogMessage, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(dialogMessage)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks each precondition in turn: mounted external storage, a playlist, a valid index, a
     * non-live track, and a phone when the type is a ringtone. A specific toast reports the first
     * one that fails. Only when all pass is SetRingtoneService started with the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setAsMedia(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);

                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Only ringtones need telephony. A notification or alarm on a device
                        // without a phone still goes through.
                        if (hasPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(Audio292999.this, SetRingtoneService.class);
                            intent.putExtra("com.rendario.tyjfjy.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.rendario.tyjfjy.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.rendario.tyjfjy.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // getMediaTypeName throws for any type other than ringtone, notification
                        // or alarm. Every caller here passes one of those three.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getMediaTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Installs fetched track info. The lookup state is cleared immediately; the rest runs on the
     * UI handler, which swaps the progress dialog for the info dialog. With stream metadata, the
     * song title goes under the item title after two line breaks, and a five-line shoutcast block
     * lists status, current and unique listeners, peak, maximum and bitrate.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        metadataTask = null;
        trackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog rather than dismiss, so dialog 3 is rebuilt fresh on the next
                    // showDialog(3).
                    removeDialog(3);

                    // Null metadata, or the very object StreamMetadata.empty() returns, gives a
                    // title-only view with an empty shoutcast section.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSep = System.getProperty("line.separator");

                        // An empty song title leaves the item title on its own, with no trailing
                        // blank lines.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast =
                                getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // These stay empty, so onPrepareDialog hides the artist, album and year
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, refreshes the
     * indicator, stores the mode name under PLAYLIST_MODE, and shows toastText when it is
     * non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's playlist is fetched separately because it may be a different object from
        // the local one.
        Playlist playlist = (audioService != null ? audioService.getPlaylist() : null);

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When a local list exists and hasSameOrder reports a match, the service list is
                // not shuffled a second time. Without a local list it is always shuffled.
                if ((this.playlist != null ? !playlist.hasSameOrder(this.playlist) : true)) {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit() writes before returning, so the next getShuffleMode call sees the new
                // value.
                ed.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE tints the indicator with the active colour. SEQUENTIAL or any other mode swaps in
     * the shuffle drawable and tints it with the inactive repeatColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicatorShuffle != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service is told through setRepeatMode rather than by editing its
     * playlist. The mode name is stored under REPEAT_MODE in the same preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicatorRepeat != null) {
            // ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the repeat drawable, both
            // with the active colour. OFF shows the repeat drawable in the inactive colour.
            switch (repeatMode) {
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Add an entry to the queue to be cached
     */
    private void addToCacheQueue(AudioItem audioItem, boolean autoplay) {
        // Uses the bound cache service when it is available. Otherwise a DOWNLOAD intent lets the
        // service start and queue the item itself. autoplay is passed through either way, and a
        // null item is ignored.
        if (audioItem != null) {
            if (cacheService != null) {
                cacheService.startDownload(audioItem.uri, false, autoplay);
            } else {
                Intent intent = new Intent("com.rendario.tyjfjy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                intent.putExtra("com.rendario.tyjfjy.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.rendario.tyjfjy.extra.AUTOPLAY", autoplay);

                startService(intent);
            }
        }
    }

    /**
     * Remove an entry from the queue to be cached
     */
    private void removeFromCacheQueue(AudioItem audioItem) {
        // Works only while the cache service is bound. Unlike adding and deleting, there is no
        // intent fallback.
        if (cacheService != null && playlist != null && audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
        }
    }

    /**
     * Remove an audio file from the cache
     */
    private void deleteFromCache(AudioItem audioItem) {
        // Same direct-or-intent pattern as addToCacheQueue, with the DELETE action.
        if (audioItem != null) {
            if (cacheService != null) {
                cacheService.deleteItem(audioItem.uri);
            } else {
                Intent intent = new Intent("com.rendario.tyjfjy.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                intent.putExtra("com.rendario.tyjfjy.extra.FROM_URI", audioItem.uri);

                startService(intent);
            }
        }
    }

    /**
     * Play the track at the given index
     */
    private void playTrack(int index) {
        // Sets the local current index, then reads the item through the adapter. If the service is
        // bound, the service takes this playlist and receives a play intent with TRACK_INDEX.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);

        // With no item at that adapter position or no bound service, nothing is played, but the
        // local index change stays.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // Start position 0 and autoplay off are reset before every play request sent from this
            // screen.
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.rendario.tyjfjy.extra.TRACK_INDEX", index);

            // startService keeps the service running after onStop unbinds.
            startService(intent);

            // Cleared so the next updateSeekBar takes the title from the service.
            trackTitleView = null;

            // If the binding has dropped, the same intent is used to bind again, and
            // onServiceConnected then refreshes the seek bar.
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * The menu item id carries the playlist position and the group id the action. Groups 1 to 3
     * set a ringtone, notification or alarm, 4 shares, 6 opens track info, 11 to 13 manage the
     * download queue, 14 to 18 control playback, and 19 deletes a cached file. Handled groups
     * return true; unknown groups and an id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        int index = item.getItemId();

        AudioItem audioItem;

        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // Setting media needs write-settings access first. Without it, the user
                        // goes to the system screen and the storage step resumes from
                        // onActivityResult.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }

                        return true;
                    }

                    // A disabled action breaks out here and still reaches the return true below,
                    // consuming the selection.
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }

                        return true;
                    }

                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }

                        return true;
                    }

                    break;

                case 4:
                    // Shares a text/plain message built by buildListeningText. A missing playlist
                    // or item produces an error toast and no share.
                    if (shareEnabled) {
                        int messageId = 0;
                        String listeningText = null;

                        if (playlist != null) {
                            AudioItem audioItem2 = playlist.getItem(index);

                            if (audioItem2 != null) {
                                listeningText = buildListeningText(audioItem2);
                                // An empty phrase falls back to the app-label version of the
                                // listening text.
                                if (listeningText.length() == 0) {
                                    listeningText = getString(R.string.listening_to, ColorUtils.getAppLabel(this, appLabelId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                            } else {
                                messageId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            messageId = R.string.error_no_playlist;
                        }

                        if (messageId != 0) {
                            Toast.makeText(Audio292999.this, messageId, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);

                            return true;
                        }
                    }

                    break;

                // Stores the item and shows progress dialog 3. onPrepareDialog then starts the
                // lookup for trackItem.
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            boolean isLive = audioItem.type.isLiveStream();

                            trackItem = audioItem;
                            showDialog(3);
                        }
                    }

                    break;

                // Group 11 queues a cacheable, non-live track and auto-plays it once downloaded;
                // group 12 queues it without autoplay.
                case 11:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);

                        if (trackItem != null && trackItem.isCacheable()) {
                            if (!trackItem.type.isLiveStream()) {
                                addToCacheQueue(trackItem, true);

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }

                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);

                        if (trackItem != null && trackItem.isCacheable()) {
                            if (!trackItem.type.isLiveStream()) {
                                addToCacheQueue(trackItem, false);
                            }
                        }
                    }

                    break;

                // Removing from the queue needs the bound cache service, so nothing happens
                // without it.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem2 = playlist.getItem(index);

                        if (audioItem2 != null) {
                            removeFromCacheQueue(audioItem2);
                        }
                    }

                    break;

                case 14:
                case 15:
                    // Listen
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause (16) and stop (17) apply only when the service holds this same
                    // playlist and the index is its current track, so a row other than the playing
                    // one has no effect.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;

                            audioService.setAutoPlay(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                            startService(pauseIntent);
                        }
                    }

                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;

                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                            startService(stopIntent);
                        }
                    }

                    break;

                // Restarts a track's progress. For the current track of the playing list, the
                // service also seeks to 0. For any other item, only the saved cache progress is
                // reset, which needs the cache service. Rows are redrawn only if something
                // changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean handled = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            handled = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                                handled = true;
                            }
                        }

                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                case 19:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            deleteFromCache(audioItem);
                        }
                    }

                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            // Every handled group, including one that did nothing, consumes the selection.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Activity callback method
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen. resultCode is ignored and canWriteSettings is
        // asked directly. If access is granted, the pending action continues through the storage
        // check; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    requestStoragePermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Activity callback method
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 match pendingType. A grant applies setAsMedia to pendingIndex. An
        // empty grantResults counts as denied. Pending state is cleared afterwards in every case,
        // including other request codes.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Activity callback method
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the options menu, then keeps or removes share and refresh according to the
        // current flags.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When shown, share is pinned to the toolbar with its icon; otherwise it is removed from
        // the menu.
        if (shareVisible) {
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

        // Refresh is kept only when needed. A spinner requested before the item existed is
        // replayed now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressShown) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Set checked status of appropriate menu items based on preferences
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;

        // Checks the submenu entries that match the stored modes each time the menu opens. Any
        // shuffle mode other than SEQUENTIAL checks shuffle_mode_on.
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                menuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF, and any mode not listed below, maps to repeat_mode_off.
                int mode = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        mode = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        mode = R.id.repeat_mode_all;
                        break;
                }

                menuItem = subMenu.findItem(mode);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Activity callback method
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A false result also passes the item to the superclass. Shuffle items always do this, and
        // repeat items only when there is no playlist to change.
        boolean result = true;

        switch (item.getItemId()) {
            // Always reports that there is no current track, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;

            case R.id.stop:
                // Stop the MediaPlayer
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                break;

            // Saves the scroll position and player state, asks the manager to re-expand the list,
            // which shows the spinner, and computes the analytics names.
            case R.id.refresh:
                // Refresh the list
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Share text: while the service is prepared, the now-playing text (unless it reads
            // no_track), followed by a space and the item URI for remote items. Otherwise the
            // local current item is formatted by buildListeningText. For example, title "Song"
            // with remote URI u gives the listening_to text for "Song" followed by " u".
            case R.id.share:
                String shareText = "";

                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = buildListeningText(playlist.getCurrentItem());
                    }
                }

                // Falls back to the app-label phrase when nothing else produced text.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ColorUtils.getAppLabel(this, appLabelId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(intent);

                break;

            default:
                result = false;
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * PlaylistAdapter.ItemClickListener callback method
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        // Listen to selected track
        playTrack(position);

        String activityTypeForAnalytics = getEventName();

        String activityTitleForAnalytics = getActivityTitleForAnalytics();
    }

    /**
     * Determine whether parent activity is reachable
     */
    @Override
    protected boolean isParentReachable() {
        // Delegates reachability to the shared static ParentChecker.
        boolean isReachable = helper.isReachable(this, "material");
        return isReachable;
    }

    /**
     * Return class names of ancestor window activities
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Activity callback method
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the two managed dialogs: 2 is the track-info view with an OK button, and 3 is an
        // indeterminate progress shown during a lookup. OK and cancel on dialog 2 both clear
        // showingTrackInfo, so the info is not refilled after recreation.
        Dialog dialog = null;

        switch (id) {
            case 2:
                // Inflated without a parent because the AlertDialog hosts it. The reference is
                // kept so onPrepareDialog and onSaveInstanceState can find its child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog so it
                // is not restored later. With no task running, cancelling changes nothing here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);

                            metadataTask = null;
                            trackItem = null;

                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Activity callback method
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each showing of a managed dialog. For 2, each section (artist, album, year,
        // shoutcast, description) is shown with its heading and divider when its text is non-empty
        // and hidden otherwise; the title falls back to track_has_no_title. For 3, the metadata
        // lookup for trackItem is started.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                        if (titleText != null) {
                            titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                    trackInfoTitle : getString(R.string.track_has_no_title));

                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                        // Heading, line and text toggle together, so an empty field never leaves a
                        // bare heading behind.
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
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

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
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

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
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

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
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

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
                                // The scroll is posted so it runs after the new description is
                                // laid out; until then the scroll range still reflects the old
                                // content.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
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
                }

                break;

            // get track info
            case 3:
                // The task depends on where the track lives. Assets open a file descriptor for
                // AssetInfoTask, other files pass their URI to FileInfoTask, and live streams use
                // StreamInfoTask.
                final AudioItem item = trackItem;

                if (item != null) {
                    boolean isLive = item.type.isLiveStream();

                    if (!isLive) {
                        trackItem = item;

                        Audio292999TrackInfoCallback callback = new Audio292999TrackInfoCallback(Audio292999.this, item);

                        if (item.isAsset()) {
                            metadataTask = new AssetInfoTask(callback);
                            try {
                                String fileName = item.uri;
                                String setRingtoneFolder = playlist != null ? playlist.folder : null;
                                String fileNameAndFolder;


                                // Assets sit under the playlist's folder when one is set:
                                // folder "audio" and uri "a.mp3" open "audio/a.mp3". A null or
                                // empty folder opens the uri as it is.
                                if (setRingtoneFolder == null || "".equals(setRingtoneFolder)) {
                                    fileNameAndFolder = fileName;
                                } else {
                                    fileNameAndFolder = setRingtoneFolder + "/" + fileName;
                                }

                                ((AssetInfoTask) metadataTask).execute(getAssets().openFd(fileNameAndFolder));
                            } catch (IOException e) {
                                // If the asset cannot be opened, the lookup state is cleared and
                                // Audio292999ShowInfoTask is posted for the item instead.
                                e.printStackTrace();

                                metadataTask = null;
                                trackItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Audio292999ShowInfoTask(Audio292999.this, item));
                                }
                            }
                        } else {
                            metadataTask = new FileInfoTask(callback);
                            ((FileInfoTask) metadataTask).execute(item.uri);
                        }
                    } else {
                        // A stream whose URI equals lastBadHtml skips the network query and is
                        // shown with empty metadata.
                        if (hasNewBadHtml(item.uri)) {
                            trackItem = item;

                            metadataTask = new StreamInfoTask(new Audio292999BadHtmlListener(Audio292999.this, item));

                            ((StreamInfoTask) metadataTask).execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                } else {
                    // With no item to query, the progress dialog is removed and an error toast
                    // shown.
                    if (uiHandler != null) {
                        uiHandler.post(new Audio292999InfoErrorTask(Audio292999.this));
                    }
                }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Indicate whether this is a detail or top-level activity
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String activityTitleForAnalytics = getString(R.string.Audio292999_activity_title);
        return activityTitleForAnalytics;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Group ids match those handled in onContextItemSelected, and the item id is the row position,
     * so the handler knows which track to act on. Track info is offered only when the item exists,
     * and ringtone also requires a phone.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && hasPhone()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // trackItem is written only while a lookup is running; its presence on restore brings the
        // track-info path back. The scroll offset is read only while the dialog shows, otherwise
        // none is written and onCreate falls back to 0.
        super.onSaveInstanceState(outState);

        if (trackItem != null) {
            outState.putParcelable("GettingTrackInfo", trackItem);
        }

        // Written under the same key onCreate reads.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Menu flags are saved so refresh and a pending spinner survive recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no background colour, so only the text colour is applied. A text colour of -1
        // makes applyTheme derive colours from the theme instead.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Return the event name
     *
     * @return event name
     */
    private static String getEventName() {
        // Returns "audio_event", the lower-cased "Audio" with the suffix appended.
        return "Audio".toLowerCase() + "_event";
    }

    // ----------------------------------------------------------------------------------------------------
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns playback broadcasts into UI updates, but only while the service plays this activity's
     * playlist, so playback from another list does not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.rendario.tyjfjy.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.rendario.tyjfjy.extra.STATE");

                intent.getIntExtra("com.rendario.tyjfjy.extra.PLAYER_TYPE", 0);

                // valueOf throws when STATE is missing or is not a PlayerState name, so every
                // STATE_CHANGED must carry one.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);

                switch (state) {
                    // Preparing shows pause, zeros the progress and the time label, and takes the
                    // title from the service before the new track's duration is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped re-fetches the seek bar, since onStop may have nulled it, zeros the
                    // display, and blanks the title unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayControls(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing calls updateSeekBar, which reads the new duration and position and
                    // schedules progressUpdater.
                    case Playing:
                        updateSeekBar();
                        updatePlayControls(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and starts the time-label blink.
                    case Paused:
                        updatePlayControls(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws all rows so per-track state indicators update.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.rendario.tyjfjy.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Moves the seek bar and the time label to the reported position. The
                    // broadcast is ignored while the seek bar is not looked up.
                    int position = intent.getIntExtra("com.rendario.tyjfjy.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.rendario.tyjfjy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.rendario.tyjfjy.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text while the service is stopped is
                // blanked, unless the title already reads no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.rendario.tyjfjy.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.rendario.tyjfjy.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a null message leaves the title unchanged.
                String text = intent.getStringExtra("com.rendario.tyjfjy.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }

    }

    // ----------------------------------------------------------------------------------------------------
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.rendario.tyjfjy.Audio292999.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local list is replaced: true when the service is bound and
                // either has no playlist or holds one matching the old local list. In that case it
                // takes the new list explicitly below.
                boolean syncServiceToPlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

                // The stored modes override whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio292999_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio292999.this.playlist = playlist;

                    Audio292999.this.playlist.repeatMode = repeatMode;
                    Audio292999.this.playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist carries the service's current track over into the new
                    // list when the lists match, then gives it to the service.
                    syncServicePlaylist(Audio292999.this.playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Hands the loaded list straight back to the manager's save action.
                    savePlaylist();

                    if (syncServiceToPlaylist) {
                        audioService.setPlaylist(Audio292999.this.playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // A service paused on this playlist gets its blink restarted after the reload.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.rendario.tyjfjy.Audio292999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was available, so the list is rebuilt from the resource arrays
                // through an expansion.
                expandPlaylist();
            } else if ("com.rendario.tyjfjy.Audio292999.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install steps as LOADED, without a save, because the EXPAND intent already
                // sets SAVE_AFTER_EXPANDING. The spinner stops even when no playlist came back.
                boolean syncServiceToPlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio292999_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio292999.this.playlist = playlist;

                    Audio292999.this.playlist.repeatMode = repeatMode;
                    Audio292999.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio292999.this.playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (syncServiceToPlaylist) {
                        audioService.setPlaylist(Audio292999.this.playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshProgress();
            } else if ("com.rendario.tyjfjy.Audio292999.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.rendario.tyjfjy.Audio292999.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has a visible effect: it stops the spinner. valueOf throws
                // on a status name that PlaylistStatus does not define.
                String statusString = intent.getStringExtra("com.rendario.tyjfjy.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // ----------------------------------------------------------------------------------------------------
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.rendario.tyjfjy.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.rendario.tyjfjy.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // ----------------------------------------------------------------------------------------------------
    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef. The cast requires the
            // AudioService binder to be a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;
            updateSeekBar();

            // A paused service starts the blink right away, since onStop stopped it.
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Reconciles the two playlists. A non-empty service list that matches the local one
            // replaces the local reference and the adapter's list, so both share one object. An
            // empty or missing service list receives the local one. A non-matching service list is
            // left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);

                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending refresh starts the first track now that the service is available.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Icons are refreshed because getShuffleMode and getRepeatMode can fall back to the
            // service once it is bound.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            audioBound = false;
        }
    };

    /**
     * Background pass over the playlist that brings cache entries in line with the files on disk
     * and with current playback, and returns whether the rows need redrawing. It is started
     * whenever the cache service connects or refreshList runs with the service bound.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * Set by the creator before execute(). doInBackground reads the activity's playlist and
         * both services through it.
         */
        Audio292999 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // The redraw is skipped when the task was cancelled, for example by onStop.
            boolean doRefresh = ((Boolean) result).booleanValue();

            if (!isCancelled() && doRefresh) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object... params) {
            Playlist playlist = activity.playlist;
            boolean doRefresh = false;

            if (playlist != null && activity.cacheService != null) {
                // Both network checks are taken once per pass rather than once per item.
                boolean cachingAllowed = NetworkUtils.isCachingAllowed();
                boolean startCaching = NetworkUtils.isDownloadingAllowed();

                if (activity.audioService != null) {
                    // Current-item matching only counts when the service plays this list.
                    // Otherwise every item is compared against AudioItem.empty().
                    boolean currentQueueIsPlaying = playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = (currentQueueIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int itemCount = playlist.size();

                    // The cancel check in the loop condition lets onStop end a long pass between
                    // items.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String itemUri = item.uri;
                            boolean itemIsCurrent = item.matches(currentItem);

                            if (activity.cacheService.contains(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);

                                // Clear the cached flag when caching is off or the file is gone
                                if (cacheItem.cached && !(cachingAllowed && activity.hasCachedFile(itemUri))) {
                                    activity.cacheService.setSaved(itemUri, false);
                                    doRefresh = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // QUEUED entries start downloading when downloads are allowed. A
                                // PLAYING or STREAMING mark on anything but the current item of
                                // this list is reset to STOPPED; for example, a row still marked
                                // PLAYING after the service moved to the next track becomes
                                // STOPPED.
                                if (startCaching && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!currentQueueIsPlaying || !itemIsCurrent)) {
                                    activity.cacheService.setState(itemUri, CacheItem.CacheState.STOPPED);
                                    doRefresh = true;
                                }
                            }

                            // The current item's entry follows the service: STREAMING or PLAYING
                            // while playing, and PAUSED while paused. A stopped service leaves the
                            // entry unchanged.
                            if (currentQueueIsPlaying && itemIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(itemUri, CacheItem.CacheState.PLAYING);
                                    }

                                    doRefresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(itemUri, CacheItem.CacheState.PAUSED);

                                    doRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the stale-cached check runs.
                    int itemCount = playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String itemUri = item.uri;

                            if (activity.cacheService.contains(itemUri)
                                    && activity.cacheService.getItem(itemUri).cached
                                    && !(cachingAllowed && activity.hasCachedFile(itemUri))) {
                                activity.cacheService.setSaved(itemUri, false);
                                doRefresh = true;
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }

            return new Boolean(doRefresh);
        }
    }

    // ----------------------------------------------------------------------------------------------------
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Requests this screen's cache data file from the service, then starts a sync pass
            // against the current list.
            cacheService.requestItem("Audio292999_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio292999.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            trackInfoTask = null;
        }
    };

    /**
     * Hand the new playlist to the audio service, keeping the service's current track selected
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Gives newPlaylist to the service while keeping the service's current track selected in
        // it. When the service list no longer matches the local one but is the same list as the
        // new one, the index is taken from the service list if it still points at the service's
        // current item; otherwise it is found in the new list by item, then by URI. For example, a
        // current URI that now sits at position 7 sets index 7.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.syncState();

                // If the service list still matches the old local playlist, no index is remapped.
                // If it is unrelated to the new list, the method returns without giving the
                // service anything.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int servicePlayIndex = servicePlaylist.getCurrentIndex();

                    if (servicePlayIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(servicePlayIndex), audioService.getCurrentItem())) {
                        AudioItem serviceCurrentItem = audioService.getCurrentItem();

                        if (serviceCurrentItem != null) {
                            servicePlayIndex = newPlaylist.indexOf(serviceCurrentItem);

                            if (servicePlayIndex == -1) {
                                servicePlayIndex = newPlaylist.indexOfUri(serviceCurrentItem.uri);
                            }
                        } else {
                            servicePlayIndex = -1;
                        }
                    }

                    // A -1 result, or an index outside the new list, leaves the new list's own
                    // current index.
                    if (newPlaylist.isValidIndex(servicePlayIndex)) {
                        newPlaylist.setCurrentIndex(servicePlayIndex);
                    }
                }

                // savePlaybackState later stores this state's name, so it is copied from the
                // service here.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * True only for a non-empty URI whose cache path exists on disk. Always false while the cache
     * service is unbound.
     */
    private boolean hasCachedFile(String itemUri) {
        return cacheService != null && itemUri != null && itemUri.length() > 0
                && new File(cacheService.getPath(itemUri)).exists();
    }

    /**
     * The SAVE intent carries only the file name; the playlist itself is handed over through
     * setCurrentPlaylist just before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.rendario.tyjfjy.Audio292999.PlaylistManager.action.SAVE", null, this, Audio292999_PlaylistManager.class);
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", "Audio292999_playlist.json");

        Audio292999_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Registers with the manager a playlist built from an expander carrying the path, automatic
     * load mode, stored modes and owner class. It then sends the four resource array ids, the file
     * name and SAVE_AFTER_EXPANDING, and shows the spinner until PLAYLIST_EXPANDED or an expand
     * error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.rendario.tyjfjy.Audio292999.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio292999_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio292999/playlist_775145_703316_292999";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        Audio292999_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILES_RES_ID", R.array.Audio292999_track_files);
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio292999_track_titles);
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio292999_track_descriptions);
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio292999_track_types);
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", "Audio292999_playlist.json");
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call or swaps its playlist, starts a cache sync when the
     * cache service is bound, and scrolls back to the stored first row. If a refresh is pending,
     * it plays the first track when the service is stopped, or paused on a different playlist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(Audio292999.this, Audio292999.this, Audio292999.this, playlist, R.layout.audio_list_row_audio292999);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) (recyclerView.getAdapter());

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // A new list brings the cache in line with it once the cache service is bound.
        if (cacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio292999.this;
            cacheSyncTask.execute();
        }

        // listIndex is written by savePlaybackState into the same activity preferences. The
        // default of 0 scrolls to the top.
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int firstItem = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstItem);
            }
        }

        if (refreshPending && playlist != null && audioService != null) {
            boolean syncServiceToPlaylist =
                    playlist.isSameAs(audioService.getPlaylist());

            // A service already playing, or paused on this same list, is left alone, so a refresh
            // does not interrupt it.
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !syncServiceToPlaylist)) {
                playTrack(0);
            }

            refreshPending = false;
        }
    }

    /**
     * With the refresh item present, the action view expands and the flag is cleared. Without it,
     * the flag stays set for onCreateOptionsMenu to replay.
     */
    private void startRefreshProgress() {
        refreshProgressShown = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            refreshProgressShown = false;
        }
    }

    /**
     * Collapses the action view if the item exists and always drops any queued request.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshProgressShown = false;
    }

    /**
     * Writes the first fully visible row and, with a playlist, the player state name and current
     * track into the activity's own preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is completely visible or the list is empty, and is stored as 0.
            if (firstItem == -1) {
                firstItem = 0;
            }

            SharedPreferences preferences = getPreferences(0);

            if (preferences != null) {
                SharedPreferences.Editor ed = preferences.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstItem);

                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default, so when the preferences object exists
     * the result is never null and the fallbacks only apply without it. valueOf throws if the
     * stored name is not a ShuffleMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPrefs();
        String value = null;

        if (prefs != null) {
            value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(value);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Same scheme as getShuffleMode for REPEAT_MODE, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPrefs();
        String value = null;

        if (prefs != null) {
            value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(value);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * One named file shared by every instance. The scroll and track state live separately, in
     * getPreferences(0).
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.rendario.tyjfjy.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE reports false.
     */
    private boolean hasPhone() {
        TelephonyManager telehony =
                (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        if (telehony == null || telehony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }

        return false;
    }

    /**
     * True when both references exist and the local list isSameAs the service's. Broadcast
     * handling, seek updates and play controls depend on it.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlayingPlaylist = ((audioService != null) && (playlist != null) ? playlist.isSameAs(audioService.getPlaylist()) : false);

        return isPlayingPlaylist;
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; false for null.
     */
    private boolean hasNewBadHtml(String trackUri) {
        boolean result = (trackUri != null && !trackUri.equals(lastBadHtml));

        return result;
    }

    /**
     * A null or empty message shows nothing. The single toast is created on first use.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(Audio292999.this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Derives two colours. shuffleColor is the supplied toolbar text colour or, for -1, the
     * contrast of the toolbar theme colour. repeatColor is ThemeUtils' inactive colour from the
     * theme colour and shuffleColor. Buttons and labels take shuffleColor and the two indicators
     * take repeatColor.
     */
    private void applyTheme(int textColorFromToolbar) {
        if (textColorFromToolbar == -1) {
            int theme = ThemeUtils.getAttrResourceId(Audio292999.this, R.attr.toolbar_theme);

            if (theme != 0) {
                shuffleColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(Audio292999.this, theme));
            }
        } else {
            shuffleColor = textColorFromToolbar;
        }

        // Without a toolbar theme attribute, the inactive colour equals the active one.
        repeatColor = shuffleColor;

        int theme = ThemeUtils.getAttrResourceId(Audio292999.this, R.attr.toolbar_theme);

        if (theme != 0) {
            int suggestedColor = ThemeUtils.getThemeColor(Audio292999.this, theme);

            repeatColor = ThemeUtils.getInactiveColor(suggestedColor, shuffleColor);
        }

        ImageView controlImage = null;

        controlImage = (ImageView) findViewById(R.id.play);
        if (controlImage != null) {
            controlImage.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }

        controlImage = (ImageView) findViewById(R.id.pause);
        if (controlImage != null) {
            controlImage.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = null;

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(shuffleColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(shuffleColor);
        }

        controlImage = (ImageView) findViewById(R.id.prev);
        if (controlImage != null) {
            controlImage.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }

        controlImage = (ImageView) findViewById(R.id.next);
        if (controlImage != null) {
            controlImage.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }

        controlImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (controlImage != null) {
            controlImage.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }

        controlImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (controlImage != null) {
            controlImage.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(shuffleColor);
        }
    }

    /**
     * Maps a RingtoneManager type to its display string. Any other value throws
     * IllegalArgumentException.
     */
    private String getMediaTypeName(int ringtoneType) {
        int ringtoneResId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(ringtoneResId);
    }

    /**
     * Wraps a phrase in the listening_to string. The phrase is the title, followed in parentheses
     * by album, artist and year joined with commas and skipping empty ones, plus a space and the
     * URI for remote items. Title "Song", no album, artist "Band", year "1999" gives "Song (Band,
     * 1999)".
     */
    private String buildListeningText(AudioItem audioItem) {
        String titlePhrase = "";

        String titleText = "";

        if (audioItem != null) {
            titleText = audioItem.title;

            if (titleText != null && titleText.length() > 0) {
                String albumText = audioItem.album;
                String artistText = audioItem.artist;
                String yearText = audioItem.year;

                boolean albumExists = (albumText != null && albumText.length() > 0);
                boolean artistExists = (artistText != null && artistText.length() > 0);
                boolean yearExists = (yearText != null && yearText.length() > 0);

                if (albumExists || artistExists || yearExists) {
                    String albumArtistYear = titleText + " (";

                    if (albumExists) {
                        albumArtistYear += albumText;

                        if (artistExists) {
                            albumArtistYear += ", " + artistText;
                        }

                        if (yearExists) {
                            albumArtistYear += ", " + yearText;
                        }
                    } else if (artistExists) {
                        albumArtistYear += artistText;

                        if (yearExists) {
                            albumArtistYear += ", " + yearText;
                        }
                    } else if (yearExists) {
                        albumArtistYear += yearText;
                    }

                    albumArtistYear += ")";

                    titlePhrase = albumArtistYear;
                } else {
                    titlePhrase = titleText;
                }

                if (audioItem.isRemote()) {
                    if (titlePhrase.length() > 0) {
                        titlePhrase += " ";
                    }

                    titlePhrase += audioItem.uri;
                }
            } else {
                // Without a title the URI becomes the phrase. If it is empty too, the phrase stays
                // empty.
                titleText = audioItem.uri;

                if (titleText != null && titleText.length() > 0) {
                    titlePhrase = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, titlePhrase);
    }

    /**
     * Re-fetches the seek bar. When the service plays this playlist, it enables the bar and fills
     * the maximum, progress and both time labels from the service, and schedules progressUpdater
     * while playing. Otherwise it disables the bar. A position or duration of -1 shows 0:00.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentTime = audioService.getCurrentPosition();
                    String currentTimeText = "0:00";

                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        currentTimeText = TimeFormatter.format(currentTime);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentTimeText);

                    int totalTime = audioService.getDuration();
                    String totalTimeText = "0:00";

                    if (totalTime != -1) {
                        totalTimeText = TimeFormatter.format(totalTime);
                    }
                    setTotalTime(totalTimeText);

                    // progressUpdater reposts itself every 1000 ms for as long as the service
                    // keeps playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while this playlist is playing. The label still
                // follows the thumb during a drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Pause appears only when it is requested and this playlist is the one playing. The two
     * buttons always take opposite visibility.
     */
    private void updatePlayControls(boolean showPause) {
        showPause = (showPause && isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTotalTime(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    private void setCurrentTime(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Runs every 1000 ms while playing and stops rescheduling once the service is not playing or
     * the seek bar has been nulled. A position of -1 sets the label to 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();

                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Records statusText even when the view cannot be found, so the text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Play hands the local list to the service and starts its current index, or 0 without a
     * playlist. Prev and next go to the service when it plays this list; otherwise they only move
     * the local selection and redraw the rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, toasting each change.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);

                audioService.startPosition = 0;

                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                startIntent.putExtra("com.rendario.tyjfjy.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);

                startIntent.putExtra("com.rendario.tyjfjy.extra.PLAYER_TYPE", 0);

                startService(startIntent);

                String activityType = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause the MediaPlayer
            if (audioService != null) {
                Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(startIntent);
            }
        } else if (id == R.id.stop) {
            // Stop the MediaPlayer
            if (audioService != null) {
                Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(startIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent startIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(startIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio292999.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(startIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio292999.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }
}
