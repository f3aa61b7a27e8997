/*
 * Shows one audio playlist in a RecyclerView, plays it through a bound AudioService and keeps a
 * bound AudioCacheService's per-track state in line with the player and the files on disk.
 * onCreate either builds the playlist from resources or asks the playlist manager service to load
 * or expand it. The results come back as broadcasts to PlaylistManagerReceiver, which swaps in the
 * new playlist, syncs it with the service and refreshes the list. onStart binds both services and
 * registers the three receivers, and onStop unbinds and unregisters them, so playback broadcasts
 * reach the controls only between those two calls. Long-pressing a row leads to ringtone,
 * notification, alarm, share or track-info actions. Set-as actions pass through the write-settings
 * and storage-permission checks, and track info passes through a progress dialog, a background
 * fetch task and showTrackInfo, which swaps the progress dialog for the info dialog.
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
 * Acts as the click listener for every transport button wired in onCreate, and as the adapter's
 * item-click and context-menu listener, so a tapped row goes to playTrack and a long-pressed row
 * goes to onCreateContextMenu.
 */
public class Audio293027 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the "material"
     * key whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * When true, the first track is played as soon as both a playlist and the service are present.
     * refreshList and onServiceConnected each test it, call playTrack(0) and clear it, and
     * onCreate resets it to false before any playlist work starts.
     */
    private boolean autoPlayPending;

    /**
     * The playlist the list shows and the controls act on. onCreate builds it directly for
     * non-expandable playlists, PlaylistManagerReceiver replaces it after a load or expand, and
     * onServiceConnected swaps in the service's own instance when both refer to the same playlist.
     */
    private Playlist playlist;
    /**
     * True when the track resources describe a playlist that the manager service must expand; it
     * decides whether onStop saves the playlist and whether onRestart reloads it, and it is kept
     * in the saved bundle across recreation.
     */
    private boolean playlistExpandable;

    /**
     * Refresh action item from the options menu; null until onCreateOptionsMenu keeps it, and also
     * null when that method removes the refresh item because no refresh action is needed.
     */
    private MenuItem refreshItem;
    /**
     * Records a request for refresh progress made before the menu existed, so onCreateOptionsMenu
     * can start the progress once refreshItem is found; stopRefreshProgress clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Tells onCreateOptionsMenu whether to keep the refresh item; set to true only for expandable
     * playlists and carried in the saved bundle.
     */
    private boolean needRefreshAction;

    /**
     * Replaced in onStart with the value from PodcastPreferences, so the STREAM default holds only
     * until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarColor;
    /**
     * Display rotation captured at the end of onCreate; -1 until a display has been read.
     */
    private int lastRotation = -1;

    /**
     * Ids of the two managed dialogs: the track info dialog and the indeterminate progress dialog
     * shown while info is fetched. onCreateDialog and onPrepareDialog both switch on these values.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_TRACK_INFO_PROGRESS = 3;

    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Each of these values is both the permission request code given to requestPermissions and the
     * pending type that trySetAs and onRequestPermissionsResult switch on, so the three must stay
     * distinct from each other and from REQUEST_WRITE_SETTINGS.
     */
    private static final int REQUEST_STORAGE_WRITE_FOR_RINGTONE = 1;
    private static final int REQUEST_STORAGE_WRITE_FOR_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_STORAGE_WRITE_FOR_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it before
     * retrying the pending set-as action.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * pendingType and pendingPosition hold one set-as request while a permission prompt or the
     * settings screen is in front; -1 means no request. Every path that completes, denies or
     * cancels the request resets both to -1.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;

    /**
     * Returns the event name used for analytics.
     */
    private static String getEventName() {
        // Lower-cases the type label and appends the suffix, so the result is "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns the analytics type.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns the analytics label.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio293027_activity_title);
    }

    /**
     * Leaves the window color to the base activity's default handling.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from a string array resource rather than from code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist file, passing maxAgeMillis
     * as the MAX_AGE_MILLISECS extra. onCreate and onRestart pass a day (86400000), and onCreate
     * passes 0 while the track info dialog is being shown. PlaylistManagerReceiver handles the
     * LOADED and NOT_LOADED broadcasts, and NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {

        Intent intent = new Intent("com.rendario.tyjfjy.Audio293027.PlaylistManager.action.LOAD",
                null, this, Audio293027_PlaylistManager.class);

        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME",
                "Audio293027_playlist.json");
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(intent);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Track Info
    ///////////////////////////////////////////////////////////////////////////

    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view. onSaveInstanceState reads it from the
     * view, showTrackInfo resets it to 0 for new content, and onPrepareDialog reapplies it with a
     * posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * These text fields feed the info dialog. fillTrackInfo sets them, and the saved bundle keeps
     * them so a recreated activity can fill the dialog again. A null or empty field hides its
     * heading, divider and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched; set when Track info is chosen and cleared by
     * showTrackInfo, cancellation, a failed asset open or onDestroy. It is saved as a parcelable,
     * and onCreate treats a restored value as a fetch that was still running.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch for the progress dialog; cancelling the progress dialog or destroying
     * the activity cancels it and drops the reference.
     */
    PendingTask pendingTask;
    /**
     * Stream URI that isNewHtml compares against: when a live stream's URI equals it,
     * onPrepareDialog shows empty metadata instead of querying the server again. Being volatile, a
     * write on any thread is visible to the next read on the main thread.
     */
    volatile String lastBadHtml;

    /**
     * True from showTrackInfo until the info dialog's OK button or cancel. It is saved in the
     * bundle, and onCreate uses it to force an immediate playlist reload.
     */
    boolean showingTrackInfo;

    /**
     * Receives the fetched track and its optional stream metadata. pendingTask and trackInfoItem
     * are cleared at once, so the fetch counts as finished even before the dialogs change. The
     * dialog work is posted to the handler, which was created with the activity, so it runs on
     * that thread's queue. The posted work removes the progress dialog, fills the fields, resets
     * the scroll and then shows the info dialog, in that order, so onPrepareDialog sees the new
     * fields.
     */
    void showTrackInfo(final AudioItem track, final StreamMetadata metadata) {

        pendingTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    fillTrackInfo(track, metadata);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * Builds the dialog text from the track and the server metadata. Artist, album and year are
     * reset to empty on every path, so those sections stay hidden, and the description comes
     * straight from the track. Example: title "Morning" with song title "Song A" gives "Morning",
     * two line breaks, then "Song A".
     */
    private void fillTrackInfo(AudioItem track, StreamMetadata metadata) {

        String shoutcastInfo;

        // Both null and the StreamMetadata.empty() instance mean there is no server data, so only the
        // track's own title is shown and the server section stays empty.
        if (metadata == null || metadata == StreamMetadata.empty()) {
            trackInfoTitle = track.title;
            shoutcastInfo = "";
        } else {

            // Uses the platform line separator so each server value sits on its own line in the
            // dialog text.
            String newLine = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = track.title
                        + newLine + newLine + metadata.getSongTitle();
            } else {
                trackInfoTitle = track.title;
            }

            // A non-zero status picks the online string and zero picks the offline one. The lines
            // that follow give current and unique listeners, then peak, max and bitrate, each from
            // the formatted string resources.
            shoutcastInfo =
                    getString((metadata.status != 0)
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + newLine
                    + getString(R.string.metadata_current_listeners
                    , metadata.currentListeners, metadata.uniqueListeners)
                    + newLine
                    + getString(R.string.metadata_peak_listeners
                    , metadata.peakListeners)
                    + newLine
                    + getString(R.string.metadata_max_listeners
                    , metadata.maxListeners)
                    + newLine
                    + getString(R.string.metadata_bitrate
                    , metadata.bitrate);
        }

        // The server text is empty when there is no metadata, which hides the server section in
        // onPrepareDialog.
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * -1 means the label id has not been looked up yet; onCreate fills it once, and the share
     * actions pass it to ColorUtils.getAppLabel.
     */
    int appLabelId = -1;

    /**
     * A themeColor of -1 means the active color is derived from the toolbar theme. If the theme
     * resolves to 0, activeColor keeps its previous value, which starts at the field default.
     */
    private void applyThemeColors(int themeColor) {

        // When the theme is missing, activeColor keeps whatever value it already had, so a second
        // call with -1 does not undo an explicit color from an earlier call.
        if (themeColor == -1) {

            int themeId = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);

            if (themeId != 0) {
                themeColor = ThemeUtils.getContrastColor(
                        ThemeUtils.getThemeColor(this, themeId));
                activeColor = themeColor;
            }

        } else {
            activeColor = themeColor;
        }

        // inactiveColor starts equal to activeColor and moves away from it only when the toolbar
        // theme resolves, so without a theme the off and on indicator states share one color.
        inactiveColor = activeColor;

        // The theme is looked up again here because the first lookup runs only in the -1 branch,
        // and the inactive shade is needed on both branches.
        int themeId = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);

        if (themeId != 0) {

            // At this point themeColor is the toolbar's own color rather than its contrast color;
            // getInactiveColor derives inactiveColor from it together with activeColor.
            themeColor = ThemeUtils.getThemeColor(
                    this, themeId);

            inactiveColor = ThemeUtils.getInactiveColor(
                    themeColor, activeColor);
        }


        ///////////////////////////////////////////////////////////////////////
        // ACTIVE VIEWS (Always use activeColor)
        ///////////////////////////////////////////////////////////////////////

        ImageView iv;

        // Play button.
        iv = (ImageView)findViewById(R.id.play);
        if (iv != null)
            iv.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

        // Pause button.
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

        // Title.
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(activeColor);

        // Current time.
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(activeColor);


        ///////////////////////////////////////////////////////////////////////
        // SECONDARY VIEWS
        ///////////////////////////////////////////////////////////////////////

        // Previous button.
        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Next button.
        iv = (ImageView)findViewById(R.id.next);
        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Shuffle indicator.
        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        // The shuffle and repeat indicators start in inactiveColor; updateShuffleIndicator and
        // updateRepeatIndicator switch them to activeColor when their mode is on.
        if (iv != null)
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        // Repeat indicator.
        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null)
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        // Total time.
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(activeColor);
    }

    /**
     * A toolbarColor of -1 leaves the controls' background alone. iconColor is passed on as it is,
     * so -1 there also makes applyThemeColors derive the colors from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int iconColor) {

        // The chosen color is kept in the field as well as set as the background of the music
        // controls strip.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null)
                ll.setBackgroundColor(this.toolbarColor);
        }

        applyThemeColors(iconColor);
    }

    /**
     * Starting colors used until applyThemeColors replaces them; when no toolbar theme resolves,
     * activeColor keeps this value.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBinding is set when bindService is called, and serviceBound is set when
     * onServiceConnected runs. onStart binds only when both are false, onStop unbinds when either
     * is true and then clears both, and playTrack binds only when serviceBound is false.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    ///////////////////////////////////////////////////////////////////////////
    // Status text.
    ///////////////////////////////////////////////////////////////////////////

    private TextView titleView;
    /**
     * The last text passed to setTitleText. It is saved and restored so the title survives
     * recreation, and the Stopped and now-playing handlers compare it with the no-track string.
     */
    private String statusText;

    ///////////////////////////////////////////////////////////////////////////
    // Menu
    ///////////////////////////////////////////////////////////////////////////

    private boolean shareMenuEnabled = true;

    ///////////////////////////////////////////////////////////////////////////
    // Context menu
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {

        // Builds the long-press menu for one row. The row position is stored as each item's id and
        // the action as its group id, which onContextItemSelected reads back: 6 track info, 1
        // ringtone, 2 notification, 3 alarm and 4 share. An invalid position or a missing playlist
        // leaves the menu empty.
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem track = playlist.getItem(position);

        // A null item still gets the set-as and share entries but no Track info entry, and its
        // header is a generic title.
        if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs the enabled flag and a phone radio; a device without telephony
        // never offers it.
        if (ringtoneEnabled && hasTelephony()) {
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

    /**
     * Feature switches for the context menu entries; onContextItemSelected checks them again
     * before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;


    /**
     * Swaps play and pause visibility. Pause shows only when playing is true and the service holds
     * this activity's playlist; otherwise play shows. Example: the service playing another
     * playlist gives showStop false, so the play button stays visible. Both buttons are looked up
     * once and then cached.
     */
    private void updateControls(boolean playing) {

        boolean showStop = (playing && isPlayingCurrentPlaylist());

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null) {
            if (showStop)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null) {
            if (showStop)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }


    /**
     * Cached on first lookup so repeated visibility updates avoid findViewById.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    ///////////////////////////////////////////////////////////////////////////
    // Event handlers
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Sets up the controls, the list and the restored dialog and title state, and then either
        // starts the playlist or resumes showing progress for work already running in the manager.
        // Colors are applied last so every view inflated above is found.
        super.onCreate(savedInstanceState);

        // Set activity title.
        setToolbarTitle(R.string.Audio293027_activity_title);

        // Inflate the music controls.
        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
        // The music controls come from a stub. If inflating gives no view the stub is hidden, and
        // every lookup below tolerates a missing view.
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);

            vs.setInflatedId(0xffffffff);

            if (vs.inflate() == null)
                vs.setVisibility(View.GONE);
        }

        // Buttons are cached in fields so updateControls can reuse them without another lookup.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton ib;

        ib = ((ImageButton)findViewById(R.id.prev));
        if (ib != null)
            ib.setOnClickListener(this);

        ib = ((ImageButton)findViewById(R.id.next));
        if (ib != null)
            ib.setOnClickListener(this);

        // Set up shuffle indicator button.
        ib = ((ImageButton)findViewById(R.id.indicator_shuffle));
        if (ib != null)
            ib.setOnClickListener(this);

        ib = ((ImageButton)findViewById(R.id.indicator_repeat));
        if (ib != null)
            ib.setOnClickListener(this);

        ///////////////////////////////////////////////////////////////////////
        // Configure the RecyclerView
        ///////////////////////////////////////////////////////////////////////

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, so RecyclerView can skip measuring
        // itself when items change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        // A vertical linear layout manager; refreshList scrolls it to the saved top row and
        // saveListState reads the first fully visible row from it.
        recyclerView.setLayoutManager(layoutManager);


        ///////////////////////////////////////////////////////////////////////
        // Restore UI state
        ///////////////////////////////////////////////////////////////////////

        if (appLabelId == -1) {
            // The value from ColorUtils.getAppLabelId stored here is the one later passed to
            // ColorUtils.getAppLabel when building share text.
            appLabelId = ColorUtils.getAppLabelId(this);
        }

        // A local copy shadows the field. It is also set true when an info fetch was interrupted
        // (trackInfoItem restored), while the field keeps only the saved dialog flag. The reload
        // test below checks both, so either case forces a reload.
        boolean showingTrackInfo;
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // The bundle key must match the one written in onSaveInstanceState exactly, or the
            // value comes back null.
            lastBadHtml = savedInstanceState
                    .getString("LastBad7Html");

            trackInfoItem = (AudioItem)savedInstanceState.
                    getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                showingTrackInfo = true;

            trackInfoTitle = savedInstanceState.
                    getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.
                    getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.
                    getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.
                    getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.
                    getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.
                    getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.
                    getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.
                    getString("StatusText");
            // A restored non-null title is shown immediately so the controls do not flash empty
            // while the service rebinds.
            if (statusText != null)
                setTitleText(statusText);

            // Restores the refresh state so a refresh running before recreation still shows
            // progress once the new menu exists.
            startProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfo = false;
        }


        ///////////////////////////////////////////////////////////////////////
        // Restore playlist state
        ///////////////////////////////////////////////////////////////////////

        autoPlayPending = false;
        // When the manager is idle the playlist is started here. When it is already loading or
        // expanding, its broadcast will deliver the playlist, so only the refresh state is
        // restored.
        if (!Audio293027_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio293027_track_types,
                    R.array.Audio293027_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is a day normally and 0 when either info flag is set. Example:
                // rotating while the info dialog is open restores showingTrackInfo as true, so the
                // load is forced with 0.
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo
                        ? 86400000L // A day.
                        : 0L); // Showing dialog. Force reload.
            } else {

                // Create and expand non-expandable playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // Folder path for this playlist; expandPlaylist uses the same path, so both ways
                // of building give the same playlist location.
                expander.path = "Audio293027/playlist_775145_703316_293027";

                // fromResources fills the expander from the files, titles, descriptions and types
                // arrays and returns the expander that is used from here on.
                expander = expander.fromResources(this,
                        R.array.Audio293027_track_files,
                        R.array.Audio293027_track_titles,
                        R.array.Audio293027_track_descriptions,
                        R.array.Audio293027_track_types);

                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Shuffle and repeat come from the saved preferences, so the built playlist starts
                // with the user's last choice.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();

                // Records this activity's class as the playlist's owner.
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                // A non-expandable playlist is ready at once, so the adapter and the cache sync
                // can start without waiting for a broadcast.
                refreshList();
            }
        } else {

            if (savedInstanceState == null) {
                // On startup, get the playlist type so we know whether or
                // not to show the refresh progress.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio293027_track_types,
                        R.array.Audio293027_track_files);
            }

            // Only an expansion in progress shows refresh progress; a plain load stays silent.
            if (Audio293027_PlaylistManager
                    .isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation is read once here and kept in lastRotation.
        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the theme-derived colors; onToolbarSwatchReady may apply colors again later
        // from the toolbar's swatch.
        applyThemeColors(-1);
    }


    /**
     * Looks up the current-time view on first use and caches it; stopBlinking also needs this
     * cached view before it can restore visibility.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Same lazy lookup as the current time, for the total-duration text.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }


    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Starts a full expansion in the manager service. A playlist carrying path, load mode,
     * shuffle, repeat and owner, but not filled from the resource arrays, is published to the
     * manager first. The four resource ids, the file name and a save-after-expanding flag travel
     * as extras. Refresh progress starts at once, and the PLAYLIST_EXPANDED broadcast or an
     * ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {

        Intent intent = new Intent(
                "com.rendario.tyjfjy.Audio293027.PlaylistManager.action.EXPAND"
                , null, getApplicationContext(), Audio293027_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Audio293027/playlist_775145_703316_293027";

        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();

        expander.ownerClassName = getClass().getName();

        // The playlist goes to the manager's static slot before startService, so it is already set
        // when the service handles the EXPAND intent.
        Audio293027_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio293027_track_files);
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio293027_track_titles);
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio293027_track_descriptions);
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio293027_track_types);

        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME",
                "Audio293027_playlist.json");
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshProgress();
    }


    /**
     * Installs the adapter on the first call and afterwards hands the existing adapter the new
     * playlist. It then starts a cache sync when the cache service is bound, scrolls to the saved
     * top row, and handles a pending autoplay. Callers must set playlist first, because every step
     * reads the field.
     */
    private void refreshList() {

        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio293027));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // A new list brings the cache in line with it once the cache service is bound.
        if (cacheService != null) {
            // The field keeps only the newest sync task, and that is the one onStop cancels.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {

            // listIndex is written by saveListState; 0 when nothing has been saved yet.
            int topIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager
                    .scrollToPosition(topIndex);
        }

        if (autoPlayPending && playlist != null && audioService != null) {

            boolean audioServiceSameAsPlaylist =
                    playlist.isSameAs(audioService.getPlaylist());

            // Autoplay starts track 0 only when the service is stopped, or is paused on some other
            // playlist. Example: the service paused on this same playlist keeps its position and
            // is not restarted.
            if (audioService.isStopped()
                    || (audioService.isPaused()
                    && !audioServiceSameAsPlaylist)) {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }


    /**
     * Holds the shuffle and repeat modes under a fixed file name, apart from the activity-scoped
     * preferences that saveListState uses for list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.rendario.tyjfjy.AudioActivity", MODE_PRIVATE);
    }

    /**
     * @return the saved repeat mode, or the playlist's or service's mode if
     * none is available.
     */
    private Playlist.RepeatMode getRepeatMode() {

        SharedPreferences prefs = getPrefs();

        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            // valueOf never returns null and throws IllegalArgumentException for a stored name
            // that is not a RepeatMode constant, so the fallback below runs only when prefs is
            // null. A missing key gives OFF.
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString(REPEAT_MODE,
                            Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {

            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }


    /**
     * Same lookup as getRepeatMode, for the shuffle mode; a missing key gives SEQUENTIAL, and the
     * playlist or service fallback applies only when prefs is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        SharedPreferences prefs = getPrefs();

        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PLAYLIST_MODE,
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {

            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }


    /**
     * Stores the first fully visible row (0 when none is, which the layout manager reports as -1)
     * and, when a playlist exists, its player state and current index. commit writes
     * synchronously, so the values are on disk before onPause returns.
     */
    private void saveListState() {

        if (layoutManager != null){

            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (topIndex == -1)
                topIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // AudioService methods
    ///////////////////////////////////////////////////////////////////////////

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service and the playlist both exist and isSameAs matches. Player
        // state is not checked, so a paused or stopped service holding this playlist still counts.
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Reference taken from the local binder in onServiceConnected; onDestroy drops it.
     */
    private AudioService audioService;

    /**
     * One connection serves both binds, the one in onStart and the one in playTrack, so either
     * bind leads to the same setup below.
     */
    private ServiceConnection audioConnection =
            new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service) {

            // Service is running in the local process, allowing a direct
            // interface.
            audioService =
                    (AudioService) ((ServiceBinder) service).serviceRef
                    .get();

            // serviceBinding stays true until onStop clears both flags.
            serviceBound = true;

            // The seek bar setup needs audioService, so it runs only after the reference above is
            // taken.
            updateSeekBar();

            // A paused player makes the current time blink, matching what the Paused broadcast
            // does.
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {

                // Check to see if the active playlist is playing.
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist counts as none, so the UI playlist is copied in.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {

                        // Adopting the service's instance gives the UI and the service one object,
                        // and with it one shared current index and player state.
                        playlist = servicePlaylist;

                        // Resets the service's start position and turns autoplay off, so taking
                        // over the shared playlist does not start playback by itself.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter =
                                (PlaylistAdapter)
                                recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // No current playlist. Copy in the UI playlist.
                    audioService.setPlaylist(playlist);
                    // Copying the playlist in also resets the start position and autoplay, so
                    // binding alone never starts playback.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending autoplay is served here when the playlist was ready before the
                // service.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are drawn only after the service is known, because the mode getters
            // can fall back to the service.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps its last reference.
            serviceBound = false;
        }
    };


    /**
     * Bound in onStart; while it is null the context menu's cache actions go to the cache service
     * by intent instead of by direct call.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * On connect, the cache service is asked for this playlist's cache data file, and then a sync
     * task brings every row's cache state in line with the player.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service) {

            // Service is running in the local process, allowing a direct
            // interface.
            cacheService =
                    (AudioCacheService) ((ServiceBinder) service).serviceRef
                    .get();

            cacheBound = true;

            // Requests this playlist's cache data file before the first sync reads any entries.
            cacheService.requestItem("Audio293027_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio293027.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Clears cacheBound and the audio load task; cacheService keeps its last reference.
            cacheBound = false;
            audioLoadTask = null;
        }
    };


    ///////////////////////////////////////////////////////////////////////////
    // Receivers
    ///////////////////////////////////////////////////////////////////////////

    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Each receiver is registered in onStart and unregistered and nulled in onStop, and a null
     * field is the signal to register again.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    AudioLoadTask audioLoadTask;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Synchronizes a newly loaded playlist with the audio service.
     */
    private void syncWithService(Playlist newPlaylist) {

        // Does nothing unless both the service and the new playlist exist.
        if (audioService != null && newPlaylist != null) {

            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {

                // Static call made before the playlists are compared.
                Playlist.syncState();

                if (!servicePlaylist.matches(playlist)) {

                    // The playlists are not the same instance; only
                    // synchronize if they refer to the same playlist.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // Keeps the service's own index when its item still equals the service's
                    // current item. Otherwise the current item is looked up in newPlaylist, first
                    // as an item and then by URI. Example: the service index is 4 but the current
                    // item moved, lookup finds it at 7, and 7 becomes newPlaylist's index. When
                    // nothing matches the index is -1, the validity check fails, and newPlaylist's
                    // index is left as it was.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(
                            servicePlaylist.getItem(index),
                                    audioService.getCurrentItem())) {

                        // There is no selected track or it is not the same
                        // as the current audio service track.
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // Preserve the player state in the UI playlist.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached unless the early return above fired, so a service with no playlist also
            // receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Redraws both indicators from the modes the getters resolve: preferences first, then playlist
     * or service.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }


    /**
     * Handles manager broadcasts on the main thread. LOADED and EXPANDED both adopt the manager's
     * current playlist, reapply the modes read before the swap, sync with the service and refresh
     * the views. Only LOADED saves the playlist again and restarts blinking, and only EXPANDED
     * stops refresh progress. NOT_LOADED falls back to a full expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // togglePlayer decides whether the service is handed the new playlist at the end.
            boolean togglePlayer = true;
            if ("com.rendario.tyjfjy.Audio293027.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                // Cleared when there is no service, or when the service is holding some other
                // playlist, so a finished load never replaces another playlist that is in the
                // service.
                if (audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))) {
                    togglePlayer = false;
                }

                // The modes are read before the swap, while the old playlist is still in place for
                // the getters' fallback.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist =
                        Audio293027_PlaylistManager
                        .getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    // Copy repeat/shuffle values to the new playlist, in
                    // case they changed while the new playlist was loading.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithService(playlist);

                    // Refresh the per-track views.
                    refreshList();

                    updateIndicators();

                    // Saves the loaded playlist back through the manager.
                    saveCurrentPlaylist();
                    // audioService is non-null here, because togglePlayer stays true only when a
                    // service was present.
                    if (togglePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // A paused service holding this playlist makes the time text blink.
                    if (audioService != null
                            && isPlayingCurrentPlaylist()
                            && audioService.getState()
                            == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
                // Each handled action returns, so one broadcast takes exactly one branch.
                return;
            }

            if ("com.rendario.tyjfjy.Audio293027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {

                // Automatically expand the playlists if they are not loaded.
                expandPlaylist();
                return;
            }

            if ("com.rendario.tyjfjy.Audio293027.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                if (audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))) {
                    togglePlayer = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist =
                        Audio293027_PlaylistManager
                        .getCurrentPlaylist();
                if (expandedPlaylist != null) {

                    // Copy repeat/shuffle values to the new playlist, in
                    // case they changed while the new playlist was loading.
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithService(playlist);

                    // Refresh the per-track views.
                    refreshList();

                    updateIndicators();

                    if (togglePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs even when the manager returned no playlist, so progress never stays
                // spinning after an expand broadcast.
                stopRefreshProgress();
                return;
            }

            // The combined test passes only for ERROR; PLAYLIST_SAVED fails it and falls through
            // with no action.
            if (!"com.rendario.tyjfjy.Audio293027.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.rendario.tyjfjy.Audio293027.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {

                String status = intent.getStringExtra(
                        "com.rendario.tyjfjy.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException when the status text is not a
                    // PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    // Only an expansion error needs handling here, because only expansion starts
                    // the refresh progress; save and load errors are ignored.
                    switch (playlistStatus) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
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



    /**
     * Every broadcast is ignored unless the service holds this activity's playlist, so another
     * playlist's events never change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.rendario.tyjfjy.broadcast.STATE_CHANGED".equals(action)) {

                String stateText = intent.getStringExtra(
                        "com.rendario.tyjfjy.extra.STATE");
                intent.getIntExtra(
                        "com.rendario.tyjfjy.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlayerState.valueOf(stateText)) {

                // Preparing shows the now-playing title, switches to the pause button, stops
                // blinking and resets the bar and time to zero.
                case Preparing:
                    if (audioService != null)
                        setTitleText(audioService.getNowPlayingText());
                    updateControls(true);
                    stopBlinking();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;

                case Stopped:
                    resetSeekBar();
                    updateControls(false);
                    stopBlinking();
                    // On stop the title is cleared, unless it already shows the no-track text.
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                        setTitleText("");
                    break;

                case Playing:
                    updateSeekBar();
                    updateControls(true);
                    stopBlinking();
                    break;

                case Paused:
                    updateControls(false);
                    startBlinking();
                    break;

                default:
                    break;
                }

                // Every state change redraws all rows, so each row reflects the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.rendario.tyjfjy.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {

                    // The same value drives both the bar and the time text; a missing extra gives
                    // 0.
                    int seekPosition = intent
                            .getIntExtra("com.rendario.tyjfjy.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.rendario.tyjfjy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent
                        .getStringExtra("com.rendario.tyjfjy.extra.NOW_PLAYING_TEXT");

                // An empty or missing text becomes the no-track string. A real text is replaced by
                // an empty one when the player is stopped and the title does not already read
                // no-track. Example: a stopped player with title "Song" gets "" instead of the new
                // text.
                if (nowPlayingText == null
                        || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTitleText(nowPlayingText);

            } else if (!"com.rendario.tyjfjy.broadcast.TRACK_CHANGED".equals(action)
                    && "com.rendario.tyjfjy.broadcast.ERROR".equals(action)) {

                String errorText = intent
                        .getStringExtra("com.rendario.tyjfjy.extra.ERROR_MESSAGE");

                // A null message leaves the title as it was.
                if (errorText != null)
                    setTitleText(errorText);
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }



    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.rendario.tyjfjy.SetRingtoneService.RINGTONE_SET".equals(action)) {

                // Nothing.

            } else if ("com.rendario.tyjfjy.SetRingtoneService.ERROR".equals(action)) {
                // Nothing.
            }
        }
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; with no
     * manager the device is assumed to have telephony.
     */
    private boolean hasTelephony() {

        TelephonyManager tm = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {
            return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return true;
    }


    /**
     * One Toast is created on first use and reused, so each call sets its text and shows it again;
     * null or empty messages are ignored.
     */
    private void showToast(String message) {

        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * True only for a bound cache service, a non-empty file name, and a file present at the path
     * the cache service maps that name to.
     */
    private boolean cacheFileExists(String audioFile) {
        return cacheService != null
                && audioFile != null
                && audioFile.length() > 0
                && new File(cacheService.getPath(audioFile)).exists();
    }


    /**
     * Runs off the main thread and reconciles the cache entries of every playlist row with the
     * files on disk and with the player. It returns whether any entry changed, so onPostExecute
     * redraws the list only then. The creator must set activity before execute, because
     * doInBackground reads its fields directly.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        Audio293027 activity;

        @Override
        protected Object doInBackground(Object ... params) {

            // The playlist is read once, so a swap during the run does not change which list is
            // walked.
            Playlist playlist = activity.playlist;
            boolean refreshList = false;

            if (playlist != null && activity.cacheService != null) {

                // These two flags decide whether cached files can count as present and whether
                // queued downloads may start.
                boolean cacheAvailable = NetworkUtils.isCachingAllowed();
                boolean cacheQueuedTracks = NetworkUtils.isDownloadingAllowed();

                if (activity.audioService != null) {

                    boolean isActivePlaylist = playlist
                            .isSameAs(activity.audioService.getPlaylist());

                    // For another playlist an empty item is compared, and isCurrentItem is used
                    // below only together with isActivePlaylist.
                    AudioItem currentItem = isActivePlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int count = playlist.size();

                    // The loop checks cancellation on each row, so cancelling in onStop ends it at
                    // the next row.
                    for (int index = 0;
                            index < count && !isCancelled();
                            ++index) {

                        AudioItem item = playlist.getItem(index);
                        if (item == null)
                            continue;

                        String audioFile = item.uri;
                        boolean isCurrentItem = item.matches(currentItem);

                        if (activity.cacheService.contains(audioFile)) {

                            CacheItem cacheItem = activity.cacheService
                                    .getItem(audioFile);

                            // Clear the cached flag if the cached file is gone.
                            if (cacheItem.cached
                                    && !(cacheAvailable
                                    && activity.cacheFileExists(audioFile))) {

                                activity.cacheService.setSaved(audioFile, false);
                                refreshList = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Queued remote items that are not live streams start downloading when
                            // downloading is allowed.
                            if (cacheQueuedTracks
                                    && state == CacheItem.CacheState.QUEUED) {

                                if (item.isRemote()
                                        && !item.type.isLiveStream()) {
                                    activity.cacheService
                                        .startDownload(item.uri, false, false);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                    && (!isActivePlaylist
                                            || !isCurrentItem)) {

                                // An entry left PLAYING or STREAMING that is not the service's
                                // current item of this playlist is reset to STOPPED.
                                activity.cacheService
                                    .setState(audioFile, CacheItem.CacheState.STOPPED);
                                refreshList = true;
                            }
                        }

                        // The current item's cache state mirrors the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused; other player states leave it
                        // unchanged.
                        if (isActivePlaylist
                                && isCurrentItem) {

                            if (activity.audioService.isPlaying()) {

                                if (activity.audioService.isStreaming()) {

                                    activity.cacheService.setState(audioFile,
                                                    CacheItem.CacheState.STREAMING);
                                    refreshList = true;
                                } else {

                                    activity.cacheService.setState(audioFile,
                                                    CacheItem.CacheState.PLAYING);
                                    refreshList = true;
                                }

                            } else if (activity.audioService.isPaused()) {

                                activity.cacheService.setState(audioFile,
                                        CacheItem.CacheState.PAUSED);
                                refreshList = true;
                            }
                        }
                    }
                } else {

                    // Service not bound. Clean cache only.

                    int count = playlist.size();

                    for (int index = 0;
                            index < count && !isCancelled();
                            ++index) {

                        AudioItem item = playlist.getItem(index);
                        if (item == null)
                            continue;

                        String audioFile = item.uri;

                        // Without the player, only the cached flags are checked against the files,
                        // by the same test as above.
                        if (activity.cacheService.contains(audioFile)
                                && activity.cacheService.getItem(audioFile).cached
                                && !(cacheAvailable
                                && activity.cacheFileExists(audioFile))) {

                            activity.cacheService.setSaved(audioFile, false);
                            refreshList = true;
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // The result is boxed for onPostExecute, which unboxes it.
            return new Boolean(refreshList);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {

            Boolean refreshList = (Boolean)result;

            // The list is redrawn only when some entry changed and the task was not cancelled.
            if (!isCancelled()
                    && refreshList
                    && activity.recyclerView != null) {

                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // Audio Engine Implementation
    ///////////////////////////////////////////////////////////////////////////

    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted work runs on the thread that created the activity.
     */
    private final Handler handler = new Handler();


    /**
     * Checks the request and hands it to SetRingtoneService with the item, the playlist folder and
     * the ringtone type. It refuses when storage is not mounted, there is no playlist, the
     * position is invalid, the item is a live stream, or a ringtone is asked for on a device
     * without telephony, each with a long toast. ringtoneType must be one of the three
     * RingtoneManager types, or getTypeLabel throws in the messages that name it.
     */
    void setAudioAs(int position, int ringtoneType) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {

                AudioItem item = playlist.isValidIndex(position)
                        ?   playlist.getItem(position)
                        :   null;

                if (item != null) {

                    if (item.type.isLiveStream()) {

                        Toast.makeText(this,
                        		getString(R.string.unable_to_set_live_stream,
                        				getTypeLabel(ringtoneType)),
                        		Toast.LENGTH_LONG).show();

                    } else if (!hasTelephony()
                            && ringtoneType == RingtoneManager.TYPE_RINGTONE) {

                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();

                    } else {

                        Intent intent = new Intent(this
                                , SetRingtoneService.class);

                        intent.putExtra(
                                "com.rendario.tyjfjy.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra(
                                "com.rendario.tyjfjy.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.rendario.tyjfjy.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);

                        startService(intent);
                    }
                } else {

                    Toast.makeText(
                            this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {

                Toast.makeText(
                        Audio293027.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {

            Toast.makeText(this,
            		getString(R.string.unable_to_set_no_external_storage,
            				getTypeLabel(ringtoneType)),
            		Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Maps a RingtoneManager type to its display string. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getTypeLabel(int ringtoneType) {

    	int id;

    	switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

    	return getString(id);
    }


    /**
     * Sets the UI playlist's index first, then takes the item from the adapter. With no item or no
     * service it returns having changed only the index. Otherwise it hands the service the
     * playlist and sends the play action with the index. It clears titleView so the next seek bar
     * update shows the new title, and binds when not yet bound.
     */
    public void playTrack(int position) {

        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null
                ? (AudioItem)adapter.getItem(position) : null;

        if (item == null
                || audioService == null)
            return;

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
        intent.putExtra("com.rendario.tyjfjy.extra.TRACK_INDEX", position);
        startService(intent);

        // setTitleText and updateSeekBar look the title view up again when this is null, and
        // updateSeekBar writes the now-playing text only in that case.
        titleView = null;

        if (!serviceBound) {
            serviceBinding = true;
            // Binds with the same play intent, and onServiceConnected then finishes the UI setup.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // Misc. Audio Engine Methods
    ///////////////////////////////////////////////////////////////////////////


    private void startRefreshProgress(){

        // Without a menu item yet, the request is recorded so onCreateOptionsMenu can start the
        // progress once the menu exists.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view when present and always clears the pending request, so a later
     * menu creation does not restart the progress.
     */
    private void stopRefreshProgress(){

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The blinker only starts here; its runnable toggles the current-time view.
     */
    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Needs the cached time view as well, so the view is made visible again after blinking stops
     * rather than left hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the bar if needed and shows zero on both the bar and the time text.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }


    /**
     * Looks the bar up again on each call, because onStop nulls the field. When the service holds
     * this playlist, it sets max, progress, title and times, schedules the progress updater while
     * playing, installs the seek listener and updates the play and pause buttons. Otherwise the
     * bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {

            if (audioService != null && isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The bar's max is the service's duration, so progress and seekTo use the same
                    // units as getCurrentPosition.
                    seekBar.setMax(
                            audioService.getDuration());
                    if (titleView == null)
                        setTitleText(audioService.getNowPlayingText());
                    int currentPos = audioService.getCurrentPosition();

                    // A position of -1 means none is available, shown as zero.
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(
                        		TimeFormatter.format(currentPos));

                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00" as the total.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Schedules the first progress tick one second later; the updater posts
                        // itself again while playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                } else {
                    // A player that is not prepared keeps the bar at zero.
                    seekBar.setProgress(0);
                }

                // Handle seeking by the user.
                seekBar
                        .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        // Only user drags seek, and only while this playlist is in the service;
                        // programmatic setProgress calls do not seek.
                        if (fromUser && audioService != null) {

                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Called only when audioService is non-null, which the branch condition
                // guarantees.
                updateControls(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
            }
        }
    }


    private SeekBar seekBar;

    /**
     * Each tick toggles the current time between visible and invisible, and blinkVisible records
     * which state comes next.
     */
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public void run() {

            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the bar and time once per second and posts itself again only while the service
     * reports playing, so the loop stops on its own after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (audioService != null && seekBar != null) {

                int currentPos = audioService.getCurrentPosition();
                if (currentPos != -1) {
                    seekBar.setProgress(currentPos);
                    setCurrentTimeText(TimeFormatter.format(currentPos));
                } else {
                    seekBar.setProgress(currentPos);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Audio293027.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Loads the content ad again after the base class's delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    ///////////////////////////////////////////////////////////////////////////
    // General Audio Methods
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected void onPause() {

        // Saves the list position and player state whenever the screen leaves the foreground.
        super.onPause();

        saveListState();

        retainingInstance = false;
    }


    @Override
    protected void onRestart() {
        // Reloads an expandable playlist when returning to the screen. A manager status of
        // EXPANDED starts a new expansion and SAVED loads the file with a day's max age; any other
        // status does nothing.
        super.onRestart();

        if (playlistExpandable) {

            // The ad helper is reset before the playlist is reloaded.
            AdHelper.reset();

            PlaylistStatus status =
                    Audio293027_PlaylistManager.
                    readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {

                loadPlaylist(86400000L); // A day.
            }
        }
    }


    @Override
    protected void onDestroy() {
        // Cancels an unfinished info fetch so its result cannot reach a destroyed activity, and
        // drops the service reference.
        super.onDestroy();

        if (pendingTask != null) {

            pendingTask.cancel(true);
            pendingTask = null;
        }

        trackInfoItem = null;
        audioService = null;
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Writes every key onCreate reads back, and the key strings must match exactly. trackInfoItem
     * is stored only when non-null, and onCreate treats its presence as an interrupted fetch.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo",
                    trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html",
                lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo",
                showingTrackInfo);

        // The scroll position is read from the live view only while the dialog is showing;
        // otherwise the last value is not written.
        if (showingTrackInfo && trackInfoView != null) {

            View sc = trackInfoView.
                    findViewById(R.id.scrollview);
            if (sc != null) {

                trackInfoScrollY = sc.getScrollY();

                savedInstanceState.putInt("TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle",
                trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum",
                trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist",
                trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear",
                trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast",
                trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",
                trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction",
                needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        savedInstanceState.putString("StatusText",
                statusText);
    }

    /**
     * Save the current playlist.
     */
    private void saveCurrentPlaylist() {

        // The playlist goes through the manager's static slot, because the SAVE intent carries
        // only the file name. setCurrentPlaylist runs before startService so the service finds it
        // set.
        Intent intent = new Intent(
                "com.rendario.tyjfjy.Audio293027.PlaylistManager.action.SAVE"
                , null, Audio293027.this, Audio293027_PlaylistManager.class);
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME",
                "Audio293027_playlist.json");

        Audio293027_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }


    /**
     * Binds the audio and cache services and registers the receivers for this start. The null
     * checks on each receiver make a second start without a stop leave the existing registrations
     * in place.
     */
    @Override
    protected void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind to the music service.
        if (!serviceBound && !serviceBinding) {
            // Set before the bind, so a second onStart before the connection arrives does not bind
            // twice.
            serviceBinding = true;

            Intent intent = new Intent(
                    "com.rendario.tyjfjy.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.rendario.tyjfjy.extra.PLAYER_TYPE", 0);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService's return value becomes cacheBound, so a failed bind leaves it false and
            // onStop skips the unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.rendario.tyjfjy.broadcast.STATE_CHANGED");
            filter.addAction("com.rendario.tyjfjy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.rendario.tyjfjy.broadcast.POSITION_CHANGED");
            filter.addAction("com.rendario.tyjfjy.broadcast.TRACK_CHANGED");
            filter.addAction("com.rendario.tyjfjy.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        // Register receiver for when ringtones are set.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.rendario.tyjfjy.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.rendario.tyjfjy.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        // Register receiver for when playlists are done loading or saving.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.rendario.tyjfjy.Audio293027.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.rendario.tyjfjy.Audio293027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.rendario.tyjfjy.Audio293027.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.rendario.tyjfjy.Audio293027.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.rendario.tyjfjy.Audio293027.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // Refreshes the bar at once; when the service is not yet bound it is disabled until
        // onServiceConnected calls this again.
        updateSeekBar();
    }


    @Override
    protected void onStop() {

        // Undoes onStart. It saves an expandable playlist unless the manager is busy, cancels the
        // cache sync, unbinds both services, unregisters the receivers, and drops cached views and
        // refresh progress.
        super.onStop();
        // The blinker is stopped here and started again by onServiceConnected after the next bind.
        stopBlinking();

        // Save playlist if it is expandable and it is not in the process
        // of being saved or expanded.
        if (playlistExpandable
                && !Audio293027_PlaylistManager.isSavingOrExpanding(this))
            saveCurrentPlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even while a bind is still pending, so a bind started in onStart or playTrack is
        // always released here.
        if (serviceBound || serviceBinding) {

            unbindService(audioConnection);

            serviceBound = false;
            serviceBinding = false;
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

        // Cleared so the next updateSeekBar and setTitleText look the views up again.
        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Records that a configuration change is keeping the instance; onPause clears it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflates the options menu, shows or removes the share item, and keeps or removes the
        // refresh item depending on needRefreshAction. A pending progress request is started once
        // the refresh item is found.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater and menu to the base class's three-argument overload.
        return super.onCreateOptionsMenu(
          inflater, menu, false);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Marks the submenu entries that match the current modes: shuffle on or off, and repeat
        // off, single or all.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        MenuItem subItem;

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {

                subItem = subMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {

            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {

                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                // Example: ONE_TRACK checks repeat_mode_single; OFF and any other value keep the
                // repeat_mode_off default.
                switch (repeatMode) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }

                subItem = subMenu.findItem(id);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    private AudioItem downloadedTrack;

    /**
     * True for a non-null URI different from lastBadHtml; a null URI gives false, so
     * onPrepareDialog shows empty metadata for a live stream without a URI.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }


    /**
     * Records the pending request and asks for confirmation. OK opens the system write-settings
     * screen for this package, and onActivityResult picks the request up again. Cancel or
     * dismissing the dialog drops the request.
     */
    private void requestWriteSettings(int ringtoneType, int position) {

        pendingType = ringtoneType;
        pendingPosition = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                            int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse(
                                    "package:com.rendario.tyjfjy"));
                            startActivityForResult(intent
                                    , REQUEST_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingType = -1;
                            pendingPosition = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface arg0) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
    }


    /**
     * Runs the set-as request when storage write permission is held. Otherwise it shows a
     * rationale dialog when the system asks for one, or requests the permission directly, and
     * onRequestPermissionsResult completes the request. The pending fields are set first so either
     * permission path can find them.
     */
    private void trySetAs(int ringtoneType, int position) {

        pendingType = ringtoneType;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio293027.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            pendingType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingType = -1;
                                    pendingPosition = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface arg0) {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        });
                return;
            }

            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    ringtoneType);
            return;
        }

        // Permissions are checked. OK to write to external storage.
        switch (ringtoneType) {

            case REQUEST_STORAGE_WRITE_FOR_RINGTONE:
                setAudioAs(position,
                		RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_STORAGE_WRITE_FOR_NOTIFICATION_SOUND:
                setAudioAs(position,
                		RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_STORAGE_WRITE_FOR_ALARM_SOUND:
                setAudioAs(position,
                		RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        // Cleared after a direct run, so a later permission result cannot repeat it.
        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {

        // The pending request is retried only when both fields are set and writing is now allowed;
        // the retry goes through the storage permission check again.
        if (requestCode == REQUEST_WRITE_SETTINGS) {

            if (canWriteSettings()) {

                if (pendingType != -1 && pendingPosition != -1)
                    trySetAs(pendingType, pendingPosition);
            } else {

                // Permission denied.
                pendingType = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Settings.System.canWrite exists only from API 23; earlier versions report that writing is
     * allowed.
     */
    private boolean canWriteSettings() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
       }

       return true;
    }


    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {

        // Both buttons share one listener, which tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Completes a set-as request after the system permission prompt, using the position saved in
     * pendingPosition. A denied permission does nothing, and unknown codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case REQUEST_STORAGE_WRITE_FOR_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAudioAs(pendingPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case REQUEST_STORAGE_WRITE_FOR_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAudioAs(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case REQUEST_STORAGE_WRITE_FOR_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAudioAs(pendingPosition, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Kept outside the switch so the default clause can call super.
        pendingType = -1;
        pendingPosition = -1;
    }


    ///////////////////////////////////////////////////////////////////////////
    // Android Event Handlers
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View view) {

        // Routes transport and indicator clicks by view id. Play, pause and stop need a bound
        // service and return quietly without one.
        if (view == null)
            return;

        int viewId = view.getId();

        if (viewId == R.id.play) {

            if (audioService == null)
                return;

            // Play hands the service the UI playlist and sends its current index, or 0 with no
            // playlist.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this,
                    audioService.getClass());
            intent.putExtra("com.rendario.tyjfjy.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.rendario.tyjfjy.extra.PLAYER_TYPE", 0);
            startService(intent);

            getEventName();
            getActivityTitleForAnalytics();

        } else if (viewId == R.id.pause) {

            if (audioService == null)
                return;

            Intent intent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());
            startService(intent);

        } else if (viewId == R.id.stop) {

            if (audioService == null)
                return;

            Intent intent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
            startService(intent);

        } else if (viewId == R.id.prev) {

            // With the service holding this playlist, previous and next go to the service.
            // Otherwise they only move the UI playlist's selection and redraw the rows, without
            // playing.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {

                // Select the previous track.
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {

                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.next) {

            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {

                // Select the next track.
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {

                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.indicator_shuffle) {

            // Toggles between sequential and shuffle, showing a toast with the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }

        } else if (viewId == R.id.indicator_repeat) {

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                break;

            default:
                break;

            }
        }
    }

    /**
     * Applies the mode to the UI playlist and the service's playlist, updates the indicator, saves
     * the mode and shows the toast when given. The UI playlist is reshuffled each time SHUFFLE is
     * chosen.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String toastText) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        // The service's copy is reshuffled only when it is not already in the UI playlist's order,
        // so a shared instance shuffled above is not shuffled twice.
        if (servicePlaylist != null) {

            servicePlaylist.shuffleMode = shuffleMode;

            // Shuffle the service playlist if we are shuffling and the
            // service's playlist is not the same as the UI playlist.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null
                    	? true
                        : !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode reads the new value at once.
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sends the mode to the service, sets it on the UI playlist, updates the indicator and saves
     * it under REPEAT_MODE. Unlike shuffle, it does not touch the service's playlist object
     * directly.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String toastText) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }


    /**
     * OFF and unknown values show the plain icon in inactiveColor, ONE_TRACK shows the
     * single-repeat icon, and ALL_TRACKS shows the plain icon; both repeating modes use
     * activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image == null)
            return;

        switch (mode) {
        case OFF:
            image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;

        case ONE_TRACK:
            image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            break;

        case ALL_TRACKS:
            image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            image.setColorFilter(
                    ThemeUtils.getAttrColor(this,
                    R.attr.colorPrimary));
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            break;

        default:
            image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }


    /**
     * SEQUENTIAL sets the icon and inactiveColor; SHUFFLE only recolors, keeping the icon that is
     * already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        ImageButton ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib == null)
            return;

        switch (mode) {
        case SEQUENTIAL:
            ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;

        case SHUFFLE:
            ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            break;

        default:
            ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }


    /**
     * Negative positions, such as RecyclerView's -1 for no position, are ignored.
     */
    @Override
    public final void onItemClick(final int position) {

        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * Stores the text in statusText before touching the view, so the text is saved even when the
     * title view is missing.
     */
    private void setTitleText(String text) {

        statusText = text;

        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }


    /**
     * Reads the row position back from the item id and the action from the group id set in
     * onCreateContextMenu; unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int trackPosition = item.getItemId();

        if (trackPosition == RecyclerView.NO_POSITION)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        switch (groupId) {
        case 1: // Ringtone

            if (!ringtoneEnabled)
                break;

            // Write-settings access is checked first and storage permission second in trySetAs, so
            // a set-as action needs both before anything is written.
            if (!canWriteSettings()) {
                requestWriteSettings(
                        REQUEST_STORAGE_WRITE_FOR_RINGTONE, trackPosition);
                break;
            }

            trySetAs(REQUEST_STORAGE_WRITE_FOR_RINGTONE, trackPosition);
            break;

        case 2: // Notification

            if (!notificationEnabled)
                break;

            if (!canWriteSettings()) {
                requestWriteSettings(
                        REQUEST_STORAGE_WRITE_FOR_NOTIFICATION_SOUND, trackPosition);
                break;
            }

            trySetAs(REQUEST_STORAGE_WRITE_FOR_NOTIFICATION_SOUND, trackPosition);
            break;

        case 3: // Alarm

            if (!alarmEnabled)
                break;

            if (!canWriteSettings()) {
                requestWriteSettings(
                        REQUEST_STORAGE_WRITE_FOR_ALARM_SOUND, trackPosition);
                break;
            }

            trySetAs(REQUEST_STORAGE_WRITE_FOR_ALARM_SOUND, trackPosition);
            break;

        case 4: // Share

            if (!shareEnabled)
                break;

            Intent intent = null;

            if (playlist == null) {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            } else {
                AudioItem track = playlist.getItem(trackPosition);

                if (track != null) {

                    // The share text comes from getListeningText, and the app label text is used
                    // when that comes back empty.
                    String shareMessage = getListeningText(track);

                    if (shareMessage.length() == 0)
                        shareMessage = getString(R.string.listening_to,
                                ColorUtils.getAppLabel(this, appLabelId));

                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareMessage);

                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }

            if (intent != null) {
                startActivity(intent);
            }

            break;

        case 6: // Track info
            if (playlist != null) {
                AudioItem track = playlist.getItem(trackPosition);
                if (track != null) {
                    track.type.isLiveStream();
                    // Storing the track before showDialog lets onPrepareDialog for the progress
                    // dialog find it and start the fetch.
                    trackInfoItem = track;
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            }
            break;

        // A remote, non-live track is queued for download with the third flag true; without a
        // bound service the same choice travels as the AUTOPLAY extra of a DOWNLOAD intent.
        case 11: // Cache and start
            if (playlist != null) {

                AudioItem track = playlist.getItem(trackPosition);
                if (track != null
                        && track.isRemote()
                        && !track.type.isLiveStream()) {

                    if (cacheService != null) {

                        cacheService.startDownload(track.uri, false, true);

                    } else {

                        Intent cacheIntent = new Intent(
                                "com.rendario.tyjfjy.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);

                        cacheIntent.putExtra(
                                "com.rendario.tyjfjy.extra.FROM_URI",
                                track.uri);
                        cacheIntent.putExtra(
                                "com.rendario.tyjfjy.extra.AUTOPLAY",
                                true);

                        startService(cacheIntent);
                    }

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;

        // Same as the previous case but with the flag false, so the download is not followed by
        // playback.
        case 12: // Cache for later

            if (playlist != null) {

                AudioItem track = playlist.getItem(trackPosition);
                if (track != null
                        && track.isRemote()
                        && !track.type.isLiveStream()) {

                    if (cacheService != null) {

                        cacheService.startDownload(track.uri, false, false);

                    } else {

                        Intent cacheIntent = new Intent(
                                "com.rendario.tyjfjy.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);

                        cacheIntent.putExtra(
                                "com.rendario.tyjfjy.extra.FROM_URI",
                                track.uri);
                        cacheIntent.putExtra(
                                "com.rendario.tyjfjy.extra.AUTOPLAY",
                                false);

                        startService(cacheIntent);
                    }
                }
            }
            break;

        // Cancelling needs a bound cache service; without one nothing happens.
        case 13: // Cancel
            if (playlist != null
                    && cacheService != null) {

                AudioItem track = playlist.getItem(trackPosition);
                if (track != null) {
                    cacheService.cancelDownload(track.uri);
                }
            }
            break;

        case 14: // Play
        case 15: // Play (local)

            playTrack(trackPosition);

            getEventName();
            getActivityTitleForAnalytics();

            break;

        // Pause and stop act only when the row is the current track of the playlist the service
        // holds.
        case 16: // Pause

            if (audioService != null
                    && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(trackPosition)) {

                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(pauseIntent);
            }
            break;

        case 17: // Stop

            if (audioService != null
                    && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(trackPosition)) {

                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }
            break;

        // Rewinds the row. For the service's current track it seeks the player to 0 and clears the
        // cached progress; for any other row it only clears the cached progress. The rows are
        // redrawn when something changed.
        case 18: // Reset

            if (audioService != null
                    && playlist != null) {

                boolean refreshList = false;

                if (playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackPosition)) {

                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    audioService.seekTo(0);

                    if (cacheService != null) {
                        cacheService.setProgress(
                                playlist.getUri(trackPosition), 0);
                    }

                    refreshList = true;

                } else if (cacheService != null) {

                    cacheService.setProgress(
                            playlist.getUri(trackPosition), 0);
                    refreshList = true;
                }

                if (refreshList) {

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;

        // Deletes the cached copy directly, or by a DELETE intent when the cache service is not
        // bound.
        case 19: // Delete
            if (playlist != null) {

                AudioItem track = playlist.getItem(trackPosition);
                if (track != null) {

                    if (cacheService != null) {
                        cacheService.deleteItem(track.uri);
                    } else {

                        Intent cacheIntent = new Intent(
                                "com.rendario.tyjfjy.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);

                        cacheIntent.putExtra(
                                "com.rendario.tyjfjy.extra.FROM_URI",
                                track.uri);

                        startService(cacheIntent);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    private CacheSyncTask cacheSyncTask;


    /**
     * Builds the "listening to" text. Example: title "T", album "A" and year "Y" give "T (A, Y)",
     * with a space and the URI appended for a remote item. A track without a title uses its URI
     * alone, or an empty string.
     */
    private String getListeningText(AudioItem item) {

        String albumArtist = "";

        if (item != null) {

            if (item.title != null && item.title.length() > 0) {

                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;

                albumArtist = item.title;

                if (hasAlbum
                        || hasArtist
                        || hasYear) {

                    albumArtist += " (";

                    if (hasAlbum) {
                        albumArtist += item.album;
                        if (hasArtist)
                            albumArtist += ", " + item.artist;
                        if (hasYear)
                            albumArtist += ", " + item.year;
                    } else if (hasArtist) {
                            albumArtist += item.artist;
                            if (hasYear)
                                albumArtist += ", " + item.year;
                    } else if (hasYear) {
                        albumArtist += item.year;
                    }

                    albumArtist += ")";
                }

                if (item.isRemote()) {

                    if (albumArtist.length() > 0)
                        albumArtist += " ";

                    albumArtist += item.uri;
                }

            } else {

                albumArtist = (item.uri != null
                        && item.uri.length() > 0)
                        ? item.uri
                        : "";
            }
        }

        String text = getString(R.string.listening_to, albumArtist);

        return text;
    }

    /**
     * Handles menu actions. Items that report handled stop here; the rest go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        switch (item.getItemId()) {
        case R.id.goto_current_track:

            Toast.makeText(this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            break;

        case R.id.refresh:

            // Save and refresh the playlist.
            saveListState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
                setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS, null);
            else
                handled = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
                setRepeatMode(
                        Playlist.RepeatMode.OFF, null);
            else
                handled = false;
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
                setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK, null);
            else
                handled = false;
            break;

        case R.id.share:

            String shareMessage = "";

            // While a track is prepared, the share text uses the service's now-playing text,
            // unless it is the no-track string, plus the URI of a remote item. Otherwise it uses
            // the playlist's selected track.
            if (audioService != null && audioService.isPrepared()) {

                String trackName = audioService.getNowPlayingText();
                if (trackName != null
                        && trackName.length() > 0
                        && !trackName.equals(
                        getString(R.string.no_track))) {

                    shareMessage = getString(R.string.listening_to,
                                trackName);
                }

                AudioItem item1 = audioService.getCurrentItem();
                if (item1 != null && item1.isRemote()) {
                    if (shareMessage.length() > 0)
                        shareMessage += " ";
                    shareMessage += item1.uri;
                }

            } else if (playlist != null
                    && playlist.getCurrentIndex() != -1) {

                shareMessage = getListeningText(playlist.getCurrentItem());
            }

            if (shareMessage.length() == 0)
                shareMessage = getString(R.string.listening_to,
                        ColorUtils.getAppLabel(this, appLabelId));

            Intent intent1 = new Intent(Intent.ACTION_SEND);
            intent1.setType("text/plain");
            intent1.putExtra(Intent.EXTRA_TEXT, shareMessage);
            startActivity(intent1);

            break;

        // The shuffle items set handled to false, so the base class also sees them after the mode
        // is applied.
        case R.id.shuffle_mode_off:
            setShuffleMode(
                    Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(
                    Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.stop:

            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            break;

        default:
            handled = false;
            break;
        }

        if (handled)
            return true;

        if (super.onOptionsItemSelected(item))
            return true;

        return false;
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a managed dialog is shown. For the info dialog it fills the views from
        // the trackInfo fields; for the progress dialog it starts the background fetch for
        // trackInfoItem.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled unless the info flag is set and onCreateDialog has inflated the
            // view.
            if (!showingTrackInfo || trackInfoView == null)
                return;

            final View sv = trackInfoView;

            TextView tv;
            View v;

            tv = (TextView)trackInfoView
                    .findViewById(R.id.title_text);
            // An empty title falls back to the no-title string; the other sections are hidden
            // instead.
            if (tv != null)
                tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 )
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title));

            v = trackInfoView
                    .findViewById(R.id.artist_heading);
            View v1 = trackInfoView
                    .findViewById(R.id.artist_line);
            tv = (TextView)trackInfoView
                    .findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (v != null)
                    v.setVisibility(View.VISIBLE);
                if (v1 != null)
                    v1.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (v != null)
                    v.setVisibility(View.GONE);
                if (v1 != null)
                    v1.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }

            v = trackInfoView
                    .findViewById(R.id.album_heading);
            v1 = trackInfoView
                    .findViewById(R.id.album_line);
            tv = (TextView)trackInfoView
                    .findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (v != null)
                    v.setVisibility(View.VISIBLE);
                if (v1 != null)
                    v1.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (v != null)
                    v.setVisibility(View.GONE);
                if (v1 != null)
                    v1.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }

            v = trackInfoView
                    .findViewById(R.id.year_heading);
            v1 = trackInfoView
                    .findViewById(R.id.year_line);
            tv = (TextView)trackInfoView
                    .findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (v != null)
                    v.setVisibility(View.VISIBLE);
                if (v1 != null)
                    v1.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (v != null)
                    v.setVisibility(View.GONE);
                if (v1 != null)
                    v1.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }

            v = trackInfoView
                    .findViewById(R.id.shoutcast_heading);
            v1 = trackInfoView
                    .findViewById(R.id.shoutcast_line);
            tv = (TextView)trackInfoView
                    .findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (v != null)
                    v.setVisibility(View.VISIBLE);
                if (v1 != null)
                    v1.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (v != null)
                    v.setVisibility(View.GONE);
                if (v1 != null)
                    v1.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }

            v = trackInfoView
                    .findViewById(R.id.description_heading);
            v1 = trackInfoView
                    .findViewById(R.id.description_line);
            tv = (TextView)trackInfoView
                    .findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (v != null)
                    v.setVisibility(View.VISIBLE);
                if (v1 != null)
                    v1.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);

                    // Restore scroll position.
                    final ScrollView scroll = (ScrollView)sv
                            .findViewById(R.id.scrollview);
                    // Posted so the scroll runs after the new text has been laid out; scrolling
                    // before layout would be clamped to the old content height.
                    if (scroll != null) {
                        scroll.post(new Runnable() {
                            @Override
                            public void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (v != null)
                    v.setVisibility(View.GONE);
                if (v1 != null)
                    v1.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }

        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {

            final AudioItem item = trackInfoItem;
            // With no track to fetch, an error task is posted instead of starting a fetch.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Audio293027InfoErrorTask(this));
                }
                return;
            }

            if (item.type.isLiveStream()) {

                // A live stream whose URI equals lastBadHtml skips the server query and shows the
                // dialog with empty metadata.
                if (!isNewHtml(item.uri)) {
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }

                // Try to get track info from the stream server.
                trackInfoItem = item;

                // Live streams query their server with the stream URI, and the listener is given
                // the activity and the item.
                StreamInfoTask task = new StreamInfoTask(new Audio293027BadHtmlListener(this, item));
                pendingTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            trackInfoItem = item;

            Audio293027TrackInfoCallback infoListener = new Audio293027TrackInfoCallback(this, item);

            // Asset tracks are opened relative to the playlist's folder when it is set. For
            // example, folder "a" and uri "b.mp3" open "a/b.mp3".
            if (item.isAsset()) {

                AssetInfoTask task = new AssetInfoTask(infoListener);
                pendingTask = task;

                try {

                    String filename = item.uri;
                    String audioFolder = playlist != null ? playlist.folder : null;
                    if (audioFolder != null && !"".equals(audioFolder))
                        filename = audioFolder + "/" + filename;

                    // openFd hands the task a descriptor for the asset.
                    task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                } catch (IOException e) {
                    // When the asset cannot be opened, the fetch is dropped and a show-info task
                    // for the item is posted.
                    e.printStackTrace();
                    pendingTask = null;
                    trackInfoItem = null;
                    if (handler != null) {
                        handler.post(new Audio293027ShowInfoTask(this, item));
                    }
                }
                return;
            }

            // Any other track is passed to the file info task by its URI.
            FileInfoTask task = new FileInfoTask(infoListener);
            pendingTask = task;
            task.execute(new String[]{item.uri});
        }
    }


    @Override
    protected Dialog onCreateDialog(int id) {

        // Managed dialogs are created once and reused until removeDialog. The progress dialog is
        // removed after each use, so it is created fresh each time, while the info dialog view is
        // inflated here and filled in onPrepareDialog.
        switch (id) {
       case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(
                    R.layout.audio_track_info, null);

            return new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // OK and cancel both clear the flag, so a later recreation does not force
                        // a reload for a closed dialog.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface arg0) {
                        showingTrackInfo = false;
                    }
                })
                .create();

       case DIALOG_TRACK_INFO_PROGRESS:
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling during a fetch cancels the task, forgets the track and removes
                    // the dialog, so the next Track info request builds a new one.
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
            });
           return dialog;

       default:
            return super.onCreateDialog(id);
        }
    }
}
