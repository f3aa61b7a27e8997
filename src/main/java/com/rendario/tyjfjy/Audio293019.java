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
 * The activity handles clicks on the control bar itself and also receives row clicks and context
 * menu creation from the PlaylistAdapter it builds in refreshPlaylistView, where it passes itself
 * as every listener.
 */
public class Audio293019 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener  {

    private static boolean sFirstLaunch = true;

    // For checking if we should display the "up" button in the toolbar for this activity.
    private static AndromoActivity.ParentChecker sActivityHelper = new AndromoActivity.ParentChecker();

    /**
     * Primary color from the toolbar swatch; onToolbarSwatchReady keeps it only when the swatch
     * reports something other than -1 and paints the music controls bar with it.
     */
    private int toolbarColor;

    /**
     * Last text given to setTrackTitle, kept even when no title view exists yet. It is saved under
     * "StatusText", restored in onCreate, and compared with the no_track string to decide whether
     * a stop should blank the title.
     */
    private String statusText;

    private AudioService audioService; // If non-null, we are bound to the service.

    /**
     * Non-null only between registration in onStart and unregistration in onStop, so the null
     * check in onStart prevents registering a second receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Holds the return value of bindService from onStart and is set again on connection; onStop
     * only unbinds the cache service while this is true.
     */
    private boolean cacheServiceBound;

    /**
     * Set when cacheConnection connects. While non-null, refreshPlaylistView starts a
     * CacheSyncTask and the download, cancel and delete menu actions call it directly instead of
     * sending intents to the cache service.
     */
    private AudioCacheService audioCacheService;

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * released in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Registered in onStart for the manager's loaded, not-loaded, saved, expanded and error
     * broadcasts; it replaces the playlist whenever one arrives.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Most recently started sync task, cancelled and dropped in onStop. Starting a new task
     * overwrites this reference, so only the latest one is cancelled there.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * View inside dialog 2, created by onCreateDialog. onPrepareDialog fills it from the trackInfo
     * fields, and onSaveInstanceState reads the scroll position of its scroll view.
     */
    private View trackInfoView;

    // These fields are saved in onSaveInstanceState() and restored in onCreate():
    boolean showingTrackInfo;

    // These fields are needed to repopulate the trackInfoView in onPrepareDialog():
    int trackInfoScrollY;

    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
           trackInfoShoutcast, trackInfoDescription;

    /**
     * Item whose info is being fetched for the progress dialog. It is stored as a Parcelable in
     * the saved state, makes onCreate treat track info as being restored, and is cleared when the
     * result is shown or the fetch is cancelled.
     */
    AudioItem pendingTrack;

    /**
     * Fetch started in onPrepareDialog(3); it is cancelled when the progress dialog is cancelled
     * or the activity is destroyed.
     */
    PendingTask infoTask;

    /**
     * Live-stream uri compared by isNewHtml: a stream whose uri equals it skips the metadata fetch
     * and gets a dialog with empty metadata. Being volatile, a write made on one thread is seen by
     * reads on others.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable reports expandable entries in the track arrays. It decides
     * whether the list goes through the manager service, whether the refresh action exists,
     * whether onRestart reloads, and whether onStop saves the list.
     */
    private boolean playlistExpandable;

    /**
     * When true, the next refreshPlaylistView or service connection starts track 0 and then clears
     * it; onCreate resets it to false.
     */
    private boolean resumeAfterLoad;

    /**
     * Set when a non-configuration instance is retained and cleared again in every onPause.
     */
    private boolean retainedConfig;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action from the options menu. It stays null until the menu exists and also when
     * the refresh item has been removed, in which case startRefreshAnimation only records the
     * request.
     */
    private MenuItem refreshMenuItem;

    /**
     * True when a refresh animation was requested while refreshMenuItem was null.
     * onCreateOptionsMenu starts it once the item exists, and the flag survives recreation through
     * the saved state.
     */
    private boolean progressRunning;

    /**
     * Keeps the refresh item in the options menu; it becomes true whenever the list is expandable
     * and is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * -1 until onCreate resolves it with ColorUtils; the app label it refers to is the last
     * fallback for the share text.
     */
    int appLabelId = -1;

    /**
     * The activity's current list. It can be replaced by the service's copy when the service
     * connects, or by the list the manager loads or expands, and stays null while a load is still
     * pending.
     */
    private Playlist playlist;

    private AudioLoadTask pendingInfoLoader;

    private PlayerType playerType = PlayerType.STREAM;

    // For managing the time display:
    private SeekBar progressBar;
    /**
     * Looked up lazily by their setters. onStop clears trackTitleView and progressBar so the next
     * start finds the views again.
     */
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageButton playButton, pauseButton;
    /**
     * activeTint colors the buttons and time and title texts; inactiveTint colors the shuffle and
     * repeat indicators when those modes are off. applyThemeColor overwrites both from the theme.
     */
    private int activeTint = -536870913, inactiveTint = -536870913;

    // Tracking serviceBinder readiness.
    private boolean serviceBound = false, serviceStarting = false;

    /**
     * Each flag gates one context menu entry and its handler; every one of them starts as true.
     */
    private boolean ringtoneAllowed = true, notificationAllowed = true, alarmAllowed = true,
                    shareAllowed = true, shareMenuVisible = true;

    /**
     * Phase of the pause blinker: the time view is shown on ticks where this is true, and each
     * tick flips it.
     */
    private boolean blinkOn = false;

