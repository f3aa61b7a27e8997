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
import android.media.MediaMetadataRetriever;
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
 * The activity is the click listener for the player buttons and also the item-click and
 * context-menu listener of PlaylistAdapter; refreshList passes this same instance for all three
 * roles when it builds the adapter.
 */
public class Audio292992 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    @Override
    protected void setContentView() {
        // onCreate calls methods on the recycler view without a null check, so R.id.recycler must
        // exist in this layout; the other views looked up later are null-checked.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Set only by onToolbarSwatchReady when a real swatch arrives; it is then used as the
     * background of the inflated music controls.
     */
    private int toolbarColor;

    /**
     * -1 means the app label id has not been looked up yet; onCreate fills it once, and the share
     * actions use it to build a fallback "listening to" text.
     */
    int appLabelId = -1;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio292992_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Request code identifiers for permissions requests
    private static final int WRITE_PERMISSION_CODE_RINGTONE = 1;
    /**
     * These three codes serve both as runtime-permission request codes and as the pending action;
     * saveWithPermission and onRequestPermissionsResult each map them to
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM in that order.
     */
    private static final int WRITE_PERMISSION_CODE_NOTIFICATION = 2;
    private static final int WRITE_PERMISSION_CODE_ALARM = 3;

    /**
     * Activity-result code for the system write-settings screen; onActivityResult uses it to
     * replay the pending sound action once the user returns.
     */
    private static final int REQ_CODE_WRITE_SETTINGS = 50;

    // Pending action to perform on user consent for permissions
    private int pendingRequestCode = -1;
    /**
     * Both fields are set together when a sound action starts and reset to -1 together when it
     * finishes, is refused or is cancelled; -1 in either means nothing is pending.
     */
    private int pendingPosition = -1;

    /**
     * The track-info task in flight, if any; showTrackInfo clears it when a result arrives, and
     * onDestroy and cancelling progress dialog 3 cancel it.
     */
    PendingTask pendingTask;

    private static String buildEventName() {
        // "Audio" lowercased plus the suffix gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * These trackInfo fields are what dialog 2 displays; they are written into the saved-state
     * bundle and read back in onCreate so the dialog survives recreation.
     */
    int trackInfoScrollY;
    /**
     * Non-null while progress dialog 3 is fetching details for this item; onCreate treats a
     * restored non-null value as a pending request and then asks for a playlist load with a max
     * age of 0.
     */
    AudioItem gettingTrackInfo;
    /**
     * Compared with an item's URI by isNewBadHtml; volatile so a value written on one thread is
     * seen by readers on another.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    /**
     * True when the playlist has to be produced by the playlist manager service; it gates the load
     * in onCreate, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList call starts track 0 and then clears
     * the flag.
     */
    private boolean needsRefresh;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * highlightColor tints active controls and dimColor inactive shuffle and repeat indicators;
     * applyColors replaces both defaults before the screen is used.
     */
    private int highlightColor = 0xDFFFFFFF;
    private int dimColor = 0xDFFFFFFF;

    /**
     * Remembers a refresh-animation request that arrived before the options menu existed, so
     * onCreateOptionsMenu can start the animation once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh menu item is kept; it is true for expandable playlists and is
     * saved across recreation.
     */
    private boolean needRefreshAction;

    private MenuItem refreshItem;

    /**
     * serviceBinding is true from bindService until unbind, serviceBound from the connection
     * callback until disconnect; onStart binds only when both are false, and onStop unbinds when
     * either is true, so one binding exists at a time.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;

    /**
     * Holds the return value of bindService in onStart and is set again on connection; onStop
     * unbinds only while it is true.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * The list shown by the adapter; onServiceConnected may replace it with the service's own
     * Playlist object when the two are the same list, after which changes to one are seen through
     * the other.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private String statusText;

    /**
     * One Toast is reused so a new message replaces the text of the one on screen instead of
     * queueing another.
     */
    private Toast toast = null;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private AudioLoadTask audioLoadTask;
    private CacheSyncTask cacheSyncTask;

    /**
     * Each flag both hides a context-menu entry in onCreateContextMenu and blocks the matching
     * action in onContextItemSelected.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * Set true when a configuration-change instance is retained and false again in onPause.
     */
    private boolean retainingInstance;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder rawBinder) {
            // The binder carries a reference to the service object, so calls below go straight to
            // the service in this process rather than through intents.
            ServiceBinder binder = (ServiceBinder) rawBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // The seek bar is refreshed first, since the service may already be playing our
            // playlist.
            updateSeekBar();

            // onStop stops the blinker; restarting it here keeps the paused time display blinking
            // after the screen returns.
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // If the service has no list yet, it takes ours without autoplay; if it
                    // already holds a list that isSameAs ours, we adopt its object so the adapter
                    // shows the service's live position and state; any other list is left alone.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // needsRefresh asks for playback of the first track once the service is known.
                    if (needsRefresh) {
                        playTrack(0);
                        needsRefresh = false;
                    }
                }
            }
            // Indicators are drawn from the stored preferences, not from either playlist, so the
            // buttons match what the next toggle will read.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder rawBinder) {
            // Connecting to the cache service registers the cache data key and immediately runs a
            // sync pass so cache states catch up with the current playlist.
            ServiceBinder binder = (ServiceBinder) rawBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.requestItem("Audio292992_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio292992.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioLoadTask = null;
        }
    };


    /**
     * Each tick toggles the current-time label: blinkOn starts false, so the first run hides the
     * label and sets blinkOn true, the next shows it, and so on.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ?
                        View.VISIBLE :
                        View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });


    private boolean blinkOn = false;
    /**
     * A Handler created with no arguments uses the looper of the thread that builds the activity,
     * so runnables posted through it, such as the one in showTrackInfo, run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service position into the bar and label, then reposts itself after 1000 ms as long
     * as the service reports it is playing; once playback stops the loop ends until updateSeekBar
     * posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seconds = audioService.getCurrentPosition();
                    // -1 means the service has no position; the bar gets -1 and the label shows
                    // "0:00".
                    if (seconds != -1) {
                        seekBar.setProgress(seconds);
                        setCurrentTime(TimeFormatter.format(seconds));
                    } else {
                        seekBar.setProgress(seconds);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. With title "Song", album "A", no artist and year "2001"
     * the inner text is "Song (A, 2001)"; with only artist "B" it is "Song (B)"; a remote item
     * then gets a space and its URI appended. With no title the inner text is just the URI, with
     * nothing appended. The result is always passed through the listening_to format string.
     */
    private String describeItem(AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            String name = audioItem.title;
            if (name == null || name.length() == 0) {
                String mediaDescription = audioItem.uri;
                if (mediaDescription != null &&
                        mediaDescription.length() > 0) {
                    s = audioItem.uri;
                }
            } else {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    s = name + " (";
                    if (hasAlbum) {
                        s += album;
                        if (hasArtist) {
                            s += ", " + artist;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasArtist) {
                        s += artist;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasYear) {
                        s += year;
                    }
                    s += ")";
                } else {
                    s = name;
                }
                // The remote URI is appended only in the titled branch; an untitled item already
                // shows its URI alone.
                if (audioItem.isRemote()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * Records the action and position, then checks storage permission. If it is missing, either an
     * explanation dialog leads to the system request or the request is made at once, and the
     * answer arrives in onRequestPermissionsResult, which reads pendingPosition. If it is already
     * granted, the sound is set immediately and the pending state is cleared.
     */
    private void saveWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        int permissionCheck = android.support.v4.content.ContextCompat.
                checkSelfPermission(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // The positive branch requests with pendingRequestCode, which
                                // holds the requestCode stored at the top of this method.
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // display the OS permissions request dialog
                                        ActivityCompat.requestPermissions(
                                                Audio292992.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        return;
                                    }
                                    // Cancel and any other button drop the pending action, so a
                                    // later permission result has nothing to act on.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        return;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // A request code other than the three sound codes sets nothing, but the pending state
            // is still cleared.
            switch(requestCode) {
                case WRITE_PERMISSION_CODE_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case WRITE_PERMISSION_CODE_NOTIFICATION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case WRITE_PERMISSION_CODE_ALARM:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    private static boolean sEnabled = true;

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAgeMillis; the outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.rendario.tyjfjy.Audio292992.PlaylistManager.action.LOAD", null,
                this, Audio292992_PlaylistManager.class);
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME",
                "Audio292992_playlist.json");
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // True when the cache service has a file on disk for this key
    private boolean isCachedFileAvailable(String key) {
        // A null service or a null or empty key gives false before the file system is touched.
        return cacheService != null && key != null && key.length() > 0 &&
                new File(cacheService.getPath(key)).exists();
    }

    /**
     * Brings each playlist item's cache entry in line with current network rules and playback.
     * doInBackground reads the activity's fields from a worker thread and returns a Boolean
     * telling whether any entry changed; onPostExecute redraws the list if so. The activity field
     * must be set before execute, as both callers do.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio292992 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist playlist = activity.playlist;
            boolean listChanged = false;
            if (playlist != null && activity.cacheService != null) {
                // Network policy is sampled once per run, so every item in the pass is judged by
                // the same rules.
                boolean cachingAllowed = NetworkUtils.isCachingAllowed();
                boolean downloadingAllowed = NetworkUtils.isDownloadingAllowed();
                if (activity.audioService != null) {
                    boolean isPlaylistCurrent =
                            playlist.isSameAs(activity.audioService.getPlaylist());

                    // When the service plays another playlist, currentItem is an empty item, and
                    // the isPlaylistCurrent test below also skips the state update for every item.
                    AudioItem currentItem = isPlaylistCurrent ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int n = playlist.size();
                    // The loop checks isCancelled on each step so onStop can end a long pass
                    // early.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String key = item.uri;
                        boolean isCurrent = item.matches(currentItem);

                        // First check for items that need state changes
                        if (activity.cacheService.contains(key)) {
                            CacheItem cacheItem = activity.cacheService.getItem(key);
                            // A saved entry is unpinned when caching is now disallowed or its file
                            // no longer exists on disk; for example, a cached item whose file was
                            // deleted becomes unsaved even on an allowed network.
                            if (cacheItem.cached &&
                                    !(cachingAllowed && activity.isCachedFileAvailable(key))) {
                                // Unpin it
                                activity.cacheService.setSaved(key, false);
                                listChanged = true;
                            }
                            CacheItem.CacheState oldState = cacheItem.state;
                            // A queued entry starts downloading once downloads are allowed, if the
                            // item is cacheable and not a live stream; otherwise, an entry still
                            // marked playing or streaming that is no longer the service's current
                            // item is set to STOPPED.
                            if (downloadingAllowed &&
                                    oldState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.startDownload(item.uri,
                                            false,
                                            false);
                                }
                            } else if ((oldState == CacheItem.CacheState.PLAYING ||
                                    oldState == CacheItem.CacheState.STREAMING) &&
                                    (!isPlaylistCurrent || !isCurrent)) {
                                activity.cacheService.setState(key,
                                        CacheItem.CacheState.STOPPED);
                                listChanged = true;
                            }
                        }
                        // Now see if the current item needs state changes
                        if (!isPlaylistCurrent || !isCurrent) {
                            continue;
                        }

                        CacheItem.CacheState newState;
                        // Playing maps to STREAMING or PLAYING depending on the service, paused
                        // maps to PAUSED, and any other state leaves the entry unchanged without
                        // counting as a change.
                        if (activity.audioService.isPlaying()) {
                            newState = activity.audioService.isStreaming() ?
                                    CacheItem.CacheState.STREAMING :
                                    CacheItem.CacheState.PLAYING;
                        } else if (activity.audioService.isPaused()) {
                            newState = CacheItem.CacheState.PAUSED;
                        } else {
                            continue;
                        }
                        activity.cacheService.setState(key, newState);
                        listChanged = true;
                    }
                } else {
                    // Without the audio service only the unpin check runs, since no item can be
                    // current.
                    int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.contains(key) &&
                                    activity.cacheService.getItem(key).cached &&
                                    !(cachingAllowed && activity.isCachedFileAvailable(key))) {
                                activity.cacheService.setSaved(key, false);
                                listChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            // The Boolean is unboxed in onPostExecute to decide whether to redraw.
            return new Boolean(listChanged);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean listChanged = (Boolean)result;
            // A cancelled task skips the redraw, since onStop may already have torn the screen
            // down.
            if (isCancelled()) {
                return;
            }
            if (listChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Called when a track-info fetch finishes, possibly off the UI thread; it clears the pending
     * fetch and posts the work to the handler, which closes progress dialog 3, fills the trackInfo
     * fields and opens dialog 2. For a stream item titled "Radio" whose metadata song is "Tune",
     * the title becomes "Radio", two line separators, then "Tune".
     */
    void showTrackInfo(final AudioItem audioItem,
                               final StreamMetadata metadata) {
        pendingTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String description;
                    // With no metadata only the item title is shown and the stream section is
                    // empty, so onPrepareDialog hides it.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = audioItem.title;
                        description = "";
                    } else {
                        String eol =
                                System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title +
                                    eol + eol +
                                    metadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Status 0 selects the offline text and any other value the online text;
                        // listener counts and bitrate follow, one per line.
                        description = getString(metadata.status == 0 ?
                                R.string.metadata_status_offline :
                                R.string.metadata_status_online) + eol +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + eol +
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    }
                    trackInfoShoutcast = description;
                    // Artist, album and year are set empty here, so dialog 2 hides those three
                    // rows for this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Handles results from the playlist manager service. Loaded and expanded playlists replace the
     * current one, keep the stored shuffle and repeat modes, take over the service's current
     * position through reconcilePlaylists and are pushed to the service when it had no list or had
     * ours; a failed load triggers expansion from resources instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rendario.tyjfjy.Audio292992.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Captured before the field is replaced: true when the service has no playlist or
                // holds ours, and only then is the new list handed to the service, so a service
                // playing some other playlist keeps it.
                boolean hadOldPlaylist =
                        audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // The stored modes override whatever modes the loaded playlist carried.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist cachedPlaylist = Audio292992_PlaylistManager.getCachedPlaylist();
                if (cachedPlaylist != null) {
                    playlist = cachedPlaylist;
                    playlist.repeatMode =
                            repeatMode;
                    playlist.shuffleMode =
                            shuffleMode;

                    // Sync the service's current position into this new playlist
                    reconcilePlaylists(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // A loaded playlist is written back to the cache here; the expanded branch
                    // skips this because expandPlaylist already asked the manager to save after
                    // expanding.
                    savePlaylistToCache();

                    if (hadOldPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // If the service is paused on this playlist, blinking resumes with the new
                    // list.
                    if (audioService != null && isPlayingCurrent() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.rendario.tyjfjy.Audio292992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
                    equals(action)) {
                // No usable saved playlist, so the list is rebuilt from the resource arrays.
                expandPlaylist();
                return;
            } else if ("com.rendario.tyjfjy.Audio292992.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
                    equals(action)) {
                boolean hadOldPlaylist =
                        audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist cachedPlaylist = Audio292992_PlaylistManager.getCachedPlaylist();
                if (cachedPlaylist != null) {
                    playlist = cachedPlaylist;
                    playlist.repeatMode =
                            repeatMode;
                    playlist.shuffleMode =
                            shuffleMode;

                    // Sync the service's current position into this new playlist
                    reconcilePlaylists(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (hadOldPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh animation stops even when no cached playlist was available.
                stopRefreshAnimation();
            } else if ("com.rendario.tyjfjy.Audio292992.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.rendario.tyjfjy.Audio292992.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatusString = intent.getStringExtra("com.rendario.tyjfjy.PlaylistManager.extra.STATUS");
                if (errorStatusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING changes the screen, by
                    // stopping the refresh animation.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorStatusString);
                    switch (errorStatus) {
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
     * Reflects AudioService broadcasts in the player controls; every broadcast is ignored unless
     * the service's playlist is the one shown here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrent()) {
                return;
            }
            if ("com.rendario.tyjfjy.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue =
                        intent.getStringExtra("com.rendario.tyjfjy.extra.STATE");
                intent.getIntExtra("com.rendario.tyjfjy.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or is not a PlayerState name.
                AudioService.PlayerState currentState =
                        AudioService.PlayerState.valueOf(stateValue);
                switch(currentState) {
                    // Stopped resets the bar, the time and the buttons, stops blinking with the
                    // label left visible, and blanks the title unless it already shows the
                    // no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.
                                    setVisibility(View.VISIBLE);
                        }
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the new track text and the pause button while the position
                    // starts again at 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.
                                    setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.
                                    setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts blinking the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so per-row indicators follow the playing
                // item.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.rendario.tyjfjy.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The bar and the label take the same integer, so the bar's units are whatever
                    // the service sends in this extra.
                    int seconds = intent.getIntExtra(
                            "com.rendario.tyjfjy.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seconds);
                    setCurrentTime(TimeFormatter.format(seconds));
                }
            } else if ("com.rendario.tyjfjy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.rendario.tyjfjy.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; while the service is stopped, any other
                // text is blanked unless the title already shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() ==
                                AudioService.PlayerState.Stopped) {
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.rendario.tyjfjy.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.rendario.tyjfjy.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.rendario.tyjfjy.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * The same click listener serves both OK and Cancel, so callers switch on the button id; the
     * cancel listener covers dismissal with back or outside touch.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, onClick)
                        .setNegativeButton(android.R.string.cancel, onClick)
                        .setOnCancelListener(onCancel);
        android.support.v7.app.AlertDialog confirmDialog = builder.create();
        confirmDialog.show();
    }

    /**
     * The pause button appears only when asked for playing mode and the service plays this
     * playlist; exactly one of the two buttons is visible after the call.
     */
    private void updatePlayPauseButtons(boolean isInPlayingMode) {
        boolean showPause = isInPlayingMode && isPlayingCurrent();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * Null gives false; any other value is new unless it equals lastBadHtml, so while lastBadHtml
     * is null every non-null URI counts as new.
     */
    private boolean isNewBadHtml(String html) {
        if (html == null) {
            return false;
        }
        return !html.equals(lastBadHtml);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        String event_name = buildEventName();
        String screenName = getActivityTitleForAnalytics();
    }

    /**
     * Applies the mode to our playlist and to the service's playlist, shuffling each when turning
     * shuffle on; the service list is shuffled only when its order differs from ours. The mode is
     * then stored under PLAYLIST_MODE, which loadShuffleMode reads, and the optional message is
     * shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a following loadShuffleMode already sees the new
                // value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the mode to the service and our playlist, redraws the indicator and stores it under
     * REPEAT_MODE for loadRepeatMode; the message is shown only when non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator =
                (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // SHUFFLE keeps the current drawable and only tints it with the highlight color; the
            // other modes reset the icon and use the dim tint.
            switch(shuffleMode) {
                case SHUFFLE:
                    indicator.setColorFilter(
                            highlightColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(
                            dimColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator =
                (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // ONE_TRACK uses the repeat-one icon; ALL_TRACKS and OFF share the plain repeat icon
            // and differ only by tint, highlight versus dim.
            switch(repeatMode) {
                case ONE_TRACK:
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(
                            highlightColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(
                            highlightColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(
                            dimColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(
                            dimColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String s) {
        // Null or empty text shows nothing; otherwise the reused toast's text is replaced and
        // shown again.
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * The value -1 means no color was supplied: the highlight then becomes the contrast color of
     * the toolbar theme, or keeps its previous value if the theme attribute does not resolve. As
     * an int, -1 is also opaque white (0xFFFFFFFF), so an opaque white swatch text color takes the
     * same path. dimColor equals the highlight unless a toolbar theme exists, in which case it is
     * the theme's inactive variant.
     */
    private void applyColors(int swatchLightVibRgb) {
        if (swatchLightVibRgb == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(themeResId != 0) {
                int defaultColor = ThemeUtils.getThemeColor(this, themeResId);
                int textColor = ThemeUtils.getContrastColor(defaultColor);
                highlightColor = textColor;
            }
        } else {
            highlightColor = swatchLightVibRgb;
        }
        dimColor = highlightColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(themeResId != 0) {
            int defaultColor = ThemeUtils.getThemeColor(this, themeResId);
            dimColor = ThemeUtils.getInactiveColor(defaultColor, highlightColor);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(
                    highlightColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(
                    highlightColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView trackTextView = (TextView)findViewById(R.id.track_title);
        if (trackTextView != null) {
            trackTextView.setTextColor(highlightColor);
        }
        TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(highlightColor);
        }
        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(
                    highlightColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(
                    highlightColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage =
                (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage =
                (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(highlightColor);
        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Only valid positions get a menu. Each entry uses its group id as the action code (1
        // ringtone, 2 notification, 3 alarm, 4 share, 6 track info) and the row position as its
        // item id; onContextItemSelected decodes both.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices hasCellular accepts.
            if (allowRingtone && hasCellular()) {
                menu.add(1,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (allowNotification) {
                menu.add(2,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarm) {
                menu.add(3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen the pending sound action is replayed through
        // saveWithPermission if the permission is now held and an action is pending; otherwise the
        // pending state is dropped. Every other request code goes only to super.
        switch(requestCode) {
            case REQ_CODE_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingPosition != -1) {
                        saveWithPermission(pendingRequestCode, pendingPosition);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // super.onCreate comes first, since all the view lookups below need the content view in
        // place.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio292992_activity_title);

        // The stub is replaced by the music_controls layout; NO_ID as the inflated id lets the
        // inflated root keep the id from its own layout.
        ViewStub playerStub =
                (ViewStub)findViewById(R.id.music_controls);
        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.music_controls);
            playerStub.setInflatedId(View.NO_ID);
            View playerView = playerStub.inflate();
            if (playerView == null) {
                playerStub.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator =
                (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator =
                (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView =
                (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when adapter content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId =
                    com.rendario.tyjfjy.ColorUtils.getAppLabelId(this);
        }

        boolean trackInfoPending = false;
        // Every key read here must match the key written in onSaveInstanceState, including the
        // spelling "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml =
                    savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem)savedInstanceState.
                    getParcelable("GettingTrackInfo");
            trackInfoPending = gettingTrackInfo != null;
            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Reset on every creation, whatever state was restored.
        needsRefresh = false;

        // If the manager is not already loading, an expandable playlist is requested with a max
        // age of 86,400 × 1,000 = 86,400,000 ms, a day; a non-expandable one is built at once from
        // the resource arrays and shown.
        if (!Audio292992_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio292992_track_types,
                    R.array.Audio292992_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 86400 * 1000;
                // While track info is shown or pending, a max age of 0 is passed instead.
                if (showingTrackInfo || trackInfoPending) {
                    maxAge = 0;
                }
                requestPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio292992/playlist_775145_703316_292992";
                expander = expander.fromResources(this,
                        R.array.Audio292992_track_files,
                        R.array.Audio292992_track_titles,
                        R.array.Audio292992_track_descriptions,
                        R.array.Audio292992_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // A load is already running: a fresh start recomputes expandability, while a
            // recreation keeps the restored flags; the spinner restarts if the manager is
            // expanding.
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this,
                        R.array.Audio292992_track_types,
                        R.array.Audio292992_track_files);
                playlistExpandable = needRefreshAction;
            }
            if (Audio292992_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(
                this,
                (LinearLayout)findViewById(
                        R.id.contentAdLayout));

        Display display =
                ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
                        getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 applies theme-based colors until onToolbarSwatchReady supplies a swatch color.
        applyColors(-1);
    }

    private boolean isPlayingCurrent() {
        // True only when both objects exist and the service holds this playlist; most control
        // paths check this before sending commands to the service.
        return
                audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF; valueOf throws if a stored string is not a RepeatMode
     * name. The playlist, service and OFF fallbacks are reached only if the preferences object is
     * null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeS = prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeS);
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
     * Same pattern as loadRepeatMode with the PLAYLIST_MODE key and SEQUENTIAL default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeS = prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeS);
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

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named file, while saveListState and refreshList
        // use the per-activity getPreferences file.
        return getSharedPreferences(
                "com.rendario.tyjfjy.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) so refreshList can scroll
     * back to it, plus the playlist's player state and current index; nothing is written while
     * layoutManager is null.
     */
    private void saveListState() {
        int topIndex = 0;
        if (layoutManager != null) {
            topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == -1) {
                topIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", topIndex);
                    if (playlist != null) {
                        String psValue = playlist.playerState.name();
                        prefsEditor.putString("playerState", psValue);
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Play hands our playlist to the service and plays its current index; pause and stop only
     * forward the command. Previous and next go through the service when it plays this playlist
     * and otherwise just move our own cursor and redraw. The shuffle button toggles the stored
     * mode, and the repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        if (view.getId() == R.id.play) {
            if (audioService != null) {
                // The service gets our playlist before the intent, so TRACK_INDEX refers to
                // positions in this list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra(
                        "com.rendario.tyjfjy.extra.TRACK_INDEX",
                        trackIndex);
                intent.putExtra(
                        "com.rendario.tyjfjy.extra.PLAYER_TYPE",
                        0);
                startService(intent);
                String event_name = buildEventName();
                String screenName = getActivityTitleForAnalytics();
            }
        } else if (view.getId() == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (view.getId() == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (view.getId() == R.id.prev) {
            if (isPlayingCurrent()) {
                Intent intent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (view.getId() == R.id.next) {
            if (isPlayingCurrent()) {
                Intent intent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (view.getId() == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (view.getId() == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            // The cycle starts from the stored mode, not the playlist's, so the indicator and the
            // next press stay in step.
            switch(repeatMode) {
                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(
                                    R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(
                                    R.string.repeating_current_song));
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar with its icon, or removed entirely when
        // sharing is turned off.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(
                        R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only when the action is needed; a refresh animation requested before
        // the menu existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(
                this,
                (LinearLayout)findViewById(
                        R.id.contentAdLayout));
    }

    /**
     * The item id carries the row position and the group id the action. Groups 1–3 set sounds
     * through the write-settings and storage permission flows, 4 shares the item, 6 fetches track
     * info, 11 and 12 download with or without autoplay, 13 queues, 14 and 15 play, 16 pauses, 17
     * stops, 18 clears saved progress and 19 deletes the cached copy. Any path that ends in break
     * returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int pos = item.getItemId();
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        switch (item.getGroupId()) {
            case 1: {
                    if (!allowRingtone) {
                        break;
                    }
                    // With write-settings permission the action continues to the storage check;
                    // without it the user is first sent to the system settings screen and
                    // onActivityResult resumes the action.
                    if (canWriteSettings()) {
                        saveWithPermission(WRITE_PERMISSION_CODE_RINGTONE, pos);
                        return true;
                    }
                    requestWriteSettingsPermission(WRITE_PERMISSION_CODE_RINGTONE, pos);
                }
                break;
            case 2: {
                    if (!allowNotification) {
                        break;
                    }
                    if (canWriteSettings()) {
                        saveWithPermission(WRITE_PERMISSION_CODE_NOTIFICATION, pos);
                        return true;
                    }
                    requestWriteSettingsPermission(WRITE_PERMISSION_CODE_NOTIFICATION, pos);
                }
                break;
            case 3: {
                    if (!allowAlarm) {
                        break;
                    }
                    if (canWriteSettings()) {
                        saveWithPermission(WRITE_PERMISSION_CODE_ALARM, pos);
                        return true;
                    }
                    requestWriteSettingsPermission(WRITE_PERMISSION_CODE_ALARM, pos);
                }
                break;
            case 4: {
                    if (!allowShare) {
                        break;
                    }
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            String info = describeItem(audioItem);
                            // An empty description falls back to "listening to" plus the app
                            // label.
                            if (info.length() == 0) {
                                info = getString(R.string.listening_to,
                                        ColorUtils.getAppLabel(this, appLabelId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, info);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        boolean isStream = audioItem.type.isLiveStream();
                        gettingTrackInfo = audioItem;
                        // Showing dialog 3 triggers onPrepareDialog, which starts the background
                        // fetch for gettingTrackInfo.
                        showDialog(3);
                    }
                }
            } break;
            case 13: {
                if (playlist != null && cacheService != null) {
                    final AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        cacheService.setState(audioItem.uri, CacheItem.CacheState.QUEUED);
                    }
                    return true;
                }
                break;
            }
            // Download with autoplay goes straight to the bound cache service, or through a
            // DOWNLOAD intent when it is not bound; live streams and non-cacheable items are
            // skipped, and the case reports handled in every path.
            case 11: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        if (audioItem.isCacheable()) {
                            // Create or reuse an intent to download this item
                            final String url = audioItem.uri;
                            if (!audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.startDownload(
                                            url,
                                            false,
                                            true);
                                } else {
                                    intent = new Intent(
                                            "com.rendario.tyjfjy.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "com.rendario.tyjfjy.extra.FROM_URI",
                                            url);
                                    intent.putExtra(
                                            "com.rendario.tyjfjy.extra.AUTOPLAY",
                                            true);
                                    startService(intent);
                                }
                                String event_name = buildEventName();
                                String screenName = getActivityTitleForAnalytics();
                            }
                        }
                    }
                }
            } return true;
            // Same as the autoplay download but with autoplay off; items that cannot be downloaded
            // fall to break and the final true.
            case 12: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        if (audioItem.isCacheable()) {
                            // Create or reuse an intent to download this item
                            final String url = audioItem.uri;
                            if (!audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.startDownload(
                                            url,
                                            false,
                                            false);
                                    return true;
                                }
                                intent = new Intent(
                                        "com.rendario.tyjfjy.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.rendario.tyjfjy.extra.FROM_URI",
                                        url);
                                intent.putExtra(
                                        "com.rendario.tyjfjy.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                }
                break;
            }
            // Deletes through the bound cache service, or by a DELETE intent when it is not bound.
            case 19: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                            return true;
                        }
                        intent = new Intent(
                                "com.rendario.tyjfjy.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra(
                                "com.rendario.tyjfjy.extra.FROM_URI",
                                audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            case 18: {
                // For the item the service is playing from this list, playback is rewound to 0
                // with autoplay off and the cached progress reset; for other items only the cached
                // progress is reset, and only when the cache service is bound.
                if (audioService != null && playlist != null) {
                    boolean cleared = false;
                    boolean isCurrent =
                            playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(pos);
                    if (isCurrent) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(
                                    playlist.getUri(pos), 0);
                        }
                        cleared = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(
                                playlist.getUri(pos), 0);
                        cleared = true;
                    }
                    if (cleared) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case 16: {
                // Pause acts only on the service's current item of this playlist; for any other
                // row it reports handled and does nothing.
                if (audioService == null || playlist == null) {
                    break;
                }
                boolean isCurrent =
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(pos);
                if (!isCurrent) {
                    return true;
                }
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                intent = new Intent(
                    audioService.getPauseAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(intent);
            } return true;
            // Stop follows the same current-item rule as pause.
            case 17: {
                if (audioService == null || playlist == null) {
                    break;
                }
                boolean isCurrent =
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(pos);
                if (!isCurrent) {
                    return true;
                }
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } return true;
            case 14:
            case 15: {
                playTrack(pos);
                String event_name = buildEventName();
                String screenName = getActivityTitleForAnalytics();
            } return true;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * With a prepared service, uses its now-playing text (skipping the no_track text) and appends
     * the URI of a remote current item; otherwise it describes our playlist's current item, and it
     * returns "" when neither applies.
     */
    String describeCurrentItem() {
        String currentTrackDescription = "";
        if (audioService != null && audioService.isPrepared()) {
            String trackName = audioService.getNowPlayingText();
            if (trackName != null && trackName.length() > 0 &&
                    !trackName.equals(getString(R.string.no_track))) {
                currentTrackDescription = getString(
                        R.string.listening_to, trackName);
            }
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null &&
                    currentItem.isRemote()) {
                if (currentTrackDescription.length() > 0) {
                    currentTrackDescription += " ";
                }
                currentTrackDescription += currentItem.uri;
            }
        } else if (playlist != null) {
            int position = playlist.getCurrentIndex();
            if (position != -1) {
                currentTrackDescription =
                        describeItem(playlist.getCurrentItem());
            }
        }
        return currentTrackDescription;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        boolean handled = true;

        Intent intent;

        switch(itemId) {
            // Both shuffle items leave handled false after applying the mode, so
            // super.onOptionsItemSelected still sees them.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
            }
            break;
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
            }
            break;
            // The repeat items apply only when a playlist exists; otherwise they are passed on to
            // super.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
            }
            break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
            }
            break;
            // Shares the current track description as plain text, falling back to the app label
            // when nothing is playing or selected.
            case R.id.share: {
                String currentTrackDescription = describeCurrentItem();
                if (currentTrackDescription.length() == 0) {
                    currentTrackDescription = getString(
                            R.string.listening_to,
                            ColorUtils.getAppLabel(this, appLabelId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, currentTrackDescription);

                startActivity(intent);

            } break;
            // Saving the scroll position first lets refreshList return to the same row when the
            // expanded playlist arrives.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();

                String event_name = buildEventName();
                String screenName = getActivityTitleForAnalytics();
            }
            break;
            case R.id.stop: {
                if (audioService != null) {
                    intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } break;
            // This item always answers with the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check marks follow the stored modes, so the menu matches the indicator buttons.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(
                        loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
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

    /**
     * Uses pendingPosition recorded before the request was made. Each of the three sound codes
     * sets its sound only when the first grant result is granted, unknown codes go to super, and
     * the pending state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case WRITE_PERMISSION_CODE_RINGTONE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case WRITE_PERMISSION_CODE_NOTIFICATION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case WRITE_PERMISSION_CODE_ALARM:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onDestroy() {
        // The track-info task is cancelled so it cannot post to a destroyed activity.
        super.onDestroy();
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position is saved on every pause, so it survives process death.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is stored only while a fetch is running, so onCreate can tell a
        // restored fetch from none.
        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable(
                    "GettingTrackInfo", gettingTrackInfo);
        }
        savedInstanceState.putString(
                "LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean(
                "ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog view so the description reopens at the
        // same place.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(
                    R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString(
                "TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString(
                "TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString(
                "TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString(
                "TrackInfoYear", trackInfoYear);
        savedInstanceState.putString(
                "TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString(
                "TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean(
                "StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean(
                "NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean(
                "PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString(
                "StatusText", statusText);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When the screen returns from the background, a playlist the manager reports as expanded
        // is expanded again, and a saved one is reloaded if no more than a day old.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio292992_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400 * 1000;
                requestPlaylistLoad(maxAge);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is raised before bindService so another onStart before the connection
        // arrives does not bind twice.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.rendario.tyjfjy.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra(
                    "com.rendario.tyjfjy.extra.PLAYER_TYPE",
                    0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The bind result is stored, so a failed bind leaves cacheBound false and a later
            // onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if the previous onStop cleared it, which
        // keeps registrations paired with the unregister calls in onStop.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.rendario.tyjfjy.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.rendario.tyjfjy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.rendario.tyjfjy.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.rendario.tyjfjy.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.rendario.tyjfjy.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.rendario.tyjfjy.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                    "com.rendario.tyjfjy.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.rendario.tyjfjy.Audio292992.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.rendario.tyjfjy.Audio292992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.rendario.tyjfjy.Audio292992.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.rendario.tyjfjy.Audio292992.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.rendario.tyjfjy.Audio292992.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.registerReceiver(playlistReceiver, filter);
            }
        }

        // The bar may be stale after the screen was stopped; this disables it when no service
        // plays this list.
        updateSeekBar();
    }

    private boolean canWriteSettings() {
        // Before API 23 write-settings access comes with the install, so the check passes.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The blinker is stopped here and started again by onServiceConnected after the next bind.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // An expandable playlist is saved unless the manager is already saving one.
        if (playlistExpandable) {
            if (!Audio292992_PlaylistManager.isSaving(this)) {
                savePlaylistToCache();
            }
        }

        // The sync task holds the activity, so it is cancelled before the services it reads are
        // unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            this.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            this.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            this.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next lookup fetches them again; a null trackTitleView
        // also makes updateSeekBar rewrite the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch: the controls background is left as it was, while applyColors still
        // receives the text color.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    /**
     * Moves our cursor to the position and, when the adapter has an item there and the service
     * exists, hands this playlist to the service with autoplay off and asks it to play that index.
     * If the service is not yet bound, the same intent is used to bind, and the seek bar is then
     * refreshed by onServiceConnected instead of here.
     */
    private void playTrack(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem)adapter.getItem(position);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra(
                    "com.rendario.tyjfjy.extra.TRACK_INDEX",
                    position);
            startService(intent);

            // Clearing the cached title view makes updateSeekBar reload the title for the new
            // track.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent,
                        serviceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setTrackTitle(String s) {
        // The text is stored even when no view is found, so it can be saved and restored in
        // onCreate.
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    private void setCurrentTime(String s) {
        // The view is looked up lazily because onStop and playTrack clear some cached views and
        // the controls come from an inflated stub.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTime(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    private void updateSeekBar() {
        // The bar is fetched fresh on each call, since onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // The bar is disabled unless the service plays this playlist, so dragging cannot seek
        // another list.
        if (audioService == null || !isPlayingCurrent()) {
            seekBar.setEnabled(false);
            return;
        }

        seekBar.setEnabled(true);

        if (audioService.isPrepared()) {

            // The maximum and the progress both come from the service in the same units, so
            // progress maps directly onto the track.
            seekBar.setMax(audioService.getDuration());

            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int seconds = audioService.getCurrentPosition();
            String position = "0:00";
            if (seconds != -1) {
                seekBar.setProgress(seconds);
                position = TimeFormatter.format(seconds);
            } else {
                seekBar.setProgress(0);
            }
            setCurrentTime(position);

            String duration = "0:00";
            int totalSeconds = audioService.getDuration();
            if (totalSeconds != -1) {
                duration = TimeFormatter.format(totalSeconds);
            }
            setTotalTime(duration);

            // Starts the one-second polling loop while playing; progressUpdater reposts itself
            // until playback stops.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // A user drag seeks the service only when it plays this playlist, but the time label
        // follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int progress,
                                          boolean changedByUser) {
                if (changedByUser && audioService != null) {
                    if (isPlayingCurrent()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Runs only on the path where the service plays this playlist.
        updatePlayPauseButtons(audioService.isPlaying());


    }

    /**
     * Without a refresh menu item yet, the request is remembered in startProgressWhenReady for
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Clearing the flag also cancels a request still waiting for the menu.
        startProgressWhenReady = false;
    }

    private boolean hasCellular() {
         TelephonyManager tm = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as cellular, so only a device reporting
        // PHONE_TYPE_NONE is treated as having no phone.
        return tm == null ||
                tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void savePlaylistToCache() {
        Intent intent = new Intent("com.rendario.tyjfjy.Audio292992.PlaylistManager.action.SAVE", null,
                this, Audio292992_PlaylistManager.class);
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME",
                "Audio292992_playlist.json");
        // The playlist is handed to the manager through its static slot before the SAVE intent is
        // sent, so the service can read it when it handles the intent.
        Audio292992_PlaylistManager.setCachedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager's static slot with a playlist built from the path and stored modes, then
     * asks the service to expand it from the four resource arrays and save the result to the JSON
     * file; the new list comes back as PLAYLIST_EXPANDED, and the spinner runs until then or until
     * an expand error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.rendario.tyjfjy.Audio292992.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio292992_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio292992/playlist_775145_703316_292992";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio292992_PlaylistManager.setCachedPlaylist(expander.build());
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio292992_track_files);
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio292992_track_titles);
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio292992_track_descriptions);
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio292992_track_types);
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME",
                "Audio292992_playlist.json");
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Makes the service play from newPlaylist without losing its place. In the receivers the
     * playlist field is set to newPlaylist before this call, so both refer to the same list here.
     * If the service's list matches neither, the method returns and the service keeps its own
     * list; otherwise the current index is carried over, the player state copied and newPlaylist
     * handed to the service.
     */
    private void reconcilePlaylists(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.syncState();

            // If the service isn't playing the current version
            if (!servicePlaylist.matches((Object) playlist)) {
                // If it doesn't match the new cached version either
                if (!servicePlaylist.isSameAs(newPlaylist)) {
                    return;
                }
                // The service's index is kept when it points at the service's current item;
                // otherwise the current item is looked up in the new list, first as an item and
                // then by URI, and -1 means not found.
                int selectedPosition = servicePlaylist.getCurrentIndex();
                if (selectedPosition == -1 ||
                        !AudioItem.areSame(
                                servicePlaylist.getItem(selectedPosition),
                                audioService.getCurrentItem())) {
                    AudioItem selectedAudioItem =
                            audioService.getCurrentItem();
                    if (selectedAudioItem != null) {
                        selectedPosition = newPlaylist.indexOf(
                                selectedAudioItem);
                        if (selectedPosition == -1) {
                            // Try again with the item's location
                            selectedPosition = newPlaylist.indexOfUri(
                                    selectedAudioItem.uri);
                        }
                    } else {
                        selectedPosition = -1;
                    }
                }
                // An index of -1 or one beyond the new list leaves the new list's own current
                // index unchanged.
                if (newPlaylist.isValidIndex(selectedPosition)) {
                    newPlaylist.setCurrentIndex(selectedPosition);
                }
            }
            newPlaylist.playerState =
                    audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }


    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and later only given the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio292992));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // A new list brings the cache in line with it once the cache service is bound.
        if (cacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
        int topIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Restores the top row saved by saveListState, defaulting to the first row.
            topIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topIndex);
            }
        }
        if (needsRefresh && playlist != null && audioService != null) {
            boolean samePlaylist =
                    playlist.isSameAs(
                            audioService.getPlaylist());
            // Track 0 starts when the service is stopped, or paused on some other playlist; a
            // service paused on this list keeps its place.
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            needsRefresh = false;
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream and, for ringtones, the device has telephony; each failure
     * shows a message and stops. Otherwise SetRingtoneService gets the item, the playlist folder
     * and the sound type.
     */
    private void setAsSound(int position, int ringtoneTypeFlags) {

        boolean mExternalStorageAvailable = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = true;
        }

        if (!mExternalStorageAvailable) {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getTypeName(ringtoneTypeFlags)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (playlist.isValidIndex(position)) {
            audioItem = playlist.getItem(position);
        }
        if (audioItem == null) {
            Toast.makeText(
                    this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_live_stream,
                            getTypeName(ringtoneTypeFlags)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasCellular() &&
                ringtoneTypeFlags == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(
                    this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent =
                new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.rendario.tyjfjy.SetRingtoneService.AUDIO_ITEM",
                audioItem);
        intent.putExtra("com.rendario.tyjfjy.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
        intent.putExtra("com.rendario.tyjfjy.SetRingtoneService.RINGTONE_TYPE",
                ringtoneTypeFlags);
        startService(intent);
    }

    private String getTypeName(int type) {
        int id;
        // Only the three RingtoneManager types used in this activity are accepted; any other value
        // throws.
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " +
                                type);
        }
        return getString(id);
    }

    /**
     * Records the action, then asks the user to open the system write-settings screen for this
     * package; the answer returns to onActivityResult under REQ_CODE_WRITE_SETTINGS, while
     * refusing or cancelling clears the pending action.
     */
    private void requestWriteSettingsPermission(
            int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // display the system write settings screen
                                Intent intent = new Intent(Settings.
                                        ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(
                                        Uri.parse("package:" +
                                                "com.rendario.tyjfjy"));
                                startActivityForResult(
                                        intent,
                                        REQ_CODE_WRITE_SETTINGS);
                            } return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }  return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: each id is created once here and refilled by onPrepareDialog on every
        // showDialog. Id 2 shows track details and id 3 the indeterminate progress shown during a
        // fetch.
        switch (id) {
            case 2: {
                LayoutInflater inflater =
                        LayoutInflater.from(this);
                trackInfoView =
                        inflater.inflate(
                                R.layout.audio_track_info,
                                null);
                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this).
                                setTitle(R.string.track_info_dialog_title).
                                setView(trackInfoView).
                                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Clearing showingTrackInfo on OK or cancel keeps a later
                                        // recreation from reopening the dialog.
                                        showingTrackInfo = false;
                                    }
                                }).
                                setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                });
                android.support.v7.app.AlertDialog dialog = builder.create();
                return dialog;
            }

            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(
                        getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog so the
                // next request creates a fresh one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(
                            DialogInterface arg0) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * The inflated body of dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2: {
                // Filling is skipped when the dialog is not flagged as showing or its view was
                // never inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView titleTextView = (TextView)trackInfoView.
                        findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String text = trackInfoTitle;
                    // A missing title shows the track_has_no_title text instead of an empty line.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(text);
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional section's heading, divider and text appear only when that
                // trackInfo field is non-empty and are GONE otherwise; the same rule repeats for
                // album, year, stream status and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View scHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View scLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView scTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (scHeadingView != null) {
                        scHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (scLineView != null) {
                        scLineView.setVisibility(View.VISIBLE);
                    }
                    if (scTextView != null) {
                        scTextView.setText(trackInfoShoutcast);
                        scTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (scHeadingView != null) {
                        scHeadingView.setVisibility(View.GONE);
                    }
                    if (scLineView != null) {
                        scLineView.setVisibility(View.GONE);
                    }
                    if (scTextView != null) {
                        scTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(
                                trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out,
                            // restoring the offset saved in onSaveInstanceState.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0,trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }

            } break;
            case 3: {
                // With no item an error task is posted. A live stream whose URI equals lastBadHtml
                // is shown at once without metadata, and any other stream fetches its metadata in
                // a StreamInfoTask. Asset items are read through an AssetInfoTask and all others
                // through a FileInfoTask; each result returns through showTrackInfo.
                final AudioItem audioItem = gettingTrackInfo;
                if (audioItem == null) {
                    if (handler != null) {
                        handler.post(new Audio292992InfoErrorTask(this));
                    }
                    break;
                }
                if (audioItem.type.isLiveStream()) {
                    if (!isNewBadHtml(audioItem.uri)) {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                        break;
                    }
                    gettingTrackInfo = audioItem;
                    StreamInfoTask streamInfoTask =
                            new StreamInfoTask(new Audio292992BadHtmlListener(this, audioItem));
                    pendingTask = streamInfoTask;
                    streamInfoTask.execute(audioItem.uri);
                    break;
                }
                gettingTrackInfo = audioItem;

                Audio292992TrackInfoCallback infoListener = new Audio292992TrackInfoCallback(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask infoTask = new AssetInfoTask(infoListener);
                    pendingTask = infoTask;
                    try {
                        String filename = audioItem.uri;
                        String path = playlist != null ? playlist.folder : null;
                        // With folder "music" and URI "a.mp3" the asset opened is "music/a.mp3"; a
                        // null or empty folder leaves the URI unchanged.
                        if (path != null && !"".equals(path)) {
                            filename = path + "/" + filename;
                        }
                        infoTask.execute(getAssets().openFd(filename));
                    } catch(IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        gettingTrackInfo = null;
                        if (handler != null) {
                            handler.post(new Audio292992ShowInfoTask(this, audioItem));
                        }
                    }
                } else {
                    FileInfoTask infoTask = new FileInfoTask(infoListener);
                    pendingTask = infoTask;
                    infoTask.execute(audioItem.uri);
                }
            } break;
        }
    }

    /**
     * -1 until onCreate reads the display's rotation.
     */
    private int lastRotation = -1;

}
