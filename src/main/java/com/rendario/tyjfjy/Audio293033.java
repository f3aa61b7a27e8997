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
import android.text.format.DateUtils;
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
import java.lang.ref.WeakReference;

/**
 * Lists a playlist of tracks with a play/pause/seek ribbon. It binds to AudioService between
 * onStart and onStop, follows its broadcasts, and offers ringtone, notification, alarm, share and
 * track info actions per row.
 */
public class Audio293033 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /////////////////
  // Constants
  
  /** Indicates that the track info dialog is being shown */
  private static final int DIALOG_TRACK_INFO = 2;
  
  /** Indicates that a fetching track info dialog is being shown */
  private static final int DIALOG_GETTING_TRACK_INFO = 3;
  
  /**
   * Request code for the write-settings screen, which returns through onActivityResult; permission
   * requests 1 to 3 return through onRequestPermissionsResult.
   */
  final static private int REQUEST_WRITE_SETTINGS = 50;

  /** Context menu groups */
  private static final int CTX_SUBMENU_RINGTONE = 1;
  /**
   * The group id picks the action and the item id carries the playlist position, so every group
   * value must stay distinct.
   */
  private static final int CTX_SUBMENU_NOTIFICATION = 2;
  private static final int CTX_SUBMENU_ALARM = 3;
  private static final int CTX_SUBMENU_SHARE = 4;
  /**
   * buildContextMenu adds only the ringtone, notification, alarm, share and display groups; the
   * rest are handled in onContextItemSelected.
   */
  private static final int CTX_SUBMENU_DISPLAY = 6;
  private static final int CTX_SUBMENU_DOWNLOAD_AND_PLAY = 11;
  private static final int CTX_SUBMENU_DOWNLOAD = 12;
  private static final int CTX_SUBMENU_CANCEL = 13;
  private static final int CTX_SUBMENU_PLAY = 14;
  private static final int CTX_SUBMENU_PLAY_ALT = 15;
  private static final int CTX_SUBMENU_PAUSE = 16;
  private static final int CTX_SUBMENU_STOP = 17;
  private static final int CTX_SUBMENU_RESTART = 18;
  private static final int CTX_SUBMENU_UNDOWNLOAD = 19;
    
  /////////////////
  // Members

  private static boolean indeterminate = true;

  /** Checks whether the parent activity can be reached */
  private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
  
  /** The toolbar background color of the current parent activity */
  private int toolbarColor;
  
  /** The app label named by the share text when there is no track */
  int appLabelId = -1;
  
  /** The request code used when we have to get a runtime permission */
  private int requestCode = -1;

  /** The item requested when we have to get a runtime permission **/
  private int requestItem = -1;

  /** The type of playback capability */
  private PlayerType playerType = PlayerType.STREAM;

  /** Toast for ensuring only one message at a time */
  private Toast toast = null;

  // The default foreground color for the toolbar
  private int defaultColor = -1 ^ 0x20000000;
  
  // The color used for an inactive drawable
  private int activeColor = -1 ^ 0x20000000;

  /** The text view showing the title on the music controls ribbon */
  private TextView titleView;

  /** The SeekBar shown when a track is playing */
  private SeekBar seekBar;

  /** Whether we are bound to the audio service */
  private boolean serviceBound = false;
  
  /** Whether we are in the process of binding to the service */
  private boolean serviceBinding = false;
  
  /** The audio service (set when serviceBound is true) */
  private AudioService audioService;
  
  /** The receiver to update the notification text view */
  private AudioServiceReceiver audioReceiver;
 
  /** Whether we are bound to the audio cache service */
  private boolean cacheBound;

  /** Whether a bind to the audio cache service is held */
  private boolean cacheBinding;
      
  /** Audio cache manager service (set when cacheBound is true) */
  private AudioCacheService cacheService;
  
  /** The receiver to handle ringtone setting finish */
  private SetRingtoneReceiver ringtoneReceiver;
  
  /** The receiver to handle playlist status updates */
  private PlaylistManagerReceiver playlistReceiver;
  
  /** The TextView showing the current time */
  private TextView currentTimeView;
  
  /** The TextView showing the total track time */
  private TextView totalTimeView;
  
  /** The asynchronous task to update the cache states */
  private PlaylistCacheTask cacheTask;
  
  /** The view used to show the track's metadata */
  private View trackInfoView;
  
  /** The currently selected scroll Y position */
  int trackInfoScrollY;
  
  /** The current title to show in the track info dialog */
  String trackInfoTitle;
  
  /** The current album to show in the track info dialog */
  String trackInfoAlbum;
  
  /** The current artist to show in the track info dialog */
  String trackInfoArtist;
  
  /** The current year to show in the track info dialog */
  String trackInfoYear;
  
  /** The current shoutcast to show in the track info dialog */
  String trackInfoShoutcast;
  
  /** The current description to show in the track info dialog */
  String trackInfoDescription;
  
  /** The item whose track info is being fetched */
  AudioItem pendingItem;
  
  /** The task that is fetching the track info */
  PendingTask infoTask;
  
  /** The last stream URL whose metadata could not be fetched */
  volatile String lastBadHtml;
 
  /** Whether the playlist can be expanded */
  private boolean playlistExpandable;
  
  /** Whether to start playback once the playlist is ready */
  private boolean refreshPending;

  /** Whether the configuration was retained */
  private boolean configRetained;
          
  /** The RecyclerView that shows the list of tracks */
  protected RecyclerView recyclerView;
    
  /** The LayoutManager to handle scrolling the RecyclerView */
  protected LinearLayoutManager layoutManager;
  
  /** The "Refresh" ActionBar item */
  private MenuItem refreshMenuItem;
  
  /** Whether to rotate the refresh icon */
  private boolean progressActive;
    
  /** Whether the refresh action is shown */
  private boolean needRefresh;
  
  /** Whether the track info dialog is being displayed */
  boolean showingTrackInfo;

  /** The playlist to use */
  private Playlist playlist;

  /** Cleared when the cache service disconnects */
  private AudioLoadTask cacheLoader;
  
  /** The string shown in the text view; this can be a preparing message */
  private String statusText;
      
  /** Specifies enabling the ringtone context menu item */
  private boolean ringtoneEnabled = true;
  
  /** Specifies enabling the notification context menu item */
  private boolean notificationEnabled = true;
  
  /** Specifies enabling the alarm context menu item */
  private boolean alarmEnabled = true;
  
  /** Specifies enabling the share context menu item  */
  private boolean shareEnabled = true;
  
  /** Specifies enabling the share menu item  */
  private boolean shareMenuEnabled = true;

  /** Whether the blinker text view is visible */
  private boolean blinkVisible = false;
  
  /** The ImageButton to use as the play button */
  private ImageButton playButton;

  /** The ImageButton to use as the pause button */
  private ImageButton pauseButton;
  
  /** The Handler used to post Runnable jobs */
  private final Handler handler = new Handler();

  /** The last display rotation */
  private int displayRotation = -1;

  /**
   * Connection to the application player service.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      // The cast works only when the service runs in this process, where the binder object itself
      // is handed back.
      audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
      Audio293033.this.serviceBound = true;
      // audioService must be set before this call, because updateSeekBar reads it.
      Audio293033.this.updateSeekBar();

      // If the service was already paused when we connect, resume blinking so the paused state
      // shows.
      if (audioService.getState() == AudioService.PlayerState.Paused)
        Audio293033.this.startBlinking();

      // Set the playlist
      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        // If the service holds the same playlist, adopt its instance so the list shows the
        // service's current index and order. A null or empty service playlist is replaced by ours
        // instead.
        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          // Ensure that the playlists are the same
          if (playlist.isSameAs(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // Reload the adapter
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(servicePlaylist);
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        }
        
        // If a refresh is pending, play the first track
        if (refreshPending)
        {
          // Consumed once, so a later reconnect does not restart the first track.
          playTrack(0);
          refreshPending = false;
        }
      }
      
      // Update the indicators
      Audio293033.this.updateModeIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      Audio293033.this.serviceBound = false;
    }
  };
  
  /**
   * Connection to the audio cache service.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
      // Opening the cache file right after binding; the flag and loader are cleared again on
      // disconnect.
      Audio293033.this.cacheBound = true;
      cacheService.requestItem("Audio293033_cache.dat");
      cacheTask = new PlaylistCacheTask();
      cacheTask.activity = Audio293033.this;
      cacheTask.execute();
    }
         
    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      Audio293033.this.cacheBound = false;
      Audio293033.this.cacheLoader = null;
    }
  };

  /**
   * Blinks the view that contains the current time.
   */
  private Blinker blinker = new Blinker(new Runnable()
  {
    @Override
    public void run()
    {
      if (currentTimeView != null)
      {
        // Each tick flips visibility, so the time shows on every other tick while paused.
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * The Runnable used to update the progress bar while playing.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      // Ensure a service is available
      if (audioService != null)
      {
        if (Audio293033.this.seekBar != null)
        {
          // A progress of -1 means no position yet. The SeekBar clamps it into its range, and the
          // label reads "0:00".
          int progress = audioService.getCurrentPosition();
          if (progress != -1)
          {
            Audio293033.this.seekBar.setProgress(progress);
            setCurrentTime(TimeFormatter.format(progress));
          }
          else
          {
            Audio293033.this.seekBar.setProgress(progress);
            setCurrentTime("0:00");
          }
    
          // Rerun the updater if we are playing
          if (audioService.isPlaying()) Audio293033.this.seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };
  
  /////////////////
  // Overridden methods
    
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio293033_activity_title);

    // Inflate the music controls
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID keeps the id declared in the inflated layout instead of replacing it with the
      // stub's.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) stub.setVisibility(View.GONE);
    }

    // Listen to the control buttons
    if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null) playButton.setOnClickListener(this);
    if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);
    ImageButton button = (ImageButton)findViewById(R.id.prev);
    if (button != null) button.setOnClickListener(this);
    button = (ImageButton)findViewById(R.id.next);
    if (button != null) button.setOnClickListener(this);
    button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) button.setOnClickListener(this);
    button = (ImageButton)findViewById(R.id.indicator_repeat);
    if (button != null) button.setOnClickListener(this);

    // Set up the list
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // -1 marks the app label as not yet resolved.
    if (appLabelId == -1) appLabelId = ColorUtils.getAppLabelId(this);

    // Restore the saved state
    boolean showingInfo;
    if (savedInstanceState != null)
    {
      showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = showingInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      // A fetch that was in progress counts as an open info dialog.
      if (pendingItem != null) showingInfo = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) setTrackTitle(statusText);
      progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
      showingInfo = false;
    // Starts cleared on every create; it is not part of the saved state.
    refreshPending = false;

    // Load or build the playlist
    if (!Audio293033_PlaylistManager.isLoading(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio293033_track_types, R.array.Audio293033_track_files);
      if (playlistExpandable)
      {
        needRefresh = true;
        // One day is 86,400,000 ms; when an info dialog is open or pending, 0 is passed instead.
        loadPlaylist(!showingTrackInfo && !showingInfo ? DateUtils.DAY_IN_MILLIS : 0L);
      }
      else
      {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // The same storage key is used in expandPlaylist; both must agree.
        builder.path = "Audio293033/playlist_775145_703316_293033";
        Playlist.PlaylistExpander loaded = builder.fromResources(this, R.array.Audio293033_track_files,
                                                        R.array.Audio293033_track_titles,
                                                        R.array.Audio293033_track_descriptions,
                                                        R.array.Audio293033_track_types);
        loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
        loaded.shuffleMode = getShuffleMode();
        loaded.repeatMode = getRepeatMode();
        loaded.ownerClassName = getClass().getName();
        playlist = loaded.build();
        refreshList();
      }
    }
    else
    {
      if (savedInstanceState == null)
        needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio293033_track_types, R.array.Audio293033_track_files);
      // Starts the refresh spin now, or defers it until the menu exists.
      if (Audio293033_PlaylistManager.isExpanding(this)) updateRefreshItem();
    }

    // Volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) displayRotation = display.getRotation();
    applyTheme(-1);
  }
  
  @Override
  protected String getActivityTitleForAnalytics() { return getString(R.string.Audio293033_activity_title); }

  @Override
  protected String getActivityTypeForAnalytics() { return "Audio"; }

  @Override
  protected boolean getHandleCustomWindowColor() { return false; }

  @Override
  public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

  @Override
  protected boolean isDetailActivity() { return false; }

  @Override
  protected boolean isParentReachable() { return helper.isReachable(this, "material"); }

  @Override
  protected boolean isToolbarEnabled() { return true; }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * A class to receive broadcasts about changes in the audio service
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      
      // If our playlist is not the one that is playing, ignore
      if (!Audio293033.this.isPlayingThisPlaylist()) return;
      
      if ("com.rendario.tyjfjy.broadcast.STATE_CHANGED".equals(action))
      {
        final String stateName = intent.getStringExtra("com.rendario.tyjfjy.extra.STATE");
        intent.getIntExtra("com.rendario.tyjfjy.extra.PLAYER_TYPE", 0);
        // The STATE extra must hold a PlayerState name; valueOf throws IllegalArgumentException
        // otherwise.
        AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);
        
        // Process the new state
        switch (playerState)
        {
        case Preparing :
          if (audioService != null) Audio293033.this.setTrackTitle(audioService.getNowPlayingText());
          Audio293033.this.updatePlayButtons(true);
          Audio293033.this.stopBlinking();
          
          // Reset the progress bar
          if (seekBar != null) seekBar.setProgress(0);
          Audio293033.this.setCurrentTime("0:00");
          break;
        case Playing :
          Audio293033.this.updateSeekBar();
          Audio293033.this.updatePlayButtons(true);
          Audio293033.this.stopBlinking();
          break;
        case Paused :
          Audio293033.this.updatePlayButtons(false);
          Audio293033.this.startBlinking();
          break;
        case Stopped :
          Audio293033.this.resetSeekBar();
          Audio293033.this.updatePlayButtons(false);
          Audio293033.this.stopBlinking();
    
          // On stop the title is blanked, unless it is showing the no_track message.
          if (Audio293033.this.statusText != null &&
              !Audio293033.this.statusText.equals(Audio293033.this.getString(R.string.no_track)))
            Audio293033.this.setTrackTitle("");
          break;
        default :
          break;
        }
        
        // Ensure the adapter is up to date
        RecyclerView.Adapter adapter = Audio293033.this.recyclerView.getAdapter();
        // Rows show the playing state, so they are redrawn on every state change.
        if (adapter != null) adapter.notifyDataSetChanged();
      }
      else if ("com.rendario.tyjfjy.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Audio293033.this.seekBar != null)
        {
          int position = intent.getIntExtra("com.rendario.tyjfjy.extra.SEEK_POSITION", 0);
          Audio293033.this.seekBar.setProgress(position);
          Audio293033.this.setCurrentTime(TimeFormatter.format(position));
        }
      }
      else if ("com.rendario.tyjfjy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.rendario.tyjfjy.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the no_track message. Any other text is blanked while the service is
        // stopped, unless no_track is showing.
        if (text == null || text.length() == 0) text = Audio293033.this.getString(R.string.no_track);
        else
        {
          // If we are stopped, don't change the text
          if (audioService != null &&
              audioService.getState() == AudioService.PlayerState.Stopped &&
              Audio293033.this.statusText != null &&
              !Audio293033.this.statusText.equals(Audio293033.this.getString(R.string.no_track)))
            text = "";
        }
        
        // Set the title text
        Audio293033.this.setTrackTitle(text);
      }
      else if (!"com.rendario.tyjfjy.broadcast.TRACK_CHANGED".equals(action) &&
               "com.rendario.tyjfjy.broadcast.ERROR".equals(action))
      {
        String errorMsg = intent.getStringExtra("com.rendario.tyjfjy.extra.ERROR_MESSAGE");
        // Only a non-null message replaces the title.
        if (errorMsg != null) Audio293033.this.setTrackTitle(errorMsg);
      }
    }
  }

  /**
   * A class to receive broadcasts about changes in cache updates
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }
  
  /**
   * A class to receive broadcasts about ringtone settings
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      
      if ("com.rendario.tyjfjy.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if ("com.rendario.tyjfjy.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }

  /**
   * A class to receive broadcasts about the state of the PlaylistManager service
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.rendario.tyjfjy.Audio293033.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        boolean loadItems = true;
        // Decided against the old playlist, before it is replaced: with no service, or with the
        // service holding a different playlist, that playback is not replaced below.
        if (audioService == null ||
            audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
          loadItems = false;
        // The modes are read before the playlist field is replaced, so any fallback inside
        // getRepeatMode/getShuffleMode sees the old playlist. Its settings are then carried over
        // to the new one.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // Null means the manager produced nothing, and the current playlist stays.
        Playlist newPlaylist = Audio293033_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateModeIndicators();
   
          // Save the playlist again
          savePlaylist();
   
          if (loadItems)
          {
            // Reload the playlist for the service
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          
          // Ensure the seek bar is correct
          updateSeekBar();

          if (audioService != null && Audio293033.this.isPlayingThisPlaylist() &&
              audioService.getState() == AudioService.PlayerState.Paused)
            Audio293033.this.startBlinking();
        }
      }
      else if ("com.rendario.tyjfjy.Audio293033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No stored copy could be loaded, so the list is built by expanding the resources.
        Audio293033.this.expandPlaylist();
      }
      else if ("com.rendario.tyjfjy.Audio293033.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean loadItems = true;
        if (audioService == null ||
            audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
          loadItems = false;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio293033_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // No save here: the expand request already asked for SAVE_AFTER_EXPANDING.
          syncServicePlaylist(playlist);
          refreshList();
          updateModeIndicators();
     
          if (loadItems)
          {
            // Reload the playlist for the service
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        
        // The spinner stops even when no playlist came back.
        Audio293033.this.stopRefreshIndicator();
      }
      else if ("com.rendario.tyjfjy.Audio293033.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
        // Ignore
      }
      else if ("com.rendario.tyjfjy.Audio293033.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // Get the status indicator
        String statusStr = intent.getStringExtra("com.rendario.tyjfjy.PlaylistManager.extra.STATUS");
        if (statusStr != null)
        {
          // valueOf throws if STATUS is not a PlaylistStatus name.
          PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
          switch (status)
          {
          case ERROR_LOADING :
          case ERROR_SAVING :
            break;
          // Only an expansion error stops the spinner; load and save errors leave the screen
          // unchanged.
          case ERROR_EXPANDING :
            Audio293033.this.stopRefreshIndicator();
            break;
          default :
            break;
          }
        }
      }
    }
  }
  
  /**
   * A task to update the cache states of the playlist items.
   */
  final class PlaylistCacheTask extends AsyncTask
  {
    /** The containing activity */
    Audio293033 activity;
    
    /**
     * Runs off the UI thread. It must be given its activity before execute(), and it returns a
     * Boolean telling whether any cache state changed.
     */
    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist list = activity.playlist;
      boolean changed = false;
      
      if (list != null && activity.cacheService != null)
      {
        boolean keepCachedEpisode = NetworkUtils.isCachingAllowed();
        boolean autoDownload = NetworkUtils.isDownloadingAllowed();
        if (activity.audioService != null)
        {
          // Check whether the service is playing this playlist
          boolean isThisPlaylist = list.isSameAs(activity.audioService.getPlaylist());
          // With another playlist playing, the empty placeholder item stands in; every use of
          // isCurrentItem is also gated on isThisPlaylist.
          AudioItem audioItem = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          
          // Notify cache for the proper playing/stopped state
          int cn = list.size();
          // The loop checks for cancellation on each item, so onStop can cut a long playlist
          // short.
          for (int i = 0; i < cn && !isCancelled(); i++)
          {
            AudioItem itm = list.getItem(i);
            if (itm != null)
            {
              String url = itm.uri;
              boolean isCurrentItem = itm.matches(audioItem);
              if (activity.cacheService.contains(url))
              {
                CacheItem item = activity.cacheService.getItem(url);
                // A deletable cached entry survives only if the keep-cached setting is on and its
                // file is still on disk.
                if (item.cached && !(keepCachedEpisode && activity.hasCachedFile(url)))
                {
                  activity.cacheService.setSaved(url, false);
                  changed = true;
                }

                // Start any files left to download
                CacheItem.CacheState state = item.state;
                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                {
                  if (itm.isCacheable() && !itm.type.isLiveStream())
                    activity.cacheService.startDownload(itm.uri, false, false);
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                    (!isThisPlaylist || !isCurrentItem))
                {
                  activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              // Set the state for the item
              if (isThisPlaylist && isCurrentItem)
              {
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                    activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                  else
                    activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                  changed = true;
                }
                else if (activity.audioService.isPaused())
                {
                  activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else
        {
          // Stop any items that should not be kept
          int cn = list.size();
          for (int i = 0; i < cn && !isCancelled(); i++)
          {
            AudioItem itm = list.getItem(i);
            if (itm != null)
            {
              String url = itm.uri;
              if (activity.cacheService.contains(url) && activity.cacheService.getItem(url).cached &&
                  !(keepCachedEpisode && activity.hasCachedFile(url)))
              {
                activity.cacheService.setSaved(url, false);
                changed = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService service = activity.cacheService;
      }
      
      return new Boolean(changed);
    }
  
    @Override
    protected final void onCancelled()
    {
    }
  
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      // Runs on the UI thread. The list is redrawn only for a completed run that changed
      // something.
      if (!isCancelled() && changed && activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Plays the specified track.
   * @param index the selected track index
   */
  private void playTrack(int index)
  {
    // The index is set first, so the service receives a playlist already pointing at the chosen
    // track.
    if (playlist != null) playlist.setCurrentIndex(index);

    // Get the selected item
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    // Without an adapter or a service nothing is played.
    AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
    if (item != null && audioService != null)
    {
      // Reload the playlist for the service
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);

      // Play the selected track
      Intent intent = new Intent(audioService.getPlayAction(),
          null, Audio293033.this, audioService.getClass());
      intent.putExtra("com.rendario.tyjfjy.extra.TRACK_INDEX", index);
      // Started as well as bound, so playback can outlive the activity's binding.
      startService(intent);
            
      // Clear the title view
      titleView = null;

      // Not yet bound: bind with the same intent, and onServiceConnected updates the controls.
      if (!serviceBound)
      {
        serviceBinding = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }

      // Start the user interface
      updateSeekBar();
    }
  }
  
  @Override
  public void onItemClick(int position)
  {
    // If there was no item, ignore the click
    if (position < 0) return;

    // Play the selected track
    playTrack(position);

    getEventKey();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, final int position)
  {
    // Invalid positions get no menu at all.
    if (playlist != null && playlist.isValidIndex(position))
    {
      // Show the track title and info button
      AudioItem item = playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(CTX_SUBMENU_DISPLAY, position, Menu.NONE, R.string.audio_context_menu_track_info);
      }
      else
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        
      // Set as ringtone
      if (ringtoneEnabled && this.hasTelephony())
        menu.add(CTX_SUBMENU_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
      
      // Set for notifications
      if (notificationEnabled)
        menu.add(CTX_SUBMENU_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
      
      // Set for alarms
      if (alarmEnabled)
        menu.add(CTX_SUBMENU_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      
      // Share
      if (shareEnabled)
        menu.add(CTX_SUBMENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
    }
  }

  /**
   * Shows the track info dialog for a stream.
   */
  void showTrackInfo(final AudioItem item, final StreamMetadata data)
  {
    infoTask = null;
    pendingItem = null;
    
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          fillStreamInfo(item, data);
          
          // Reset the scroll position for when the dialog is shown
          trackInfoScrollY = 0;
          Audio293033.this.showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          
          Audio293033.this.hasNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Fills the track info fields from the stream metadata.
   * @param item the item being viewed
   * @param data the metadata of the stream
   */
  private void fillStreamInfo(AudioItem item, StreamMetadata data)
  {
    String shoutcastMetadata;
    // Compared by reference with StreamMetadata.empty(), the placeholder passed after a failed or
    // skipped fetch.
    if (data != null && data != StreamMetadata.empty())
    {
      String crlf = System.getProperty("line.separator");
      // The stream text follows a blank line. For example, title "Radio" with text "Song X" gives
      // "Radio", an empty line, then "Song X".
      trackInfoTitle = data.getSongTitle().length() > 0 ? item.title + crlf + crlf + data.getSongTitle() : item.title;
      shoutcastMetadata = getString(data.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf +
                          getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + crlf +
                          getString(R.string.metadata_peak_listeners, data.peakListeners) + crlf +
                          getString(R.string.metadata_max_listeners, data.maxListeners) + crlf +
                          getString(R.string.metadata_bitrate, data.bitrate);
    }
    else
    {
      trackInfoTitle = item.title;
      shoutcastMetadata = "";
    }
    
    trackInfoShoutcast = shoutcastMetadata;
    // File tags do not apply to streams; empty strings hide those dialog sections.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Determines whether the URL differs from the last one that failed.
   * @param url the URL of the stream
   * @return whether this URL may be queried
   */
  private boolean hasNewHtml(String url)
  {
    // A null URL counts as bad. While lastBadHtml is null, every non-null URL may be queried.
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * Loads a playlist from cache.
   */
  private void loadPlaylist(long maxAge)
  {
    // Results come back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts.
    Intent intent = new Intent("com.rendario.tyjfjy.Audio293033.PlaylistManager.action.LOAD", null, this, Audio293033_PlaylistManager.class);
    intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", "Audio293033_playlist.json");
    intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Expands the playlist.
   */
  private void expandPlaylist()
  {
    // Built on the application context rather than the activity.
    Intent intent = new Intent("com.rendario.tyjfjy.Audio293033.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio293033_PlaylistManager.class);
    
    // Create the corresponding Playlist object
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.path = "Audio293033/playlist_775145_703316_293033";
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    // Published before the service is started; PLAYLIST_EXPANDED is handled by reading the result
    // back through getCurrentPlaylist, with the same storage key and modes set here.
    Audio293033_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILES_RES_ID", R.array.Audio293033_track_files);
    intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio293033_track_titles);
    intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio293033_track_descriptions);
    intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio293033_track_types);
    intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", "Audio293033_playlist.json");
    intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    
    // Update the menu item
    updateRefreshItem();
  }

  /**
   * Saves the current playlist.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.rendario.tyjfjy.Audio293033.PlaylistManager.action.SAVE", null, this, Audio293033_PlaylistManager.class);
    intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", "Audio293033_playlist.json");
    // The playlist is published before the service starts so the save finds it.
    Audio293033_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Gets whether this item has a cached file.
   * @param url the URL of the file
   */
  private boolean hasCachedFile(String url)
  {
    // False without a bound cache service or with an empty URL.
    return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getPath(url)).exists();
  }

  /**
   * Gives the new playlist to the audio service, keeping the current track.
   * @param newPlaylist the new playlist
   */
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if (audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.syncState();
        if (!servicePlaylist.matches((Object)playlist))
        {
          // A different playlist is playing; it is not handed this one, so its playback keeps its
          // own list.
          if (!servicePlaylist.isSameAs(newPlaylist)) return;

          // Find the current track in the new playlist
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem current = audioService.getCurrentItem();
            if (current != null)
            {
              index = newPlaylist.indexOf(current);
              if (index == -1) index = newPlaylist.indexOfUri(current.uri);
            }
            else
              index = -1;
          }
          // An index of -1 or out of range leaves the new playlist's current index as it was.
          if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
        }
        // The player state is carried over so the new list shows the same playing or paused mark.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }
  
  /**
   * A Runnable to dismiss the fetching dialog.
   */
  static class DismissDialogRunnable implements Runnable
  {
    /**
     * Held weakly so a pending post does not keep a finished activity alive.
     */
    private WeakReference<Audio293033> activity;
    
    DismissDialogRunnable(Audio293033 act)
    {
      activity = new WeakReference<Audio293033>(act);
    }
    
    @SuppressWarnings("deprecation")
    @Override
    public void run()
    {
      Audio293033 act = activity.get();
      // dismissDialog throws IllegalArgumentException when the dialog was never shown through
      // showDialog; that case is ignored.
      if (act != null && !act.isFinishing()) try { act.dismissDialog(Audio293033.DIALOG_GETTING_TRACK_INFO); } catch (IllegalArgumentException iae) {}
    }
  }

  /**
   * A Runnable to close the fetching dialog after an error.
   */
  static class TrackErrorRunnable implements Runnable
  {
    /**
     * Held weakly so a pending post does not keep a finished activity alive.
     */
    private WeakReference<Audio293033> activity;

    TrackErrorRunnable(Audio293033 act, AudioItem pendingItem)
    {
      activity = new WeakReference<Audio293033>(act);
    }
    
    @SuppressWarnings("deprecation")
    @Override
    public void run()
    {
      Audio293033 act = activity.get();
      if (act != null && !act.isFinishing())
      {
        act.removeDialog(Audio293033.DIALOG_GETTING_TRACK_INFO);
      }
    }
  }

  /**
   * Initialize the list.
   */
  private void refreshList()
  {
    if (recyclerView == null) return;

    // Set the adapter
    if (recyclerView.getAdapter() == null)
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio293033));
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) adapter.setPlaylist(playlist);
    }
    // A new list brings the cache in line with it once the cache service is bound.
    if (cacheService != null)
    {
      cacheTask = new PlaylistCacheTask();
      cacheTask.activity = this;
      cacheTask.execute();
    }

    // Position to the previous offset
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      int index = prefs.getInt("listIndex", 0);
      // A missing saved index scrolls to the top.
      if (layoutManager != null) layoutManager.scrollToPosition(index);
    }
    
    // If pending refresh, start playback
    if (refreshPending && playlist != null && audioService != null)
    {
      // Get whether this is the current playlist
      boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
      
      // If we are preparing or paused, play the first track if this playlist is not loaded
      if (audioService.getState() == AudioService.PlayerState.Preparing || audioService.isPaused() && !isThisPlaylist)
        playTrack(0);
      refreshPending = false;
    }
  }

  /**
   * Get whether the playlist is the one loaded in the service.
   * @return whether the service is using this playlist
   */
  private boolean isPlayingThisPlaylist()
  {
    return audioService != null &&
           playlist != null &&
           playlist.isSameAs(audioService.getPlaylist());
  }
  
  ///////////////////
  // Preference and drawable accessor methods
 
  /**
   * Gets whether this process can change system settings.
   * @return whether this process can change system settings
   */
  private boolean canWriteSettings()
  {
    // Require permission on Marshmallow devices
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      // Check for the WRITE_SETTINGS permission
      return Settings.System.canWrite(this);
    else
      // All apps pre-Marshmallow had the permission
      return true;
  }
  
  /**
   * Gets whether this device has phone functionality.
   * @return whether this device has phone functionality
   */
  private boolean hasTelephony()
  {
    final TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    // A missing TelephonyManager is treated as a phone.
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }
  
  /**
   * Get the repeat mode for the application.
   * @return the repeat mode for the application
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    // Get the preference or the application setting, defaulting to OFF
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
      mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    // Only without preferences: the playlist's mode, then the service's, then OFF.
    if (mode == null)
    {
      if (playlist != null)
        return playlist.repeatMode;
      if (audioService != null)
        return audioService.getRepeatMode();
      mode = Playlist.RepeatMode.OFF;
    }
      
    return mode;
  }
  
  /**
   * Get the shuffle mode for the application.
   * @return the shuffle mode for the application
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    // Get the preference or the application setting, defaulting to SEQUENTIAL
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
      mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    if (mode == null)
    {
      if (playlist != null)
        return playlist.shuffleMode;
      if (audioService != null)
        return audioService.getShuffleMode();
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
      
    return mode;
  }
  
  /**
   * Get the shared preferences for this application.
   * @return the shared preferences for this application
   */
  private SharedPreferences getPrefs()
  {
    // The modes live in a fixed preferences file, unlike the list position, which savePosition
    // keeps in this activity's own getPreferences file.
    return getSharedPreferences("com.rendario.tyjfjy.AudioActivity", Context.MODE_PRIVATE);
  }
  
  /**
   * Sets the shuffle mode for the view and the service.
   * @param mode the ShuffleMode to set
   * @param message the optional message to show
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    // Update the playlist
    if (playlist != null)
    {
      playlist.shuffleMode = mode;
      // The order is shuffled at the moment shuffling is turned on; switching back to SEQUENTIAL
      // does not restore any earlier order here.
      if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
    }

    // Update the service's playlist
    Playlist servicePlaylist;
    if (audioService != null)
      servicePlaylist = audioService.getPlaylist();
    else
      servicePlaylist = null;
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
      // The service playlist is shuffled separately unless it already shares its order with ours,
      // so one list is not shuffled twice.
      if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
        servicePlaylist.shuffle();
    }
    updateShuffleIndicator(mode);
      
    // Save the application value
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously on the calling thread.
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) showToast(message);
  }
  
  /**
   * Sets the repeat mode for the view and the service.
   * @param mode the RepeatMode to set
   * @param message the optional message to show
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    // Update the music player
    if (audioService != null) audioService.setRepeatMode(mode);
      
    // Update the playlist
    if (playlist != null) playlist.repeatMode = mode;
    updateRepeatIndicator(mode);
      
    // Save the application value
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) showToast(message);
  }

  /**
   * Shows the shuffle mode on its indicator.
   * @param mode the shuffle mode
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      int color;
      // SEQUENTIAL gets the activeColor tint and SHUFFLE the defaultColor tint. Any other value
      // returns early after setting the activeColor tint itself.
      switch (mode)
      {
      case SEQUENTIAL :
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = activeColor;
        break;
      case SHUFFLE :
        color = defaultColor;
        break;
      default :
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Shows the repeat mode on its indicator.
   * @param mode the repeat mode
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
    if (view != null)
    {
      int color;
      switch (mode)
      {
      // OFF uses the activeColor tint, and the two repeating modes use defaultColor. ONE_TRACK
      // also swaps in its own icon.
      case OFF :
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = activeColor;
        break;
      case ONE_TRACK :
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = defaultColor;
        break;
      case ALL_TRACKS :
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        color = defaultColor;
        break;
      default :
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Shows the stored shuffle and repeat modes on the indicators.
   */
  private void updateModeIndicators()
  {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }
  
  /**
   * Save the position in the list view.
   */
  private void savePosition()
  {
    if (layoutManager != null)
    {
      // Get the first completely visible view
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      // -1 means no row is fully visible, as with an empty list or a row taller than the screen,
      // so position 0 is stored.
      if (index == -1) index = 0; 
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", index);
          if (playlist != null)
          {
            // Saved only when there is a playlist; the list index is saved either way.
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  /**
   * Shows a toast, reusing a single Toast instance.
   * 
   * @param message the message to show
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      // One Toast is reused, so quick taps replace its text instead of queueing several messages.
      if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }
  
  /**
   * Applies the theme to the activity.
   * @param newColor the new foreground color or -1 to use the default
   */
  private void applyTheme(int newColor)
  {
    // -1 means "resolve from the theme". Opaque white (0xFFFFFFFF) is also -1, so white cannot be
    // passed explicitly; it triggers the theme lookup. If the toolbar_theme attribute is missing,
    // defaultColor keeps its previous value.
    if (newColor == -1)
    {
      int tintColorId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (tintColorId != 0)
      {
        // Apply a default foreground color
        newColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, tintColorId));
        defaultColor = newColor;
      }
    }
    else
      // Use the specified color
      defaultColor = newColor;
    // Inactive drawables fall back to the foreground color when the theme gives no text color.
    activeColor = defaultColor;
    
    // Get the color for inactive drawables
    int tintColorId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (tintColorId != 0)
      activeColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, tintColorId), defaultColor);
    
    // Apply the color
    ImageView iv = (ImageView)findViewById(R.id.play);
    if (iv != null) iv.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
    iv = (ImageView)findViewById(R.id.pause);
    if (iv != null) iv.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
    TextView tv = (TextView)findViewById(R.id.track_title);
    if (tv != null) tv.setTextColor(defaultColor);
    tv = (TextView)findViewById(R.id.time_current);
    if (tv != null) tv.setTextColor(defaultColor);
    iv = (ImageView)findViewById(R.id.prev);
    if (iv != null) iv.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
    iv = (ImageView)findViewById(R.id.next);
    if (iv != null) iv.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
    iv = (ImageView)findViewById(R.id.indicator_shuffle);
    // Only the two mode indicators use activeColor; every other control uses defaultColor.
    if (iv != null) iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    iv = (ImageView)findViewById(R.id.indicator_repeat);
    if (iv != null) iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    tv = (TextView)findViewById(R.id.time_total);
    if (tv != null) tv.setTextColor(defaultColor);
  }

  /**
   * Stops blinking and shows the current time.
   */
  private void stopBlinking()
  {
    // With no current-time view the blinker is left running; this must not be called before the
    // view is looked up, if stopping matters.
    if (blinker != null && currentTimeView != null)
    {
      blinker.stop();
      // Forced visible so blinking never ends on the hidden phase.
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Starts blinking the current time.
   */
  private void startBlinking()
  {
    if (blinker != null) blinker.start();
  }

  /**
   * Resets the seek bar and the current time.
   */
  private void resetSeekBar()
  {
    if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) seekBar.setProgress(0);
    setCurrentTime("0:00");
  }

  /**
   * Starts the rotation of the Refresh icon, or defers it until the menu is ready.
   */
  private void updateRefreshItem()
  {
    // Before the menu exists, the request is remembered in progressActive, and onCreateOptionsMenu
    // replays it.
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressActive = false;
    }
    else 
      progressActive = true;
  }

  /**
   * Stops the rotation of the Refresh icon.
   */
  private void stopRefreshIndicator()
  {
    if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    progressActive = false;    
  }

  /**
   * Returns the key value for the audio event.
   * @return the key value
   */
  private static String getEventKey()
  {
    // Always "audio_event".
    return ("Audio").toLowerCase() + "_event";
  }

  ///////////////////
  // Services

  /**
   * Updates the seek bar and times with the service state.
   */
  private void updateSeekBar()
  {
    // The view is looked up again every time because onStop clears the field.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      // The bar is disabled when no service is bound or the service is playing another playlist.
      if (audioService == null || !isPlayingThisPlaylist())
        seekBar.setEnabled(false);
      else
      {
        seekBar.setEnabled(true);
        if (audioService.isPrepared())
        {
          seekBar.setMax(audioService.getDuration());
          // The title is refreshed only after the cached view was cleared, as in onStop or
          // playTrack.
          if (titleView == null) setTrackTitle(audioService.getNowPlayingText());
          int progress = audioService.getCurrentPosition();
          if (progress != -1)
          {
            seekBar.setProgress(progress);
            setCurrentTime(TimeFormatter.format(progress));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          
          // Show the total time of the file
          int duration = audioService.getDuration();
          if (duration != -1)
            setTotalTime(TimeFormatter.format(duration));
          else
            setTotalTime("0:00");

          // If we are already playing, start the updater
          if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
        }
        else
          seekBar.setProgress(0);
        
        // Set the change listener
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            // Ensure a service is available
            if (fromUser && audioService != null)
            {
              // If we are already playing this playlist
              if (isPlayingThisPlaylist()) audioService.seekTo(progress);
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {}

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // Runs only when the bar is enabled for this playlist.
        updatePlayButtons(audioService.isPlaying());
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // A fetch in flight is saved so onCreate treats the info dialog as still open.
    if (pendingItem != null)
      outState.putParcelable("GettingTrackInfo", pendingItem);
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live view. When the dialog is not showing, the key is not
    // written and a restore reads 0.
    if (showingTrackInfo && trackInfoView != null)
    {
      // Save the scroll position of the track info
      View sv = trackInfoView.findViewById(R.id.scrollview);
      if (sv != null)
      {
        trackInfoScrollY = sv.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressActive);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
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
    savePosition();
    // Set again by onRetainCustomNonConfigurationInstance during a configuration change.
    configRetained = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    configRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dlg = null;
    switch (id)
    {
    case DIALOG_GETTING_TRACK_INFO :
      ProgressDialog pdlg = new ProgressDialog(this);
      pdlg.setMessage(this.getString(R.string.getting_track_info));
      pdlg.setIndeterminate(true);
      pdlg.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog)
        {
          // Once the fetch has finished, infoTask is null and cancelling only closes the dialog.
          if (Audio293033.this.infoTask != null)
          {
            Audio293033.this.infoTask.cancel(true);
            Audio293033.this.infoTask = null;
            Audio293033.this.pendingItem = null;
            Audio293033.this.removeDialog(Audio293033.DIALOG_GETTING_TRACK_INFO);
          }
        }
      });
      dlg = pdlg;
      break;
    case DIALOG_TRACK_INFO :
      // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read its
      // scroll position.
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      
      // Show a dialog with the selected track information
      dlg = new android.support.v7.app.AlertDialog.Builder(this)
        .setTitle(R.string.track_info_dialog_title)
        .setView(trackInfoView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            // Both closing paths clear the flag so a rotation does not reopen the dialog.
            Audio293033.this.showingTrackInfo = false;
          }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            Audio293033.this.showingTrackInfo = false;
          }
        })
        .create();
      break;
    default: dlg = super.onCreateDialog(id);
    }
    
    return dlg;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dlg)
  {
    super.onPrepareDialog(id, dlg);

    switch (id)
    {
    case DIALOG_GETTING_TRACK_INFO :
      // No item to fetch, for example after a restore without a pending fetch. The dismissal is
      // posted so it runs after showDialog has finished showing the dialog.
      AudioItem item = pendingItem;
      if (item == null)
      {
        // Nothing to fetch: post the dialog dismissal with its error toast
        if (handler != null) handler.post(new Audio293033InfoErrorTask(Audio293033.this));
        return;
      }
      
      // Live streams fetch their metadata unless the same URL failed before. A stream that failed
      // shows its title and description at once with empty metadata.
      if (item.type.isLiveStream())
      {
        // Request the stream metadata unless this stream failed before
        if (hasNewHtml(item.uri))
        {
          pendingItem = item;
          TrackInfoChoiceListener infoListener = new TrackInfoChoiceListener(Audio293033.this, item);
          StreamInfoTask task = new StreamInfoTask(infoListener);
          infoTask = task;
          task.execute(item.uri);
          return;
        }
        Audio293033.this.showTrackInfo(item, StreamMetadata.empty());
        return;
      }

      pendingItem = item;
      Audio293033TrackInfoCallback infoListener = new Audio293033TrackInfoCallback(Audio293033.this, item);
      if (item.isAsset())
      {
        AssetInfoTask task = new AssetInfoTask(infoListener);
        infoTask = task;
        try
        {
          // Open the track as an asset resource
          String trackName = item.uri;
          String assetFolder = playlist != null ? playlist.folder : null;
          // Asset paths are relative to the playlist folder. For example, folder "tracks" and url
          // "a.mp3" open "tracks/a.mp3".
          if (assetFolder != null && !"".equals(assetFolder)) trackName = assetFolder + "/" + trackName;
          // openFd throws IOException when the asset is missing, and also when it is stored
          // compressed.
          task.execute(new AssetFileDescriptor[]{getAssets().openFd(trackName)});
        }
        catch (IOException e)
        {
          e.printStackTrace();
          infoTask = null;
          pendingItem = null;
          // The dialog is removed through the handler rather than inside onPrepareDialog, matching
          // the success path.
          if (handler != null) handler.post(new Audio293033ShowInfoTask(Audio293033.this, item));
        }
        return;
      }
      FileInfoTask fileTask = new FileInfoTask(infoListener);
      infoTask = fileTask;
      fileTask.execute(item.uri);
      break;
    case DIALOG_TRACK_INFO :
      // Filled only while the flag is set and the view exists.
      if (!showingTrackInfo || trackInfoView == null) return;
      
      // Show the title
      TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
      if (tv != null) tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

      // Show the artist if there is one
      View elementHeader = trackInfoView.findViewById(R.id.artist_heading);
      View divider = trackInfoView.findViewById(R.id.artist_line);
      tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
      // Each optional section, meaning its heading, divider and text, is shown only with non-empty
      // text. Album, year, shoutcast and description below follow the same rule.
      if (trackInfoArtist != null && trackInfoArtist.length() > 0)
      {
        if (elementHeader != null) elementHeader.setVisibility(View.VISIBLE);
        if (divider != null) divider.setVisibility(View.VISIBLE);
        if (tv != null)
        {
          tv.setText(trackInfoArtist);
          tv.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (elementHeader != null) elementHeader.setVisibility(View.GONE);
        if (divider != null) divider.setVisibility(View.GONE);
        if (tv != null) tv.setVisibility(View.GONE);
      }

      // Show the album if there is one
      elementHeader = trackInfoView.findViewById(R.id.album_heading);
      divider = trackInfoView.findViewById(R.id.album_line);
      tv = (TextView)trackInfoView.findViewById(R.id.album_text);
      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
      {
        if (elementHeader != null) elementHeader.setVisibility(View.VISIBLE);
        if (divider != null) divider.setVisibility(View.VISIBLE);
        if (tv != null)
        {
          tv.setText(trackInfoAlbum);
          tv.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (elementHeader != null) elementHeader.setVisibility(View.GONE);
        if (divider != null) divider.setVisibility(View.GONE);
        if (tv != null) tv.setVisibility(View.GONE);
      }

      // Show the year if there is one
      elementHeader = trackInfoView.findViewById(R.id.year_heading);
      divider = trackInfoView.findViewById(R.id.year_line);
      tv = (TextView)trackInfoView.findViewById(R.id.year_text);
      if (trackInfoYear != null && trackInfoYear.length() > 0)
      {
        if (elementHeader != null) elementHeader.setVisibility(View.VISIBLE);
        if (divider != null) divider.setVisibility(View.VISIBLE);
        if (tv != null)
        {
          tv.setText(trackInfoYear);
          tv.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (elementHeader != null) elementHeader.setVisibility(View.GONE);
        if (divider != null) divider.setVisibility(View.GONE);
        if (tv != null) tv.setVisibility(View.GONE);
      }

      // Show the shoutcast if there is one
      elementHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
      divider = trackInfoView.findViewById(R.id.shoutcast_line);
      tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
      {
        if (elementHeader != null) elementHeader.setVisibility(View.VISIBLE);
        if (divider != null) divider.setVisibility(View.VISIBLE);
        if (tv != null)
        {
          tv.setText(trackInfoShoutcast);
          tv.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (elementHeader != null) elementHeader.setVisibility(View.GONE);
        if (divider != null) divider.setVisibility(View.GONE);
        if (tv != null) tv.setVisibility(View.GONE);
      }

      // Show the description if there is one
      elementHeader = trackInfoView.findViewById(R.id.description_heading);
      divider = trackInfoView.findViewById(R.id.description_line);
      tv = (TextView)trackInfoView.findViewById(R.id.description_text);
      if (trackInfoDescription != null && trackInfoDescription.length() > 0)
      {
        if (elementHeader != null) elementHeader.setVisibility(View.VISIBLE);
        if (divider != null) divider.setVisibility(View.VISIBLE);
        if (tv != null)
        {
          tv.setText(trackInfoDescription);
          tv.setVisibility(View.VISIBLE);

          // Restore the scroll position saved earlier
          final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
          // Posted because scrollTo on a view not yet laid out has no content height to scroll
          // into. The saved offset is restored only when a description section is shown.
          if (scrollView != null)
          {
            scrollView.post(new Runnable()
            {
              @Override
              public void run()
              {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      }
      else
      {
        if (elementHeader != null) elementHeader.setVisibility(View.GONE);
        if (divider != null) divider.setVisibility(View.GONE);
        if (tv != null) tv.setVisibility(View.GONE);
      }
      break;
    }
  }

  /**
   * Updates the play buttons based on the player state.
   * @param show whether the player is playing
   */
  private void updatePlayButtons(boolean show)
  {
    // The pause button shows only while this playlist is the one playing; otherwise play shows.
    // Exactly one of the two is visible.
    boolean isPlaying = show && isPlayingThisPlaylist();
    if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
    {
      if (isPlaying)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
    {
      if (isPlaying)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Check the shuffle mode
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null)
    {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null)
      {
        // Any mode other than SEQUENTIAL checks the "on" entry.
        MenuItem mi = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (mi != null) mi.setChecked(true);
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null)
    {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null)
      {
        Playlist.RepeatMode mode = getRepeatMode();
        // Any mode other than ONE_TRACK and ALL_TRACKS checks "off".
        int menuId = R.id.repeat_mode_off;
        switch (mode)
        {
        case ONE_TRACK :
          menuId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS :
          menuId = R.id.repeat_mode_all;
          break;
        default :
          break;
        }
        MenuItem mi = submenu.findItem(menuId);
        if (mi != null) mi.setChecked(true);
      }
    }
    
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Inflate the menu
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    
    if (shareMenuEnabled)
    {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null)
      {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null)
        {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
      menu.removeItem(R.id.share);
    
    // Add the Refresh item if the list can be refreshed
    if (needRefresh)
    {
      // The refresh item exists only for expandable playlists. A spin requested before the menu
      // existed starts now.
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressActive) updateRefreshItem();
    }
    else
    {
      // No refresh item
      refreshMenuItem = null;
      // Removed when the list cannot be refreshed, and the field is cleared so updateRefreshItem
      // defers.
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Handle item selection
    boolean handled = false;
    switch (item.getItemId())
    {
    case R.id.goto_current_track :
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh :
      // The position is saved first so the list returns to the same row when the expanded playlist
      // is shown.
      savePosition();
      expandPlaylist();
      getEventKey();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all :
      // Repeat changes are ignored until a playlist exists.
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_off :
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_single :
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;
    case R.id.share : // Share the current track
      String msg = "";
      // The message comes from the service's track when it has one. The placeholder no_track title
      // is left out, and the URL is appended only for items that show it.
      if (audioService != null && audioService.isPrepared())
      {
        String title = audioService.getNowPlayingText();
        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
          msg = getString(R.string.listening_to, title);
        AudioItem audioUri = audioService.getCurrentItem();
        if (audioUri != null && audioUri.isRemote())
        {
          if (msg.length() > 0) msg += " ";
          msg += audioUri.uri;
        }
      }
      else if (playlist != null && playlist.getCurrentIndex() != -1)
        msg = describeItem(playlist.getCurrentItem());
      
      // If there was no song, use the app label
      if (msg.length() == 0) msg = getString(R.string.listening_to, ColorUtils.getAppLabel(this, appLabelId));
      
      Intent sendIntent = new Intent(Intent.ACTION_SEND);
      sendIntent.setType("text/plain");
      sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
      startActivity(sendIntent);
      handled = true;
      break;
    case R.id.shuffle_mode_off :
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case R.id.shuffle_mode_on :
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    case R.id.stop :
      if (audioService != null)
      {
        Intent intent = new Intent(audioService.getStopAction(),
            null, Audio293033.this, audioService.getClass());
        startService(intent);
      }
      handled = true;
      break;
    default :
      break;
    }
    
    if (!handled)
    {
      if (super.onOptionsItemSelected(item)) handled = true;
    }
    
    return handled;
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    // Handle item selection
    int position = menuItem.getItemId();
    // Item ids carry playlist positions, so -1 is not one of this activity's entries.
    if (position == -1) return super.onContextItemSelected(menuItem);
    switch (menuItem.getGroupId())
    {
    case CTX_SUBMENU_RINGTONE : // Set as ringtone
      // Codes 1, 2 and 3 select ringtone, notification and alarm. Write-settings access is
      // obtained first, then storage permission.
      if (ringtoneEnabled)
      {
        if (canWriteSettings())
          requestPermissionThenSet(1, position);
        else
          requestWriteSettingsPermission(1, position);
      }
      break;
    case CTX_SUBMENU_NOTIFICATION : // Set as notification sound
      if (notificationEnabled)
      {
        if (canWriteSettings())
          requestPermissionThenSet(2, position);
        else
          requestWriteSettingsPermission(2, position);
      }
      break;
    case CTX_SUBMENU_ALARM : // Set as alarm sound
      if (alarmEnabled)
      {
        if (canWriteSettings())
          requestPermissionThenSet(3, position);
        else
          requestWriteSettingsPermission(3, position);
      }
      break;
    case CTX_SUBMENU_SHARE : // Share
      if (shareEnabled)
      {
        Intent sendIntent = null;
        if (playlist != null)
        {
          AudioItem item = playlist.getItem(position);
          if (item != null)
          {
            String msg = describeItem(item);
            
            // If there was no song, use the app label
            if (msg.length() == 0) msg = getString(R.string.listening_to, ColorUtils.getAppLabel(this, appLabelId));
            
            sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
          }
          else
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        // A missing item or playlist only shows a toast.
        if (sendIntent != null) startActivity(sendIntent);
      }
      break;

    case CTX_SUBMENU_DISPLAY :
      // Keep a reference to the selected item
      if (playlist != null)
      {
        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
          if (item.type.isLiveStream())
            pendingItem = item;
          else
            pendingItem = item;
          // Showing the dialog triggers onPrepareDialog, which starts the fetch for pendingItem.
          showDialog(DIALOG_GETTING_TRACK_INFO);
        }
      }
      break;
    case CTX_SUBMENU_DOWNLOAD_AND_PLAY : // Download the file and play it
      if (playlist != null)
      {
        AudioItem mi = playlist.getItem(position);
        if (mi != null && mi.isCacheable() && !mi.type.isLiveStream())
        {
          // Through the bound cache service when available, otherwise through a DOWNLOAD intent
          // carrying the same autoplay choice.
          if (cacheService != null)
            cacheService.startDownload(mi.uri, false, true);
          else
          {
            Intent intent = new Intent("com.rendario.tyjfjy.AudioCache.action.DOWNLOAD",
                null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.rendario.tyjfjy.extra.FROM_URI", mi.uri);
            intent.putExtra("com.rendario.tyjfjy.extra.AUTOPLAY", true);
            startService(intent);
          }
          getEventKey();
          getActivityTitleForAnalytics();
        }
      }
      break;
    case CTX_SUBMENU_DOWNLOAD : // Download the file
      if (playlist != null)
      {
        AudioItem mi = playlist.getItem(position);
        if (mi != null && mi.isCacheable() && !mi.type.isLiveStream())
        {
          if (cacheService != null)
            cacheService.startDownload(mi.uri, false, false);
          else
          {
            // Download the file by requesting the action
            Intent intent = new Intent("com.rendario.tyjfjy.AudioCache.action.DOWNLOAD",
                null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.rendario.tyjfjy.extra.FROM_URI", mi.uri);
            intent.putExtra("com.rendario.tyjfjy.extra.AUTOPLAY", false);
            startService(intent);
          }
        }
      }
      break;
    case CTX_SUBMENU_CANCEL : // Cancel caching of a file
      if (playlist != null && cacheService != null)
      {
        AudioItem mi = playlist.getItem(position);
        if (mi != null) cacheService.cancelDownload(mi.uri);
      }
      break;
    case CTX_SUBMENU_PLAY : // Start playback
    case CTX_SUBMENU_PLAY_ALT :
      playTrack(position);
      getEventKey();
      getActivityTitleForAnalytics();
      break;
    case CTX_SUBMENU_PAUSE : // Pause the player
      // Pause and stop act only when the selected row is the current track of the playlist the
      // service holds.
      if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
      {
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPauseAction(),
            null, Audio293033.this, audioService.getClass());
        startService(intent);
      }
      break;
    case CTX_SUBMENU_STOP : // Stop the player
      if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
      {
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getStopAction(),
            null, Audio293033.this, audioService.getClass());
        startService(intent);
      }
      break;
    case CTX_SUBMENU_RESTART : // Rewind the track to the start
      if (audioService != null && playlist != null)
      {
        boolean handled = false;
        // For the service's current track it seeks to 0; any other row is restarted through the
        // cache service alone.
        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
        {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          audioService.seekTo(0);
          if (cacheService != null)
            cacheService.setProgress(playlist.getUri(position), 0);
          handled = true;
        }
        else if (cacheService != null)
        {
          cacheService.setProgress(playlist.getUri(position), 0);
          handled = true;
        }
        
        // Ensure the adapter is up to date
        if (handled)
        {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
      }
      break;
    case CTX_SUBMENU_UNDOWNLOAD : // Delete the item from the cache
      if (playlist != null)
      {
        AudioItem mi = playlist.getItem(position);
        if (mi != null)
        {
          // Deleted directly through the bound service, or through a DELETE intent when it is not
          // bound.
          if (cacheService != null)
            cacheService.deleteItem(mi.uri);
          else
          {
            Intent intent = new Intent("com.rendario.tyjfjy.AudioCache.action.DELETE",
                null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.rendario.tyjfjy.extra.FROM_URI", mi.uri);
            startService(intent);
          }
        }
      }
      break;
    default :
      return super.onContextItemSelected(menuItem);
    }
    
    return true;
  }

  /**
   * Example: title "Song", album "A", artist "B" and no year gives "Song (A, B)". A title alone
   * gives "Song", an item with no title gives its URL, and the result is wrapped in listening_to.
   */
  private String describeItem(AudioItem mi)
  {
    String msg = "";
    if (mi != null && mi.title != null && mi.title.length() > 0)
    {
      String title = mi.title;
      String album = mi.album;
      String artist = mi.artist;
      String year = mi.year;
      boolean hasAlbum = album != null && album.length() > 0;
      boolean hasArtist = artist != null && artist.length() > 0;
      boolean hasYear = year != null && year.length() > 0;
      if (hasAlbum || hasArtist || hasYear)
      {
        msg = title + " (";
        if (hasAlbum)
        {
          msg += album;
          if (hasArtist) msg += ", " + artist;
          if (hasYear) msg += ", " + year;
        }
        else if (hasArtist)
        {
          msg += artist;
          if (hasYear) msg += ", " + year;
        }
        else if (hasYear)
        {
          msg += year;
        }
        msg += ")";
      }
      else
        msg = title;
      
      // Add the URL if this item is showing it
      if (mi.isRemote())
      {
        if (msg.length() > 0) msg += " ";
        msg += mi.uri;
      }
    }
    else if (mi != null && mi.uri != null && mi.uri.length() > 0)
      msg = mi.uri;
    
    return getString(R.string.listening_to, msg);
  }
  
  ///////////////////
  // Ringtone methods
  
  /**
   * Gets the string for saving a ringtone.
   * @param type the type of ringtone
   * @return the corresponding string
   */
  private String getTypeLabel(int type)
  {
    int labelId;
    switch (type)
    {
    case RingtoneManager.TYPE_RINGTONE :
      labelId = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION :
      labelId = R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_ALARM :
      labelId = R.string.alarm_sound;
      break;
    default :
      // Only the three RingtoneManager types used by setAsSound are valid.
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    
    return getString(labelId);
  }
  
  /////////////////
  // Content methods
  
  /**
   * Sets the track title text view.
   * @param title the title
   */
  private void setTrackTitle(String title)
  {
    // The text is kept even when the view is missing, so it survives in the saved state.
    statusText = title;
    if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null) titleView.setText(title);
  }

  /**
   * Sets the total time text view.
   * @param time the time text
   */
  private void setTotalTime(String time)
  {
    if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
    if (totalTimeView != null) totalTimeView.setText(time);
  }

  /**
   * Sets the current time text view.
   * @param time the time text
   */
  private void setCurrentTime(String time)
  {
    if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null) currentTimeView.setText(time);
  }

  /**
   * Sets the file of an item as a ringtone, notification or alarm sound.
   * @param index the index of the item containing the file to save
   * @param type the ringtone type
   */
  private void setAsSound(int index, int type)
  {
    // Validate that we have external storage
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        // An invalid index yields no item and the "could not get item" toast.
        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item != null)
        {
          // Warn if the selected item is a stream
          if (item.type.isLiveStream())
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
          // Warn if attempting to set this as a ringtone from a device with no telephony
          else if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          else
          {
            // SetRingtoneService does the work; its result arrives as a broadcast on
            // SetRingtoneReceiver.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.rendario.tyjfjy.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.rendario.tyjfjy.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.rendario.tyjfjy.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        }
        else
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
      else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
  }
  
  /**
   * Requests permission from the user, then runs setAsSound when granted.
   * @param which the ringtone request type
   * @param index the index of the item to save
   */
  private void requestPermissionThenSet(final int which, final int index)
  {
    // Set the requestCode and requestItem because they cannot be passed to requestPermissions()
    requestCode = which;
    // The type and item are kept in fields because the permission callback returns only the
    // request code. The type code 1, 2 or 3 doubles as the permission request code, which is why
    // onRequestPermissionsResult switches on the same three values.
    requestItem = index;

    // Request permission from the user only if needed
    if (ContextCompat.checkSelfPermission(this,
                                          Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      // Explain the request if this is not the first time
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        showConfirmDialog(getString(R.string.file_save_permission_request),
                          new DialogInterface.OnClickListener()
                          {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                              switch (which)
                              {
                              case DialogInterface.BUTTON_POSITIVE :
                                // Uses the stored type code as the request code so the result can
                                // be mapped back.
                                ActivityCompat.requestPermissions(Audio293033.this,
                                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                  requestCode);
                                break;
                              default :
                                // Declining clears the pending request so a later grant does
                                // nothing.
                                requestCode = -1;
                                requestItem = -1;
                                break;
                              }
                            }
                          },
                          new DialogInterface.OnCancelListener()
                          {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                              requestCode = -1;
                              requestItem = -1;
                            }
                          });
      else
        ActivityCompat.requestPermissions(this,
                                          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                          requestCode);
    }
    else
    {
      // Attempt to set the ringtone
      switch (requestCode)
      {
      // Permission already held. For example, which 2 with index 5 calls setAsSound(5,
      // TYPE_NOTIFICATION).
      case 1 : setAsSound(requestItem, RingtoneManager.TYPE_RINGTONE); break;
      case 2 : setAsSound(requestItem, RingtoneManager.TYPE_NOTIFICATION); break;
      case 3 : setAsSound(requestItem, RingtoneManager.TYPE_ALARM); break;
      default : break;
      }
        
      // Clear request flags
      requestCode = -1;
      requestItem = -1;
    }
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1 :
      // grantResults is empty when the request was interrupted, which counts as not granted.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        setAsSound(requestItem, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2 :
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        setAsSound(requestItem, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3 :
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        setAsSound(requestItem, RingtoneManager.TYPE_ALARM);
      break;
    default :
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    
    // Clear request flags
    this.requestCode = -1;
    this.requestItem = -1;
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    // The resultCode is ignored; the write-settings grant is checked directly.
    if (requestCode == REQUEST_WRITE_SETTINGS)
    {
      // If the permission was not granted, clear the request
      if (!canWriteSettings())
      {
        this.requestCode = -1;
        this.requestItem = -1;
      }
      else
      {
        // If there is a request, handle it
        if (this.requestCode != -1 && this.requestItem != -1)
          requestPermissionThenSet(this.requestCode, this.requestItem);
      }
    }

    super.onActivityResult(requestCode, resultCode, intent);
  }
  
  /**
   * Asks the user to allow writing system settings.
   * @param which the ringtone request type
   * @param index the index of the item to save
   */
  private void requestWriteSettingsPermission(final int which, final int index)
  {
    // Remember the request until the settings screen returns
    this.requestCode = which;
    this.requestItem = index;

    // Warn that we need user permission to write settings
    showConfirmDialog(getString(R.string.write_settings_permission_request),
                      new DialogInterface.OnClickListener()
                      {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                          switch (which)
                          {
                          case DialogInterface.BUTTON_POSITIVE :
                            // Launch the permissions screen so the user can allow write settings
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the settings screen for this application; it
                            // must match the application's package name.
                            intent.setData(Uri.parse("package:com.rendario.tyjfjy"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                          default :
                            Audio293033.this.requestCode = -1;
                            Audio293033.this.requestItem = -1;
                            break;
                          }
                        }
                      },
                      new DialogInterface.OnCancelListener()
                      {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                          Audio293033.this.requestCode = -1;
                          Audio293033.this.requestItem = -1;
                        }
                      });
  }
  
  /**
   * Request a Yes/No response from the user.
   * @param msg the message to show to the user
   * @param listener the listener to call
   * @param cancelListener the OnCancelListener to call
   */
  private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(msg)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  @Override
  protected void onStart()
  {
    super.onStart();
  
    // Bind to the player service
    playerType = PodcastPreferences.getPlayerType(this);
    // serviceBinding prevents a second bind while the first connection is still pending.
    if (!serviceBound && !serviceBinding)
    {
      serviceBinding = true;
      Intent intent = new Intent("com.rendario.tyjfjy.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.rendario.tyjfjy.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound && !cacheBinding)
      cacheBinding = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

    // Get a notification receiver if it does not exist
    if (audioReceiver == null)
    {
      // Receivers live only between onStart and onStop, matching the unregistering there.
      IntentFilter filter = new IntentFilter("com.rendario.tyjfjy.broadcast.STATE_CHANGED");
      filter.addAction("com.rendario.tyjfjy.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.rendario.tyjfjy.broadcast.POSITION_CHANGED");
      filter.addAction("com.rendario.tyjfjy.broadcast.TRACK_CHANGED");
      filter.addAction("com.rendario.tyjfjy.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) registerReceiver(audioReceiver, filter);
    }

    // Get a ringtone receiver if it does not exist
    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.rendario.tyjfjy.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.rendario.tyjfjy.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, filter);
    }

    // Get a playlist receiver if it does not exist
    if (playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.rendario.tyjfjy.Audio293033.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.rendario.tyjfjy.Audio293033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.rendario.tyjfjy.Audio293033.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.rendario.tyjfjy.Audio293033.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.rendario.tyjfjy.Audio293033.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) registerReceiver(playlistReceiver, filter);
    }
    
    updateSeekBar();
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
    // The blinker is stopped here and started again by onServiceConnected after the next bind.
    stopBlinking();
  
    // Save the expanded playlist
    if (playlistExpandable && !Audio293033_PlaylistManager.isSaving(this)) savePlaylist();
    
    // Clear the cache task
    if (cacheTask != null)
    {
      // Cancelled because its background loop reads this activity's playlist and services.
      cacheTask.cancel(true);
      cacheTask = null;
    }
  
    // Unbind the service
    if (serviceBound || serviceBinding)
    {
      // serviceBinding is reset too, so the next onStart binds again.
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound || cacheBinding)
    {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBinding = false;
    }
    
    // Remove the receiver
    if (audioReceiver != null)
    {
      unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    
    // Remove the ringtone receiver
    if (ringtoneReceiver != null)
    {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    // Remove the playlist receiver
    if (playlistReceiver != null)
    {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    
    // Reset the labels
    titleView = null;
    seekBar = null;
    
    // Stop the refresh icon
    stopRefreshIndicator();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
  {
    // -1 means no background color was found, so the ribbon keeps its own.
    if (backgroundColor != -1)
    {
      toolbarColor = backgroundColor;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null) layout.setBackgroundColor(toolbarColor);
    }
    applyTheme(foregroundColor);
  }

  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
  
    if (playlistExpandable)
    {
      AdHelper.reset();

      // Expand or reload the playlist depending on its saved state
      PlaylistStatus status = Audio293033_PlaylistManager.readStatus(this);
      // EXPANDED re-expands from resources, and SAVED reloads the saved copy if it is under a day
      // old (86,400,000 ms). Any other status leaves the list as it is.
      if (status == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (status == PlaylistStatus.SAVED)
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
    }
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    if (infoTask != null)
    {
      // cancel(true) interrupts the fetch so it does not report to a destroyed activity.
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Handles the click on the music control buttons.
   * @param button the View being pressed
   */
  @Override
  public void onClick(View button)
  {
    if (button != null)
    {
      int id = button.getId();
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          // Reload the playlist for the service
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;

          // Play the current track
          Intent intent = new Intent(audioService.getPlayAction(),
              null, Audio293033.this, audioService.getClass());
          intent.putExtra("com.rendario.tyjfjy.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.rendario.tyjfjy.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventKey();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getPauseAction(),
                null, Audio293033.this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(),
              null, Audio293033.this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.prev)
      {
        // While another playlist is playing, prev and next only move this list's selection.
        if (isPlayingThisPlaylist())
        {
          Intent intent = new Intent(audioService.getPreviousAction(),
              null, Audio293033.this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.next)
      {
        if (isPlayingThisPlaylist())
        {
          Intent intent = new Intent(audioService.getNextAction(),
              null, Audio293033.this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null)
        {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.indicator_shuffle)
      {
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (id == R.id.indicator_repeat)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
        switch (repeatMode)
        {
        case OFF :
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK :
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS :
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default :
          break;
        }
      }
    }
  }
}