    /**
     * Created while the activity is constructed, so it posts to the thread that built the
     * activity; showTrackInfoDialog and the fetch error paths post their dialog work through it.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Rotation of the default display read in onCreate; it stays -1 when the window manager
     * returns no display.
     */
    private int displayRotation = -1;

    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio293019_activity_title);
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Called with the toolbar swatch colors. A primary of -1 leaves the bar color alone, and
     * applyThemeColor treats an accent of -1 as a request to derive the tint from the toolbar
     * theme.
     */
    protected void onToolbarSwatchReady(int primary, int accent)
    {
        if (primary != -1) {
            toolbarColor = primary;
            // Put the correct background color in the music controls toolbar:
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null)
                ll.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(accent);
    }

    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Class names used by the base activity for parent checks come from the activity_000_classes
     * string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    protected boolean isParentReachable()
    {
        return sActivityHelper.isReachable(this, "material");
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio293019_activity_title);

        // Inflate our music controls layout:
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The stub may be missing from the layout. When present, it inflates music_controls; with
        // an inflated id of NO_ID the inflated root keeps the id from its own layout, and a null
        // result hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Now we can grab our playback control buttons and set up the click listener:
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // Every control button is null-checked because the controls layout may not have been
        // inflated; each button reports to this activity's onClick, which switches on the view id.
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null)
            b.setOnClickListener(this);
        b = (ImageButton) findViewById(R.id.next);
        if (b != null)
            b.setOnClickListener(this);
        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null)
            b.setOnClickListener(this);
        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null)
            b.setOnClickListener(this);

        // The recycler view is required here: no null check follows, and playTrackAt and the
        // receivers read its adapter directly.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The lookup runs only once per instance, while the field still holds -1.
        if (appLabelId == -1)
            appLabelId = ColorUtils.getAppLabelId(this);

        // True when track info was being shown or fetched before a restart.
        boolean restoringTrackInfo;
        // Restores the fields written by onSaveInstanceState; each key here must match the key
        // used there, including "LastBad7Html" and "StartProgressWhenActionReady".
        if (savedInstanceState != null) {
            // Orientation change, etc.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still in progress also counts as restoring track info, even if the
            // info dialog itself was not showing.
            if (pendingTrack != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Update the UI right away rather than waiting for the service to send an update.
                setTrackTitle(statusText);
            }

            // progressRunning is restored so onCreateOptionsMenu can restart the refresh animation
            // once the refresh item exists.
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        resumeAfterLoad = false;

        // If the manager is already loading this list, for example after a rotation, no second
        // request is sent; the result arrives later through PlaylistManagerReceiver, which is
        // registered in onStart.
        if (!Audio293019_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio293019_track_types,
                                                                   R.array.Audio293019_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Decide how long we will give the manager to use an already-saved playlist before
                // it expands it again:
                long maxAgeMilliseconds = (!showingTrackInfo && !restoringTrackInfo)
                                          ? 86400000L // 24 hours
                                          : 0L;

                // Request a load so the playlist can be restored:
                requestPlaylistLoad(maxAgeMilliseconds);
            }
            else {
                // The playlist contains no expandable items, so build it straight from the resources.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same path string is given to the builder in expandPlaylist, so both ways of
                // building the list use one path.
                builder.path = "Audio293019/playlist_775145_703316_293019";

                builder = builder.fromResources(this, R.array.Audio293019_track_files,
                                          R.array.Audio293019_track_titles,
                                          R.array.Audio293019_track_descriptions,
                                          R.array.Audio293019_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;

                // Set current shuffle and repeat mode:
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = currentRepeatMode();

                // Transplant our class name to the builder:
                builder.ownerClassName = getClass().getName();

                // A list built from resources is usable at once, so refreshPlaylistView can attach
                // the adapter without waiting for any broadcast.
                playlist = builder.build();

                refreshPlaylistView();
            }
        }
        else {
            // Without saved state the expandable flag is recomputed from the resources; with saved
            // state it already came from the "PlaylistIsExpandable" key.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio293019_track_types,
                                                R.array.Audio293019_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the manager is expanding, the refresh animation is requested; since the menu does
            // not exist yet, this only sets progressRunning for onCreateOptionsMenu.
            if (Audio293019_PlaylistManager.isExpanding(this)) {
                // An expansion is already in progress.
                startRefreshAnimation();
            }
        }

        // Volume buttons apply to the "music" audio stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display is read through the window manager service; with no display, displayRotation
        // keeps -1.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Passing -1 makes applyThemeColor derive the active tint from the toolbar theme until a
        // swatch arrives through onToolbarSwatchReady.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Brings the seek bar, time texts, title and play/pause buttons in line with the service. It
     * is called from onStart, on service connection, after a play request, when a Playing state
     * arrives and after a list load.
     */
    private void setupSeekBar()
    {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        // Without a bound service, or while the service plays a different list, the bar is
        // disabled and nothing else is touched, including the buttons.
        if (progressBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                progressBar.setEnabled(false);
                return;
            }
            progressBar.setEnabled(true);
            // Duration and position are only read once the service reports it is prepared;
            // otherwise the bar is reset to 0 and keeps its previous maximum.
            if (audioService.isPrepared()) {
                progressBar.setMax(audioService.getDuration());
                // playTrackAt and onStop clear trackTitleView, so a null view here means the title
                // must be refreshed from the service's now-playing text.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                String s;
                int current = audioService.getCurrentPosition();
                // A position of -1 is shown as progress 0 and "0:00"; any other value is shown
                // formatted by TimeFormatter, and the total time is handled the same way.
                if (current != -1) {
                    progressBar.setProgress(current);
                    s = TimeFormatter.format(current);
                }
                else {
                    progressBar.setProgress(0);
                    s = "0:00";
                }
                setCurrentTimeText(s);
                int total = audioService.getDuration();
                if (total != -1)
                    s = TimeFormatter.format(total);
                else
                    s = "0:00";
                setTotalTimeText(s);
                // While playing, progressUpdater is queued on the bar one second later and then
                // re-queues itself for as long as the service keeps playing.
                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                progressBar.setProgress(0);
            }
            // A new listener replaces the previous one on every call. A drag by the user seeks the
            // service only while it plays this list, but the time text follows the thumb either
            // way.
            progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist())
                            audioService.seekTo(progress);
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
            // The buttons are only updated on the enabled path; the early return above leaves them
            // as they were.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setCurrentTimeText(String s)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTimeText(String s)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Requires a bound service and a loaded list, and then relies on Playlist.isSameAs to compare
     * this list with the service's list.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * statusText is updated even when the title view cannot be found, so the saved state still
     * carries the latest title.
     */
    private void setTrackTitle(String s)
    {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * The pause button shows only when playback is on and the service plays this list. For
     * example, while the service plays another activity's list, this screen shows the play button.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isPlayingThisList = false;
        if (isPlaying) {
            isPlayingThisList = isPlayingThisPlaylist();
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlayingThisList)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlayingThisList)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Service sound types 1, 2 and 4 map to their labels; any other value throws. Menu and
     * permission codes use 3 for alarms, and callers translate that to 4 before they get here.
     */
    private String getTypeLabel(int type)
    {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);

            case 2:
                return getString(R.string.notification_sound);

            case 4:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * One listener gets both the OK and Cancel buttons and must switch on `which`; the cancel
     * listener covers back presses and outside touches, which press neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the menu code (1 to 3) and the track index, then asks the user. OK opens the system
     * screen for this package with request code 50, and onActivityResult picks the pending request
     * up again; Cancel, or cancelling the dialog, clears it.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex)
    {
        pendingPermissionCode = ringtoneType;
        pendingPermissionArg = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // This redirects the user to the Settings configuration screen for our
                        // app where they can check the "permit writing settings" checkbox:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri must match this app's package so the settings screen
                        // opens on this app's entry.
                        intent.setData(Uri.parse("package:com.rendario.tyjfjy"));
                        startActivityForResult(intent, ACTION_MANAGE_WRITE_SETTINGS);
                        break;

                    default:
                        pendingPermissionCode = -1;
                        pendingPermissionArg = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingPermissionArg = -1;
            }
        });
    }

    /**
     * The write-settings check exists only from API 23 on; older devices always pass.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * -1 means nothing is pending. The code holds the menu code 1, 2 or 3 and doubles as the
     * runtime permission request code, which is why onRequestPermissionsResult switches on 1 to 3.
     */
    private int pendingPermissionCode = -1, pendingPermissionArg = -1;

    private static final int ACTION_MANAGE_WRITE_SETTINGS = 50;

    /**
     * The request code is the menu code given to requestPermissions, so code 3 (alarm) becomes
     * service type 4. A denial or an empty result array does nothing, and the pending values are
     * cleared after every branch, including requests meant for the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode){
            case 1:
                if (grantResults.length > 0
                    && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                    startSetRingtoneService(pendingPermissionArg, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                    startSetRingtoneService(pendingPermissionArg, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                    startSetRingtoneService(pendingPermissionArg, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingPermissionArg = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == ACTION_MANAGE_WRITE_SETTINGS) {
            // The settings screen returns no useful result code, so permission is checked again.
            // If it was granted and a request is pending, the storage-permission step runs next;
            // otherwise the pending request is dropped.
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingPermissionArg != -1)
                    setAsWithPermission(pendingPermissionCode, pendingPermissionArg);
            }
            else {
                pendingPermissionCode = -1;
                pendingPermissionArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second permission step for setting a system sound. type is the menu code 1 to 3 and is
     * stored before any request, so the asynchronous permission callbacks can still find the track
     * index.
     */
    private void setAsWithPermission(final int type, final int trackIndex)
    {
        pendingPermissionCode = type;
        pendingPermissionArg = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED){
            // When the platform asks for a rationale, the explanation dialog comes first and its
            // OK button requests the permission with the stored menu code as request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                // Show an explanation to the user, then try again.
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio293019.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                break;
                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionArg = -1;
                                break;
                        }

                    }
                },
                new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionArg = -1;
                    }
                });
            }
            else {
                // Requested directly without a rationale; the grant or denial arrives in
                // onRequestPermissionsResult with `type` as request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else{
            // We already have the permission
            switch (type) {
                // With storage permission already granted, the menu code is translated right here:
                // 1 and 2 pass through and 3 becomes type 4. The pending values are then cleared
                // because no callback will follow.
                case 1:
                    startSetRingtoneService(trackIndex, 1);
                    break;

                case 2:
                    startSetRingtoneService(trackIndex, 2);
                    break;

                case 3:
                    startSetRingtoneService(trackIndex, 4);
                    break;
            }
            pendingPermissionCode = -1;
            pendingPermissionArg = -1;
        }
    }

    /**
     * Checks, in this order, that external storage is mounted, that a list exists, that the index
     * is valid, that the track is not a live stream, and that a ringtone request is made on a
     * device with telephony. Each failure only shows a toast.
     */
    private void startSetRingtoneService(int trackIndex, int type)
    {
        String state = Environment.getExternalStorageState();
        // The storage check comes first, so a request without mounted storage shows its message
        // even when the list is missing.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem selectedItem = null;
            // An invalid index leaves selectedItem null, which leads to the "could not get
            // selected item" toast instead of an exception.
            if (playlist.isValidIndex(trackIndex)) {
                selectedItem = playlist.getItem(trackIndex);
            }
            if (selectedItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else if (selectedItem.type.isLiveStream()) {
                // Live streams cannot be set; the message names the sound type through
                // getTypeLabel, so type must be 1, 2 or 4 here.
                Toast.makeText(this,
                               getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                               Toast.LENGTH_LONG).show();
            }
            else if (!hasTelephony() && type == 1) {
                // Only type 1, the ringtone, needs telephony; notification and alarm sounds are
                // still allowed on devices without it.
                Toast.makeText(this,
                               R.string.unable_to_set_ringtone_on_wifi,
                               Toast.LENGTH_LONG).show();
            }
            else {
                // The service receives the item, the list's folder and the service type as extras;
                // it reports through RINGTONE_SET or ERROR broadcasts.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.rendario.tyjfjy.SetRingtoneService.AUDIO_ITEM", selectedItem);
                intent.putExtra("com.rendario.tyjfjy.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.rendario.tyjfjy.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only a device that reports PHONE_TYPE_NONE counts as lacking telephony; if the telephony
     * service is unavailable at all, the method still returns true.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * One Toast is created lazily and reused, so each new message replaces the text of the same
     * toast; null or empty messages are ignored.
     */
    private Toast toast = null;
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Returns false for a null link and for the uri stored in lastBadHtml, so onPrepareDialog only
     * fetches stream metadata for other live streams.
     */
    private boolean isNewHtml(String link)
    {
        return link != null && !link.equals(lastBadHtml);
    }

    /**
     * Shows the info dialog for `item`, using stream metadata when there is any. The fetch state
     * is cleared at once, and the dialog work is posted to mainHandler so it runs on that
     * handler's thread whichever thread called this method.
     */
    void showTrackInfoDialog(final AudioItem item, final StreamMetadata metadata)
    {
        infoTask = null;
        pendingTrack = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    // The progress dialog 3 is removed rather than dismissed, so the next
                    // showDialog(3) creates it again and onPrepareDialog starts a new fetch.
                    removeDialog(3);

                    String infoText = "";
                    // Metadata is used only when it is non-null and is not the object
                    // StreamMetadata.empty() returns; that comparison is by reference.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a song title, the dialog title becomes the item title, two line
                        // separators, then the song. For example, "Radio X" playing "Tune" gives
                        // "Radio X", an empty line, then "Tune".
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // Five lines are built: online when status is non-zero and offline
                        // otherwise, current and unique listeners, peak listeners, maximum
                        // listeners, and bitrate.
                        infoText = getString(metadata.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                metadata.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    // Artist, album and year are set to empty strings here, so onPrepareDialog
                    // hides those three sections for every dialog opened through this method.
                    trackInfoShoutcast = infoText;
                    trackInfoArtist = "";

                    trackInfoAlbum = "";

                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // showingTrackInfo must be set before showDialog(2), because onPrepareDialog
                    // only fills the view while it is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Attaches the list to the recycler view and then brings the cache state, the scroll position
     * and the optional autostart in line with it. It is called after a list is built in onCreate
     * and after each manager load or expansion.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        // The first call creates the adapter; later calls only hand the new list to the existing
        // adapter, so scroll state and the view holders survive.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                                                        this,
                                                        this,
                                                        playlist,
                                                        R.layout.audio_list_row_audio293019));
        }
        else {
            // Just notify adapter about any changes
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // A new list brings the cache in line with it once the cache service is bound.
        if (audioCacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }

        // Scroll back to the last saved list position:
        SharedPreferences prefs = getPreferences(AndromoActivity.MODE_PRIVATE);
        // Scrolls to the "listIndex" that savePlaybackState stored in this activity's preferences;
        // 0 when none was stored.
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (resumeAfterLoad && playlist != null && audioService != null) {
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
            // Because && binds tighter than ||, this starts track 0 when the service is stopped,
            // or when it is paused on a different list. Paused on this same list leaves playback
            // alone.
            if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                playTrackAt(0);
            }
            resumeAfterLoad = false;
        }
    }

    /**
     * Runs off the main thread and brings the cache service's per-uri records in line with the
     * current list and the playback service. Its result is a Boolean telling onPostExecute whether
     * the rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio293019 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // The list and service are read once at the start, so a list replaced while the task
            // runs is only handled by the next task.
            Playlist list = activity.playlist;
            AudioService audio = activity.audioService;
            boolean changed = false;
            // Without a list or a bound cache service, no record is touched and the result stays
            // false.
            if (list != null && activity.audioCacheService != null) {
                boolean cacheEnabled = NetworkUtils.isCachingAllowed();
                boolean autoDownload = NetworkUtils.isDownloadingAllowed();
                // With a bound playback service, each track's play state is reconciled as well;
                // without one, only stale "cached" flags are cleared in the loop further down.
                if (audio != null) {
                    boolean samePlaylist = list.isSameAs(audio.getPlaylist());
                    // When the service plays another list, the current item is AudioItem.empty()
                    // and samePlaylist is false, so no track of this list reaches the current-item
                    // branch below.
                    AudioItem currentItem = samePlaylist ? audio.getCurrentItem() : AudioItem.empty();
                    int count = list.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = list.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.matches(currentItem);
                            // Only uris the cache service already knows are checked against its
                            // records; the current item is updated further down whether or not it
                            // has a record.
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record marked cached loses that mark when caching is not
                                // allowed or its file is missing. For example, a cached track
                                // whose file at getPath(uri) was deleted is marked unsaved and the
                                // rows are redrawn.
                                if (cacheItem.cached && !(cacheEnabled && isCachedFile(activity, uri))) {
                                    activity.audioCacheService.setSaved(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued records start downloading only when downloads are allowed
                                // and the track is cacheable and not a live stream; the two flags
                                // passed are both false here.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(track.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    // A record still marked playing or streaming is stopped unless
                                    // it belongs to the track the service is playing from this
                                    // same list, so at most this list's current track keeps a
                                    // playing state.
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the service: streaming or playing
                            // while it plays, paused while it is paused. In any other state the
                            // loop moves to the next track without writing anything.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (audio.isPlaying()) {
                                    if (audio.isStreaming())
                                        newState = CacheItem.CacheState.STREAMING;
                                    else
                                        newState = CacheItem.CacheState.PLAYING;
                                }
                                else {
                                    if (!audio.isPaused())
                                        continue;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a playback service, only the cached flags are checked, using the
                    // same file test as above.
                    int count = list.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = list.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.contains(uri)
                                    && activity.audioCacheService.getItem(uri).cached
                                    && !(cacheEnabled && isCachedFile(activity, uri))) {
                                activity.audioCacheService.setSaved(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Returns whether any record changed; the result is false when no list or cache
            // service was available.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // Redraws every row only when records changed and the task was not cancelled, for
            // example by onStop.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                if (a != null)
                    a.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type preference is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Get a link to our playback service for track metadata, playback position, etc.
        if (!serviceBound && !serviceStarting) {
            // serviceStarting marks a bind request whose connection has not arrived yet, so a
            // second onStart before onServiceConnected does not bind again and onStop still
            // unbinds.
            serviceStarting = true;
            final Intent serviceIntent = new Intent("com.rendario.tyjfjy.audio.action.START", null,
                                                    this, AudioService.class);
            // The service is started by binding with the START action intent; BIND_AUTO_CREATE
            // creates it if needed, and the extra always passes player type 0.
            serviceIntent.putExtra("com.rendario.tyjfjy.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheServiceBound keeps the result of bindService, so a failed bind is retried on the
        // next start.
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Set up the service receiver to handle broadcasts issued for state updates and messages:
        if (audioServiceReceiver == null) {
            // The filter covers the service's state, now-playing text, position, track change and
            // error broadcasts.
            IntentFilter filter = new IntentFilter("com.rendario.tyjfjy.broadcast.STATE_CHANGED");
            filter.addAction("com.rendario.tyjfjy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.rendario.tyjfjy.broadcast.POSITION_CHANGED");
            filter.addAction("com.rendario.tyjfjy.broadcast.TRACK_CHANGED");
            filter.addAction("com.rendario.tyjfjy.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        // Receivers are created only when none is registered; onStop nulls them after
        // unregistering, so each start registers exactly one of each.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rendario.tyjfjy.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.rendario.tyjfjy.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        // The manager's broadcast names are specific to this activity's list.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rendario.tyjfjy.Audio293019.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.rendario.tyjfjy.Audio293019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.rendario.tyjfjy.Audio293019.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.rendario.tyjfjy.Audio293019.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.rendario.tyjfjy.Audio293019.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // Now make sure the trackTitle TextView and seekBar will display the playback status:
        setupSeekBar();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Check for updates to our playlist as long as we found some expandable items
        // the last time we looked at it.
        if (playlistExpandable) {
            AdHelper.reset();
            // For expandable lists, a list the manager last expanded is expanded again, and a
            // saved list is reloaded if younger than 24 hours; any other status leaves the list
            // alone.
            final PlaylistStatus status = Audio293019_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L); // 24 hours
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The list position, player state and current track index are written to preferences on
        // every pause.
        savePlaybackState();

        // Cleared on every pause; it becomes true again only when a non-configuration instance is
        // retained.
        retainedConfig = false;
    }

    /**
     * Writes the keys that onCreate reads back; each key must stay in step with that method.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A pending fetch is saved so a recreated activity can treat track info as being restored.
        if (pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog view only while the dialog shows;
        // otherwise no key is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // progressRunning is saved under this key so a pending refresh animation survives
        // recreation.
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The blinker is stopped here and started again by onServiceConnected after the next bind.
        stopBlinking();

        // An expandable list is handed to the manager for saving unless a save is already running.
        if (playlistExpandable && !Audio293019_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The sync task is cancelled before the cache service is unbound; its loop checks
        // isCancelled between tracks and onPostExecute skips the redraw once cancelled.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Clean up any receiver and service bindings.
        if (serviceBound || serviceStarting) {
            // Unbinding is needed once bindService has been called, even if the connection never
            // arrived, which is why serviceStarting is checked as well.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Receivers are unregistered and nulled so onStart registers fresh ones.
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

        // Views are dropped so the next start looks them up again; setupSeekBar and setTrackTitle
        // do that lookup.
        trackTitleView = null;
        progressBar = null;

        // Also clears progressRunning, so a stopped activity keeps no pending animation request.
        stopRefreshAnimation();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Cancels a running info fetch and drops the service reference; any unbinding has already
     * happened in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Only the fetch is cancelled here; any callback it has already posted to mainHandler is
        // left in the queue.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    /**
     * Marks that this instance is handing state to a recreated activity; onPause clears the mark
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // =======================================

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 shows track info and dialog 3 shows progress while that info is fetched; these
        // are managed dialogs, filled later in onPrepareDialog.
        switch (id) {
            case 2:
                // Track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // trackInfoView is replaced each time this dialog is created. Both OK and cancel
                // clear showingTrackInfo, so a closed dialog is not restored after recreation.
                return new android.support.v7.app.AlertDialog.Builder(this)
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

            case 3: {
                // Progress dialog while the track info is fetched
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog. This only
                // happens while a fetch exists, and removal means the next showDialog(3) creates
                // and prepares it from scratch.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Fills dialog 2 from the saved trackInfo fields, or starts the fetch behind dialog 3.
     * Starting the fetch here means it begins each time dialog 3 is prepared for showing.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is only filled while showingTrackInfo is true and its view exists; otherwise it
        // keeps whatever it last showed.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title is replaced by the track_has_no_title text.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section follows one rule: its heading, divider line and text are all shown
                // when the field is non-empty and all hidden otherwise. Artist, album, year,
                // stream statistics and description each follow it.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the previous scroll position:
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the dialog has laid out its
                        // description text; scrolling before layout would have nothing to scroll.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // Returning here skips nothing: the description is the last section.
                        return;
                    }
                }
                else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                return;
            }
        }
        else if (id == 3) {
            // When both fetch and dialog are done, onTrackInfo shows dialog 2 with the tags
            // read from the file.
            final AudioItem item = pendingTrack;
            // Without a pending track, an error task is posted instead of starting any fetch.
            if (item != null) {
                // Live streams fetch stream metadata unless their uri equals lastBadHtml, in which
                // case the dialog opens at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrack = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new Audio293019BadHtmlListener(this, item));
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    // Passing StreamMetadata.empty() makes showTrackInfoDialog skip the statistics
                    // and show only the item title and description.
                    showTrackInfoDialog(item, StreamMetadata.empty());
                    return;
                }
                // For files and assets, the callback object receives the read tags and shows
                // dialog 2 from them.
                pendingTrack = item;
                Audio293019TrackInfoCallback listener = new Audio293019TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path is the list folder plus "/" plus the item uri when a
                        // folder is set. For example, folder "music" and uri "a.mp3" give
                        // "music/a.mp3"; a null or empty folder gives "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        // If the asset cannot be opened, the fetch state is cleared and
                        // Audio293019ShowInfoTask is posted with the item, so the dialog still
                        // opens without the file's tags.
                        e.printStackTrace();
                        infoTask = null;
                        pendingTrack = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Audio293019ShowInfoTask(this, item));
                        }
                        return;
                    }
                }
                // Any item that is neither a live stream nor an asset is read from its uri by
                // FileInfoTask.
                FileInfoTask fileTask = new FileInfoTask(listener);
                infoTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }
            // Reached only when no track was pending, for example when dialog 3 is shown again
            // after its fetch finished.
            if (mainHandler != null) {
                mainHandler.post(new Audio293019InfoErrorTask(this));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When shown, share is forced into the toolbar with a share icon; otherwise it is removed
        // from the menu.
        if (shareMenuVisible) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when needRefreshAction is set; a refresh animation
        // requested before the menu existed is started as soon as the item is found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning)
                startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens, so they
     * follow changes made from the control bar.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Any shuffle mode other than SEQUENTIAL checks "on".
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        // ONE_TRACK and ALL_TRACKS check their own entries; every other mode leaves "off" checked.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = currentRepeatMode();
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
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Always returns "audio_event": the lowercased type name plus a suffix.
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * With a refresh item, its action view is expanded and the pending flag is cleared. Without
     * one, the request is only recorded in progressRunning for onCreateOptionsMenu to replay.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        }
        else {
            progressRunning = true;
        }
    }

    /**
     * Collapses the action view if the item exists and always clears the pending flag.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * Asks the manager service to rebuild the list from the track resource arrays and save it
     * afterwards; the result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist()
    {
        // Start a service to expand the playlist.
        Intent serviceIntent = new Intent("com.rendario.tyjfjy.Audio293019.PlaylistManager.action.EXPAND",
                                          null, getApplicationContext(), Audio293019_PlaylistManager.class);
        // The builder only gets the path, load mode, current modes and owner class name; the
        // resource arrays reach the service as the resource-id extras below.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio293019/playlist_775145_703316_293019";
        // Transplant the current shuffle and repeat mode to the builder:
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The list travels to the service through the manager's static current playlist, not
        // through the intent, so it must be set before startService.
        Audio293019_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILES_RES_ID", R.array.Audio293019_track_files);
        serviceIntent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio293019_track_titles);
        serviceIntent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio293019_track_descriptions);
        serviceIntent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio293019_track_types);
        serviceIntent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", "Audio293019_playlist.json");
        serviceIntent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The intent is built with the application context, and the refresh animation starts at
        // once while the service works.
        startService(serviceIntent);

        // Change the animation:
        startRefreshAnimation();
    }

    /**
     * Asks the manager service to load the saved list file if it is no older than the given age;
     * PLAYLIST_LOADED delivers it and PLAYLIST_NOT_LOADED makes the receiver expand instead.
     */
    private void requestPlaylistLoad(long maxTimeDifferenceMillis)
    {
        // Start a service to load the playlist.
        Intent serviceIntent = new Intent("com.rendario.tyjfjy.Audio293019.PlaylistManager.action.LOAD",
                                          null, this, Audio293019_PlaylistManager.class);
        serviceIntent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", "Audio293019_playlist.json");
        serviceIntent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxTimeDifferenceMillis);
        startService(serviceIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        // A case that leaves handled false falls through to the base class after the switch.
        switch (item.getItemId()) {
             case R.id.share:
                 String msg = "";
                 // The share text is "listening to" the now-playing title unless that is the "no
                 // track" text, with a remote uri appended after a space. Without a prepared
                 // player it is built from the list's current item, and the app label is the
                 // last fallback.
                 if (audioService != null && audioService.isPrepared()) {
                     String title = audioService.getNowPlayingText();
                     if (title != null && title.length() > 0) {
                         if (!title.equals(getString(R.string.no_track)))
                             msg = getString(R.string.listening_to, title);
                     }
                     AudioItem item2 = audioService.getCurrentItem();
                     if (item2 != null && item2.isRemote()) {
                         if (msg.length() > 0)
                             msg += " ";
                         msg += item2.uri;
                     }
                 }
                 else if (playlist != null && playlist.getCurrentIndex() != -1) {
                     msg = buildTrackDescription(playlist.getCurrentItem());
                 }
                 // For example, with no prepared player and no current track in the list, the
                 // share text names the app label.
                 if (msg.length() == 0)
                     msg = getString(R.string.listening_to, ColorUtils.getAppLabel(this, appLabelId));
                 Intent shareIntent = new Intent(Intent.ACTION_SEND);
                 shareIntent.setType("text/plain");
                 shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                 startActivity(shareIntent);
                 handled = true;
                 break;

            // The service gets a stop intent; without a bound service nothing is sent, but the
            // item still counts as handled.
            case R.id.stop:
                if (audioService != null) {
                    // Have the playback service stop streaming.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Shuffle entries set the mode and still pass the item on to the base class, because
            // handled stays false.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false; // Also check the base class
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false; // Also check the base class
                break;

            // Repeat entries only count as handled when a list exists; otherwise the base class
            // receives them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The list position is saved first so the list can scroll back after the expanded list
            // arrives, then the expansion starts along with its animation.
            case R.id.refresh:
                savePlaybackState();
                // Start a service to expand the playlist.
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the per-row menu. Each entry's item id is the track position and its group id selects
     * the action: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. An invalid position
     * gets no entries at all.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry needs a non-null item; for a null item the menu gets the generic
                // title and still offers the other entries.
                menu.add(6, position, 0,
                                R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry appears only on devices that report telephony, matching the check
            // in startSetRingtoneService.
            if (ringtoneAllowed && hasTelephony())
                menu.add(1, position, 0,
                         R.string.audio_context_menu_ringtone);
            if (notificationAllowed) {
                menu.add(2,
                         position, 0,
                         R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3,
                         position,
                         0,
                         R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
                menu.add(4,
                         position,
                         0,
                         R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id carries the track position and the group id the action. Every handled group ends
     * in true even when it did nothing; only unknown groups and an id of -1 reach the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent serviceIntent;
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem item2 = playlist.getItem(position);
                if (item2 != null) {
                    item2.type.isLiveStream();
                    // pendingTrack must be set before showDialog(3), because preparing that dialog
                    // reads it to start the fetch.
                    pendingTrack = item2;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    // Groups 1 to 3 first need permission to write settings: with it they go
                    // straight to the storage check, without it the settings request dialog runs
                    // first.
                    if (canWriteSettings())
                        setAsWithPermission(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                    return true;
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings())
                        setAsWithPermission(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                    return true;
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings())
                        setAsWithPermission(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                    return true;
                }
                break;

            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The share text comes from buildTrackDescription, and the app label
                            // is used when it is empty.
                            String title = buildTrackDescription(audioItem);
                            if (title.length() == 0)
                                title = getString(R.string.listening_to, ColorUtils.getAppLabel(this, appLabelId));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            // Groups 11 and 12 only act on cacheable items that are not live streams. The third
            // startDownload argument and the AUTOPLAY extra both say whether playback starts when
            // the download ends.
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem pickedItem = playlist.getItem(position);
                    if (pickedItem != null && pickedItem.isCacheable() && !pickedItem.type.isLiveStream()) {
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // starts it with the uri and the autoplay flag.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(pickedItem.uri, false, true);
                        }
                        else {
                            serviceIntent = new Intent("com.rendario.tyjfjy.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.rendario.tyjfjy.extra.FROM_URI", pickedItem.uri);
                            serviceIntent.putExtra("com.rendario.tyjfjy.extra.AUTOPLAY", true);
                            startService(serviceIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            case 12:
                // Download only
                if (playlist != null) {
                    AudioItem pickedItem = playlist.getItem(position);
                    if (pickedItem != null && pickedItem.isCacheable() && !pickedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(pickedItem.uri, false, false);
                            return true;
                        }
                        else {
                            serviceIntent = new Intent("com.rendario.tyjfjy.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.rendario.tyjfjy.extra.FROM_URI", pickedItem.uri);
                            serviceIntent.putExtra("com.rendario.tyjfjy.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                            return true;
                        }
                    }
                }
                break;

            // Cancelling a download needs the bound cache service; there is no intent fallback
            // here.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem pickedItem = playlist.getItem(position);
                    if (pickedItem != null) {
                        audioCacheService.cancelDownload(pickedItem.uri);
                        return true;
                    }
                }
                break;

            // Groups 14 and 15 both play the track at this position.
            case 14:
            case 15:
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop (groups 16 and 17) only act when the service plays this list and this
            // row is its current track; both also reset startPosition and turn autoplay off first.
            case 16:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            // Resets a track's saved progress to 0. For the track playing from this list the
            // service also seeks to 0; for other tracks only the cache record is reset, and that
            // needs the cache service.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        // Rows are redrawn only when something changed and the adapter exists.
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Deleting a cached copy calls a bound cache service directly, or otherwise sends a
            // DELETE intent with the uri.
            case 19:
                // Delete the cached copy
                if (playlist != null) {
                    AudioItem pickedItem = playlist.getItem(position);
                    if (pickedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(pickedItem.uri);
                            return true;
                        }
                        serviceIntent = new Intent("com.rendario.tyjfjy.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.rendario.tyjfjy.extra.FROM_URI", pickedItem.uri);
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Row clicks play the clicked track; negative positions, such as a position no longer in the
     * adapter, are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
            return;
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the track as current in the list and, when the service is bound, asks it to play that
     * index. Without a service only the current index changes.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        // The item is taken from the adapter, which shows the same list object passed to it.
        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem pickedItem = null;
        if (a != null)
            pickedItem = (AudioItem) a.getItem(index);
        // The whole list goes to the service before the play intent, so TRACK_INDEX refers to this
        // list.
        if (pickedItem != null && audioService != null) {
            // Rebuild the playlist inside the service, if necessary:
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            // Create an intent that will start the item through the service:
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.rendario.tyjfjy.extra.TRACK_INDEX", index);
            // Now start the intent:
            startService(intent);
            // Clearing the view makes the next setupSeekBar pull the now-playing title from the
            // service.
            trackTitleView = null;
            // If the connection was lost, the play intent itself is used to bind again, and
            // onServiceConnected sets up the seek bar; otherwise it is set up right away.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
                setupSeekBar();
        }
    }

    /**
     * On connection the service reference is stored, the controls are synced, and the two lists
     * are reconciled: the service's copy of this list is adopted, or this list is handed to a
     * service that has none.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service that is read with get(), and the result
            // is cast to AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            setupSeekBar();
            isProgressLoggingEnabled();
            // A service that is already paused gets the blinking time display at once, since
            // onStop stopped the blinker.
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service list that is null or empty receives this activity's list. A non-empty
                // list that is not the same as ours is left alone, and ours stays unsynced.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service's copy of the same list carries its current index and player
                    // state, so it replaces ours and becomes the adapter's list.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the service's copy of the playlist:
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        isDebugLogging();
                        // Now update the view:
                        PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                        if (pa != null) {
                            pa.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // The service doesn't have our playlist yet, so send it along:
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                isDebugLogging();
                // A pending autostart now plays track 0 and is cleared.
                if (resumeAfterLoad) {
                    playTrackAt(0);
                    resumeAfterLoad = false;
                }
            }
            // Shuffle and repeat indicators are redrawn from the stored modes.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // Requests the cache record file for this activity's list, then starts a sync task so
            // the row states match the cache.
            audioCacheService.requestItem("Audio293019_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio293019.this;
            cacheSyncTask.execute();
            isDebugLogging();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // The service reference itself is kept; only the bound flag and the loader are
            // cleared.
            cacheServiceBound = false;
            pendingInfoLoader = null;
            isDebugLogging();
        }
    };

    /**
     * Receives playback broadcasts from the service and ignores all of them unless the service is
     * bound and plays this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // If we're not playing this playlist, there's nothing to do.
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("com.rendario.tyjfjy.broadcast.STATE_CHANGED".equals(action)) {
                // The service changed play/stop/pause status--adjust the seekBar and trackTitle TextView:
                final String stateStr = intent.getStringExtra("com.rendario.tyjfjy.extra.STATE");
                intent.getIntExtra("com.rendario.tyjfjy.extra.PLAYER_TYPE", 0);
                // The state extra is parsed as a PlayerState name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);
                switch (state) {
                    // Preparing shows the new title, shows the pause button, stops blinking and
                    // zeroes the position.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped shows the play button. The title is blanked unless it already shows
                    // the no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing goes through setupSeekBar, which sets the duration and restarts the
                    // once-a-second position updates.
                    case Playing:
                        shouldRefreshOnStateChange();
                        setupSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and starts the blinking time display.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Any state change redraws every row so row play indicators follow the service.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
            else if ("com.rendario.tyjfjy.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a progress bar, for example after onStop, the position is not shown.
                if (progressBar != null) {
                    int pos = intent.getIntExtra("com.rendario.tyjfjy.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(pos);
                    String posString = TimeFormatter.format(pos);
                    setCurrentTimeText(posString);
                    return;
                }
                isProgressLoggingEnabled();
            }
            else if ("com.rendario.tyjfjy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                shouldUpdateNowPlaying();
                // A null or empty text becomes the no_track string. While the service is stopped,
                // a new non-empty text is shown as an empty title unless the current title is the
                // no_track text. For example, stopped with "Song A" shown and "Song B" arriving
                // leaves the title blank.
                String nowPlayingText = intent.getStringExtra("com.rendario.tyjfjy.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null
                         && audioService.getState() == AudioService.PlayerState.Stopped
                         && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if (!"com.rendario.tyjfjy.broadcast.TRACK_CHANGED".equals(action)
                    && "com.rendario.tyjfjy.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a null message changes nothing.
                String errorMessage = intent.getStringExtra("com.rendario.tyjfjy.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isDebugLogging();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.rendario.tyjfjy.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.rendario.tyjfjy.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the manager's results and swaps in the loaded or expanded list, keeping the user's
     * current modes and the service's position.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // After a successful load, the list is also written back to the file, and the service
            // receives it only if it held this list or none; a null loaded list changes nothing.
            if ("com.rendario.tyjfjy.Audio293019.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the new list to the service if it is using ours or none at all.
                boolean syncService = !(audioService == null
                      || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                // Modes are read from preferences before the list is replaced, so the loaded list
                // takes the modes the user has now rather than the saved ones.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                // Update our list in case the items changed.
                Playlist loaded = Audio293019_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // Always take the modes the user currently has:
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before the view is rebuilt, so the new list already holds the service's
                    // current index and player state when the rows are drawn.
                    syncPlaylistWithService(playlist);

                    // Rebuild the list's visuals from scratch:
                    refreshPlaylistView();

                    // Set the shuffle and repeat views:
                    updateModeIndicators();

                    // Now go ahead and rewrite the playlist in case anything changed:
                    savePlaylist();

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    shouldRefreshOnStateChange();
                    setupSeekBar();
                    isProgressLoggingEnabled();
                    // Restarts the blinker when the service is paused on this list, since the
                    // controls were just synced.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                    isDebugLogging();
                }
            }
            else if ("com.rendario.tyjfjy.Audio293019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // We were unable to load the list, so it has to be expanded.
                expandPlaylist();
            }
            else if ("com.rendario.tyjfjy.Audio293019.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Computed before the list is replaced. For example: with no service, false; the
                // service holds no list, true; it holds the same list as the old one, true; it
                // holds another list, false.
                boolean syncService = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                // Update our list in case the items changed.
                Playlist expanded = Audio293019_PlaylistManager.getCurrentPlaylist();
                // A null expanded list skips the swap, but the animation still stops below.
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);

                    // Rebuild the list's visuals from scratch:
                    refreshPlaylistView();

                    updateModeIndicators();

                    // The service only receives the list again when it was using this list or
                    // none.
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isDebugLogging();
                }

                // The refresh animation ends whether or not a list arrived.
                stopRefreshAnimation();
            }
            else if (!"com.rendario.tyjfjy.Audio293019.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.rendario.tyjfjy.Audio293019.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The error broadcast carries a PlaylistStatus name; only an expansion error
                // changes the screen, by stopping the refresh animation.
                String stateStr = intent.getStringExtra("com.rendario.tyjfjy.PlaylistManager.extra.STATUS");
                if (stateStr != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(stateStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Takes over the service's current position and player state when its playlist matches the new one.
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        // Does nothing without a bound service or a new list. If the service has no list, it just
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                // The activity's playlist field is compared here; both callers have already
                // assigned newPlaylist to it before calling.
                if (!servicePlaylist.matches((Object) playlist)) {
                    // A service list that is a different list keeps playing untouched; it neither
                    // receives the new list nor gives up its state.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    // The service list's current index is reused when it points at the item the
                    // service is playing. Otherwise the item is searched in the new list, first as
                    // an item and then by uri; for example, a current item found only by uri at
                    // position 5 gives index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The player state is copied so the new list matches what the service is doing.
                newPlaylist.playerState = audioService.getState();
            }
            // startPosition is reset to 0 each time the list is handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Stores the first fully visible row and, when a list exists, the player state name and
     * current track index in the activity's own preferences; refreshPlaylistView reads "listIndex"
     * back.
     */
    private void savePlaybackState()
    {
        // Save the list position and current playlist index:
        if (layoutManager != null) {
            // When no row is fully visible the result is -1, which is stored as 0.
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1) {
                i = 0;
            }
            SharedPreferences prefs = getPreferences(AndromoActivity.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", i);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    ed.commit();
                }
            }
        }
    }

    /**
     * True only when the cache service is bound, the link is non-empty and the file at the cache
     * service's path for that link exists.
     */
    private static boolean isCachedFile(Audio293019 activity, String encodedLink)
    {
        if (activity.audioCacheService != null && encodedLink != null && encodedLink.length() > 0) {
            File cacheFile = new File(activity.audioCacheService.getPath(encodedLink));
            if (cacheFile.exists())
                return true;
        }
        return false;
    }

    /**
     * Asks the manager service to write the list to the JSON file; the list itself is passed
     * through the static current playlist, which must be set before the service starts.
     */
    private void savePlaylist()
    {
        // Start a service to save the playlist.
        Intent serviceIntent = new Intent("com.rendario.tyjfjy.Audio293019.PlaylistManager.action.SAVE",
                null, this, Audio293019_PlaylistManager.class);
        serviceIntent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", "Audio293019_playlist.json");
        Audio293019_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Builds the share text from an item's title, with artist, album and year in brackets and a
     * remote uri appended, all wrapped in the listening_to string. Without a title, only a
     * non-empty uri is used.
     */
    private String buildTrackDescription(AudioItem item)
    {
        String msg = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only the parts present are joined with ", ". For example, title "Song" with
                // artist "Ann" and year "1999" but no album gives "Song (Ann, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                        title += year;
                    title += ")";
                }
                // For remote items the uri follows after a space, so a listener can open the
                // stream.
                if (item.isRemote()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                msg = title;
            }
            else {
                // A null or empty uri leaves msg empty, so only the wrapper text remains.
                title = item.uri;
                if (title != null && title.length() > 0)
                    msg = item.uri;
            }
        }
        // The wrapper is applied even to an empty msg, so a null item still yields the
        // listening_to text.
        msg = getString(R.string.listening_to, msg);
        return msg;
    }

    /**
     * Sets the two tints and applies them to the control bar. An accent of -1 means the active
     * tint comes from the contrast color of the toolbar theme.
     */
    private void applyThemeColor(int swatchAccentColor)
    {
        // If the toolbar theme attribute does not resolve, activeTint keeps its previous value.
        if (swatchAccentColor == -1) {
            int resolvedTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resolvedTheme != 0) {
                swatchAccentColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, resolvedTheme));
                activeTint = swatchAccentColor;
            }
        }
        else {
            activeTint = swatchAccentColor;
        }
        // The inactive tint starts equal to the active one and only differs when the toolbar theme
        // resolves.
        inactiveTint = activeTint;
        int resolvedTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resolvedTheme != 0) {
            int themeColor = ThemeUtils.getThemeColor(this, resolvedTheme);
            inactiveTint = ThemeUtils.getInactiveColor(themeColor,
                           activeTint);
        }
        // Play, pause, previous, next and the time and title texts take the active tint.
        ImageView vw = (ImageView) findViewById(R.id.play);
        if (vw != null)
            vw.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        vw = (ImageView) findViewById(R.id.pause);
        if (vw != null)
            vw.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(activeTint);
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(activeTint);
        vw = (ImageView) findViewById(R.id.prev);
        if (vw != null)
            vw.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        vw = (ImageView) findViewById(R.id.next);
        if (vw != null)
            vw.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        // The mode indicators start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator later switch them to the active tint when a mode is on.
        vw = (ImageView) findViewById(R.id.indicator_shuffle);
        if (vw != null)
            vw.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        vw = (ImageView) findViewById(R.id.indicator_repeat);
        if (vw != null)
            vw.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(activeTint);
    }

    /**
     * SEQUENTIAL shows the shuffle icon with the inactive tint, SHUFFLE keeps the current icon
     * with the active tint, and any other mode shows the icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int tint = inactiveTint;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;

                case SHUFFLE:
                    tint = activeTint;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both indicators are redrawn from the modes stored in preferences.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(currentShuffleMode());
        updateRepeatIndicator(currentRepeatMode());
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, which is separate from the
     * activity preferences used by savePlaybackState.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences result = getSharedPreferences("com.rendario.tyjfjy.AudioActivity",
                                                                    MODE_PRIVATE);
        return result;
    }

    /**
     * Reads the stored shuffle mode name, SEQUENTIAL when none is stored. The fallback chain
     * through the list and the service only runs when no preferences object is returned.
     */
    private Playlist.ShuffleMode currentShuffleMode()
    {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Same scheme as the shuffle mode, with OFF as the default for the stored name.
     */
    private Playlist.RepeatMode currentRepeatMode()
    {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
                if (playlist != null)
                    result = playlist.repeatMode;
                else if (audioService != null)
                    result = audioService.getRepeatMode();
                else
                    result = Playlist.RepeatMode.OFF;
        }
        return result;
    }

    /**
     * Applies a shuffle mode to this list, the service's list and the indicator, stores it, and
     * shows msg if one is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String msg)
    {
        // Choosing SHUFFLE reshuffles this list at once.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist p = null;
        if (audioService != null)
            p = audioService.getPlaylist();
        if (p != null) {
            p.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when this list is missing or the two lists'
            // orders differ.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !p.hasSameOrder(playlist)))
                p.shuffle();
        }
        updateShuffleIndicator(shuffleMode);
        // The mode is written to the mode preferences so currentShuffleMode returns it from now
        // on.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * OFF shows the repeat icon with the inactive tint, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the repeat icon, both with the active tint; unknown modes get the repeat icon
     * with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int tint;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveTint;
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = activeTint;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils
                            .getAttrColor(this, R.attr.colorPrimary));
                    tint = activeTint;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the repeat mode to the service and this list, updates the indicator, stores it, and
     * shows msg if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    // Constant flags; the calls below keep their results unused.
    private static boolean shouldRefreshOnStateChange()
    {
        return true;
    }

    private static boolean isProgressLoggingEnabled()
    {
        return false;
    }

    private static boolean shouldUpdateNowPlaying()
    {
        return true;
    }

    private static boolean isDebugLogging()
    {
        return false;
    }

    /**
     * Puts the seek bar at 0 and the current time at "0:00", looking the bar up first if onStop
     * cleared it.
     */
    private void resetProgress()
    {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Starts the blinker, which runs the toggling runnable below.
     */
    private void startBlinking()
    {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Acts only when the time view is known. It also forces the view visible, so stopping never
     * leaves the time hidden.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Toggles the current time display while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick shows or hides the time and flips the phase. For example, starting
                // with blinkOn false, the first tick hides the time and the next one shows it.
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Shows the service's position and queues itself one second later while the service is
     * playing; the chain ends when playback stops, the service is gone or the bar is cleared.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            // A position of -1 is put on the bar as is, while the text shows "0:00".
            if (progressBar != null) {
                int current = audioService.getCurrentPosition();
                if (current != -1) {
                    progressBar.setProgress(current);
                    setCurrentTimeText(TimeFormatter.format(current));
                }
                else {
                    progressBar.setProgress(current);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    progressBar.postDelayed(progressUpdater, 1000);
                return;
            }
            isProgressLoggingEnabled();
        }
    };

    @Override
    public void onClick(View v)
    {
        // A null view is ignored; all other clicks are dispatched by view id.
        if (v == null)
            return;

        int id = v.getId();

        // Play hands this list to the service and plays its current index, or index 0 when there
        // is no list. Without a bound service nothing happens.
        if (id == R.id.play) {
            if (audioService != null) {
                // Rebuild the playlist inside the service, if necessary:
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                // Create an intent that will start the item through the service:
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = 0;
                if (playlist != null)
                    index = playlist.getCurrentIndex();
                intent.putExtra("com.rendario.tyjfjy.extra.TRACK_INDEX", index);
                intent.putExtra("com.rendario.tyjfjy.extra.PLAYER_TYPE", 0);
                // Now start the intent:
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                // Have the playback service try to pause streaming.
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                // Have the playback service stop streaming.
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // While the service plays this list it moves to the previous track itself. Otherwise
            // only this list's current index moves back and the rows are redrawn.
            if (isPlayingThisPlaylist()) {
                // Tell the running service to jump to the previous item:
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            // Next works like previous: the service advances while it plays this list; otherwise
            // the list advances with reason MANUAL.
            if (isPlayingThisPlaylist()) {
                // Tell the running service to advance to the next item:
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and confirms the new mode with a toast.
            Playlist.ShuffleMode mode = currentShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = currentRepeatMode();
            // Each tap moves to the next repeat mode, OFF to ONE_TRACK to ALL_TRACKS and back to
            // OFF, with a toast naming the new mode.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

}
