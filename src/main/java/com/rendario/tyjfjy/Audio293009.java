/*
 * Drives an audio playlist screen. It loads or builds a playlist from resource arrays, shows it in
 * a RecyclerView, and sends play, pause, seek, shuffle and repeat commands to a bound playback
 * service as start intents. onStart binds the playback and cache services and registers three
 * broadcast receivers, and onStop undoes each of those, so the bindings and receivers exist only
 * between the two calls. The playlist field is read by the background cache task and may be the
 * same object the service holds. PlaylistManagerReceiver replaces it when a load or expand
 * delivers one, then syncs the service and redraws the list. Context menu entries lead to sound
 * setting behind permission checks, to sharing, and to a track-info dialog filled by background
 * tasks.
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
 * The activity is the click listener for the control buttons and also the row-click and
 * context-menu listener for the PlaylistAdapter, which is why refreshList passes this three times
 * when it builds the adapter.
 */
public class Audio293009 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  /**
   * Bundle keys written by onSaveInstanceState and read back in onCreate; they carry the
   * track-info dialog contents, the refresh-action flags and the status text across recreation.
   */
  private final static String LAST_BAD_HTML = "LastBad7Html";
  private final static String TRACK_INFO = "GettingTrackInfo";
  private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private final static String TRACK_INFO_TITLE = "TrackInfoTitle";
  private final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
  private final static String TRACK_INFO_YEAR = "TrackInfoYear";
  private final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private final static String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  /**
   * Cache item name that cacheConnection requests from AudioCacheService as soon as the cache
   * service binds.
   */
  private final static String AUDIO_CACHE_SERVICE_FILENAME = "Audio293009_cache.dat";
  private final static String STATUS_TEXT = "StatusText";
  private final static String START_PROGRESS_ACTION = "StartProgressWhenActionReady";
  private final static String NEED_REFRESH_ACTION = "NeedRefreshAction";
  private final static String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  /**
   * Keys in the getPrefs store that hold Playlist enum names, written by setRepeatMode and
   * setShuffleMode and turned back into enums with valueOf.
   */
  private final static String REPEAT_MODE = "REPEAT_MODE";
  private final static String SHUFFLE_MODE = "PLAYLIST_MODE";
  /**
   * Name of the shared preferences file opened by getPrefs; the shuffle and repeat keys live there
   * rather than in the per-activity preferences that hold the list position.
   */
  private final static String INSTANCE_NAME = "com.rendario.tyjfjy.AudioActivity";
  /**
   * Key for the playlist's player state, written by savePlaybackState into the per-activity
   * preferences next to listIndex and currentTrack.
   */
  private final static String PLAYBACK_MODE = "playerState";
  /**
   * Managed-dialog ids: onCreateDialog builds the dialog for each id and onPrepareDialog fills it;
   * preparing DIALOG_BACKGROUND_PROGRESS also starts the info fetch.
   */
  private final static int DIALOG_TRACK_INFO = 2;
  private final static int DIALOG_BACKGROUND_PROGRESS = 3;
  /**
   * Storage permission request codes. They equal the context-menu group ids 1 to 3 and the cases
   * of handleSetSound's switch, so one integer names both the request and the sound type.
   */
  private final static int PERMISSION_REQ_ACCESS_RINGTONES = 1;
  private final static int PERMISSION_REQ_ACCESS_NOTIFICATIONS = 2;
  private final static int PERMISSION_REQ_ACCESS_ALARMS = 3;
  /**
   * Request code for the system write-settings screen; onActivityResult resumes the saved sound
   * request when a result comes back with this code.
   */
  private final static int PERMISSION_REQ_CONFIGURE_WRITE_SETTINGS = 50;
  /**
   * Static, so one checker serves every instance of this screen.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  private static boolean firstLaunch = true;
  /**
   * Track whose info is being fetched. It is set before the progress dialog shows and cleared by
   * showTrackInfo, by the dialog's cancel listener and by onDestroy. onSaveInstanceState saves it,
   * and a restored non-null value makes onCreate load the playlist with a zero age limit.
   */
  AudioItem pendingItem;
  /**
   * Background info task currently running, kept so that the progress dialog's cancel and
   * onDestroy can cancel it.
   */
  PendingTask infoTask;
  // Bad HTML Dialog data.
  volatile String lastBadHtml;
  /**
   * Contents of the track-info dialog: showTrackInfo fills them, onPrepareDialog copies them into
   * trackInfoView, and the instance bundle keeps them across recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Vertical scroll of the description text. onSaveInstanceState captures it while the dialog
   * shows and onPrepareDialog reapplies it; showTrackInfo resets it to 0 for a new track.
   */
  int trackInfoScrollY;
  /**
   * True from showTrackInfo until the info dialog's OK button or cancel; onPrepareDialog leaves
   * the dialog unfilled while it is false.
   */
  boolean showingTrackInfo;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private View trackInfoView;
  /**
   * Resource id of the app label used as fallback share text; -1 means it has not been looked up
   * yet, and onCreate fills it.
   */
  int appLabelId = -1;
  /**
   * True when the resource arrays describe a playlist the playlist manager can expand; it decides
   * whether onRestart reloads the playlist and whether onStop saves it.
   */
  private boolean playlistExpandable;
  /**
   * When set, the next service connection or refreshList starts track 0 and clears the flag;
   * onCreate starts it as false.
   */
  private boolean pendingRefresh;
  /**
   * Refresh item from the options menu; null before the menu exists or when the refresh action is
   * hidden.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a startRefreshing call made before the options menu existed, so that
   * onCreateOptionsMenu can expand the refresh item once it is created.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps its refresh item; onCreate sets it when the playlist is
   * expandable.
   */
  private boolean needRefreshAction;
  /**
   * Sound type (1 to 3) and playlist position of a sound request that waits on a permission dialog
   * or the settings screen; -1 in either field means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingArg = -1;
  /**
   * Last text passed to setTrackTitle. It is kept even when the title view is missing, so
   * onSaveInstanceState can restore it.
   */
  private String statusText;
  /**
   * Status bar color from the toolbar swatch, used as the background of the control bar.
   */
  private int toolbarColor;
  private AudioLoadTask cacheStatusTask = null;
  /**
   * Latest cache reconciliation task. onStop cancels it, and a new task replaces it on each cache
   * connect and on each refreshList while the cache service is bound.
   */
  private PlaylistCacheTask cacheTask = null;
  /**
   * Each receiver is non-null exactly while it is registered: onStart creates and registers it,
   * and onStop unregisters it and sets it back to null.
   */
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Read again from PodcastPreferences on each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private TextView trackTitleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;
  /**
   * Playlist shown in the list. It is null until onCreate builds one or a PLAYLIST_LOADED or
   * PLAYLIST_EXPANDED broadcast delivers one, and it can be the very object the service holds once
   * onServiceConnected adopts the service's copy.
   */
  private Playlist playlist = null;
  /**
   * One toast reused by showToast, so a new message replaces the text of the toast already on
   * screen.
   */
  private Toast toast = null;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Tints for the controls. applyColors replaces both, and inactiveColor is what the shuffle and
   * repeat indicators show while their mode is off.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  /**
   * serviceBound turns true in onServiceConnected. serviceStarting marks a bind that has already
   * been requested, so onStart and playTrack do not bind twice and onStop still unbinds a bind
   * that has not connected yet.
   */
  private boolean serviceBound = false;
  private boolean serviceStarting = false;
  /**
   * Switches for the context-menu entries and the share action; each one is read both when the
   * menu is built and when an entry is chosen.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;
  private AudioCacheService audioCacheService;
  // Connection to the audio playback service.
  private ServiceConnection playerConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // Takes the service instance out of the binder; from here on audioService is the object
      // every control and receiver talks to.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      setupSeekBar();
      // If the service is already paused when it connects, the current time blinks, matching what
      // the Paused broadcast does.
      if (audioService.getState() == AudioService.PlayerState.Paused) {
        if (blinker != null) {
          blinker.start();
        }
      }

      // Check to see if the playlist has changed while the player was disconnected.
      if ((playlist != null) && (audioService != null)) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // If the audio service has no playlist, hand it ours;
        // if it holds the same playlist, use its copy.
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        } else if (playlist.isSameAs(servicePlaylist)) {
          // Adopting the service's object puts the activity and the service on one shared
          // playlist, so an index change made by either side is seen by both.
          playlist = servicePlaylist;
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        // A refresh that was waiting for the service starts the first track now.
        if (pendingRefresh) {
          playTrack(0);
          pendingRefresh = false;
        }
      }
      // These may have changed externally.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // Once the cache service is bound, the cache item is requested and a PlaylistCacheTask
      // reconciles the cache entries with the current playlist.
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound =  true;
      audioCacheService.requestItem(AUDIO_CACHE_SERVICE_FILENAME);
      cacheTask = new PlaylistCacheTask();
      cacheTask.activity = Audio293009.this;
      cacheTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheStatusTask = null;
    }
  };
  /**
   * Set in onStart from the return value of bindService and updated by cacheConnection; onStop
   * unbinds only while it is true.
   */
  private boolean cacheBound;

  /**
   * Each Blinker tick flips the current-time view between visible and invisible. Starting from
   * false, the first tick hides the time and the second shows it again.
   */
  private boolean blinkOn = false;
  private Blinker blinker = new Blinker(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
        blinkOn = !blinkOn;
      }
    }
  });
  private AudioService audioService;
  /**
   * Handler created on the thread that builds the activity; track-info results from background
   * callbacks are posted through it to run on the UI thread.
   */
  private final Handler handler = new Handler();
  // Updating the progress bar.
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      // Returns quietly while the service or the seek bar is missing, which also ends the repeat
      // loop.
      AudioService service = audioService;
      if (service == null) {
        return;
      }
      SeekBar seek = seekBar;
      if (seek == null) {
        return;
      }
      int position = audioService.getCurrentPosition();
      // A position of -1 means the service has no position to report; the time text then reads
      // 0:00.
      if (position != -1) {
        seek.setProgress(position);
        setCurrentTime(TimeFormatter.format(position));
      } else {
        seek.setProgress(position);
        setCurrentTime("0:00");
      }

      // Check if still playback not paused.
      if (audioService.isPlaying()) {
        // Post a handler to update the progress every 1 seconds.
        seek.postDelayed(progressUpdater, 1000);
      }
    }
  };
  private int rotation = -1;

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio293009_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Lower-cases the type name and appends a suffix, giving "audio_event".
   */
  private static String getEventName() {
    return ("Audio".toLowerCase()) + "_event";
  }
  /**
   * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException, so
   * callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
   */
  private String getTypeLabel(int ringtoneType)
  {
    int stringId = -1;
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
   * Builds the share text for a track. Album, artist and year, when present, go in parentheses
   * after the title, comma-separated in that order: title Song, album Blue and year 1999 with no
   * artist give Song (Blue, 1999). Remote items add their URI after a space. Without a title the
   * URI alone is used, and a null item leaves the description empty. In every case the text is
   * wrapped in the listening_to string.
   */
  private String describeItem(AudioItem item)
  {
    String itemDescription = "";
    boolean hasTrackTitle;

    if (item != null) {
      hasTrackTitle = ((item.title != null) && (item.title.length() > 0));
      if (hasTrackTitle) {
        itemDescription = item.title;
        boolean hasAlbum = ((item.album != null) && (item.album.length() > 0));
        boolean hasArtist = ((item.artist != null) && (item.artist.length() > 0));
        boolean hasYear = ((item.year != null) && (item.year.length() > 0));
        boolean hasAnyAdditionalInfo = (hasAlbum || hasArtist || hasYear);
        if (hasAnyAdditionalInfo) {
          itemDescription += " (";
          if (hasAlbum) {
            itemDescription += item.album;
            if (hasArtist) {
              itemDescription += (", " + item.artist);
            }
            if (hasYear) {
              itemDescription += (", " + item.year);
            }
          } else if (hasArtist) {
            itemDescription += item.artist;
            if (hasYear) {
              itemDescription += (", " + item.year);
            }
          } else if (hasYear) {
            itemDescription += item.year;
          }
          itemDescription += ")";
        }
        if (item.isRemote()) {
          // The space is added only when text comes before the URI.
          itemDescription += (itemDescription.length() > 0 ? " " : "") + item.uri;
        }
      } else  {
        hasTrackTitle = ((item.uri != null) && (item.uri.length() > 0));
        if (hasTrackTitle) {
          itemDescription = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, itemDescription);
  }

  private void handleSetSound(int type, int position)
  {
    // Save these in case the storage permission has to be requested.
    pendingRequestCode = type;
    pendingArg = position;
    // Verify that the storage permission has been granted.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // If we should provide the user an explanation of why we need this permission...
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // ...do so.
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                // OK asks the system for the permission under pendingRequestCode, so
                // onRequestPermissionsResult can tell which sound type to set; cancel or any other
                // button drops the pending request.
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio293009.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        pendingRequestCode);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRequestCode = -1;
                    pendingArg = -1;
                    break;
                }
              }
            },new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingArg = -1;
              }
            });
      } else {
        // No explanation needed; we can request the permission.
        ActivityCompat.requestPermissions(this,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
            type);
      }
    } else {
      // Permission has already been granted.
      switch (type) {
        // Request codes 1, 2 and 3 select ringtone, notification and alarm; any other value sets
        // nothing.
        case 1:
          setAsSound(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsSound(position, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      // The request was served at once, so nothing is left pending.
      pendingRequestCode = -1;
      pendingArg = -1;
    }
  }

  /**
   * On releases older than API 23 the result stays true without asking the system.
   */
  private boolean canWriteSettings()
  {
    // From API 23 on, writing system settings needs a separate permission.
    boolean canWriteSettings = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWriteSettings = Settings.System.canWrite(this);
    }
    return canWriteSettings;
  }

  /**
   * Saves the request first, so that onActivityResult can replay it through handleSetSound after
   * the user returns from the system settings screen.
   */
  private void requestWriteSettings(final int requestCode, final int position)
  {
    // Save these off so we can resubmit the request
    // after getting the permission from the user.
    pendingRequestCode = requestCode;
    pendingArg = position;
    // Get permission from user to write system settings.
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // Opens the write-settings screen for this app's package; its result comes back to
                // onActivityResult under PERMISSION_REQ_CONFIGURE_WRITE_SETTINGS.
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.rendario.tyjfjy"));
                startActivityForResult(intent, PERMISSION_REQ_CONFIGURE_WRITE_SETTINGS);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingArg = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingArg = -1;
          }
        });
  }

  /**
   * Checks the request in order: external storage mounted, playlist present, index valid, not a
   * live stream, and ringtone only on a phone. Each failure ends with a toast. A request that
   * passes hands the item, the playlist folder and the type to SetRingtoneService, which does the
   * actual work; its outcome comes back as a broadcast to SetRingtoneReceiver.
   */
  private void setAsSound(int item, int type)
  {
    // Check that external storage is mounted.
    boolean externalStorageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    if (!externalStorageMounted) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem audioItem = null;
    if (playlist.isValidIndex(item)) {
      audioItem = playlist.getItem(item);
    }
    if (audioItem != null) {
      if (audioItem.type.isLiveStream()) {
        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        return;
      }
      // Devices without a phone radio may still set notification and alarm sounds; only the
      // ringtone is refused.
      if (!isCellularPhone()) {
        if (type == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
        }
      }
      Intent intent = new Intent(this, SetRingtoneService.class);
      intent.putExtra("com.rendario.tyjfjy.SetRingtoneService.AUDIO_ITEM", audioItem);
      intent.putExtra("com.rendario.tyjfjy.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      intent.putExtra("com.rendario.tyjfjy.SetRingtoneService.RINGTONE_TYPE", type);
      startService(intent);
    } else {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }
  }
  /**
   * A null TelephonyManager counts as a phone; otherwise a phone type of PHONE_TYPE_NONE marks a
   * device without a radio.
   */
  private boolean isCellularPhone() {
    boolean isCellularPhone;
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    if (telephonyManager == null) {
      isCellularPhone = true;
    } else {
      isCellularPhone = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    return isCellularPhone;
  }

  /**
   * True for a non-null string that differs from lastBadHtml; while lastBadHtml is null, every
   * non-null string counts as new.
   */
  private boolean isNewBadHtml(final String html)
  {
    return ((html != null) && (!html.equals(lastBadHtml)));
  }

  /**
   * Needs a bound cache service and a non-empty URI, then looks for a file at the path the cache
   * service reports for that URI.
   */
  private boolean isCachedFileExisting(String uri)
  {
    return ((audioCacheService != null) && (uri != null) && (uri.length() > 0)
        && (new File(audioCacheService.getPath(uri)).exists()));
  }

  /**
   * The view is looked up lazily and cached. When the layout lacks it the call does nothing, so
   * these setters may run before the controls are inflated.
   */
  private void setCurrentTime(String time)
  {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void setTotalTime(String time)
  {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * Records the text in statusText before touching the view, so the saved state holds it even when
   * no title view exists.
   */
  private void setTrackTitle(String title)
  {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist if it is no older than
   * ageLimit milliseconds. The outcome arrives as a broadcast: PLAYLIST_LOADED installs the
   * playlist, and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
   */
  private void loadPlaylist(long ageLimit)
  {
    Intent intent = new Intent("com.rendario.tyjfjy.Audio293009.PlaylistManager.action.LOAD", null, this, Audio293009_PlaylistManager.class);
    intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", "Audio293009_playlist.json");
    intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);
    startService(intent);
  }

  /**
   * Rebuilds the playlist from the resource arrays through the playlist manager, which is told to
   * save the result. The description is published through the manager's static setter before the
   * service is started. The refresh action stays expanded until PLAYLIST_EXPANDED or an expanding
   * error collapses it.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.rendario.tyjfjy.Audio293009.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio293009_PlaylistManager.class);
    // Hand the playlist description to the playlist manager.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio293009/playlist_775145_703316_293009";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio293009_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILES_RES_ID", R.array.Audio293009_track_files);
    intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio293009_track_titles);
    intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio293009_track_descriptions);
    intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio293009_track_types);
    intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", "Audio293009_playlist.json");
    intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshing();
  }

  /**
   * Publishes the current playlist through the manager's static setter and asks the manager to
   * save it to the JSON file that loadPlaylist reads. It is called from onStop and after each
   * load, so the stored repeat and shuffle modes follow the user's choice.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.rendario.tyjfjy.Audio293009.PlaylistManager.action.SAVE", null, this, Audio293009_PlaylistManager.class);
    intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", "Audio293009_playlist.json");
    Audio293009_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Shows the current playlist: the first call creates the adapter, and later calls only swap its
   * playlist. It then reruns cache reconciliation if the cache service is bound, scrolls back to
   * the row saved by savePlaybackState and serves a pending refresh. Without a RecyclerView it
   * does nothing.
   */
  private void refreshList()
  {
    if (recyclerView == null) {
      return;
    }
    // Check to see if there's an adapter setup, and if not, configure one
    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(
          this,
          this,
          this,
          playlist,
          R.layout.audio_list_row_audio293009);
      recyclerView.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // A new list brings the cache in line with it once the cache service is bound.
    if (audioCacheService != null) {
      cacheTask = new PlaylistCacheTask();
      cacheTask.activity = this;
      cacheTask.execute();
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int list_index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(list_index);
      }
    }
    // Example: with the service stopped, track 0 starts. Paused on this same playlist, playback is
    // left alone so the user can resume it. Paused on another playlist, track 0 starts.
    if (pendingRefresh && (playlist != null) && (audioService != null)) {
      Playlist queuePlaylist = audioService.getPlaylist();
      boolean playlistMatches = playlist.isSameAs(queuePlaylist);
      // Start playing if stopped, or if paused on a different playlist.
      boolean notPlaying = (audioService.isStopped() == true);
      boolean differentPlaylist = ((audioService.isPaused()) && (!playlistMatches));
      if (notPlaying || differentPlaylist) {
        playTrack(0);
      }
      pendingRefresh = false;
    }
  }

  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist oldPlaylist = audioService.getPlaylist();
      // A service with no playlist simply receives newPlaylist. Both callers store newPlaylist in
      // the playlist field before calling, so the matches test below compares the service's
      // playlist with the new one. When it holds, index matching is skipped and only the player
      // state is copied.
      if (oldPlaylist != null) {
        Playlist.syncState();
        // Check for equality first.
        if (!oldPlaylist.matches((Object) playlist)) {
          // Only bother to sync if they are the same playlist.
          if (!oldPlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // When the old index is -1, or points at an item other than the one the service is
          // playing, that item is looked up in the new playlist, first as an item and then by URI.
          // Finding it at index 5 makes 5 current; a failed lookup gives -1, and the new
          // playlist's index is left as it was.
          int trackIndex = oldPlaylist.getCurrentIndex();
          // Only sync if the initial playback track index isn't valid or is
          // not the same AudioItem.
          boolean needsIndexMatch = (trackIndex == -1) ||
              (!AudioItem.areSame(
                  oldPlaylist.getItem(trackIndex),
                  audioService.getCurrentItem())
              );
          if (needsIndexMatch) {
            // Retrieve the current audio item from the AudioService
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              // Look the item up in the new playlist, then fall back to its URI.
              trackIndex = newPlaylist.indexOf(currentItem);
              if (trackIndex == -1) {
                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              trackIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(trackIndex)) {
            newPlaylist.setCurrentIndex(trackIndex);
          }
        }
        // Apply the player state of the service to the new playlist.
        newPlaylist.playerState = audioService.getState();
      }
      // Reached unless the early return fired; the service then uses the new playlist from
      // position 0.
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * A status bar color of -1 means the swatch gave none, and the control bar keeps its background;
   * applyColors treats an accent of -1 the same way.
   */
  @Override
  protected void onToolbarSwatchReady(int statusBarColor, int accentColor)
  {
    // Tint the music controls with the discovered swatch.
    if (statusBarColor != -1) {
      toolbarColor = statusBarColor;
      LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
      if (controlBar != null) {
        controlBar.setBackgroundColor(toolbarColor);
      }
    }
    applyColors(accentColor);
  }

  /**
   * Picks the active tint: the accent, or for -1 the contrast color of the toolbar theme's primary
   * color. The inactive tint is derived from that primary color. Play, pause, prev, next, the
   * title and both times get the active tint, and the shuffle and repeat indicators get the
   * inactive one. With no accent and no toolbar theme attribute, activeColor keeps its previous
   * value.
   */
  private void applyColors(int accentColor)
  {
    if (accentColor == -1) {
      // Derive the accent color from the toolbar theme.
      int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0) {
        int primaryColor = ThemeUtils.getThemeColor(this, toolbarThemeId);
        accentColor = ThemeUtils.getContrastColor(primaryColor);
        activeColor = accentColor;
      }
    } else {
      activeColor = accentColor;
    }
    inactiveColor = activeColor;
    int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarThemeId != 0) {
      int primaryColor = ThemeUtils.getThemeColor(this, toolbarThemeId);
      inactiveColor = (ThemeUtils.getInactiveColor(primaryColor, activeColor));
    }

    // Apply it to all applicable controls.
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
  }

  /**
   * Makes position current, hands the whole playlist to the service and sends it a play intent
   * with the track index. Nothing is sent while the service is unbound or the adapter has no item
   * at that position. Needs recyclerView, which onCreate sets.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem audioItem = null;
    if (adapter != null) {
      audioItem = (AudioItem) adapter.getItem(position);
    }
    if ((audioItem != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.rendario.tyjfjy.extra.TRACK_INDEX", position);
      startService(intent);
      // Dropping the cached title view makes setupSeekBar read the now-playing text from the
      // service again.
      trackTitleView = null;

      if (!serviceBound) {
        // Establish a connection with the service and perform startup logic etc. once the connection is established.
        serviceStarting = true;
        // The play intent is reused as the bind intent; onServiceConnected then finishes setting
        // up the seek bar.
        bindService(intent, playerConnection, BIND_AUTO_CREATE);
      } else {
        setupSeekBar();
      }
    }
  }

  /**
   * The stored preference wins and defaults to SEQUENTIAL. The mode of the playlist or of the
   * service is used only when no preferences object is returned. An unknown stored name makes
   * valueOf throw.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode retval = null;

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String retrievedMode = prefs.getString(SHUFFLE_MODE,
          Playlist.ShuffleMode.SEQUENTIAL.name());
      retval = Playlist.ShuffleMode.valueOf(retrievedMode);
    }
    if (retval == null) {
      if (playlist != null) {
        retval = playlist.shuffleMode;
      } else if (audioService != null) {
        retval = audioService.getShuffleMode();
      } else {
        retval = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return retval;
  }

  /**
   * Applies the mode to the activity's playlist and to the service's playlist, stores it under
   * SHUFFLE_MODE and updates the indicator. Switching to SHUFFLE reorders the activity's playlist.
   * The service's playlist is reordered too unless hasSameOrder reports that it already matches
   * the activity's order.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
  {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist audioServicePlaylist = null;
    if (audioService != null) {
      audioServicePlaylist = audioService.getPlaylist();
    }
    // Only shuffle the audioService when we have a different playlist than the activity.
    if (audioServicePlaylist != null) {
      audioServicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        if ((playlist == null) ||
            (!audioServicePlaylist.hasSameOrder(playlist))) {
          audioServicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIcon(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(SHUFFLE_MODE, mode.name());
        // commit writes synchronously, so the next getShuffleMode call reads the new value.
        editor.commit();
      }
    }
    if ((toastText != null) && (toastText.length() > 0)) {
      showToast(toastText);
    }
  }

  /**
   * SHUFFLE keeps the current drawable and gives it the active tint; SEQUENTIAL or any other mode
   * sets the plain shuffle drawable and gives it the inactive tint.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode)
  {
    int drawableId = 0;
    boolean showActiveColor = false;
    ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      switch (mode) {
        case SHUFFLE:
          showActiveColor = true;
          break;
        case SEQUENTIAL:
        default:
          drawableId = R.drawable.ic_shuffle_black_24dp;
          break;
      }
      if (drawableId != 0) {
        imageView.setImageDrawable(getResources().getDrawable(drawableId));
      }
      imageView.setColorFilter(showActiveColor ? activeColor : inactiveColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Same lookup order as getShuffleMode, defaulting to OFF.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode retval = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String retrievedMode = prefs.getString(REPEAT_MODE,
          Playlist.RepeatMode.OFF.name());
      retval = Playlist.RepeatMode.valueOf(retrievedMode);
    }
    if (retval == null) {
      if (playlist != null) {
        retval = playlist.repeatMode;
      } else if (audioService != null) {
        retval = audioService.getRepeatMode();
      } else {
        retval = Playlist.RepeatMode.OFF;
      }
    }
    return retval;
  }

  /**
   * Pushes the mode to the service through its setter and sets it on the activity's playlist, then
   * stores it and updates the icon.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
  {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(REPEAT_MODE, mode.name());
        editor.commit();
      }
    }
    if ((toastText != null) && (toastText.length() > 0)) {
      showToast(toastText);
    }
  }

  /**
   * ALL_TRACKS and OFF share the repeat drawable and differ only in tint, active for ALL_TRACKS
   * and inactive for OFF; ONE_TRACK uses the repeat-one drawable in the active tint.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode)
  {
    int drawableId = 0;
    int resourceId = 0;
    int color = inactiveColor;
    ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      switch (mode) {
        case ALL_TRACKS:
          drawableId = R.drawable.ic_repeat_black_24dp;
          resourceId = R.attr.colorPrimary;
          color = activeColor;
          break;
        case ONE_TRACK:
          drawableId = R.drawable.ic_repeat_one_black_24dp;
          color = activeColor;
          break;
        case OFF:
        default:
          drawableId = R.drawable.ic_repeat_black_24dp;
          break;
      }
      imageView.setImageDrawable(getResources().getDrawable(drawableId));
      if (resourceId != 0) {
        imageView.setColorFilter(ThemeUtils.getAttrColor(this, resourceId));
      }
      imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Expands the refresh action view when the menu item exists; otherwise the request is parked in
   * startProgressWhenReady for onCreateOptionsMenu to carry out.
   */
  private void startRefreshing()
  {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Also clears a parked request, so a menu created later does not expand the refresh item.
   */
  private void stopRefreshing()
  {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Enables seeking only while the service holds this activity's playlist. For a prepared track it
   * sets the bar's maximum to the duration, fills the title and both times, and starts the
   * once-a-second progress loop while playing; an unprepared track shows progress 0. The bar is
   * looked up on every call because onStop drops the reference.
   */
  private void setupSeekBar()
  {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      SeekBar seek = seekBar;
      if ((audioService != null) && (isPlayingPlaylist())) {
        seek.setEnabled(true);
        if (audioService.isPrepared()) {
          seek.setMax(audioService.getDuration());
          if (trackTitleView == null) {
            String title = audioService.getNowPlayingText();
            setTrackTitle(title);
          }
          final int curTime = audioService.getCurrentPosition();
          if (curTime != -1) {
            seek.setProgress(curTime);
            setCurrentTime(TimeFormatter.format(curTime));
          } else {
            seek.setProgress(0);
            setCurrentTime("0:00");
          }
          final int totTime = audioService.getDuration();
          if (totTime != -1) {
            setTotalTime(TimeFormatter.format(totTime));
          } else {
            setTotalTime("0:00");
          }
          // Check if still playback not paused.
          if (audioService.isPlaying()) {
            // Post a handler to update the progress once a second.
            seek.postDelayed(progressUpdater, 1000);
          }
        } else {
          seek.setProgress(0);
        }
        seek.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener() {

              @Override
              public final void onProgressChanged(SeekBar seekBar, int progress,
                  boolean fromUser) {
                // Only user drags seek. setProgress calls from the updater and the receivers also
                // arrive here with fromUser false and are ignored, so they do not send a seek back
                // to the service.
                if (fromUser) {
                  if (audioService == null) {
                    return;
                  }
                  if (isPlayingPlaylist()) {
                    audioService.seekTo(progress);
                  }
                  setCurrentTime(TimeFormatter.format(progress));
                }
              }

              @Override
              public final void onStartTrackingTouch(SeekBar seekBar) {
                // Nothing to do.
              }

              @Override
              public final void onStopTrackingTouch(SeekBar seekBar) {
                // Nothing to do.
              }
            }

        );
        updateControls(audioService.isPlaying());
      } else {
        seek.setEnabled(false);
      }
    }
  }

  /**
   * Shows pause only while playing and while the service holds this playlist; for example, a
   * service playing another screen's playlist leaves the play button visible here. Both buttons
   * are looked up lazily.
   */
  private void updateControls(boolean isPlaying)
  {
    boolean showPause = ((isPlaying) && (isPlayingPlaylist()));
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

  /**
   * Null or empty text shows nothing.
   */
  private void showToast(String text)
  {
    if ((text != null) && (text.length() > 0)) {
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
   * Preferences opened by the fixed name INSTANCE_NAME, unlike getPreferences, which the platform
   * keys to the activity class.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences(INSTANCE_NAME, MODE_PRIVATE);
  }

  /**
   * Saves the first fully visible row, for refreshList to scroll back to, along with the
   * playlist's player state and current index. When no row is fully visible the layout manager
   * gives -1, which is stored as 0. Nothing is written without a layout manager.
   */
  private void savePlaybackState()
  {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            editor.putString(PLAYBACK_MODE, playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True only when the service is bound and its playlist isSameAs this activity's; most controls
   * and AudioServiceReceiver check it before acting.
   */
  private boolean isPlayingPlaylist()
  {
    return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
  }

  /**
   * Both buttons share one listener, which tells them apart by its which argument; dismissing the
   * dialog goes to cancelListener.
   */
  private void showPermissionDialog(String message,
      DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Inflates the control bar into its stub, wires the buttons, sets up the list and restores the
   * dialog and status state. Unless the playlist manager is already loading or expanding, it then
   * either asks for the saved playlist (the expandable case) or builds the playlist straight from
   * the resource arrays and shows it. When the manager is busy, its broadcasts deliver the result.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio293009_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // An inflated id of -1 (View.NO_ID) lets the inflated root keep the id from its layout
      // instead of taking the stub's id.
      stub.setInflatedId(-1);
      View view = stub.inflate();
      if (view == null) {
        stub.setVisibility(View.GONE);
      }
    }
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
    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Fall back to the app label.
    if (appLabelId == -1) {
      appLabelId = ColorUtils.getAppLabelId(this);
    }
    boolean playbackHasStarted = false;
    if (savedInstanceState != null) {
      // Get track info dialog state
      showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
      lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
      pendingItem = savedInstanceState.getParcelable(TRACK_INFO);
      if (pendingItem != null) {
        // A saved pending item means an info fetch was under way, which makes the load below
        // ignore the age limit.
        playbackHasStarted = true;
      }
      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
      // Restore the status text.
      statusText = savedInstanceState.getString(STATUS_TEXT);
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_ACTION);
      needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
    }
    pendingRefresh = false;
    // A load or expand already under way reports through PlaylistManagerReceiver, so no new
    // request is sent.
    if (!Audio293009_PlaylistManager.isLoadingOrExpanding(this)) {
      // Check whether the playlist can be expanded from the resource arrays.
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio293009_track_types,
          R.array.Audio293009_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Load the playlist; use a maximum age of one day unless track info is being shown.
        long maxAge = ((showingTrackInfo) || (playbackHasStarted)) ? 0 : 86400000L;
        loadPlaylist(maxAge);
      } else {
        // Explicitly create a playlist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio293009/playlist_775145_703316_293009";
        // fromResources returns the expander that is used from here on.
        expander = expander.fromResources(this,
            R.array.Audio293009_track_files,
            R.array.Audio293009_track_titles,
            R.array.Audio293009_track_descriptions,
            R.array.Audio293009_track_types);
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        playlist = expander.build();
        // No broadcast follows for a playlist built here, so the list is shown at once.
        refreshList();
      }
    } else {
      // After recreation the bundle has already restored these flags, so they are recomputed only
      // on a fresh start.
      if (savedInstanceState == null) {
        // We only show the refresh action when the playlist is expandable.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio293009_track_types, R.array.Audio293009_track_files);
        needRefreshAction = playlistExpandable;
      }
      // Marks the refresh action as busy again while an expand is running.
      if (Audio293009_PlaylistManager.isExpanding(this)) {
        startRefreshing();
      }
    }

    // Volume buttons should control the media stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadContentAd(this, layout);

    // Remember the current screen rotation.
    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
    // Tints the controls from the theme now; onToolbarSwatchReady may tint them again later with a
    // swatch accent.
    applyColors(-1);
  }

  /**
   * Play hands the playlist and its current index to the service, or index 0 with no playlist.
   * Pause and stop only send intents. Prev and next go through the service only while it plays
   * this playlist; otherwise they move the local selection. Shuffle toggles, and repeat cycles
   * OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each change with a toast.
   */
  @Override
  public void onClick(final View view) {

    if (view == null) {
      return;
    }
    if (view.getId() == R.id.play) {
      if (audioService != null) {
        // The playlist reaches the service before the play intent, so play starts on this list
        // even if the service held another one.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.rendario.tyjfjy.extra.TRACK_INDEX",
            (playlist != null ? playlist.getCurrentIndex() : 0));
        intent.putExtra("com.rendario.tyjfjy.extra.PLAYER_TYPE", 0);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    } else if (view.getId() == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (view.getId() == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (view.getId() == R.id.prev) {
      if (isPlayingPlaylist()) {
        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (view.getId() == R.id.next) {
      if (isPlayingPlaylist()) {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (view.getId() == R.id.indicator_shuffle) {
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (view.getId() == R.id.indicator_repeat) {
      Playlist.RepeatMode mode = getRepeatMode();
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

  // Track titles are shown as context menu headings, not separators.
  @Override
  public void onCreateContextMenu(ContextMenu menu, int position)
  {
    // Group ids name the action and item ids carry the row position; onContextItemSelected
    // switches on the group. Groups 1 to 3 equal the sound request codes, 4 is share and 6 is
    // track info. An invalid position gives an empty menu.
    if ((playlist != null) && (playlist.isValidIndex(position))) {
      AudioItem track = playlist.getItem(position);
      if (track != null) {
        menu.setHeaderTitle(track.title);
        menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Uses the same phone check as setAsSound, so the ringtone entry is hidden on devices where
      // it would be refused.
      if ((ringtoneMenuEnabled) && (isCellularPhone())) {
        menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The item id is the row position set in onCreateContextMenu; an id of -1 goes to the base
    // class.
    final int id = item.getItemId();
    if (id == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId()) {
      case 1:
        if (ringtoneMenuEnabled == true) {
          // With write access, handleSetSound goes on to the storage check. Without it, the
          // settings screen comes first and onActivityResult replays the request.
          boolean canWriteSettings = canWriteSettings();
          if (canWriteSettings) {
            handleSetSound(PERMISSION_REQ_ACCESS_RINGTONES, id);
          } else {
            requestWriteSettings(PERMISSION_REQ_ACCESS_RINGTONES, id);
          }
        }
        break;
      case 2:
        if (notificationMenuEnabled == true) {
          boolean canWriteSettings = canWriteSettings();
          if (canWriteSettings) {
            handleSetSound(PERMISSION_REQ_ACCESS_NOTIFICATIONS, id);
          } else {
            requestWriteSettings(PERMISSION_REQ_ACCESS_NOTIFICATIONS, id);
          }
        }
        break;
      case 3:
        if (alarmMenuEnabled == true) {
          boolean canWriteSettings = canWriteSettings();
          if (canWriteSettings) {
            handleSetSound(PERMISSION_REQ_ACCESS_ALARMS, id);
          } else {
            requestWriteSettings(PERMISSION_REQ_ACCESS_ALARMS, id);
          }
        }
        break;
      case 4:
        if (shareMenuEnabled == true) {
          Intent intent = null;
          int stringId = -1;
          // Shares describeItem's text for the row through a plain-text ACTION_SEND intent; a
          // missing playlist or item gives an error toast instead.
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null) {
              String itemDescription = describeItem(audioItem);
              if (itemDescription.length() == 0) {
                itemDescription = getString(R.string.listening_to,
                    ColorUtils.getAppLabel(this, appLabelId));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, itemDescription);
            } else {
              stringId = R.string.error_could_not_get_selected_item;
            }
          } else {
            stringId = R.string.error_no_playlist;
          }
          if (stringId != -1) {
            Toast.makeText(this, getString(stringId), Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
            return true;
          }
        }
        break;
      case 6:  // Show track info.
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(id);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            // The item is stored before showDialog because onPrepareDialog reads pendingItem when
            // it prepares the progress dialog, and that starts the fetch.
            pendingItem = audioItem;
            showDialog(DIALOG_BACKGROUND_PROGRESS);
          }
        }
        return true;
      case 11: // Download the track and play it when done.
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(id);
          if (audioItem != null) {
            boolean isLiveCast = audioItem.type.isLiveStream();
            // Only cacheable items that are not live streams are downloaded. With the cache
            // service bound the download starts directly; otherwise a DOWNLOAD intent starts the
            // service with the same URI and autoplay flag, true here and false in group 12.
            if ((audioItem.isCacheable()) && (!isLiveCast)) {
              if (audioCacheService != null) {
                audioCacheService.startDownload(audioItem.uri, false, true);
              } else {
                Intent intent = new Intent("com.rendario.tyjfjy.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.rendario.tyjfjy.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.rendario.tyjfjy.extra.AUTOPLAY", true);
                startService(intent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
          }
        }
        return true;

      case 12: // Download the track into the cache.
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(id);
          if (audioItem != null) {
            boolean isLiveCast = audioItem.type.isLiveStream();
            if ((audioItem.isCacheable()) && (!isLiveCast)) {
              if (audioCacheService != null) {
                audioCacheService.startDownload(audioItem.uri, false, false);
              } else {
                Intent intent = new Intent("com.rendario.tyjfjy.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.rendario.tyjfjy.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.rendario.tyjfjy.extra.AUTOPLAY", false);
                startService(intent);
              }
              return true;
            }
          }
        }
        return true;
      case 13:
        // Cancelling needs the bound cache service; without it nothing happens.
        if ((playlist != null) && (audioCacheService != null)) {
          AudioItem audioItem = playlist.getItem(id);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
            return true;
          }
        }
        return true;
      case 14: // Play the selected track.
      case 15:
        playTrack(id);
        getEventName();
        getActivityTitleForAnalytics();
        return true;
      case 16: // Pause the selected track.
        if ((audioService != null) &&
            (playlist != null)) {
          Playlist servicePlaylist = audioService.getPlaylist();
          // Acts only when the service holds a playlist matching this one and the row is its
          // current track; other rows are ignored, but the selection still counts as handled.
          boolean isFromCurrentPlaylist = ((playlist.matches(servicePlaylist)) && (playlist.isCurrentIndex(id)));
          if (isFromCurrentPlaylist) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
            return true;
          }
        }
        return true;
      case 17: // Stop playing the selected track.
        if ((audioService != null) &&
            (playlist != null)) {
          Playlist servicePlaylist = audioService.getPlaylist();
          boolean isFromCurrentPlaylist = ((playlist.matches(servicePlaylist)) && (playlist.isCurrentIndex(id)));
          if (isFromCurrentPlaylist) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
            return true;
          }
        }
        return true;
      case 18: // Reset the selected track.
        if ((audioService != null) && (playlist != null)) {
          boolean cleared = false;
          Playlist servicePlaylist = audioService.getPlaylist();
          boolean isFromCurrentPlaylist = ((playlist.matches(servicePlaylist)) && (playlist.isCurrentIndex(id)));
          // For the current track the service also seeks to 0. In both branches the cached
          // progress for the row's URI is set to zero when the cache service is bound, and the
          // rows redraw if anything was cleared.
          if (isFromCurrentPlaylist) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(id), 0);
            }
            cleared = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(id),
                0);
            cleared = true;
          }
          if (cleared) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        return true;
      case 19: // Delete the selected track from the cache.
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(id);
          if (audioItem != null) {
            if (audioCacheService != null) {
              // With the service bound the item is deleted directly; otherwise a DELETE intent
              // starts the cache service to do it.
              audioCacheService.deleteItem(audioItem.uri);
              return true;
            }
            Intent intent = new Intent("com.rendario.tyjfjy.AudioCache.action.DELETE",
                null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.rendario.tyjfjy.extra.FROM_URI", audioItem.uri);
            startService(intent);
            return true;
          }
        }
        return true;
      default:
        return super.onContextItemSelected(item);
    }

    // Groups 1 to 4 break out of the switch and land here, so they count as handled even when
    // nothing was done.
    return true;
  }

  /**
   * Receives fetched metadata, possibly from a background callback. The task bookkeeping is
   * cleared at once, and the dialog work is posted to handler so it runs on the UI thread. With
   * metadata, the song goes on its own paragraph below the title: track Radio and song Tune give
   * Radio, a blank line, then Tune. The Shoutcast text lists status, listeners, peak, maximum and
   * bitrate, one per line.
   */
  void showTrackInfo(final AudioItem track, final StreamMetadata metadata)
  {
    // Whether or not the request succeeded, if we get here, we are done with the
    // pending info task, so assign the local copy to null here.
    infoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_BACKGROUND_PROGRESS);
          // The check against StreamMetadata.empty() is by reference.
          if ((metadata != null) && (metadata != StreamMetadata.empty())) {
            // Get the line separator for this platform to add newlines as necessary.
            String lineSeparator = System.getProperty("line.separator");
            StringBuilder description = new StringBuilder();
            trackInfoTitle = (metadata.getSongTitle().length() > 0) ? track.title + lineSeparator + lineSeparator
                + metadata.getSongTitle()
                : track.title;
            // A non-zero status reads as online; zero reads as offline.
            description.append(getString(
                metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline
            )).append(lineSeparator);
            description.append(getString(
                R.string.metadata_current_listeners,
                metadata.currentListeners,
                metadata.uniqueListeners
            )).append(lineSeparator);
            description.append(getString(
                R.string.metadata_peak_listeners,
                metadata.peakListeners
            )).append(lineSeparator);
            description.append(getString(
                R.string.metadata_max_listeners,
                metadata.maxListeners
            )).append(lineSeparator);
            description.append(getString(
                R.string.metadata_bitrate,
                metadata.bitrate
            ));
            trackInfoShoutcast = description.toString();
          } else {
            trackInfoTitle = track.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year stay empty for this dialog, so onPrepareDialog hides those
          // rows.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = track.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          // The first showDialog builds the dialog through onCreateDialog; onPrepareDialog then
          // fills it from the fields set above.
          showDialog(DIALOG_TRACK_INFO);
          isNewBadHtml(track.uri);
        }
      });
    }
  }

  @Override
  public void onItemClick(int itemIndex)
  {
    // Negative indexes are ignored; any other row starts playing through playTrack.
    if (itemIndex < 0) {
      return;
    }
    playTrack(itemIndex);
    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // The result code of the settings screen is not used. canWriteSettings is asked again, and a
    // granted permission replays the saved sound request through handleSetSound, which then checks
    // storage.
    if (requestCode == PERMISSION_REQ_CONFIGURE_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if ((pendingRequestCode != -1) && (pendingArg != -1)) {
          handleSetSound(pendingRequestCode, pendingArg);
        }
      } else {
        pendingRequestCode = -1;
        pendingArg = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Builds the two managed dialogs. Cancelling the progress dialog cancels a running info task and
   * drops the pending item. The track-info dialog inflates its view into trackInfoView, which
   * onPrepareDialog fills and onSaveInstanceState reads for the scroll position; its OK button and
   * its cancel both clear showingTrackInfo.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog retval = null;

    switch (id) {
      case DIALOG_BACKGROUND_PROGRESS:
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingItem = null;
              removeDialog(DIALOG_BACKGROUND_PROGRESS);
            }
          }
        });
        retval = dialog;
        break;
      case DIALOG_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(
            R.layout.audio_track_info,
            null);
        retval = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            }).create();
        break;
      default:
        retval = super.onCreateDialog(id);
        break;
    }

    return retval;
  }

  /**
   * Keeps the refresh item only when needRefreshAction is set, and expands it if a startRefreshing
   * call was parked before the menu existed. The share item is forced into the toolbar when
   * enabled and removed when not.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareActionEnabled == true) {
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
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshing();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels any running info task and drops the service reference; unbinding itself happens in
   * onStop.
   */
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;
  }

  /**
   * Share text comes from the service's now-playing text and remote URI when a track is prepared,
   * otherwise from describeItem on the playlist's current item, and falls back to listening_to
   * with the app label when it is empty. The shuffle entries leave handledSelection false, so the
   * base class still sees them and its answer is returned.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handledSelection = false;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handledSelection = true;
        break;
      case R.id.share: {
          String description = "";
          boolean addSpace = false;
          if ((audioService != null) && (audioService.isPrepared())) {
            String title = audioService.getNowPlayingText();
            if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
              description = getString(R.string.listening_to, title);
              addSpace = true;
            }
            AudioItem audioItem = audioService.getCurrentItem();
            if ((audioItem != null) && (audioItem.isRemote())) {
              description += addSpace ? " " : "";
              description += audioItem.uri;
            }
          } else if (playlist != null) {
            if (playlist.getCurrentIndex() != -1) {
              description = describeItem(playlist.getCurrentItem());
            }
          }
          if (description.length() == 0) {
            description = getString(R.string.listening_to,
                ColorUtils.getAppLabel(this, appLabelId));
          }
          Intent intent = new Intent(Intent.ACTION_SEND);
          intent.setType("text/plain");
          intent.putExtra(Intent.EXTRA_TEXT, description);
          startActivity(intent);
        }
        handledSelection = true;
        break;
      case R.id.refresh:
        // Save the list position and playback state.
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handledSelection = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handledSelection = true;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handledSelection = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handledSelection = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handledSelection = true;
        }
        break;
    }
    if (!handledSelection) {
      boolean baseHandledSelection = super.onOptionsItemSelected(item);
      if (baseHandledSelection) {
        return true;
      }
      return false;
    }
    return true;
  }

  /**
   * Saves the list position and playback state each time the activity leaves the foreground.
   */
  @Override
  protected void onPause()
  {
    super.onPause();

    savePlaybackState();
    retainingInstance = false;
  }

  /**
   * Runs on each showDialog. For the info dialog it shows the title, or a no-title text, and for
   * artist, album, year, Shoutcast and description it shows the heading, divider and text when the
   * field is non-empty and hides all three otherwise. For the progress dialog it starts fetching
   * info for pendingItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO:
        if (!showingTrackInfo) {
          break;
        }
        if (trackInfoView == null) {
          break;
        }
        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
              : getString(R.string.track_has_no_title));
        }

        View heading, line;
        TextView label;
        // Show the Artist field (if available).
        heading = trackInfoView.findViewById(R.id.artist_heading);
        line = trackInfoView.findViewById(R.id.artist_line);
        label = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (label != null) {
            label.setText(trackInfoArtist);
            label.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (label != null) {
            label.setVisibility(View.GONE);
          }
        }
        // Show the Album field (if available).
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        label = (TextView) trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (label != null) {
            label.setText(trackInfoAlbum);
            label.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (label != null) {
            label.setVisibility(View.GONE);
          }
        }
        // Show the Year field (if available)
        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        label = (TextView) trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (label != null) {
            label.setText(trackInfoYear);
            label.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (label != null) {
            label.setVisibility(View.GONE);
          }
        }
        // Show the Shoutcast field (if available)
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        label = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (label != null) {
            label.setText(trackInfoShoutcast);
            label.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (label != null) {
            label.setVisibility(View.GONE);
          }
        }
        // Show the Description field (if available)
        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        label = (TextView) trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (label != null) {
            label.setText(trackInfoDescription);
            label.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Restore the saved scroll position of the description.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  // Posting defers the scroll until after the new text is laid out.
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (label != null) {
            label.setVisibility(View.GONE);
          }
        }
        break;
      // Live streams query stream metadata through StreamInfoTask, unless the URL equals
      // lastBadHtml, in which case empty metadata is shown at once. Other tracks read their info
      // with AssetInfoTask for bundled assets or FileInfoTask for anything else, each reporting
      // through an Audio293009TrackInfoCallback.
      case DIALOG_BACKGROUND_PROGRESS:
        final AudioItem audioItem = pendingItem;
        if (audioItem != null) {
          boolean isLiveCast = audioItem.type.isLiveStream();
          if (isLiveCast) {
            boolean isNewURL = isNewBadHtml(audioItem.uri);
            // Mark this object as pending a metadata retrieval operation
            pendingItem = audioItem;
            if (isNewURL) {
              StreamInfoTask pendingTask = new StreamInfoTask(new Audio293009BadHtmlListener(this, audioItem));
              infoTask = pendingTask;
              pendingTask.execute(audioItem.uri);
            } else {
              // Supply the metadata immediately if it's a known bad URL.
              showTrackInfo(audioItem, StreamMetadata.empty());
            }
          } else {
            // Mark this object as pending a metadata retrieval operation.
            pendingItem = audioItem;
            Audio293009TrackInfoCallback callback = new Audio293009TrackInfoCallback(this, audioItem);
            try {
              if (audioItem.isAsset()) {
                AssetInfoTask pendingTask = new AssetInfoTask(callback);
                infoTask = pendingTask;
                String fileName = audioItem.uri;
                // An asset path gets the playlist folder as its prefix: folder music and uri a.mp3
                // open music/a.mp3. A null or empty folder leaves the uri as it is.
                String audioFolder = playlist != null ? playlist.folder : null;
                if ((audioFolder != null) && (!"".equals(audioFolder))) {
                  fileName = audioFolder + "/" + fileName;
                }
                AssetFileDescriptor assetInfo = getAssets().openFd(fileName);
                pendingTask.execute(assetInfo);
              } else {
                FileInfoTask pendingTask = new FileInfoTask(callback);
                infoTask = pendingTask;
                pendingTask.execute(audioItem.uri);
              }
            } catch (IOException ex) {
              ex.printStackTrace();
              infoTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Audio293009ShowInfoTask(this, audioItem));
              }
            }
          }
        } else {
          // With no pending item, Audio293009InfoErrorTask is posted.
          if (handler != null) {
            handler.post(new Audio293009InfoErrorTask(this));
          }
        }
        break;
    }
  }

  /**
   * Checks the submenu entries that match the stored modes each time the menu opens, so they
   * follow changes made with the indicator buttons.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem subItem = menu.findItem(R.id.shuffle_mode);
    if (subItem != null) {
      SubMenu submenu = subItem.getSubMenu();
      if (submenu != null) {
        Playlist.ShuffleMode mode = getShuffleMode();
        int selectedItem = (mode == Playlist.ShuffleMode.SEQUENTIAL)
            ? R.id.shuffle_mode_off
            : R.id.shuffle_mode_on;
        MenuItem item = submenu.findItem(selectedItem);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    subItem = menu.findItem(R.id.repeat_mode);
    if (subItem != null) {
      SubMenu submenu = subItem.getSubMenu();
      if (submenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        int selectedItem;
        switch (mode) {
          case ALL_TRACKS:
            selectedItem = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            selectedItem = R.id.repeat_mode_single;
            break;
          case OFF:
          default:
            selectedItem = R.id.repeat_mode_off;
            break;
        }
        MenuItem item = submenu.findItem(selectedItem);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Requests 1 to 3 set the matching sound for pendingArg once the storage permission is granted;
   * an empty result array means the request was cancelled. Every outcome clears the pending
   * request.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case PERMISSION_REQ_ACCESS_RINGTONES:
        // If request is cancelled, the result arrays are empty.
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          int position = pendingArg;
          setAsSound(position, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case PERMISSION_REQ_ACCESS_NOTIFICATIONS:
        // If request is cancelled, the result arrays are empty.
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          int position = pendingArg;
          setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case PERMISSION_REQ_ACCESS_ALARMS:
        // If request is cancelled, the result arrays are empty.
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          int position = pendingArg;
          setAsSound(position, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingArg = -1;
  }

  /**
   * When a stopped activity restarts, an expandable playlist is refreshed according to the
   * manager's last status. EXPANDED expands again, SAVED loads the file with a one-day limit of
   * 86,400,000 ms, and other statuses do nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.reset();
      PlaylistStatus status = Audio293009_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Marks that the instance is being retained across a configuration change; onPause resets the
   * flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves everything onCreate restores. The description's scroll position is read from the live
   * dialog only while it is showing; otherwise no value is written and onCreate reads the default
   * of 0.
   */
  @Override
  public void onSaveInstanceState(Bundle state)
  {
    super.onSaveInstanceState(state);
    if (pendingItem != null) {
      state.putParcelable(TRACK_INFO, pendingItem);
    }
    state.putString(LAST_BAD_HTML, lastBadHtml);
    state.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
    if ((showingTrackInfo) && (trackInfoView != null)) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        state.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    state.putString(TRACK_INFO_TITLE, trackInfoTitle);
    state.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
    state.putString(TRACK_INFO_ARTIST, trackInfoArtist);
    state.putString(TRACK_INFO_YEAR, trackInfoYear);
    state.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    state.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
    state.putBoolean(START_PROGRESS_ACTION, startProgressWhenReady);
    state.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
    state.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    state.putString(STATUS_TEXT, statusText);
  }

  /**
   * Binds the playback service with a START intent and binds the cache service, registers the
   * receivers for playback, ringtone and playlist-manager broadcasts, then sets up the seek bar.
   * The binds and registrations are guarded, so a repeated onStart does not repeat them.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && ((serviceStarting == false))) {
      serviceStarting = true;
      // Bind to the audio service.
      Intent intent = new Intent("com.rendario.tyjfjy.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.rendario.tyjfjy.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      // bindService returns false when the bind cannot be made, which leaves cacheBound false so
      // that onStop skips the unbind.
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }
    if (audioReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.rendario.tyjfjy.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.rendario.tyjfjy.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.rendario.tyjfjy.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.rendario.tyjfjy.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.rendario.tyjfjy.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        registerReceiver(audioReceiver, intentFilter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.rendario.tyjfjy.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.rendario.tyjfjy.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, ringtoneFilter);
      }
    }
    if (playlistReceiver == null) {
      // Make sure to have the playlist displayed as soon as it's ready.
      IntentFilter playlistFilter = new IntentFilter("com.rendario.tyjfjy.Audio293009.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.rendario.tyjfjy.Audio293009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.rendario.tyjfjy.Audio293009.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.rendario.tyjfjy.Audio293009.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.rendario.tyjfjy.Audio293009.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, playlistFilter);
      }
    }
    setupSeekBar();
  }

  /**
   * Undoes onStart. It stops the blinking and shows the time, saves an expandable playlist unless
   * the manager is already saving, cancels the cache task, unbinds both services, unregisters the
   * three receivers, drops cached views and collapses the refresh action.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    // The blinker is stopped here and started again by onServiceConnected after the next bind.
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
    if (playlistExpandable) {
      if (Audio293009_PlaylistManager.isSaving(this) == false) {
        savePlaylist();
      }
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // serviceStarting covers a bind that was requested but has not connected, so that bind is
    // released too.
    if (serviceBound || serviceStarting) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceStarting = false;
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

    // These views are looked up again lazily after the next start.
    trackTitleView = null;
    seekBar = null;

    stopRefreshing();
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Background pass that brings the cache service's records in line with the playlist and the
   * player. Entries marked cached whose file cannot be confirmed become unsaved. When downloading
   * is allowed, queued entries start downloading. Stale playing or streaming marks become STOPPED,
   * and the service's current track is marked PLAYING, STREAMING or PAUSED. The pass returns
   * whether anything changed, and its loops stop early once the task is cancelled.
   */
  final class PlaylistCacheTask extends AsyncTask {
    /**
     * Activity whose fields the task reads; the creator sets it before calling execute.
     */
    Audio293009 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean didAnything = false;
      // The playlist is read once at the start, so a playlist replaced while the task runs is
      // picked up by the next task.
      Playlist playlist = activity.playlist;

      if ((playlist != null) && (activity.audioCacheService != null)) {
        boolean canCheckCachedFiles = NetworkUtils.isCachingAllowed();
        boolean canDownload = NetworkUtils.isDownloadingAllowed();
        if (activity.audioService != null) {
          // The player state decides which cached items are playing, streaming or paused.
          boolean isCurrentAudioInPlaylist =
              (playlist.isSameAs(activity.audioService.getPlaylist()));
          // When the service plays another playlist, AudioItem.empty() is the item each track is
          // compared against.
          AudioItem currentAudioItem = isCurrentAudioInPlaylist
              ? activity.audioService.getCurrentItem()
              : AudioItem.empty();
          int playlistSize = playlist.size();
          didAnything = false;
          for (int index = 0; index < playlistSize; ++index) {
            // If the task is cancelled, short-circuit out of the per-track loop.
            if (isCancelled()) {
              break;
            }
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem == null) {
              continue;
            }
            String uri = audioItem.uri;
            boolean isCurrentAudioItem = (audioItem.matches(currentAudioItem));
            if (activity.audioCacheService.contains(uri)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(uri);
              // Complete items whose cached file can't be confirmed are marked incomplete.
              if ((cacheItem.cached) &&
                  !(canCheckCachedFiles && activity.isCachedFileExisting(uri))) {
                // Example: a cached entry is set unsaved when caching is not allowed or when its
                // file is gone; only allowed caching plus an existing file keeps it.
                activity.audioCacheService.setSaved(
                    uri,
                    false);
                didAnything = true;
              }
              CacheItem.CacheState state = cacheItem.state;
              if ((canDownload == true) && (state == CacheItem.CacheState.QUEUED)) {
                // Only non-live-cast tracks can be downloaded.
                if ((audioItem.isCacheable()) &&
                    (!audioItem.type.isLiveStream())) {
                  activity.audioCacheService.startDownload(
                      audioItem.uri,
                      false,
                      false);
                }
              } else if ((state == CacheItem.CacheState.PLAYING) ||
                  (state == CacheItem.CacheState.STREAMING)) {
                // A playing or streaming mark on any track other than the service's current one is
                // stale and becomes STOPPED.
                boolean notCurrentItem = (!isCurrentAudioInPlaylist ||
                    (!isCurrentAudioItem));
                if (notCurrentItem) {
                  activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                  didAnything = true;
                }
              }
            }
            if ((isCurrentAudioInPlaylist) && (isCurrentAudioItem)) {
              // We now update the cache state based on the state of playback
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                  didAnything = true;
                } else {
                  activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                  didAnything = true;
                }
              } else if (activity.audioService.isPaused()) {
                activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                didAnything = true;
              }
            }
          }
        } else {
          // Without the service, only the cached-file check runs.
          int playlistSize = playlist.size();
          didAnything = false;
          for (int index = 0; index < playlistSize; ++index) {
            if (isCancelled()) {
              break;
            }
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem == null) {
              continue;
            }
            String uri = audioItem.uri;
            if ((activity.audioCacheService.contains(uri)) &&
                (activity.audioCacheService.getItem(uri).cached) &&
                !(canCheckCachedFiles && activity.isCachedFileExisting(uri))) {
              activity.audioCacheService.setSaved(uri, false);
              didAnything = true;
            }
          }
        }
      }
      return new Boolean(didAnything);
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * Redraws the rows only when the task finished without being cancelled and changed something.
     */
    @Override
    protected final void onPostExecute(Object result) {
      boolean didAnything = false;
      didAnything = ((Boolean) result).booleanValue();
      if ((!isCancelled()) && (didAnything == true)) {
        // Refresh the UI.
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /**
   * Mirrors service broadcasts in the controls, but only while the service holds this activity's
   * playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingPlaylist()) {
        return;
      }
      if ("com.rendario.tyjfjy.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.rendario.tyjfjy.extra.STATE");
        intent.getIntExtra("com.rendario.tyjfjy.extra.PLAYER_TYPE", 0);
        // The STATE extra carries a PlayerState name, which valueOf turns back into the enum.
        AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
        switch (playerState) {
          case Preparing:
            if (audioService != null) {
              String title = audioService.getNowPlayingText();
              setTrackTitle(title);
            }
            updateControls(true);
            // Stop blinking and show the current time.
            if (blinker != null) {
              if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          // Stopped resets the bar and the time, and clears the title unless it already reads
          // no_track.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updateControls(false);
            // Stop blinking and show the current time.
            if (blinker != null) {
              if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }
            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
              setTrackTitle("");
            }
            break;
          // Playing reruns setupSeekBar, which restarts the progress loop.
          case Playing:
            setupSeekBar();
            updateControls(true);
            if (blinker != null) {
              if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }
            break;
          // Paused starts the time blinking until a Playing, Preparing or Stopped broadcast stops
          // it.
          case Paused:
            updateControls(false);
            if (blinker != null) {
              blinker.start();
            }
            break;
        }
        // Rows redraw after every state change so their playback marks follow the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.rendario.tyjfjy.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.rendario.tyjfjy.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      } else if ("com.rendario.tyjfjy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.rendario.tyjfjy.extra.NOW_PLAYING_TEXT");
        // An empty or missing text becomes the no_track string.
        if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
          nowPlaying = getString(R.string.no_track);
        } else {
          // While stopped, clear the text unless it already reads "no track".
          if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)) {
            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
              nowPlaying = "";
            }
          }
        }
        setTrackTitle(nowPlaying);
      } else if ("com.rendario.tyjfjy.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do here.
      } else if ("com.rendario.tyjfjy.broadcast.ERROR".equals(action)) {
        String error = intent.getStringExtra("com.rendario.tyjfjy.extra.ERROR_MESSAGE");
        if (error != null) {
          setTrackTitle(error);
        }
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
      } else if ("com.rendario.tyjfjy.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Installs playlists delivered by the playlist manager and keeps the service and the controls in
   * step with them.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Computed before the playlist field is replaced below, so it tells whether the service held
      // nothing or the previous playlist; only then is the service switched to the new one.
      boolean updateAudioService =
          (audioService != null) &&
              (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
      if ("com.rendario.tyjfjy.Audio293009.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Loaded and expanded playlists take the stored repeat and shuffle modes instead of the
        // modes they were saved with.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio293009_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Sync the audioService playback indices with the new playlist.
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // Resave the playlist with the new repeat mode.
          savePlaylist();
          if (updateAudioService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          setupSeekBar();
          // Blink the current time while paused.
          if (audioService != null) {
            if ((isPlayingPlaylist())) {
              AudioService.PlayerState playerState = audioService.getState();
              if (playerState == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                  blinker.start();
                }
              }
            }
          }
        }
      } else if ("com.rendario.tyjfjy.Audio293009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Explicitly expand the playlist if it's not found.
        expandPlaylist();
      } else if ("com.rendario.tyjfjy.Audio293009.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio293009_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Sync the audioService playback indices with the new playlist.
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (updateAudioService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // Runs even when no playlist came back, so the refresh action does not stay expanded.
        stopRefreshing();
      } else if ("com.rendario.tyjfjy.Audio293009.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do here.
      } else if ("com.rendario.tyjfjy.Audio293009.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("com.rendario.tyjfjy.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // The STATUS extra is a PlaylistStatus name; of the error statuses, only an expanding
          // error changes this screen, by collapsing the refresh action.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
          switch (playlistStatus) {
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;
            case ERROR_EXPANDING:
              stopRefreshing();
              break;
            default:
              break;
          }
        }
      }
    }
  }
}
