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
 * Listens for clicks on the control buttons, and for item clicks and context-menu requests from
 * the PlaylistAdapter rows; the row position the adapter passes is used directly as a playlist
 * index throughout.
 */
@SuppressWarnings({"unused", "FieldCanBeLocal"})
public class Audio293008 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    int appLabelId = -1;

    private int toolbarColor;
    // These two fields hold a sound-setting request across the permission prompt and the system
    // settings screen. pendingRequestCode is one of the REQUEST_WRITE_EXTERNAL_STORAGE_* codes,
    // and pendingSoundType holds the playlist position of the chosen track, which setAsSound later
    // looks up. A value of -1 in either field means no request is waiting.
    private int pendingRequestCode=-1, pendingSoundType=-1;
    // Read again from PodcastPreferences each time onStart runs.
    private PlayerType playerType=PlayerType.STREAM;

    // Request codes for the storage permission. onRequestPermissionsResult and
    // setSoundWithPermission map each code to one RingtoneManager type: ringtone, notification or
    // alarm. REQUEST_WRITE_SETTINGS is a separate activity-result code, used when the system
    // screen for writing settings is opened.
    private final static int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private final static int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private final static int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    private final static int REQUEST_WRITE_SETTINGS = 50;

    // showDialog ids. DIALOG_GET_TRACK_INFO is the indeterminate progress dialog whose preparation
    // starts the metadata lookup. DIALOG_TRACK_INFO shows the fields that the lookup filled in.
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GET_TRACK_INFO = 3;

    // Group ids for context menu entries. The entry's item id carries the playlist position, so
    // onContextItemSelected switches on the group and reads the position from the id.
    // onCreateContextMenu adds only the ringtone, notification, alarm, share and track-info
    // groups.
    private final static int CONTEXT_MENU_RINGTONE = 1;
    private final static int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private final static int CONTEXT_MENU_ALARM_SOUND = 3;
    private final static int CONTEXT_MENU_SHARE = 4;
    private final static int CONTEXT_MENU_TRACK_INFO = 6;
    private final static int CONTEXT_MENU_CACHE_NOW = 11;
    private final static int CONTEXT_MENU_CACHE_QUEUE = 12;
    private final static int CONTEXT_MENU_CACHE_CANCEL = 13;
    private final static int CONTEXT_MENU_PLAY = 14;
    private final static int CONTEXT_MENU_PLAY_NOW = 15;
    private final static int CONTEXT_MENU_PAUSE = 16;
    private final static int CONTEXT_MENU_STOP = 17;
    private final static int CONTEXT_MENU_RESET_POSITION = 18;
    private final static int CONTEXT_MENU_REMOVE_FROM_CACHE = 19;

    // Keys in the com.rendario.tyjfjy.AudioActivity preferences file. The values are enum names
    // that are read back with valueOf.
    private final static String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private final static String PREF_REPEAT_MODE = "REPEAT_MODE";

    // Set from the binder in the connection callbacks. It stays null until the first connection
    // and is cleared in onDestroy; a disconnect clears only the bound flag, not this reference.
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    // A background pass that brings the cache entries in line with the playlist. onStop cancels
    // it, and a new one is created on each cache-service connection and by refreshList while the
    // cache service is bound.
    private CacheSyncTask cacheTask;

    private Toast toast = null;
    // Tint colours for the control bar: themeColor for active icons and text, accentColor for
    // inactive mode indicators. applyThemeColors recomputes both.
    private int themeColor = 0xdfffffff, accentColor = 0xdfffffff;
    // These flags decide which context menu entries are added and whether their actions run.
    // shareMenuVisible keeps or removes the toolbar share action.
    private boolean ringtoneEnabled=true,
            notificationEnabled=true,
            alarmEnabled=true,
            shareEnabled=true,
            shareMenuVisible=true;
    // serviceBinding marks a bind that is under way, so onStart does not bind a second time before
    // onServiceConnected sets serviceBound. onStop unbinds when either flag is set and then clears
    // both.
    private boolean serviceBound=false, serviceBinding=false;
    // Holds the result of bindService from onStart and is set again on connection. onStop unbinds
    // only when it is true.
    private boolean cacheBound;
    // Phase of the paused-time blink: true means the next tick shows the time, false means it
    // hides it.
    private boolean blinkOn=false;
    // Created on the thread that constructs the activity. Track-info callbacks use it to post
    // dialog work back to that thread.
    private final Handler handler=new Handler();
    private int displayRotation=-1;

    // The last text passed to setTrackTitle. It is saved under StatusText and shown again at once
    // in onCreate after recreation.
    private String statusText;

    private static boolean firstRun = true;
    // Static, so one checker is shared by every instance of this screen.
    private static AndromoActivity.ParentChecker parentChecker=new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // True when the refresh spinner was asked for before the refresh menu item existed.
    // onCreateOptionsMenu starts the animation once it finds the item.
    private boolean refreshSpinning;
    // Whether the refresh action stays in the options menu. It is set for expandable playlists and
    // is saved across recreation.
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    private boolean playlistExpandable;
    // When true, the next service connection or refreshList starts playback at track 0. onCreate
    // resets it to false.
    private boolean pendingRefresh;
    private Playlist playlist;
    private AudioLoadTask pendingLoadTask;
    // Set true when the activity retains state for a configuration change, and reset to false in
    // each onPause.
    private boolean configRetained;

    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Text shown by the track-info dialog. setTrackInfo fills these fields, and they are saved and
    // restored across recreation together with the scroll offset, so a rotated dialog shows the
    // same content.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    // True while the track-info dialog is meant to be visible. The dialog's OK button and its
    // cancel listener clear it.
    boolean showingTrackInfo;
    private View trackInfoView;
    // The item whose information is being fetched. A non-null value restored in onCreate makes the
    // reload there use a zero maximum age.
    AudioItem trackItem;
    // The running metadata lookup. Cancelling the progress dialog cancels it, and so does
    // onDestroy.
    PendingTask pendingTask;
    // A stream URI compared by isDifferentHtml. When a live stream's URI equals this value, the
    // network lookup is skipped and empty metadata is shown. It is volatile so that a write from
    // another thread is visible here.
    volatile String lastBadHtml;

    // On connection, this takes the service from the binder, shows the service's state on the seek
    // bar, and reconciles the two playlists before updating the mode indicators.
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            bindSeekBar();
            // A paused player is shown by making the current time blink.
            if (audioService.getState() == AudioService.PlayerState.Paused)
                startBlinking();
            // If the service already holds a non-empty list that isSameAs this one, the activity
            // adopts the service's instance, so both share one object and the adapter shows the
            // service's current track. If the service has no tracks, the activity hands it this
            // list instead. In both cases the start position is reset to 0 and auto-play is turned
            // off.
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.isSameAs(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(svcPlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // Started only when a refresh was pending, and the flag is cleared so that a later
                // connection does not replay track 0.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            // The indicators are redrawn here because the mode lookups fall back to the service's
            // modes once the service is available.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is told which data file this screen uses before the first sync
            // pass runs against it.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.requestItem("Audio293008_cache.dat");
            // A fresh sync pass runs after every connection, so cache states reflect any downloads
            // or playback that happened while the service was unbound.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio293008.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A disconnect also drops the waiting load task.
            pendingLoadTask = null;
        }
    };

    // Toggles the current time while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Nothing toggles until currentTimeView has been looked up by setCurrentTimeText.
            // blinkOn flips on each tick, so visibility alternates between ticks.
            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    // Polls the service position about once a second. It reposts itself through the seek bar only
    // while isPlaying is true, so polling stops on pause or stop until bindSeekBar posts it again.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, so the text falls back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set the toolbar title
        setToolbarTitle(R.string.Audio293008_activity_title);

        // Enable the music controls
        ViewStub buttons=(ViewStub)findViewById(R.id.music_controls);
        // setInflatedId(View.NO_ID) leaves the inflated root with the id given in its own layout.
        // If inflation returns nothing, the stub is hidden.
        if (buttons!=null)
        {
            buttons.setLayoutResource(R.layout.music_controls);
            buttons.setInflatedId(View.NO_ID);
            if (buttons.inflate()==null)
                buttons.setVisibility(View.GONE);
        }

        // Add listeners to the music control buttons
        if (playButton==null)
            playButton=(ImageButton)findViewById(R.id.play);
        if (playButton!=null) playButton.setOnClickListener(this);
        if (pauseButton==null)
            pauseButton=(ImageButton)findViewById(R.id.pause);
        if (pauseButton!=null) pauseButton.setOnClickListener(this);
        ImageButton prevButton=(ImageButton)findViewById(R.id.prev);
        if (prevButton!=null) prevButton.setOnClickListener(this);
        ImageButton nextButton=(ImageButton)findViewById(R.id.next);
        if (nextButton!=null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton=(ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton!=null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton=(ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton!=null) repeatButton.setOnClickListener(this);

        // Set up the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // layoutManager is kept because savePositionState reads the first fully visible row from
        // it and refreshList scrolls it back to that row.
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not yet resolved. The value is resolved once and later passed to
        // ColorUtils.getAppLabel for the share fallback text.
        if (appLabelId==-1) appLabelId = ColorUtils.getAppLabelId(this);

        // The local flag starts from the saved bundle and is forced to true when an info fetch was
        // in progress. It then chooses the maximum age of the reload below, while the field keeps
        // the saved value.
        boolean showingTrackInfo;
        if (savedInstanceState!=null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo=showingTrackInfo;
            // The key LastBad7Html must match the key written in onSaveInstanceState.
            lastBadHtml=savedInstanceState.getString("LastBad7Html");
            this.trackItem=(AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackItem!=null)
                showingTrackInfo = true;
            this.trackInfoTitle=savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum=savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist=savedInstanceState.getString("TrackInfoArtist");
            String year=savedInstanceState.getString("TrackInfoYear");
            this.trackInfoYear=year;
            String shoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoShoutcast=shoutcast;
            this.trackInfoDescription=savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            String statusText = savedInstanceState.getString("StatusText");
            this.statusText=statusText;
            if (statusText != null)
                setTrackTitle(statusText);
            // Restores whether the spinner must start once the refresh item appears in the menu.
            refreshSpinning=savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction=savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable=savedInstanceState.getBoolean("PlaylistIsExpandable");
        }else{
            showingTrackInfo = false;
        }

        pendingRefresh=false;

        // When the manager is not already loading or expanding this playlist, the code decides
        // here how to obtain it. An expandable playlist is requested from the manager as a saved
        // file. A plain one is built from the resource arrays and shown at once. When the manager
        // is busy, no playlist is built here, and PlaylistManagerReceiver sets one when a loaded
        // or expanded broadcast arrives.
        if (!Audio293008_PlaylistManager.isLoadingOrExpanding(this)) {
            boolean expandable=Playlist.isExpandable(this, R.array.Audio293008_track_types, R.array.Audio293008_track_files);
            this.playlistExpandable=expandable;
            if (expandable) {
                this.needRefreshAction = true;
                // The maximum age is 0 ms when the track-info dialog was showing; otherwise it is
                // 24*3600*1000 = 86,400,000 ms, which is one day.
                loadPlaylist(showingTrackInfo || this.showingTrackInfo ? 0 : 24*3600*1000);
            }else{
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // This is the same path that expandPlaylist uses, so both builders describe the
                // same playlist.
                expander.path = "Audio293008/playlist_775145_703316_293008";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio293008_track_files,
                        R.array.Audio293008_track_titles, R.array.Audio293008_track_descriptions,
                        R.array.Audio293008_track_types);
                // Shuffle and repeat come from preferences, so a rebuilt list keeps the user's
                // modes.
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getSavedShuffleMode();
                resourceExpander.repeatMode = getSavedRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }else{
            // Without saved state the flags are computed again from the resource arrays; with
            // saved state the values restored above are kept.
            if (savedInstanceState==null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio293008_track_types, R.array.Audio293008_track_files);
            }
            // Keep the refresh spinner going while the playlist is still being expanded
            if (Audio293008_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display=((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display!=null) {
            // The rotation at creation is recorded in displayRotation.
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColors derive the colours from the toolbar theme, because no
        // toolbar swatch has been delivered yet.
        applyThemeColors(-1);
    }

    @Override
    protected void onStart()
    {
        // Each bind and registration below is guarded, so an onStart that is not preceded by
        // onStop does not repeat them.
        super.onStart();

        playerType=PodcastPreferences.getPlayerType(this);

        // The START action and player type 0 are sent with the bind. BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.rendario.tyjfjy.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.rendario.tyjfjy.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns false when the bind could not start. In that case cacheBound
            // stays false and onStop skips the unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered here and unregistered in onStop, so broadcasts about player
        // state, position, now-playing text and errors are handled only while the activity is
        // started.
        if (audioReceiver==null) {
            IntentFilter audioFilter=new IntentFilter("com.rendario.tyjfjy.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.rendario.tyjfjy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.rendario.tyjfjy.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.rendario.tyjfjy.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.rendario.tyjfjy.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, audioFilter);
        }

        // Receives the results that SetRingtoneService reports after setAsSound starts it.
        if (ringtoneReceiver==null) {
            IntentFilter ringtoneFilter=new IntentFilter("com.rendario.tyjfjy.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.rendario.tyjfjy.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        // Receives the load, save, expand and error outcomes of Audio293008_PlaylistManager.
        if (playlistReceiver==null) {
            IntentFilter playlistFilter = new IntentFilter("com.rendario.tyjfjy.Audio293008.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.rendario.tyjfjy.Audio293008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.rendario.tyjfjy.Audio293008.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.rendario.tyjfjy.Audio293008.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.rendario.tyjfjy.Audio293008.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, playlistFilter);
        }

        // Updates the seek bar from the current service state. With no service reference the seek
        // bar is disabled until onServiceConnected calls this again.
        bindSeekBar();

    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Populate the menu from a resource file.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is forced into the toolbar with its icon, or removed from the menu
        // entirely.
        if (shareMenuVisible){
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }else{
            menu.removeItem(R.id.share);
        }

        // The refresh action exists only when needRefreshAction is set. A spinner requested before
        // the menu existed is started here, because startRefreshAnimation needs refreshItem.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        }else{
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Show the ad
        LinearLayout adLayout=(LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio293008_activity_title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled=false;
        switch (item.getItemId()){
            case R.id.stop:
                // Stop is sent as an intent carrying the service's own stop action, so it reaches
                // the service even when it is not bound here.
                if (audioService!=null) {
                    Intent serviceIntent=new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled=true;
                break;
            case R.id.share:
            {
                // The share text is chosen in order of priority. First comes the service's
                // now-playing text (unless it is the no_track placeholder) followed by the URI of
                // a remote item. Next comes the local current track through describeTrack. Last
                // comes the app label. For example, a now-playing text of Song on a remote item
                // gives listening_to(Song), then a space, then the item's URI.
                String description="";
                if (audioService!=null && audioService.isPrepared()) {
                    String status=audioService.getNowPlayingText();
                    if (status!=null && status.length()>0
                            && !status.equals(getString(R.string.no_track)))
                    {
                        description=getString(R.string.listening_to, status);
                    }
                    AudioItem currentItem=audioService.getCurrentItem();
                    if (currentItem!=null && currentItem.isRemote()) {
                        if (description.length()>0)
                            description+=" ";
                        description+=currentItem.uri;
                    }
                }else if (playlist!=null && playlist.getCurrentIndex()!=-1){
                    description = describeTrack(playlist.getCurrentItem());
                }
                // An empty description falls back to listening_to with the app label that was
                // resolved once in onCreate.
                if (description.length()==0)
                    description=getString(R.string.listening_to, ColorUtils.getAppLabel(this, appLabelId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                handled=true;
                break;
            }
            // The shuffle cases leave handled false, so after the mode change the item is also
            // passed to the superclass.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat changes need a loaded playlist; without one the item goes to the superclass.
            case R.id.repeat_mode_single:
                if (playlist!=null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist!=null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist!=null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled=true;
                break;
            // The scroll position is saved first, so the list returns to the same row after
            // expansion rebuilds it.
            case R.id.refresh:
                savePositionState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled=true;
                break;
        }

        if (handled)
            return true;
        else
            return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public void onClick(View v)
    {
        if (v==null)
            return;

        int id=v.getId();
        // Play hands this playlist to the service and asks it to start at the playlist's current
        // index. When there is no playlist, index 0 is sent.
        if (id==R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                serviceIntent.putExtra("com.rendario.tyjfjy.extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra("com.rendario.tyjfjy.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }else if (id==R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(serviceIntent);
            }
        }else if (id==R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(serviceIntent);
            }
        }else if (id==R.id.prev) {
            // When the service is playing this playlist, the service moves to the previous track.
            // Otherwise only the local cursor moves, and the rows are redrawn so the highlighted
            // track changes.
            if (isPlayingCurrentPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(serviceIntent);
            }else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }else{
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }else if (id==R.id.next) {
            // The same split as for previous: the service advances when it owns this playlist;
            // otherwise the local playlist advances with reason MANUAL.
            if (isPlayingCurrentPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(serviceIntent);
            }else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }else{
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }else if (id==R.id.indicator_shuffle) {
            // The toggle reads the saved preference, not the playlist field, so it agrees with the
            // indicator and with the menu checkmarks.
            Playlist.ShuffleMode shuffle=getSavedShuffleMode();
            if (shuffle== Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }else if (id==R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode repeat=getSavedRepeatMode();
            switch (repeat){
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

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        // No menu is built for an invalid position. Each entry stores the position as its item id
        // so that onContextItemSelected can find the track again.
        if (playlist==null || !playlist.isValidIndex(position))
            return;

        AudioItem item=playlist.getItem(position);
        if (item!=null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }else{
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is added only when isWifiOnlyDevice returns true, as well as when
        // ringtoneEnabled is set.
        if (ringtoneEnabled && isWifiOnlyDevice()) {
            menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set in onCreateContextMenu. -1 marks an item not
        // built by that method, so it is passed to the superclass.
        int index=item.getItemId();

        if (index==-1) {
            return super.onContextItemSelected(item);
        }
        // The group id selects the action, and index is the playlist position of the track.
        int group=item.getGroupId();

        Intent intent=null;
        switch (group){
            // For the three sound types, if writing system settings is already allowed the flow
            // goes on to the storage permission check. Otherwise the settings screen is offered
            // first, and onActivityResult continues with the same code and position.
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
                    else
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
                }
                return true;
            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
                    else
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
                }
                return true;
            case CONTEXT_MENU_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, index);
                    else
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, index);
                }
                return true;
            case CONTEXT_MENU_SHARE:
                // The share text comes from describeTrack. When the item is missing or there is no
                // playlist, a toast is shown and no intent is sent.
                if (shareEnabled) {
                    if (playlist!=null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem!=null) {
                            String description=describeTrack(audioItem);
                            if (description.length()==0)
                                description=getString(R.string.listening_to, ColorUtils.getAppLabel(this, appLabelId));
                            intent=new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        }else{
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }else{
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent!=null) {
                        startActivity(intent);
                    }
                }
                return true;
            case CONTEXT_MENU_TRACK_INFO:
                // Stores the item and shows the progress dialog. The lookup itself starts when
                // onPrepareDialog runs for that dialog.
                if (playlist!=null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        this.trackItem=audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                return true;
            case CONTEXT_MENU_CACHE_NOW:
                // Only remote items that are not live streams are downloaded. A bound cache
                // service is called directly; otherwise a DOWNLOAD intent with auto-play set to
                // true starts the service. The break leads to the code after the switch, which
                // also returns true.
                if (playlist!=null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
                        if (cacheService!=null) {
                            cacheService.startDownload(item2.uri, false, true);
                        }else{
                            Intent cacheIntent = new Intent("com.rendario.tyjfjy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.rendario.tyjfjy.extra.FROM_URI", item2.uri);
                            cacheIntent.putExtra("com.rendario.tyjfjy.extra.AUTOPLAY", true);
                            startService(cacheIntent);
                        }
                        break;
                    }
                }
                return true;
            case CONTEXT_MENU_CACHE_QUEUE:
                // The same as the case above, but with auto-play set to false, so the item is
                // queued rather than played on completion.
                if (playlist!=null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
                        if (cacheService!=null) {
                            cacheService.startDownload(item2.uri, false, false);
                        }else{
                            Intent cacheIntent = new Intent("com.rendario.tyjfjy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.rendario.tyjfjy.extra.FROM_URI", item2.uri);
                            cacheIntent.putExtra("com.rendario.tyjfjy.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            case CONTEXT_MENU_CACHE_CANCEL:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist!=null && cacheService!=null) {
                    AudioItem item2=playlist.getItem(index);
                    if (item2!=null) {
                        cacheService.cancelDownload(item2.uri);
                    }
                }
                return true;
            case CONTEXT_MENU_REMOVE_FROM_CACHE:
                if (playlist!=null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        // A bound cache service deletes the entry directly; otherwise a DELETE
                        // intent starts the service with the URI.
                        if (cacheService!=null) {
                            cacheService.deleteItem(item2.uri);
                        }else{
                            Intent cacheIntent = new Intent("com.rendario.tyjfjy.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.rendario.tyjfjy.extra.FROM_URI", item2.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            case CONTEXT_MENU_RESET_POSITION:
            {
                // If the track is the service's current track in this playlist, the player seeks
                // to 0 and the cached progress is reset as well. For any other track only the
                // cached progress is reset, which requires the cache service. The rows are redrawn
                // only when something was reset.
                boolean success=false;
                if (audioService!=null && playlist!=null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService!=null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        success = true;
                    } else if (cacheService!=null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        success = true;
                    }
                    if (success) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter!=null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_PLAY_NOW:
                // Both play entries start the chosen track, then leave the switch for the return
                // after it.
                playTrackAt(index);
                break;
            case CONTEXT_MENU_PAUSE:
            {
                // Pause and stop act only when the chosen row is the service's current track in
                // this playlist; for other rows the entry does nothing.
                if (audioService!=null && playlist!=null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                return true;
            }
            case CONTEXT_MENU_STOP:
            {
                if (audioService!=null && playlist!=null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }

        getEventName();
        getActivityTitleForAnalytics();

        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability is decided by the shared static checker with the key material.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onStop()
    {
        // onServiceConnected starts blinking again after the next bind if the player is still
        // paused.
        super.onStop();
        // The blinker is stopped here and started again by onServiceConnected after the next bind.
        stopBlinking();

        // Save the playlist unless the manager is already saving or expanding it
        if (playlistExpandable && !Audio293008_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistFile();

        // cancel(true) stops the sync loop at its next isCancelled check.
        if (cacheTask!=null) {
            cacheTask.cancel(true);
            cacheTask=null;
        }

        // serviceBinding is included so that a bind which has not yet connected is also released.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound=false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound=false;
        }

        // The receivers are unregistered and set to null, so the next onStart registers fresh
        // ones.
        if (audioReceiver!=null) {
            unregisterReceiver(audioReceiver);
            audioReceiver=null;
        }

        if (ringtoneReceiver!=null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver=null;
        }

        if (playlistReceiver!=null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver=null;
        }

        // These views are looked up again by setTrackTitle and bindSeekBar after a restart.
        titleView=null;
        seekBar=null;

        // This also clears refreshSpinning, so the spinner does not start again on its own when
        // the menu is recreated.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // A metadata lookup still running at destruction is cancelled, and its item is dropped.
        if (pendingTask!=null) {
            pendingTask.cancel(true);
            pendingTask=null;
        }
        trackItem=null;

        audioService = null;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The scroll row and the playlist state are stored on each pause, so refreshList can
        // scroll back to the row later.
        savePositionState();

        configRetained=false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Get the updated playlist if required
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audio293008_PlaylistManager.readStatus(this);
            if (status==PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }else if (status==PlaylistStatus.SAVED) {
                loadPlaylist(24*3600*1000);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configRetained=true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        // The item is written only while a fetch is under way. Its presence after recreation tells
        // onCreate that the dialog was showing.
        if (trackItem!=null)
            state.putParcelable("GettingTrackInfo", trackItem);

        state.putString("LastBad7Html", this.lastBadHtml);
        state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is captured only while the info dialog is up. Otherwise the key is not
        // written and onCreate reads its default of 0.
        if (this.showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", this.trackInfoAlbum);
        state.putString("TrackInfoArtist", this.trackInfoArtist);
        state.putString("TrackInfoYear", this.trackInfoYear);
        state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", refreshSpinning);

        state.putBoolean("NeedRefreshAction", needRefreshAction);

        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the shuffle and repeat submenu entries that match the saved preferences. For
        // example, a saved mode of ONE_TRACK checks repeat_mode_single, and OFF keeps the default
        // repeat_mode_off.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
            if (shuffleSubmenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                MenuItem mode = shuffleSubmenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mode != null) {
                    mode.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem mode = repeatSubmenu.findItem(resId);
                if (mode != null) {
                    mode.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so that onPrepareDialog can fill it
                // and onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Close the dialog
                                showingTrackInfo=false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo=false;
                            }
                        })
                        .create();

            case DIALOG_GET_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog, so the
                // next showDialog builds it again from scratch.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask!=null) {
                            pendingTask.cancel(true);
                            pendingTask=null;
                            trackItem=null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return dialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Fills the dialog only when showingTrackInfo is set. A missing title shows the
                // track_has_no_title string, and each other field hides its heading, divider and
                // text when empty.
                if (this.showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeader != null)
                            artistHeader.setVisibility(View.VISIBLE);
                        if (artistDivider != null)
                            artistDivider.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeader != null)
                            artistHeader.setVisibility(View.GONE);
                        if (artistDivider != null)
                            artistDivider.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeader != null)
                            albumHeader.setVisibility(View.VISIBLE);
                        if (albumDivider != null)
                            albumDivider.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeader != null)
                            albumHeader.setVisibility(View.GONE);
                        if (albumDivider != null)
                            albumDivider.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeader != null)
                            yearHeader.setVisibility(View.VISIBLE);
                        if (yearDivider != null)
                            yearDivider.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeader != null)
                            yearHeader.setVisibility(View.GONE);
                        if (yearDivider != null)
                            yearDivider.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeader != null)
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        if (shoutcastDivider != null)
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeader != null)
                            shoutcastHeader.setVisibility(View.GONE);
                        if (shoutcastDivider != null)
                            shoutcastDivider.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeader != null)
                            descriptionHeader.setVisibility(View.VISIBLE);
                        if (descriptionDivider != null)
                            descriptionDivider.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so that it runs after the dialog has laid out
                            // the new text; an earlier scroll would be clamped against the old
                            // content height.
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
                        if (descriptionHeader != null)
                            descriptionHeader.setVisibility(View.GONE);
                        if (descriptionDivider != null)
                            descriptionDivider.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                }
                break;
            case DIALOG_GET_TRACK_INFO:
                // The fetch starts here, so it runs every time this dialog is shown, including
                // after recreation. Without a trackItem, an "unable to get track info" message is
                // posted instead.
                AudioItem item = trackItem;
                if (item!=null) {
                    if (!item.type.isLiveStream()) {
                        trackItem=item;
                        Audio293008TrackInfoCallback callback = new Audio293008TrackInfoCallback(this, item);
                        // An asset path is built from the playlist folder and the item URI. For
                        // example, folder tracks and URI a.mp3 give tracks/a.mp3; an empty or null
                        // folder leaves the URI as it is.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            pendingTask = assetTask;
                            try {
                                // Get the asset file descriptor
                                String fileName=item.uri;
                                String path=playlist!=null ? playlist.folder : null;
                                if (path!=null && !"".equals(path))
                                    fileName=path+"/"+fileName;
                                AssetFileDescriptor descriptor = getAssets().openFd(fileName);
                                assetTask.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                pendingTask=null;
                                trackItem=null;
                                if (handler!=null)
                                    handler.post(new Audio293008ShowInfoTask(this, item));
                            }
                        }else{
                            // Other non-stream items are read through FileInfoTask using the item
                            // URI.
                            FileInfoTask fileTask = new FileInfoTask(callback);
                            pendingTask = fileTask;
                            fileTask.execute(new String[] {item.uri});
                        }
                    }else{
                        // For a live stream, the network lookup runs unless the URI equals
                        // lastBadHtml; in that case the dialog opens at once with empty metadata.
                        if (isDifferentHtml(item.uri)) {
                            trackItem=item;
                            Audio293008BadHtmlListener callback = new Audio293008BadHtmlListener(this, item);
                            StreamInfoTask pendingTask = new StreamInfoTask(callback);
                            this.pendingTask=pendingTask;
                            pendingTask.execute(new String[]{item.uri});
                        }else{
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                }else{
                    if (handler!=null)
                        handler.post(new Audio293008InfoErrorTask(this));
                }
                break;
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bodyColor, int titleColor)
    {
        // A body colour of -1 means the swatch supplied none, so the control bar keeps its
        // background. The title colour is applied in either case.
        if (bodyColor!=-1) {
            toolbarColor = bodyColor;
            LinearLayout buttons = (LinearLayout)findViewById(R.id.music_controls);
            if (buttons!=null) {
                buttons.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // pendingSoundType holds the track position here. When the first result is not granted,
        // nothing is set.
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, including unrelated codes that go to
        // the superclass.
        pendingRequestCode=-1;
        pendingSoundType =-1;
    }

    // REQUEST_WRITE_SETTINGS
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // On returning from the settings screen, the right to write settings is checked again. If
        // granted, the saved code and position continue to the storage permission step; if not,
        // the request is dropped.
        if (requestCode==REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode!=-1 && pendingSoundType !=-1)
                    setSoundWithPermission(pendingRequestCode, pendingSoundType);
            }else{
                pendingRequestCode=-1;
                pendingSoundType =-1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onItemClick(int index)
    {
        // A negative position is ignored.
        if (index<0)
            return;

        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    // Returns audio_event.
    private static String getEventName()
    {
        String eventName="Audio".toLowerCase()+"_event";

        return eventName;
    }

    // A named preferences file for the shuffle and repeat modes. savePositionState uses the
    // activity's own getPreferences file instead.
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.rendario.tyjfjy.AudioActivity", Context.MODE_PRIVATE);
    }

    // Reads the stored enum name, with OFF as the default. valueOf throws IllegalArgumentException
    // for an unknown name rather than returning null, so the fallbacks below apply only when prefs
    // is null: the playlist's mode, then the service's mode, then OFF.
    @SuppressWarnings("all")
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeat=null;
        SharedPreferences prefs=getPrefs();
        if (prefs!=null) {
            String repeatStr=prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeat= Playlist.RepeatMode.valueOf(repeatStr);
        }
        if (repeat==null) {
            if (playlist!=null)
                repeat=playlist.repeatMode;
            else if (audioService!=null)
                repeat=audioService.getRepeatMode();
            else
                repeat = Playlist.RepeatMode.OFF;
        }
        return repeat;
    }

    // Same pattern as getSavedRepeatMode, with SEQUENTIAL as the default and final fallback.
    @SuppressWarnings("all")
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffle=null;
        SharedPreferences prefs=getPrefs();
        if (prefs!=null) {
            String shuffleStr=prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffle= Playlist.ShuffleMode.valueOf(shuffleStr);
        }
        if (shuffle==null) {
            if (playlist!=null)
                shuffle=playlist.shuffleMode;
            else if (audioService!=null)
                shuffle=audioService.getShuffleMode();
            else
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffle;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton indicatorView=(ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorView!=null) {
            // SHUFFLE only tints the current drawable with themeColor; the other modes reset the
            // shuffle icon and tint it with accentColor.
            switch (mode){
                case SHUFFLE:
                    indicatorView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicatorView=(ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorView!=null) {
            // ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and OFF use the plain repeat
            // icon, active-tinted for ALL_TRACKS and accent-tinted for OFF.
            switch (mode){
                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    private void savePlaylistFile()
    {
        // Let the service handle it
        Intent saveIntent=new Intent("com.rendario.tyjfjy.Audio293008.PlaylistManager.action.SAVE", null, this, Audio293008_PlaylistManager.class);
        saveIntent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", "Audio293008_playlist.json");
        Audio293008_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private boolean isWifiOnlyDevice()
    {
        TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Returns true when there is no TelephonyManager or when the phone type is anything other
        // than PHONE_TYPE_NONE.
        return telManager==null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String getSoundTypeName(int type)
    {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id=R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id=R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id=R.string.alarm_sound;
                break;
            default:
                // Any type other than the three RingtoneManager sound types throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    private void startRefreshAnimation()
    {
        // Expands the refresh action view when the menu item exists; otherwise it records the
        // request in refreshSpinning for onCreateOptionsMenu.
        if (refreshItem!=null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning=false;
        }else{
            refreshSpinning=true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshItem!=null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning=false;
    }

    private void startBlinking()
    {
        if (blinker!=null)
            blinker.start();
    }

    private void stopBlinking()
    {
        // The blinker is stopped only once currentTimeView has been looked up, and the time is
        // made visible again so that it is not left hidden halfway through a blink.
        if (blinker!=null && currentTimeView!=null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar()
    {
        // The seek bar is looked up again if onStop cleared it.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void savePositionState()
    {
        if (layoutManager!=null) {
            // For example, if row 7 is the first fully visible row, listIndex becomes 7. When no
            // row is fully visible the call gives -1, which is stored as 0. The player state and
            // current track are added when a playlist exists.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position==-1) position=0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist!=null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean canWriteSettings()
    {
        boolean retVal=true;

        // Before Android 6.0 (API 23) there is no runtime check for writing settings, so the
        // method reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal=Settings.System.canWrite(this);
        }

        return retVal;
    }

    private boolean isCachedFile(String key)
    {
        // True only when the cache service is bound, the key is non-empty and the file at the
        // cache path for that key exists on disk.
        return cacheService!=null && key!=null && key.length()>0
                && new File(cacheService.getPath(key)).exists();
    }

    // Runs on a background thread and reads the activity's playlist and services through the
    // activity field, which must be set before execute. It returns whether any cache entry
    // changed, so that onPostExecute redraws the rows only when needed.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio293008 activity;

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean somethingChanged=false;

            if (activity.playlist!=null && activity.cacheService!=null) {
                boolean cacheEnabled=NetworkUtils.isCachingAllowed();
                boolean shouldDownload=NetworkUtils.isDownloadingAllowed();
                // First, update the state of the items we already have cache items for
                // If the file is missing, remove them.
                // If it was playing or streaming and the new state isn't the same, set it to stopped
                if (activity.audioService!=null) {
                    // When the service is playing another playlist, the current item is compared
                    // against AudioItem.empty() instead of a real item.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem currentInfo = isCurrentPlaylist ? activity.audioService.getCurrentItem(): AudioItem.empty();

                    final Playlist list = activity.playlist;
                    int items = list.size();
                    for (int i = 0; i < items && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentItem = item.matches(currentInfo);
                            if (activity.cacheService.contains(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                // An entry marked cached is unmarked when caching is not allowed
                                // or its file is gone.
                                if (cacheItem.cached && !(cacheEnabled && activity.isCachedFile(key))) {
                                    activity.cacheService.setSaved(key, false);
                                    somethingChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With downloading allowed, a QUEUED entry for a remote, non-live
                                // item starts downloading without auto-play.
                                if (shouldDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!(isCurrentPlaylist && isCurrentItem)) {
                                        activity.cacheService.setState(key, CacheItem.CacheState.STOPPED);
                                        somethingChanged = true;
                                    }
                                }
                            }
                            // The current track's entry takes the service's state: STREAMING or
                            // PLAYING while it plays, PAUSED while it is paused. It is left
                            // unchanged while stopped.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(key, CacheItem.CacheState.STREAMING);
                                        somethingChanged = true;
                                    }else{
                                        activity.cacheService.setState(key, CacheItem.CacheState.PLAYING);
                                        somethingChanged = true;
                                    }
                                }else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(key, CacheItem.CacheState.PAUSED);
                                    somethingChanged = true;
                                }
                            }
                        }
                    }
                }else{
                    // Without the audio service, only the cached-file check is applied to each
                    // item.
                    final Playlist list = activity.playlist;
                    int items = list.size();
                    for (int i = 0; i < items && !isCancelled(); i++) {
                        AudioItem item=list.getItem(i);
                        if (item!=null) {
                            String key = item.uri;
                            if (activity.cacheService.contains(key)) {
                                CacheItem item2 = activity.cacheService.getItem(key);
                                if (item2.cached && !(cacheEnabled && activity.isCachedFile(key))) {
                                    activity.cacheService.setSaved(key, false);
                                    somethingChanged = true;
                                }
                            }
                        }
                    }
                }
            }else if (activity.playlist!=null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(somethingChanged);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean)
        {
            // A cancelled pass does not touch the views, since onStop may already have run.
            if (!isCancelled()) {
                if (aBoolean && activity.recyclerView!=null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter!=null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String toast)
    {
        // The local playlist is reshuffled when SHUFFLE is chosen. The service's list is
        // reshuffled only when it does not already have the local list's order, so that when both
        // refer to the same object it is not shuffled a second time. The mode is then saved to
        // preferences and the toast is shown if the text is non-empty.
        if (playlist!=null) {
            playlist.shuffleMode=mode;
            if (playlist.shuffleMode== Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist svcPlaylist=null;
        if (audioService!=null)
            svcPlaylist=audioService.getPlaylist();
        if (svcPlaylist!=null) {
            svcPlaylist.shuffleMode=mode;
            if (svcPlaylist.shuffleMode==Playlist.ShuffleMode.SHUFFLE) {
                if (playlist==null || !svcPlaylist.hasSameOrder(playlist))
                    svcPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs=getPrefs();
        if (prefs!=null) {
            SharedPreferences.Editor editor=prefs.edit();
            if (editor!=null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toast!=null && toast.length()>0) {
            showToast(toast);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The repeat mode goes to the service, the local playlist, the indicator and preferences,
        // so later getSavedRepeatMode calls return it.
        if (audioService!=null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist!=null)
            playlist.repeatMode=mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs=getPrefs();
        if (prefs!=null) {
            SharedPreferences.Editor editor=prefs.edit();
            if (editor!=null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message!=null && message.length()>0) {
            showToast(message);
        }
    }

    private void showToast(String message)
    {
        if (message!=null && message.length()>0) {
            // A single Toast is created lazily and reused, with its text replaced on each call.
            if (toast==null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast!=null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setSoundWithPermission(int requestCode, int type)
    {
        // The code and position are stored first because the rationale dialog and the permission
        // callback finish the request later.
        this.pendingRequestCode=requestCode;
        this.pendingSoundType =type;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android suggests a rationale, a confirm dialog explains the request; OK asks
            // for the permission with the stored code, and cancel or dismissal clears the request.
            // Without a rationale the permission is requested directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio293008.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }else{
            // With storage permission already granted, the track is set at once for the type that
            // matches the request code, and the pending request is cleared.
            switch (requestCode) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode=-1;
            pendingSoundType =-1;
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int type)
    {
        this.pendingRequestCode=requestCode;
        this.pendingSoundType =type;

        // OK opens the system screen for writing settings for this package, and the result comes
        // back through onActivityResult with REQUEST_WRITE_SETTINGS. Cancel or dismissal drops the
        // pending request.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.rendario.tyjfjy"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Playing counts only when the service is playing this playlist, so another playlist's
        // playback still shows the play button.
        playing=playing && isPlayingCurrentPlaylist();

        if (playButton==null)
            playButton=(ImageButton)findViewById(R.id.play);
        if (playButton!=null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton==null)
            pauseButton=(ImageButton)findViewById(R.id.pause);
        if (pauseButton!=null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void syncServicePlaylist(Playlist playlist)
    {
        if (audioService!=null && playlist!=null) {
            final Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                // If the service's list no longer matches this one but is the same playlist, the
                // current track is carried over. The track is found first by item, then by URI,
                // and set as current when the index is valid. A different playlist leaves the
                // service untouched and returns early. Otherwise the player state is copied and
                // the list is handed to the service with start position 0.
                Playlist.syncState();
                if (!svcPlaylist.matches(this.playlist)) {
                    if (svcPlaylist.isSameAs(playlist)) {
                        // Preserve the current track if we're playing
                        int index = svcPlaylist.getCurrentIndex();
                        if (index==-1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                            AudioItem item = audioService.getCurrentItem();
                            index = item!=null ? playlist.indexOf(item) : -1;
                            if (index==-1 && item!=null)
                                index=playlist.indexOfUri(item.uri);
                        }
                        if (playlist.isValidIndex(index)) {
                            playlist.setCurrentIndex(index);
                        }
                    } else {
                        return;
                    }
                }
                playlist.playerState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    private void applyThemeColors(int textColor)
    {
        // A textColor of -1 means the contrast colour of the toolbar theme is used. accentColor
        // starts equal to themeColor and becomes the theme's inactive variant when a toolbar theme
        // exists.
        if (textColor==-1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                themeColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, themeResId));
            }
        }else{
            themeColor = textColor;
        }

        accentColor=themeColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, themeResId), themeColor);
        }

        ImageView play=(ImageView)findViewById(R.id.play);
        if (play!=null)
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        ImageView pause=(ImageView)findViewById(R.id.pause);
        if (pause!=null)
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView title=(TextView)findViewById(R.id.track_title);
        if (title!=null) title.setTextColor(themeColor);
        TextView time=(TextView)findViewById(R.id.time_current);
        if (time!=null) time.setTextColor(themeColor);

        ImageView backward=(ImageView)findViewById(R.id.prev);
        if (backward!=null)
            backward.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        ImageView forward=(ImageView)findViewById(R.id.next);
        if (forward!=null)
            forward.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle=(ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle!=null) {
            shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat=(ImageView)findViewById(R.id.indicator_repeat);
        if (repeat!=null) {
            repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        title=(TextView)findViewById(R.id.time_total);
        if (title!=null) title.setTextColor(themeColor);
    }

    private void expandPlaylist()
    {
        // Sets an empty placeholder list built from the same path and saved modes as current, then
        // asks the manager to fill it from the four resource arrays and save it to
        // Audio293008_playlist.json afterwards. The spinner runs until an expanded or
        // expansion-error broadcast stops it.
        Intent expandIntent=new Intent("com.rendario.tyjfjy.Audio293008.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio293008_PlaylistManager.class);
        Playlist.PlaylistExpander expander=new Playlist.PlaylistExpander(this);
        expander.path = "Audio293008/playlist_775145_703316_293008";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio293008_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILES_RES_ID", R.array.Audio293008_track_files);
        expandIntent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio293008_track_titles);
        expandIntent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio293008_track_descriptions);
        expandIntent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio293008_track_types);
        expandIntent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", "Audio293008_playlist.json");
        expandIntent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    private void refreshList()
    {
        if (recyclerView==null)
            return;

        // The adapter is created on the first call and updated with the new list after that.
        if (recyclerView.getAdapter()==null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio293008));
        }else{
            PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
            if (adapter!=null)
                adapter.setPlaylist(playlist);
        }

        // A new list brings the cache in line with it once the cache service is bound.
        if (cacheService!=null) {
            cacheTask=new CacheSyncTask();
            cacheTask.activity=this;
            cacheTask.execute();
        }

        // Scrolls back to the row stored by savePositionState, defaulting to 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs!=null) {
            int index=prefs.getInt("listIndex", 0);
            if (layoutManager!=null)
                layoutManager.scrollToPosition(index);
        }

        // A pending refresh starts track 0 when the service is stopped, or when it is paused on a
        // different playlist. In either case the flag is cleared.
        if (pendingRefresh && playlist!=null && audioService!=null)
        {
            boolean match = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !match))
                playTrackAt(0);

            pendingRefresh=false;
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        return audioService!=null && playlist!=null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void playTrackAt(int index)
    {
        // The current index is set before the adapter is read, and the track is played only when
        // the adapter returns an item and the service is connected.
        if (playlist!=null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item=adapter!=null ? (AudioItem)adapter.getItem(index) : null;
        if (item!=null && audioService!=null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition=0;
            audioService.setAutoPlay(false);
            Intent serviceIntent=new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            serviceIntent.putExtra("com.rendario.tyjfjy.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Clearing titleView makes bindSeekBar take the title again from the service's
            // now-playing text.
            titleView = null;
            // If the service is not bound, the same play intent is used to bind, and
            // onServiceConnected then sets up the seek bar.
            if (!serviceBound) {
                serviceBinding=true;
                bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            }else{
                bindSeekBar();
            }
        }
    }

    private void bindSeekBar()
    {
        // The seek bar is enabled only while the service is playing this playlist. Its maximum is
        // the service's duration, and user drags seek the player. Ticking starts only if the
        // service is already playing.
        seekBar=(SeekBar)findViewById(R.id.seekbar);
        if (seekBar!=null) {
            if (audioService!=null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }else{
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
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
                updatePlayPauseButtons(audioService.isPlaying());
            }else{
                seekBar.setEnabled(false);
            }
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the view cannot be found, so the title survives
        // recreation.
        statusText = title;

        if (titleView==null)
            titleView=(TextView)findViewById(R.id.track_title);
        if (titleView!=null)
            titleView.setText(title);
    }

    private void loadPlaylist(long expirationAge)
    {
        // Asks the manager to load Audio293008_playlist.json if it is not older than the given age
        // in milliseconds. The outcome arrives as a loaded or not-loaded broadcast.
        Intent loadIntent=new Intent("com.rendario.tyjfjy.Audio293008.PlaylistManager.action.LOAD", null, this, Audio293008_PlaylistManager.class);
        loadIntent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", "Audio293008_playlist.json");
        loadIntent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationAge);
        startService(loadIntent);
    }

    private void setCurrentTimeText(String time)
    {
        if (currentTimeView==null)
            currentTimeView=(TextView)findViewById(R.id.time_current);
        if (currentTimeView!=null)
            currentTimeView.setText(time);
    }

    private void setTotalTimeText(String time)
    {
        if (totalTimeView==null)
            totalTimeView=(TextView)findViewById(R.id.time_total);
        if (totalTimeView!=null)
            totalTimeView.setText(time);
    }

    private void setAsSound(int requestCode, int type)
    {
        // Requires mounted external storage; otherwise a toast names the sound type. requestCode
        // here is the playlist position, looked up only when it is a valid index.
        String cardState=Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(cardState)) {
            String description=getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, description, Toast.LENGTH_LONG).show();
        }else{
            if (playlist!=null) {
                AudioItem item=null;
                if (playlist.isValidIndex(requestCode)) {
                    item=playlist.getItem(requestCode);
                }
                if (item!=null) {
                    // Live streams cannot be set as a sound. A ringtone is refused with a Wi-Fi
                    // message when isWifiOnlyDevice returns false.
                    if (item.type.isLiveStream()) {
                        String description=getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, description, Toast.LENGTH_LONG).show();
                    }else if (!isWifiOnlyDevice() && type==RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }else{
                        // SetRingtoneService receives the item, the playlist folder and the
                        // RingtoneManager type; SetRingtoneReceiver gets its result.
                        Intent saveIntent=new Intent(this, SetRingtoneService.class);
                        saveIntent.putExtra("com.rendario.tyjfjy.SetRingtoneService.AUDIO_ITEM", item);
                        saveIntent.putExtra("com.rendario.tyjfjy.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        saveIntent.putExtra("com.rendario.tyjfjy.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(saveIntent);
                    }
                }else{
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }else{
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share one click listener, which tells them apart by the which value;
        // dismissing without a button goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void setTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        String shoutcast;
        // With metadata, the title gets two line breaks followed by the song title. For example,
        // item News with song Live hour gives News, a blank line, then Live hour. The shoutcast
        // block lists status, listeners, peak, maximum and bitrate, one per line. Artist, album
        // and year are cleared in every case.
        if (metadata!=null && metadata!=StreamMetadata.empty()) {
            String lineSeparator=System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length()>0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        }else{
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        // Fetch state is cleared at once, and the dialog swap is posted to the handler, so the
        // progress dialog is removed and the info dialog shown on the handler's thread.
        pendingTask = null;
        trackItem = null;
        if (handler!=null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    private boolean isDifferentHtml(String html)
    {
        // True for any non-null string that differs from lastBadHtml, including when lastBadHtml
        // is null.
        return html!=null && !html.equals(lastBadHtml);
    }

    private String describeTrack(AudioItem item)
    {
        String description="";
        // For example, title Song, album A, artist B and an empty year give Song (A, B). A remote
        // item adds a space and its URI. An item with no title uses its URI, and a null item gives
        // an empty description. The result is wrapped in the listening_to string.
        if (item!=null) {
            String trackTitle = item.title;
            if (trackTitle!=null && trackTitle.length()>0) {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;
                boolean hasAlbum = trackAlbum!=null && trackAlbum.length()>0,
                        hasArtist = trackArtist!=null && trackArtist.length()>0,
                        hasYear = trackYear!=null && trackYear.length()>0;

                String trackTitleString = trackTitle;
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitleString += " (";
                    if (hasAlbum) {
                        trackTitleString += trackAlbum;
                        if (hasArtist) {
                            trackTitleString += ", " + trackArtist;
                        }
                        if (hasYear) {
                            trackTitleString += ", " + trackYear;
                        }
                    }else if (hasArtist) {
                        trackTitleString += trackArtist;
                        if (hasYear) {
                            trackTitleString += ", " + trackYear;
                        }
                    }else if (hasYear) {
                        trackTitleString += trackYear;
                    }
                    trackTitleString += ")";
                }

                description = item.isRemote()
                        ? (trackTitleString.length() > 0 ? trackTitleString + " " : trackTitleString) + item.uri
                        : trackTitleString;
            }else if (item.uri!=null && item.uri.length()>0){
                description = item.uri;
            }
        }

        return getString(R.string.listening_to, description);
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action=intent.getAction();

            // Broadcasts are ignored unless the service is playing this playlist, so another
            // list's playback does not change these controls.
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.rendario.tyjfjy.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.rendario.tyjfjy.extra.STATE");
                intent.getIntExtra("com.rendario.tyjfjy.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name.
                switch (AudioService.PlayerState.valueOf(state)){
                    case Preparing:
                        if (audioService!=null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        // Update the seekbar
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Re-bind to the new stream
                        bindSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Stopped resets the seek bar and clears a shown track title, but leaves the
                    // no_track placeholder in place.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                }

                // The rows are redrawn after each state change so their play markers follow the
                // service.
                RecyclerView.Adapter adapter=recyclerView.getAdapter();
                if (adapter!=null)
                    adapter.notifyDataSetChanged();
            }else if ("com.rendario.tyjfjy.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar!=null) {
                    int progress = intent.getIntExtra("com.rendario.tyjfjy.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }else if ("com.rendario.tyjfjy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText=intent.getStringExtra("com.rendario.tyjfjy.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While the player is stopped, a real
                // title is replaced by an empty string if the current title is not the
                // placeholder.
                if (nowPlayingText==null || nowPlayingText.length()==0) {
                    nowPlayingText=getString(R.string.no_track);
                }else if (audioService!=null && audioService.getState()== AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText="";
                }
                setTrackTitle(nowPlayingText);
            }else if ("com.rendario.tyjfjy.broadcast.TRACK_CHANGED".equals(action)) {

            }else if ("com.rendario.tyjfjy.broadcast.ERROR".equals(action)){
                String message=intent.getStringExtra("com.rendario.tyjfjy.extra.ERROR_MESSAGE");
                if (message!=null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action=intent.getAction();
            if ("com.rendario.tyjfjy.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }else if ("com.rendario.tyjfjy.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action=intent.getAction();
            if ("com.rendario.tyjfjy.Audio293008.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new playlist to the service only if it has none or is playing this one
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // updateService is computed before playlist is replaced, so the comparison is made
                // against the previous playlist. The loaded list takes the saved modes, is synced
                // to the service, shown and saved again.
                Playlist.RepeatMode repeatMode=getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode=getSavedShuffleMode();
                Playlist loadedPlaylist=Audio293008_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist!=null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylistFile();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    bindSeekBar();
                    // A paused service playing this playlist gets the blinking time.
                    if (audioService!=null && isPlayingCurrentPlaylist()
                            && audioService.getState()==AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            }else if ("com.rendario.tyjfjy.Audio293008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the saved file could not be loaded, the list is rebuilt from the resource
                // arrays.
                expandPlaylist();
            }else if ("com.rendario.tyjfjy.Audio293008.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled as for a loaded playlist, except that no save is requested here because
                // the expand intent asked the manager to save after expanding.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode=getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode=getSavedShuffleMode();
                Playlist loadedPlaylist=Audio293008_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist!=null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops whether or not an expanded list was available.
                stopRefreshAnimation();
            }else if ("com.rendario.tyjfjy.Audio293008.PlaylistManager.broadcast.ERROR".equals(action)) {
                String lastError = intent.getStringExtra("com.rendario.tyjfjy.PlaylistManager.extra.STATUS");
                if (lastError!=null) {
                    // valueOf throws on an unknown status. Only an expansion error stops the
                    // spinner; loading and saving errors are ignored.
                    PlaylistStatus status=PlaylistStatus.valueOf(lastError);
                    switch (status){
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                    }

                }
            }
        }
    }
}
