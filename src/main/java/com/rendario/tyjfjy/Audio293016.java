/*
 * Builds the playlist-driven audio player screen: the track list comes either straight from
 * resource arrays or from the playlist manager service when the list is expandable, and it is
 * shown through a PlaylistAdapter in a RecyclerView. onStart binds AudioService for playback and
 * AudioCacheService for downloads and registers three broadcast receivers; onStop unbinds and
 * unregisters them, so the service fields and receivers are live only between those two calls.
 * Playback changes come back through AudioServiceReceiver and update the seek bar, buttons and
 * title. Loaded or expanded lists arrive through PlaylistManagerReceiver, which swaps in the new
 * list, syncs it with the service and redraws the rows. Shuffle and repeat modes persist in shared
 * preferences, and row context menus offer track info, sharing, downloads and setting ringtone,
 * notification or alarm sounds behind the storage and write-settings permissions.
 */
package com.rendario.tyjfjy;

import android.Manifest;
import android.annotation.TargetApi;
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
 * The activity serves as click listener for the player controls and as both PlaylistAdapter
 * callbacks, so refreshList passes this one object three times when it builds the adapter. Row
 * clicks go to onItemClick and long presses go to onCreateContextMenu.
 */
public class Audio293016 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * The two dialog ids below are used with showDialog; onCreateDialog builds each dialog once
     * and onPrepareDialog refills it every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * This request code is used only with startActivityForResult for the system write-settings
     * screen, so onActivityResult can tell that return apart from other results.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * The values 1 to 3 below are matched as option numbers in applySoundWithPermission and also
     * serve as runtime permission request codes in onRequestPermissionsResult, so they must stay
     * distinct from each other and match both switches.
     */
    private static final int REQUEST_WRITE_SETTINGS_RINGTONE = 1;
    private static final int REQUEST_WRITE_SETTINGS_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_SETTINGS_ALARM = 3;
    /**
     * Delay in milliseconds between seek bar refreshes; progressUpdater reposts itself at this
     * interval only while the service is playing.
     */
    private static final long PROGRESS_UPDATE_INTERNAL = 1000L;
    /**
     * File name passed to the playlist manager for load, save and expand requests, so all three
     * work on the same stored list.
     */
    private static final String PLAYLIST_FILENAME = "Audio293016_playlist.json";
    /**
     * Shuffle and repeat modes are stored in this preferences file as enum names and read back
     * with valueOf in getShuffleMode and getRepeatMode.
     */
    private static final String PREFS_NAME = "com.rendario.tyjfjy.AudioActivity";
    private static final String PREF_SHUFFLE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT = "REPEAT_MODE";
    /**
     * These three keys live in the activity's own getPreferences store, which is separate from the
     * PREFS_NAME file; savePlaybackState writes them and refreshList reads back the list position.
     */
    private static final String STATE_LIST_INDEX = "listIndex";
    private static final String STATE_PLAYER_STATE = "playerState";
    private static final String STATE_CURRENT_TRACK = "currentTrack";
    /**
     * The keys from here on belong to the instance-state bundle; onSaveInstanceState writes them
     * and onCreate reads them back after the activity is recreated.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker sHelper = new AndromoActivity.ParentChecker();
    private static boolean sEnabled = true;
    /**
     * The trackInfo strings hold what the track info dialog shows; showTrackInfo fills them,
     * onPrepareDialog copies them into the views, and they are kept across recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    String trackInfoShoutcast;
    String trackInfoTitle;
    String trackInfoYear;
    private View trackInfoView;
    int appLabelId = -1;
    /**
     * Both colors start at the same value and are replaced by applyColorTheme, first from onCreate
     * and later from onToolbarSwatchReady.
     */
    private int activeColor = 0xdfffffff;
    /**
     * The sync task started last; onStop cancels it so a background pass does not keep running
     * after the services are unbound.
     */
    private Audio293016.CacheSyncTask cacheSyncTask;
    private AudioLoadTask cacheObserver;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    /**
     * Set from the bindService result in onStart, so it becomes true as soon as the bind is
     * requested, before onServiceConnected runs.
     */
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the list comes from the playlist manager rather than directly from resource
     * arrays; it drives saving in onStop, reloading in onRestart and the refresh menu item.
     */
    private boolean playlistExpandable;
    /**
     * When true, onServiceConnected or refreshList starts track 0 and then clears the flag, so the
     * automatic start happens at most once per setting.
     */
    private boolean refreshPending;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private int inactiveColor = 0xdfffffff;
    private ImageButton playButton;
    /**
     * Option and row index kept while a permission dialog or the settings screen is open; -1 in
     * either means nothing is pending, and every outcome resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private ImageButton pauseButton;
    private boolean retainingConfig;
    /**
     * Remembers a refresh animation requested before the options menu existed, so
     * onCreateOptionsMenu can start it once the refresh item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable lists.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * serviceBound follows the player connection, while serviceStartRequested keeps onStart and
     * playTrack from issuing a second bind while one is still pending; onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    /**
     * One Toast is reused so each new message replaces the text of the last one instead of
     * queueing another toast.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * These flags decide which context menu rows and the share action appear; all start true in
     * this class.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Flipped on every blinker tick to alternate the current time text between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    // Variables for saving state before orientation change
    private String statusText;
    /**
     * Vertical scroll of the description inside the track info dialog, captured on save and
     * reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * A live-stream uri equal to this value makes hasNewErrorHtml return false, so onPrepareDialog
     * shows the stream info without starting a metadata fetch; the value is kept across
     * recreation.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched; it is saved in the bundle so a recreated activity reopens
     * the progress dialog and starts the fetch again.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch; cancelling the progress dialog or destroying the activity
     * cancels it.
     */
    PendingTask infoTask;
    /**
     * True while the track info dialog is meant to be open; OK or cancel on that dialog clears it,
     * and onCreate uses it to choose the playlist load age.
     */
    boolean showingTrackInfo;

    /**
     * Created on the thread that builds the activity, so work posted here, such as the dialog
     * update in showTrackInfo, runs on the UI thread even when the caller is a background
     * callback.
     */
    private final Handler mainHandler = new Handler();
    private int lastRotation = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service it belongs to, and the cast relies on
            // this connection being bound only to AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            // Refreshes the seek bar, title and buttons right away; isPlayingOurPlaylist inside it
            // still sees the old list until the reconciliation below runs.
            updateSeekBar();

            // onStop stopped the blinker, so a service that is already paused restarts it here
            // when the screen binds again.
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            // When the service holds a non-empty list that isSameAs ours, its instance is adopted
            // so the current index and state match; when it has none, ours is handed over; a
            // different non-empty list is left alone, so another screen's playback keeps running.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // If they are not equivalent disregard the service list
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        // Each hand-over in this class resets the service's start offset to 0 and
                        // turns autoplay off in the same way.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // Service has no list yet, so just set it with our list
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending start waits for the bind, because playTrack needs audioService to send
                // the play intent.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            updateModeIndicators();
        }

        // Called when the connection with the service is no longer
        // established
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cache binder carries its service the same way as the player binder; once it is
            // connected, the cache is brought in line with the current list.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.requestItem("Audio293016_cache.dat");
            // The task reads the activity's fields from its background thread, so the activity
            // reference has to be set before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio293016.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Clearing cacheObserver on disconnect drops the load task reference along with the
            // service.
            cacheObserver = null;
        }
    };

    // Toggles the current time text on and off while paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // The view may be missing before the layout is inflated, and then a tick does nothing.
            // Because blinkOn starts false, the first tick hides the text and the second shows it
            // again.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Reads the service position once a second and reposts itself only while the service is
     * playing, so a pause or stop ends the loop until updateSeekBar posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, and then the time text falls
                    // back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, PROGRESS_UPDATE_INTERNAL);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        // Label sent to analytics as the activity type; getEventTag builds its tag from the same
        // word.
        return "Audio";
    }

    /** {@inheritDoc} */
    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the activity's own title string resource.
        return getString(R.string.Audio293016_activity_title);
    }

    /** {@inheritDoc} */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static String getEventTag() {
        // Lowercasing "Audio" gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Stores the option and row first so the dialog callbacks and onRequestPermissionsResult can
     * recover them. Without storage permission it either explains and asks through a confirm
     * dialog or asks directly, then returns; with permission it applies the sound at once.
     */
    private void applySoundWithPermission(int option, int index) {
        pendingRequestCode = option;
        pendingTrackIndex = index;

        // Check for permission
        int hasPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            // Check if we should explain why we need permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingRequestCode still equals the option here, so the
                                        // permission result arrives with request code 1, 2 or 3
                                        // and onRequestPermissionsResult picks the sound type from
                                        // it.
                                        ActivityCompat.requestPermissions(Audio293016.this,
                                                new String[]{Manifest.permission.
                                                        WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Any button other than OK, including cancel, drops the
                                        // pending request so a later grant does not act on a stale
                                        // row.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Asks directly, using the option itself as request code for
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        option);
            }
            return;
        }

        // The option numbers are the REQUEST_WRITE_SETTINGS_* constants: 1 sets the ringtone, 2
        // the notification sound and 3 the alarm sound, and any other value does nothing.
        switch (option) {
            case 1: // ringtone
                setRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2: // notification sound
                setRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3: // alarm sound
                setRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The request is finished once it has been dispatched, so the pending values are cleared.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Builds share text from the item's metadata. A title with empty album, artist "Band" and year
     * "1999" gives "Song (Band, 1999)"; a title alone gives just "Song"; a remote item also gets a
     * space and its uri. With no title the uri is used, and a null item yields an empty
     * description that is still wrapped by the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String itemDescription = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            // Use track information for share message
            String trackTitle = item.title;
            String trackAlbum = item.album;
            String trackArtist = item.artist;
            String trackYear = item.year;

            // Check for album and/or artist and/or year
            boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
            boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
            boolean hasYear = (trackYear != null && trackYear.length() > 0);

            // An album present means the artist and year each follow after a comma; without an
            // album the artist leads, and without both only the year is used.
            if (hasAlbum || hasArtist || hasYear) {
                // Show title + album and/or artist and/or year
                itemDescription = trackTitle + " (";
                if (hasAlbum) {
                    itemDescription += trackAlbum;
                    if (hasArtist) {
                        itemDescription += ", " + trackArtist;
                    }
                    if (hasYear) {
                        itemDescription += ", " + trackYear;
                    }
                } else if (hasArtist) {
                    itemDescription += trackArtist;
                    if (hasYear) {
                        itemDescription += ", " + trackYear;
                    }
                } else if (hasYear) {
                    itemDescription += trackYear;
                }
                itemDescription += ")";
            } else {
                // Just show title
                itemDescription = trackTitle;
            }
            // Remote items get their uri appended so the receiver of the share can open the
            // stream.
            if (item.isRemote()) {
                if (itemDescription.length() > 0) {
                    itemDescription += " ";
                }
                itemDescription += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            // Show uri
            itemDescription = item.uri;
        }
        return getString(R.string.listening_to, itemDescription);
    }

    private void requestPlaylistLoad(long maxAgeMillis) {
        // The max age is passed on to the playlist manager; onCreate passes 0 while track info is
        // being restored and one day otherwise. PlaylistManagerReceiver, registered in onStart,
        // handles the load result broadcasts.
        Intent intent = new Intent("com.rendario.tyjfjy.Audio293016.PlaylistManager.action.LOAD",
                null, this, Audio293016_PlaylistManager.class);
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * May be called from a fetch callback, so it clears the task references at once and posts the
     * dialog work to the main handler. Missing metadata shows the item's title alone; otherwise
     * the song title is placed after two line breaks and a five-line status block is built.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        pendingItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The comparison with StreamMetadata.empty() is by reference, so it matches
                    // only the instance that method returns.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Show stream metadata
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: title "Radio" and song "Tune" become "Radio", a blank line,
                        // then "Tune"; an empty song title leaves just "Radio".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator
                                    + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero status selects the online text; the lines after it report
                        // current and unique listeners, peak, maximum and bitrate, each separated
                        // by the platform line separator.
                        trackInfoShoutcast = getString(metadata.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                lineSeparator
                                +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) +
                                lineSeparator
                                + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) +
                                lineSeparator
                                + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) +
                                lineSeparator
                                + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    }
                    // Artist, album and year are cleared so onPrepareDialog hides those sections
                    // for both streams and fallback items.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog calls onPrepareDialog, which copies the fields set above into the
                    // dialog views.
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps whichever drawable is already set, while the other
     * modes reset the shuffle icon and dim it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local list, to the service list and to the UI, and saves it.
     * Menu callers pass a null phrase, so only the indicator button shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastPhrase) {
        // Set local playlist's mode
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Set playlist mode on service
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only when its order differs from the local list
                // or there is no local list; when both share the order just produced above, the
                // service order is left as it is.
                if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                    // Shuffle service list
                    serviceList.shuffle();
                }
            }
        }

        // Update UI
        updateShuffleIndicator(shuffleMode);

        // Save preference
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode reads the new mode right after
                // this call.
                editor.putString(PREF_SHUFFLE, shuffleMode.name());
                editor.commit();
            }
        }

        // Show toast
        if (toastPhrase != null && toastPhrase.length() > 0) {
            showToast(toastPhrase);
        }
    }

    /**
     * OFF and ALL_TRACKS share the repeat icon and differ only by tint, while ONE_TRACK switches
     * to the repeat-one icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat mode goes to the service first, then to the local list, then to the indicator and
     * preferences, so all four agree after the call.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastPhrase) {
        // Service repeat mode
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Set playlist's repeat mode
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update UI
        updateRepeatIndicator(repeatMode);

        // Save preference
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT, repeatMode.name());
                editor.commit();
            }
        }

        // Show toast
        if (toastPhrase != null && toastPhrase.length() > 0) {
            showToast(toastPhrase);
        }
    }

    /**
     * The same click listener serves both buttons, so callers switch on the button id they
     * receive; cancelling the dialog goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Playback of another screen's list counts as not playing here, so this screen shows play, not
     * pause. Exactly one of the two buttons is visible after the call, and both are looked up
     * lazily because onCreate may run before they exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlayingOurPlaylist()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean cacheFileExists(String uri) {
        // False without a bound cache service or for a null or empty uri; otherwise the cache
        // service supplies the local path and the file system is checked.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * A null uri counts as not new. With lastBadHtml null, any non-null uri is new and the
     * metadata fetch goes ahead.
     */
    private boolean hasNewErrorHtml(String html) {
        boolean newHtml;
        if (html != null) {
            newHtml = !html.equals(lastBadHtml);
        } else {
            newHtml = false;
        }
        return newHtml;
    }

    /**
     * Opens the system screen where the user allows this app to write settings; onActivityResult
     * with REQUEST_WRITE_SETTINGS re-checks and resumes the pending option.
     */
    private void requestWriteSettings(final int option, final int trackIndex) {
        pendingRequestCode = option;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings
                                        .ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri points the settings screen at this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.rendario.tyjfjy"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands newList to the service and, when the service's list is a different object from the
     * local one, carries the service's current track over into newList. The index is trusted only
     * if it still points at the item the service reports as current; otherwise the item is looked
     * up in newList by identity and then by uri.
     */
    private void syncWithServiceList(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.syncState();
                // The remapping below runs only when the service list is another object than the
                // local list. If the service list is not also the same list as newList, the method
                // returns and the service keeps its own list; newList is never handed over.
                if (!serviceList.matches((Object) playlist)) {
                    if (!serviceList.isSameAs(newList)) {
                        return;
                    }
                    int currentIndex = serviceList.getCurrentIndex();
                    // Example: the service is at index 3 but its current item now sits at 5 in
                    // newList; indexOf finds 5, and that index is applied below.
                    if (currentIndex == -1
                            || !AudioItem.areSame(serviceList.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        // Look for equivalent item in playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newList.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 from a failed lookup is not applied, so newList keeps its own
                    // current index.
                    if (newList.isValidIndex(currentIndex)) {
                        newList.setCurrentIndex(currentIndex);
                    }
                }
                // newList takes over the service's player state so rows draw the right play or
                // pause marks.
                newList.playerState = audioService.getState();
            }
            // With no service list at all, newList is handed over directly with its own index.
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    /**
     * Empty messages are ignored; the shared toast is created once and then just gets new text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio293016.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A value of -1 means the active color is the contrast color of the toolbar theme; any other
     * value is used directly. The inactive color is derived from the theme and the active color,
     * and stays equal to the active color when the theme attribute is missing.
     */
    private void applyColorTheme(int appColor) {
        if (appColor == -1) {
            int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (id != 0) {
                appColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, id));
                activeColor = appColor;
            }
        } else {
            activeColor = appColor;
        }
        inactiveColor = activeColor;
        int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (id != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, id), activeColor);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a list exists, that the row is valid,
     * that the item is not a live stream and, for ringtones, that the device has phone service.
     * Each failure shows a long toast; otherwise SetRingtoneService gets the item, the list folder
     * and the type.
     */
    private void setRingtoneOrSound(int index, int type) {
        String state = Environment.getExternalStorageState();
        // Check for external storage
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // An invalid index gives a null item and the could-not-get-item toast instead of
                // an exception.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        int resId = R.string.unable_to_set_live_stream;
                        String toastText = getString(resId, getTypeLabel(type));
                        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        // A device without phone service cannot take a ringtone, but notification
                        // and alarm sounds still go ahead.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.rendario.tyjfjy.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.rendario.tyjfjy.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.rendario.tyjfjy.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    int resId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, resId,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                int resId = R.string.error_no_playlist;
                Toast.makeText(this, resId,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            int resId = R.string.unable_to_set_no_external_storage;
            String toastText = getString(resId, getTypeLabel(type));
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        // The view is looked up on first use and cached, so calls before the controls are inflated
        // do nothing.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Sets the local current index, then reads the item from the adapter rather than the list;
     * playback needs both that item and a service reference. The list is handed over, and a play
     * intent with the track index is sent to the service.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, Audio293016.this, audioService.getClass());
                intent.putExtra("com.rendario.tyjfjy.extra.TRACK_INDEX", index);
                // Start track playback
                startService(intent);
                // Clearing titleView makes the next updateSeekBar fetch the now-playing text from
                // the service again.
                titleView = null;
                // If not bound yet, the same play intent binds the service; onServiceConnected
                // then refreshes the seek bar.
                if (!serviceBound) {
                    serviceStartRequested = true;
                    // Bind the service if it's not already bound
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Only the three RingtoneManager types have labels; any other value throws
     * IllegalArgumentException, and every caller here passes one of the three.
     */
    private String getTypeLabel(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private void setTrackTitle(String text) {
        // statusText is stored even when the view is missing, so the saved state still carries the
        // latest title.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) Audio293016.this.findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Builds a list shell with the saved modes and owner class, publishes it through the manager's
     * static setCurrentPlaylist, then asks the manager to expand it from the four resource arrays
     * and save the result. The refresh animation starts or is remembered until the menu exists.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.rendario.tyjfjy.Audio293016.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio293016_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio293016/playlist_775145_703316_293016";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist pl = expander.build();
        Audio293016_PlaylistManager.setCurrentPlaylist(pl);
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio293016_track_files);
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio293016_track_titles);
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio293016_track_descriptions);
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio293016_track_types);
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenu();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current list, resyncs the cache
     * when bound, and scrolls back to the saved row, which defaults to 0. A pending start plays
     * track 0 only when the service is stopped, or paused on a different list; paused on the same
     * list leaves it paused.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this,
                            this, playlist, R.layout.audio_list_row_audio293016);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // A new list brings the cache in line with it once the cache service is bound.
        if (cacheService != null) {
            // A fresh task is created each time because an AsyncTask can be executed only once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
        // Restore list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // The row saved by savePlaybackState is restored, so a list reloaded after a refresh keeps
        // its scroll position.
        if (prefs != null) {
            int lastIndex = prefs.getInt(STATE_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastIndex);
            }
        }
        if (refreshPending && playlist != null && audioService != null) {
            boolean sameList = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                playTrack(0);
            }
            refreshPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Returns the saved repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The default is OFF's name, so a missing preference gives OFF; a stored name that is not
        // a RepeatMode makes valueOf throw IllegalArgumentException. The list and service
        // fallbacks below apply only when no preferences object is returned.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString(PREF_REPEAT, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(s);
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
     * Returns the saved shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Works like getRepeatMode, with SEQUENTIAL as the default and the same valueOf failure on
        // an unknown stored name.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString(PREF_SHUFFLE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(s);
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
     * Records the first fully visible row, falling back to 0 when there is none, plus the player
     * state and current index when a list exists. Nothing is written before the layout manager has
     * been created.
     */
    private void savePlaybackState() {
        int currentIndex;
        if (layoutManager != null) {
            currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == RecyclerView.NO_POSITION) {
                currentIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(STATE_LIST_INDEX, currentIndex);
                    if (playlist != null) {
                        editor.putString(STATE_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingOurPlaylist() {
        // True only when both the service and a local list exist and the service's list isSameAs
        // the local one; most controls check this to decide between driving the service and only
        // moving the local index.
        boolean b = audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
        return b;
    }

    /**
     * Ends a pause blink with the time text visible, so it is never left hidden when playback
     * resumes or stops.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Below Android M writing system settings needs no runtime grant, so this reports true there.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE blocks
     * ringtone options.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts the refresh spinner by expanding the menu item's action view, or remembers the
     * request when the menu has not been built yet.
     */
    private void updateRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Resets the bar to 0 and the time text to 0:00, looking up the bar first because onStop
     * clears the cached reference.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Collapses the refresh action view and drops any remembered request, so a later
     * onCreateOptionsMenu does not start the spinner again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Always looks up the bar again because onStop sets it to null. The bar is enabled only while
     * the service plays this screen's list; once prepared, its maximum is the duration, the title
     * is refilled if cleared, both times are shown and the update loop starts while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingOurPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    String timeText;
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeText = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int duration = audioService.getDuration();
                    // A duration of -1 means the service has none, so the total time shows 0:00.
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater,
                                PROGRESS_UPDATE_INTERNAL);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Set listener for seek bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek the service, and only on this screen's list;
                        // the time text follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingOurPlaylist()) {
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

                // The buttons are set last, so they reflect the service state after the bar has
                // been configured.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // While the service plays another list or is absent, the bar is disabled so drags
                // cannot seek someone else's track.
                seekBar.setEnabled(false);
            }
        }
    }

    private void savePlaylist() {
        // The list travels to the manager through its static holder rather than as an extra; only
        // the file name rides in the intent.
        Intent intent = new Intent("com.rendario.tyjfjy.Audio293016.PlaylistManager.action.SAVE",
                null, this, Audio293016_PlaylistManager.class);
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio293016_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void updateModeIndicators() {
        // Both indicators show the saved modes from preferences rather than the modes on the list
        // objects.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other row starts playing through playTrack.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventTag();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int position) {
        // Each entry's group id selects the action and its item id carries the row position, which
        // onContextItemSelected reads back as the track index. An invalid position produces a menu
        // with no entries.
        String menuTitle;
        AudioItem item = null;
        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                menuTitle = item.title;
                contextMenu.setHeaderTitle(menuTitle);
                // Menu.FIRST is 1, so track info uses group 6, while ringtone, notification, alarm
                // and share use groups 1 to 4.
                int groupId = Menu.FIRST + 5;
                int itemId = Menu.NONE;
                contextMenu.add(groupId, position, itemId,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone row appears only on devices with phone service, matching the check in
            // setRingtoneOrSound.
            if (showRingtoneMenu && hasPhoneService()) {
                int groupId = Menu.FIRST;
                int itemId = Menu.NONE;
                contextMenu.add(groupId, position, itemId,
                        R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                int groupId = Menu.FIRST + 1;
                int itemId = Menu.NONE;
                contextMenu.add(groupId, position, itemId,
                        R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                int groupId = Menu.FIRST + 2;
                int itemId = Menu.NONE;
                contextMenu.add(groupId, position, itemId,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                int groupId = Menu.FIRST + 3;
                int itemId = Menu.NONE;
                contextMenu.add(groupId, position, itemId,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row index stored by onCreateContextMenu. Any case that matches and
        // breaks reaches the return true after the switch, so it counts as handled even when it
        // did nothing.
        final int trackIndex = menuItem.getItemId();
        if (trackIndex != -1) {
            switch (menuItem.getGroupId()) {
                case Menu.FIRST: // Set ringtone
                    if (showRingtoneMenu) {
                        boolean hasPermission;
                        // With write-settings access the storage permission step comes next;
                        // otherwise the settings screen is opened first and onActivityResult
                        // continues the request. The two other sound types below follow the same
                        // path.
                        hasPermission = canWriteSettings();
                        if (hasPermission) {
                            applySoundWithPermission(REQUEST_WRITE_SETTINGS_RINGTONE,
                                    trackIndex);
                        } else {
                            requestWriteSettings(REQUEST_WRITE_SETTINGS_RINGTONE, trackIndex);
                        }
                        return true;
                    }
                    break;
                case Menu.FIRST + 1: // Set notification sound
                    if (showNotificationMenu) {
                        boolean hasPermission;
                        hasPermission = canWriteSettings();
                        if (hasPermission) {
                            applySoundWithPermission(REQUEST_WRITE_SETTINGS_NOTIFICATION,
                                    trackIndex);
                        } else {
                            requestWriteSettings(REQUEST_WRITE_SETTINGS_NOTIFICATION, trackIndex);
                        }
                        return true;
                    }
                    break;
                case Menu.FIRST + 2: // Set alarm sound
                    if (showAlarmMenu) {
                        boolean hasPermission;
                        hasPermission = canWriteSettings();
                        if (hasPermission) {
                            applySoundWithPermission(REQUEST_WRITE_SETTINGS_ALARM, trackIndex);
                        } else {
                            requestWriteSettings(REQUEST_WRITE_SETTINGS_ALARM, trackIndex);
                        }
                        return true;
                    }
                    break;
                case Menu.FIRST + 3: { // Share to other apps
                    if (showShareMenu) {
                        Intent shareIntent = null;
                        // A share needs a list and a resolved item, and each failure shows its own
                        // toast and sends nothing.
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(trackIndex);
                            if (shareItem != null) {
                                String itemDescription;
                                itemDescription = describeItem(shareItem);
                                if (itemDescription.length() == 0) {
                                    // Should never happen
                                    itemDescription =
                                            getString(R.string.listening_to,
                                                    ColorUtils.getAppLabel(Audio293016.this, appLabelId));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                                        itemDescription);
                            } else {
                                int resId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(Audio293016.this, resId,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            int resId = R.string.error_no_playlist;
                            Toast.makeText(Audio293016.this, resId,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                }
                break;
                case Menu.FIRST + 5: {
                    // Show track info
                    if (playlist != null) {
                        // Only the item is recorded here; showDialog calls onPrepareDialog, which
                        // starts the fetch, and this case returns true even when no item was
                        // found.
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            item.type.isLiveStream();
                            pendingItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                return true;
                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        // Live streams and non-cacheable items are skipped. With the cache service
                        // bound the download is started directly; otherwise an intent asks the
                        // service to download and autoplay.
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.rendario.tyjfjy.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.rendario.tyjfjy.extra.FROM_URI", item.uri);
                                intent.putExtra("com.rendario.tyjfjy.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventTag();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                case 12: { // Download
                    if (playlist != null) {
                        // Same as the case above, but without autoplay.
                        AudioItem cacheItem = playlist.getItem(trackIndex);
                        if (cacheItem != null && cacheItem.isCacheable()
                                && !cacheItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(cacheItem.uri,
                                        false, false);
                            } else {
                                Intent intent2 = new Intent("com.rendario.tyjfjy.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent2.putExtra("com.rendario.tyjfjy.extra.FROM_URI",
                                        cacheItem.uri);
                                intent2.putExtra("com.rendario.tyjfjy.extra.AUTOPLAY", false);
                                startService(intent2);
                            }
                            return true;
                        }
                    }
                }
                break;
                case 13: {
                    // Cancelling needs a bound cache service; without one the case falls to the
                    // handled return.
                    if (playlist != null && cacheService != null) {
                        AudioItem cacheItem = playlist.getItem(trackIndex);
                        if (cacheItem != null) {
                            cacheService.cancelDownload(cacheItem.uri);
                            return true;
                        }
                    }
                }
                break;
                case 14:
                case 15:
                    // Both ids start the chosen row through playTrack.
                    playTrack(trackIndex);
                    getEventTag();
                    getActivityTitleForAnalytics();
                    return true;
                case 16: // Pause current track
                    // Pause and stop reach the service only when it plays this list and the row is
                    // its current track, so they never affect another screen's playback.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case 17: // Stop current track
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case 18: {
                    // Resets the saved progress of the row to 0. For the track that is playing now
                    // the service also seeks to 0; for any other row the cache service alone is
                    // reset. The rows are then redrawn so progress marks update.
                    boolean cleared = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            cleared = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            cleared = true;
                        }
                        if (cleared) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                // Refresh list
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                }
                break;
                case 19: {
                    // Deletes the cached copy, directly through the bound cache service or through
                    // a DELETE intent when it is not bound.
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(trackIndex);
                        if (cacheItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(cacheItem.uri);
                            } else {
                                Intent intent = new Intent("com.rendario.tyjfjy.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.rendario.tyjfjy.extra.FROM_URI", cacheItem.uri);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                }
                break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up the controls and list, restores dialog and refresh state, then gets the playlist: an
     * expandable list is requested from the playlist manager unless a load is already running, and
     * a fixed list is built from resource arrays and shown at once. Finally it sets the volume
     * stream, the ad, the display rotation and the colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the activity title
        setToolbarTitle(R.string.Audio293016_activity_title);

        // Set up player buttons
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub; setInflatedId(NO_ID) lets the inflated
        // root keep its own id, which onToolbarSwatchReady looks up.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                // Player controls failed to inflate
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button;
        button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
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

        // The recycler view is required here; refreshList and the adapter calls further down use
        // it without null checks.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = ColorUtils.getAppLabelId(Audio293016.this);
        }

        // Check for previous state
        boolean restoringTrackInfo = false;
        // Restores the dialog and refresh state first, because the playlist branch below depends
        // on it.
        if (savedInstanceState != null) {
            // Restore instance state
            restoringTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            // A restored pendingItem also counts as restoring track info, so the playlist load
            // below is asked for a list of age 0.
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        // If the playlist manager reports that a load is already running, no new request is made
        // and the list stays null until its broadcast arrives.
        boolean saved7Exists = Audio293016_PlaylistManager.isLoading(this);

        refreshPending = false;
        if (!saved7Exists) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio293016_track_types,
                    R.array.Audio293016_track_files);
            if (playlistExpandable) {
                // Playlist will be created from external source
                needRefreshAction = true;
                // Example: with the track info dialog open or being restored the age is 0;
                // otherwise 86400000 milliseconds, which is 24 × 60 × 60 × 1000, one day.
                long maxAgeMillis;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAgeMillis = 0;
                } else {
                    maxAgeMillis = 86400000; // one day
                }
                requestPlaylistLoad(maxAgeMillis);
            } else {
                // A fixed list is built synchronously from the four resource arrays with the saved
                // modes and shown right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio293016/playlist_775145_703316_293016";
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Audio293016_track_files,
                        R.array.Audio293016_track_titles,
                        R.array.Audio293016_track_descriptions,
                        R.array.Audio293016_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Determine whether expanding or refreshing
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio293016_track_types,
                                R.array.Audio293016_track_files);
                // Without a saved bundle the flags are unknown, so expandability is computed again
                // and the refresh action follows it.
                needRefreshAction = playlistExpandable;
            }
            if (Audio293016_PlaylistManager.isExpanding(this)) {
                // An expansion already in progress gets its refresh spinner back.
                updateRefreshMenu();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(Audio293016.this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Passing -1 derives the colors from the toolbar theme until onToolbarSwatchReady supplies
        // a body swatch.
        applyColorTheme(-1);
    }

    /**
     * The track info dialog keeps its inflated view in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach its fields, and OK or cancel clears showingTrackInfo. The
     * progress dialog cancels the running fetch when dismissed.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        android.support.v7.app.AlertDialog.Builder builder;
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(Audio293016.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                int trackInfoTitleId = R.string.track_info_dialog_title;
                builder = new android.support.v7.app.AlertDialog.Builder(Audio293016.this)
                        .setTitle(trackInfoTitleId)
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
                        });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(Audio293016.this);
                ((ProgressDialog)dialog).setMessage(
                        getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling matters only while a fetch is running; once it has
                                // finished infoTask is null and nothing happens.
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * On return from the write-settings screen the access is checked again instead of trusting
     * resultCode. A grant resumes the stored option, which may still ask for the storage
     * permission; a refusal clears the pending values.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean hasPermission;
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                hasPermission = canWriteSettings();
                if (hasPermission) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        applySoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    // Reset pending requests
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Hands the local list to the service and starts its current index, or 0 when
                // there is no list; unlike playTrack this path leaves the autoplay setting
                // untouched.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackId = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.rendario.tyjfjy.extra.TRACK_INDEX", trackId);
                    intent.putExtra("com.rendario.tyjfjy.extra.PLAYER_TYPE", 0);
                    // Start track playback
                    startService(intent);
                    getEventTag();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, previous and next go to the service;
                // otherwise only the local index moves and the rows are redrawn, with no playback
                // started.
                if (isPlayingOurPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        int resId = R.string.error_no_playlist;
                        Toast.makeText(this, resId,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        int resId = R.string.error_no_playlist;
                        Toast.makeText(this, resId,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle mode and show changed status

                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode, with
                    // a toast for the new state.
                    String toastPhrase = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastPhrase);
                } else {
                    String toastPhrase = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastPhrase);
                }
            } else if (id == R.id.indicator_repeat) {
                // Toggle repeat mode and show changed status

                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap.
                switch (repeatMode) {
                    case OFF: {
                        // Show repeat 1
                        String toastPhrase =
                                getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastPhrase);
                    }
                    break;
                    case ONE_TRACK: {
                        // Show repeat all
                        String toastPhrase = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastPhrase);
                    }
                    break;
                    case ALL_TRACKS:
                        // Show repeat off
                        String toastPhrase = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, toastPhrase);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // A delayed ad load fills the same content ad container that onCreate uses.
        AdHelper.loadContentAd(Audio293016.this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled and the service reference dropped, so late callbacks find
        // no task and no service.
        super.onDestroy();
        // Clear references
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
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
    protected boolean isParentReachable() {
        // Uses the shared static checker with the "material" key.
        return sHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Share is forced into the action bar when enabled. The refresh item is kept and remembered
     * only when needRefreshAction holds, and a spinner requested earlier starts now. The
     * superclass overload that also takes the inflater finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Show share button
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
        // Show refresh icon
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int menuItemId = item.getItemId();
        boolean handled = false;
        String toastPhrase;
        switch (menuItemId) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio293016.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    toastPhrase = null;
                    setRepeatMode(Playlist.RepeatMode.OFF, toastPhrase);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    toastPhrase = null;

                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastPhrase);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    toastPhrase = null;

                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            toastPhrase);
                }
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventTag();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(Audio293016.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                // A prepared service supplies the text: its now-playing title unless that equals
                // the no-track text, plus the uri of a remote current item. Otherwise the local
                // current item is described, and an empty result falls back to the app label.
                String shareDescription = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        shareDescription =
                                getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (shareDescription.length() > 0) {
                            shareDescription += " ";
                        }
                        shareDescription += currentTrack.uri;
                    }
                } else {
                    AudioItem activeTrack = null;
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        activeTrack = playlist.getCurrentItem();
                        shareDescription += describeItem(activeTrack);
                    }
                }
                if (shareDescription.length() == 0) {
                    shareDescription =
                            getString(R.string.listening_to,
                                    ColorUtils.getAppLabel(Audio293016.this, appLabelId));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareDescription);

                startActivity(shareIntent);
                handled = true;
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

        // The list position and player state are saved on every pause, so the next refreshList can
        // restore the scroll.
        savePlaybackState();

        retainingConfig = false;
    }

    /**
     * For track info, each section's heading, divider and text are shown only when that field is
     * non-empty, and the title falls back to a no-title string. For the progress dialog it starts
     * the right fetch for pendingItem, or posts an error runnable when there is none.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                // Update track info views
                TextView textView;
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(R.string.track_has_no_title);
                    }
                }

                boolean hasArtist = trackInfoArtist != null
                        && trackInfoArtist.length() > 0;
                View artistHeading =
                        trackInfoView.findViewById(R.id.artist_heading);
                View artistLine =
                        trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView =
                        (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (hasArtist) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                boolean hasAlbum = trackInfoAlbum != null
                        && trackInfoAlbum.length() > 0;
                View albumHeading =
                        trackInfoView.findViewById(R.id.album_heading);
                View albumLine =
                        trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView =
                        (TextView)trackInfoView.findViewById(R.id.album_text);
                if (hasAlbum) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                boolean hasYear = trackInfoYear != null
                        && trackInfoYear.length() > 0;
                View yearHeading =
                        trackInfoView.findViewById(R.id.year_heading);
                View yearLine =
                        trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView =
                        (TextView)trackInfoView.findViewById(R.id.year_text);
                if (hasYear) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                boolean hasShoutcast =
                        trackInfoShoutcast != null
                                && trackInfoShoutcast.length() > 0;
                View shoutcastHeading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView =
                        (TextView)trackInfoView
                                .findViewById(R.id.shoutcast_text);
                if (hasShoutcast) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                boolean hasDescription = trackInfoDescription != null
                        && trackInfoDescription.length() > 0;
                View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine =
                        trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView =
                        (TextView)trackInfoView.findViewById(R.id.description_text);
                if (hasDescription) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the description's
                            // height is known and the saved offset can apply.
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
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams fetch stream metadata unless their uri equals lastBadHtml, in which
                // case the info shows without metadata; every other item reads file metadata.
                if (item.type.isLiveStream()) {
                    // Get stream metadata
                    if (hasNewErrorHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask task = new StreamInfoTask(new Audio293016FetchListener(this, item));
                        infoTask = task;
                        task.execute(item.uri);
                    } else {
                        // Show stream info without metadata
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    // Get file metadata
                    pendingItem = item;
                    Audio293016TrackInfoCallback callback = new Audio293016TrackInfoCallback(this, item);
                    // Assets are opened from the list folder when it is set: folder "music" with
                    // file "a.mp3" opens "music/a.mp3", and an empty or null folder opens the file
                    // name alone.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        try {
                            String assetFilename = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            String assetPath;
                            if (assetFolder == null || "".equals(assetFolder)) {
                                assetPath = assetFilename;
                            } else {
                                assetPath = assetFolder + "/" + assetFilename;
                            }
                            // openFd throws IOException for assets stored compressed in the APK.
                            // That case shows the item's own title and description.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // A failed open clears the fetch state and posts a runnable that shows
                            // the info from the item itself.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Audio293016FallbackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // File pointed to by Uri
                        FileInfoTask task = new FileInfoTask(callback);
                        infoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                if (mainHandler != null) {
                    mainHandler.post(new Audio293016InfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Marks the radio items that match the saved shuffle and repeat modes each time the menu is
     * shown, so changes from the indicator buttons show up in the menu as well.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check radio buttons matching current shuffle and repeat modes
        MenuItem item =
                menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item =
                        subMenu.findItem(
                                getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                        ? R.id.shuffle_mode_off
                                        : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item =
                menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            // A request code of 1, 2 or 3 is the option from applySoundWithPermission; a grant
            // applies that sound to the stored row, and an empty result array means the request
            // was cancelled.
            case REQUEST_WRITE_SETTINGS_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_SETTINGS_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_SETTINGS_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset pending requests
        pendingRequestCode = -1;
        // The pending values are cleared after every result, granted or not.
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable lists are checked on restart. An EXPANDED status expands again, SAVED
     * reloads when the stored list is more than a day old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();
            final PlaylistStatus status = Audio293016_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Reload if more than a day old
                requestPlaylistLoad(86400000); // One day in milliseconds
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
        // Records that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // pendingItem is saved only while a fetch is running, and onCreate treats its presence as
        // track info being restored.
        if (pendingItem != null) {
            savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        savedInstanceState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollableView;
            scrollableView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollableView != null) {
                trackInfoScrollY = scrollableView.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(STATE_START_PROGRESS, startProgressWhenReady);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds the player with a START action unless it is bound or a bind is already requested,
     * binds the cache service, and registers each receiver once. The final updateSeekBar runs
     * before the bind completes, and onServiceConnected repeats it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(Audio293016.this);

        // Connect to audio player service
        if (!serviceBound) {
            if (!serviceStartRequested) {
                serviceStartRequested = true;
                Intent intent = new Intent("com.rendario.tyjfjy.audio.action.START",
                        null, this, AudioService.class);
                intent.putExtra("com.rendario.tyjfjy.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            // The bindService return value shows whether the bind request was accepted; the
            // connection itself arrives later through cacheConnection.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // The audio receiver takes state, now-playing text, position, track and error
            // broadcasts; each receiver is registered only when its field is null, matching the
            // clearing in onStop.
            IntentFilter intentFilter =
                    new IntentFilter("com.rendario.tyjfjy.broadcast.STATE_CHANGED");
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
            IntentFilter intentFilter =
                    new IntentFilter("com.rendario.tyjfjy.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.rendario.tyjfjy.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.rendario.tyjfjy.Audio293016.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.rendario.tyjfjy.Audio293016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.rendario.tyjfjy.Audio293016.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.rendario.tyjfjy.Audio293016.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.rendario.tyjfjy.Audio293016.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The blinker is stopped here and started again by onServiceConnected after the next bind.
        stopBlinking();

        // An expandable list is saved when leaving unless the manager is already saving it.
        if (playlistExpandable && !Audio293016_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both player flags, so the next onStart issues a fresh bind.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            // Unregister receiver
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            // Unregister receiver
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            // Unregister receiver
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear references
        titleView = null;
        // The cached views are dropped, and the next updateSeekBar looks them up again.
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A swatch of -1 leaves the controls background as it is; the body swatch goes to
     * applyColorTheme, where -1 means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int bodySwatch) {
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout playerControls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (playerControls != null) {
                playerControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(bodySwatch);
    }

    /**
     * Registered in onStart for the ringtone-set and ringtone-error actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.rendario.tyjfjy.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.rendario.tyjfjy.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist manager broadcasts. LOADED and EXPANDED swap in the new list; NOT_LOADED
     * starts an expansion; ERROR with an expansion status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        // Handles playlist broadcasts
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.rendario.tyjfjy.Audio293016.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the swap: true when a service exists and either has no list or
                // has one equivalent to the current local list, which lets the new list be handed
                // over below without breaking other playback.
                boolean isPlaying = false;
                if (audioService != null) {
                    isPlaying = true;
                    if (audioService.getPlaylist() != null) {
                        if (!audioService.getPlaylist().isSameAs(playlist)) {
                            isPlaying = false;
                        }
                    }
                }
                // Load previous values in case user manually set different ones
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Get reference to new list
                Playlist loaded;
                loaded = Audio293016_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServiceList(playlist);

                    refreshList();

                    updateModeIndicators();

                    // The loaded list is saved again right away through the manager.
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingOurPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.rendario.tyjfjy.Audio293016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Start manual load automatically
                expandPlaylist();
            } else if ("com.rendario.tyjfjy.Audio293016.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same swap as for a loaded list, but without a save or seek bar update; the
                // spinner stops even when no list came back.
                boolean isPlaying;
                isPlaying = audioService != null;
                if (isPlaying) {
                    if (audioService.getPlaylist() != null) {
                        if (!audioService.getPlaylist().isSameAs(playlist)) {
                            isPlaying = false;
                        }
                    }
                }
                // Load previous values in case user manually set different ones
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Get reference to new list
                Playlist loaded;
                loaded = Audio293016_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServiceList(playlist);

                    refreshList();

                    updateModeIndicators();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                }
                stopRefreshAnimation();
            } else if (!"com.rendario.tyjfjy.Audio293016.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.rendario.tyjfjy.Audio293016.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra names a PlaylistStatus, and only an expansion error changes the
                // UI here, by stopping the spinner.
                String statusName =
                        intent.getStringExtra(
                                "com.rendario.tyjfjy.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusName);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Broadcasts are ignored unless the service is playing this screen's list, so another list's
     * playback never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        // Handles audio service broadcasts
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean isPlaying = isPlayingOurPlaylist();
            if (!isPlaying) {
                // Ignore broadcasts while another playlist is playing
                return;
            }
            // Preparing shows the pause button and resets the time; Stopped clears the bar and
            // title; Playing restarts seek updates; Paused shows play and blinks the time. Rows
            // are redrawn afterwards so their play marks follow.
            if ("com.rendario.tyjfjy.broadcast.STATE_CHANGED".equals(action)) {
                String stateName =
                        intent.getStringExtra(
                                "com.rendario.tyjfjy.extra.STATE");
                intent.getIntExtra("com.rendario.tyjfjy.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlayerState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // The title is cleared on stop unless it already shows the no-track text.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.rendario.tyjfjy.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the bar and time text directly, between the
                // once-a-second progressUpdater ticks.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.rendario.tyjfjy.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeText = TimeFormatter.format(position);
                    setCurrentTimeText(timeText);
                }
            } else if ("com.rendario.tyjfjy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no-track string; while stopped, other text is replaced by
                // an empty title unless the current title is the no-track string.
                String newText = intent.getStringExtra(
                        "com.rendario.tyjfjy.extra.NOW_PLAYING_TEXT");
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlayerState state = audioService.getState();
                        if (state == AudioService.PlayerState.Stopped) {
                            if (statusText != null && !statusText.equals(
                                    getString(R.string.no_track))) {
                                newText = "";
                            }
                        }
                    }
                }
                setTrackTitle(newText);
            } else if (!"com.rendario.tyjfjy.broadcast.TRACK_CHANGED".equals(action)
                    && "com.rendario.tyjfjy.broadcast.ERROR".equals(action)) {
                // Error broadcasts put their message in the title line; a missing message leaves
                // the title as it is.
                String message =
                        intent.getStringExtra(
                                "com.rendario.tyjfjy.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Walks the list on a background thread and brings cache entries in line with files on disk
     * and with the player, reporting whether anything changed so onPostExecute redraws the rows
     * only when needed. The loops check isCancelled on each item, so onStop's cancel ends a pass
     * early.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        Audio293016 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist listenPlaylist = activity.playlist;
            boolean changed = false;
            if (listenPlaylist != null && activity.cacheService != null) {
                boolean allowStreamCaching = NetworkUtils.isCachingAllowed();
                boolean allowBackgroundCaching = NetworkUtils.isDownloadingAllowed();

                if (activity.audioService != null) {
                    boolean isPlayingThisList =
                            listenPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // The current item is taken from the service only when it plays this list;
                    // otherwise comparisons are made against AudioItem.empty().
                    AudioItem currentMedia = isPlayingThisList ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int itemCount = listenPlaylist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = listenPlaylist.getItem(i);
                        if (item != null) {
                            String permFile = item.uri;
                            boolean isCurrent = item.matches(currentMedia);
                            if (activity.cacheService.contains(permFile)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getItem(permFile);
                                // Drop completed entries whose file is gone
                                if (cacheItem.cached
                                        && !(allowStreamCaching && activity.cacheFileExists(permFile))) {
                                    // Besides a missing file, stream caching being disallowed also
                                    // marks a cached entry as not saved.
                                    activity.cacheService.setSaved(permFile, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading when background downloads are
                                // allowed and the item is cacheable and not live.
                                if (allowBackgroundCaching
                                        && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri,
                                                false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisList || !isCurrent)) {
                                    // An entry still marked playing or streaming that is no longer
                                    // the current track of this list is set to stopped.
                                    activity.cacheService.setState(permFile,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's entry mirrors the player: streaming or playing
                            // while it plays, paused while paused, and unchanged otherwise.
                            if (isPlayingThisList && isCurrent) {
                                // Match current item with player state
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(permFile,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(permFile,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(permFile,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the missing-file check runs.
                    int itemCount = listenPlaylist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = listenPlaylist.getItem(i);
                        if (item != null) {
                            String permFile = item.uri;
                            if (activity.cacheService.contains(permFile)
                                    && activity.cacheService.getItem(permFile).cached
                                    && !(allowStreamCaching && activity.cacheFileExists(permFile))) {
                                activity.cacheService.setSaved(permFile, false);
                                changed = true;
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only when the pass changed something and was not cancelled.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
