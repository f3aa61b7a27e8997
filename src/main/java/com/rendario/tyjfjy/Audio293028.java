/*
 * Shows one fixed playlist of audio tracks in a RecyclerView and drives a bound AudioService for
 * playback, with transport buttons, a seek bar, and shuffle and repeat indicators. A second bound
 * AudioCacheService records per-track download and play state. A CacheSyncTask reconciles that
 * state with the list whenever the list or the cache connection changes. The playlist is built in
 * one of two ways. It is built directly from resource arrays, or it is loaded, expanded and saved
 * by the Audio293028_PlaylistManager service, which reports back through broadcasts that onStart
 * registers and onStop unregisters. Context-menu actions set a track as ringtone, notification or
 * alarm sound through a chain of write-settings and storage permission prompts, or open a
 * track-info dialog filled by background tasks.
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
 * Implements the button click listener and the adapter's item-click and context-menu callbacks, so
 * the PlaylistAdapter built in refreshList reports row taps and long presses straight back to this
 * activity.
 */
public class Audio293028 extends AndromoActivity implements
    View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Both playlist build paths, the direct one in onCreate and expandPlaylist, set this value as
     * the expander path, so the lists they produce carry the same path.
     */
    private static final String PLAYER_KEY = "Audio293028/playlist_775145_703316_293028";
    // Request codes
    private static final int REQ_SET_RINGTONE = 1;
    /**
     * These codes are passed to ActivityCompat.requestPermissions and come back in
     * onRequestPermissionsResult, where they pick the sound type. They must stay distinct from
     * each other and from 50, the code used for the write-settings screen in onActivityResult.
     */
    private static final int REQ_SET_NOTIFICATION = 2;
    private static final int REQ_SET_ALARM = 3;
    // Dialog id's
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs created lazily in onCreateDialog and refreshed on every show in
     * onPrepareDialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    // Bundle keys
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Each key is written in onSaveInstanceState and read back in onCreate. A key renamed on only
     * one side silently yields null, false or 0 after recreation.
     */
    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * This key carries refreshAnimating and the next one carries refreshAvailable, so a refresh
     * spinner that was waiting for its menu item survives rotation.
     */
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    private static boolean initialized = true;

    /**
     * Shared by every instance, and queried with the "material" key in isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    //--- Fields -----------------------------------------------------------------------------------
    int appLabelId = -1;
    /**
     * Set only from a non-default swatch in onToolbarSwatchReady, and used there as the background
     * of the music controls.
     */
    private int toolbarColor;
    /**
     * The last text given to setTrackTitle, kept even when the view is missing. It is saved across
     * recreation and compared with the no_track string to decide whether a stop should blank the
     * title.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, not on disconnect,
     * so every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set both from the return value of bindService in onStart and in onServiceConnected, so
     * onStop unbinds even when the connection callback has not arrived yet.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Holds only the most recent sync task. Later starts replace the reference, and onStop cancels
     * the one held.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated once in onCreateDialog, filled in onPrepareDialog, and read for its scroll position
     * in onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info description. It is captured on save, restored on create,
     * and reset to 0 each time new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The track-info strings below are what onPrepareDialog displays. fillTrackInfo sets them, and
     * they are saved across recreation, so a reopened dialog shows the same text without fetching
     * again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Non-null while a track-info fetch is in progress. It is saved as a parcelable so onCreate
     * can tell that a fetch was interrupted by recreation.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running info task. It is cancelled with interruption when the progress dialog is
     * cancelled and in onDestroy.
     */
    PendingTask trackInfoTask;

    /**
     * Declared volatile so a write made on another thread is seen by the main thread. A
     * live-stream item whose uri equals this value gets empty metadata instead of a new network
     * fetch; see hasNewHtml.
     */
    volatile String lastBad7Html;

    /**
     * True when the resource arrays say the list must go through the playlist manager. It gates
     * the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or player connection starts track 0 and then clears the
     * flag.
     */
    private boolean expandPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Non-null only between an onCreateOptionsMenu call with refresh available and the next one
     * without it. The refresh animation methods act on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Means "start the refresh animation as soon as the menu item exists". startRefreshAnimation
     * sets it when the item is missing, and onCreateOptionsMenu consumes it.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item. It is true only for
     * an expandable playlist.
     */
    private boolean refreshAvailable;

    /**
     * True while the track-info dialog is meant to be visible. The OK button and cancel clear it,
     * and it is saved across recreation.
     */
    boolean showingTrackInfo;

    /**
     * This and pendingTrackIndex carry a set-as-sound request across the permission prompts and
     * the settings screen. A value of -1 means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * The list this activity displays. It can be swapped for the player's own instance when both
     * hold the same list, so the highlighted track follows the player.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private AudioLoadTask playbackTask;

    /**
     * serviceBinding stays true from the bindService call until onStop. Together with serviceBound
     * it keeps onStart from binding the player a second time.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * One Toast reused for shuffle and repeat messages, so rapid toggles replace the text instead
     * of queueing a toast per tap.
     */
    private Toast toast = null;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Both colors are overwritten in applyThemeColors from the toolbar theme or the swatch text
     * color. Active tints the controls, and inactive tints shuffle and repeat when they are off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * These flags decide which set-as and share entries the context menu offers and whether the
     * matching selections are acted on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Flipped on every blinker tick to alternate the current-time label while the player is
     * paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that created it, where the
     * dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    //=== Service connections ======================================================================
    private ServiceConnection playerConnection = new ServiceConnection() {
        // On connection the player is given this list if it has none, or its list is adopted if it
        // holds the same one. Otherwise the player keeps its own list, and the controls here stay
        // detached from it because isPlayingThisPlaylist is false.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Runs before the playlist handover below, so the seek bar reflects whatever list the
            // player held at bind time.
            updateSeekBar();
            // onStop stops the blinker, so a player still paused when the activity comes back has
            // to restart it here.
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Make sure the player has our playlist
            if (playlist != null && audioService != null) {
                // A null or empty player list means this activity is the first client, so the
                // player takes our list without starting playback.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // We are first - give our playlist to the player
                    audioService.setPlaylist(playlist);
                    // Don't autoplay when we first start the service
                    audioService.startPosition = 0;
                    // Autoplay off and position 0 keep a bind from starting or resuming audio by
                    // itself.
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Switch to the service's playlist so the displayed playlist is the one the
                    // player uses
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    // The adapter must be pointed at the adopted instance, or rows would keep
                    // showing the old current index.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Plays a track only if a play request was waiting for both the player and the
                // list.
                if (expandPending) {
                    playTrackAt(0);
                    expandPending = false;
                }
            }
            // Indicators are redrawn from stored preferences, which win over any mode the player's
            // list carries.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // audioService is deliberately left set here, and its users check serviceBound or null
            // where needed.
            serviceBound = false;
        }
    };

    /**
     * On connection it requests an item under a fixed file name, then starts a sync pass so cached
     * and playing states match the current list.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.requestItem("Audio293028_cache.dat");
            // Each connection starts a new task. The task reads the playlist, cache and player
            // fields in onPreExecute, so they must be set before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio293028.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clears the bound flag so onStop does not unbind a connection that is already gone.
            cacheBound = false;
            playbackTask = null;
        }
    };

    //=== Class implementations ====================================================================
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick toggles the label. Every place that stops the blinker also forces the
            // label back to VISIBLE, so a stop never leaves the time hidden mid-blink.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    //--- Event handlers ---------------------------------------------------------------------------

    @Override
    public final void onItemClick(int index) {
        // A negative index, such as a position the adapter no longer has, is ignored. Any other
        // index plays that track.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // The item id of each entry carries the track index and the group id tells the action
        // apart; onContextItemSelected decodes both. An invalid index yields an empty menu, and
        // the track-info entry appears only when the item resolves.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(ContextMenu.FIRST + 5, index, ContextMenu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone needs a phone line, so the entry is hidden on devices whose
            // TelephonyManager reports no phone type.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(ContextMenu.FIRST, index, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(ContextMenu.FIRST + 1, index, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(ContextMenu.FIRST + 2, index, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(ContextMenu.FIRST + 3, index, ContextMenu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio293028_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
        // Delegates to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Dispatches on view id. Prev and next move the player when it holds this list. Otherwise they
     * only move the local current index and redraw the rows, without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }

            // Play always hands this list to the player, even if it held another one, and starts
            // at the local current index. For example, with track 3 highlighted TRACK_INDEX is 3.
            // Without a playlist it is 0.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int index = 0;
            if (playlist != null) {
                index = playlist.getCurrentIndex();
            }
            intent.putExtra("com.rendario.tyjfjy.extra.TRACK_INDEX", index);
            intent.putExtra("com.rendario.tyjfjy.extra.PLAYER_TYPE", 0);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
            return;
        }
        // Pause and stop go through startService intents, so the service handles them on its
        // command path instead of by a direct method call.
        if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }

            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
            return;
        }
        if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }

            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
            return;
        }
        if (id == R.id.prev) {
            // isPlayingThisPlaylist also guarantees that audioService is non-null, so the service
            // actions are only built when it is bound.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the local cursor moves here. The adapter is notified so the highlighted row
                // follows.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            return;
        }
        if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            return;
        }
        // Toggles between the two shuffle modes; setShuffleMode persists the choice and shows the
        // matching toast.
        if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }
        // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, and back to OFF, with one tap per step.
        if (id == R.id.indicator_repeat) {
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
            }
            return;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id holds the track index, the group id tells which menu entry was chosen
        int index = menuItem.getItemId();
        // An entry without a track index is not one of this activity's track entries, so the
        // parent class handles it.
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        Intent intent = null;
        switch (menuItem.getGroupId()) {
            // Each set-as entry first needs permission to write system settings. With it, the flow
            // goes on to the storage permission. Without it, the user is sent to the settings
            // screen, and onActivityResult resumes from the pending fields.
            case ContextMenu.FIRST:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStorageAndSetAs(REQ_SET_RINGTONE, index);
                    } else {
                        requestWriteSettingsAndSet(REQ_SET_RINGTONE, index);
                    }
                    return true;
                }
                break;
            case ContextMenu.FIRST + 1:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStorageAndSetAs(REQ_SET_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsAndSet(REQ_SET_NOTIFICATION, index);
                    }
                    return true;
                }
                break;
            case ContextMenu.FIRST + 2:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStorageAndSetAs(REQ_SET_ALARM, index);
                    } else {
                        requestWriteSettingsAndSet(REQ_SET_ALARM, index);
                    }
                    return true;
                }
                break;
            case ContextMenu.FIRST + 3:
                // The share text is the item's now-playing text, or an app-label fallback when
                // that comes out empty. A missing item or playlist shows a toast instead, and no
                // chooser opens.
                if (shareMenuEnabled) {
                    String nowPlayingText = "";
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            nowPlayingText = buildNowPlayingText(item);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, ColorUtils.getAppLabel(this, appLabelId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Stores the item and shows the progress dialog. The actual fetch starts in
            // onPrepareDialog, which runs on every show of that dialog.
            case ContextMenu.FIRST + 5:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        // The isLiveStream() result here is discarded. The live check that matters
                        // happens in onPrepareDialog.
                        item.type.isLiveStream();
                        gettingTrackInfoItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            // Downloads a remote, non-live track and asks for autoplay. The bound cache service is
            // called directly. If it is not bound, the same request is sent as a DOWNLOAD intent,
            // which also starts the service.
            case ContextMenu.FIRST + 10:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(item.uri, false, true);
                        } else {
                            Intent i = new Intent("com.rendario.tyjfjy.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.rendario.tyjfjy.extra.FROM_URI", item.uri);
                            i.putExtra("com.rendario.tyjfjy.extra.AUTOPLAY", true);
                            startService(i);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Same download path as above, but with autoplay off.
            case ContextMenu.FIRST + 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(item.uri, false, false);
                        } else {
                            Intent i = new Intent("com.rendario.tyjfjy.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.rendario.tyjfjy.extra.FROM_URI", item.uri);
                            i.putExtra("com.rendario.tyjfjy.extra.AUTOPLAY", false);
                            startService(i);
                        }
                        return true;
                    }
                }
                break;
            // Cancelling works only through a bound cache service, and there is no intent
            // fallback.
            case ContextMenu.FIRST + 12:
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            // Both groups simply play the chosen track.
            case ContextMenu.FIRST + 13:
            case ContextMenu.FIRST + 14:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case ContextMenu.FIRST + 15:
                // Pause and stop are sent only when the player holds this list and the track is
                // its current one. startPosition and autoPlay are reset first so the command does
                // not start playback.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(index)) {
                    // Make sure we don't autoplay
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case ContextMenu.FIRST + 16:
                // Same guard as the pause entry, but sends the stop action.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(index)) {
                    // Make sure we don't autoplay
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case ContextMenu.FIRST + 17:
                if (audioService != null && playlist != null) {
                    // When the player holds this list, the position goes back to 0 before the
                    // track's cache progress is set to 0. Otherwise only the progress is reset, and
                    // only if the cache service is bound.
                    boolean isPlayable = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    boolean doNotify = false;
                    if (isPlayable) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        // The list is redrawn, and the item reported as handled, only when
                        // something was reset and an adapter exists.
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        doNotify = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            doNotify = true;
                        }
                    }
                    if (doNotify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Removes the cached copy, directly when the service is bound or otherwise through a
            // DELETE intent.
            case ContextMenu.FIRST + 18:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(item.uri);
                        } else {
                            Intent i = new Intent("com.rendario.tyjfjy.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.rendario.tyjfjy.extra.FROM_URI", item.uri);
                            startService(i);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Handled entries that break out of the switch are reported as consumed, even when their
        // guards did nothing.
        return true;
    }

    /**
     * Code 50 comes from the write-settings screen started in requestWriteSettingsAndSet. The
     * result code is ignored and canWriteSettings is checked again. When the right was granted,
     * the flow moves on to storage, which clears the pending fields itself. Otherwise they are
     * cleared here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    ensureStorageAndSetAs(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQ_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQ_SET_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQ_SET_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Clear the pending request code and index
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Sets up the controls and the list, restores the dialog and refresh state, then gets a
     * playlist. The list is built at once from resources, loaded or expanded through the playlist
     * manager, or left to a manager run already in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio293028_activity_title);

        // With NO_ID the inflated root keeps whatever id its own layout gives it. If inflation
        // yields nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached because updatePlayPauseButtons toggles their visibility on every
        // player state change.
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set when a track-info fetch was cut off by recreation. The playlist is then loaded with
        // a max age of 0 instead of one day.
        boolean bailout = false;
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler, because it is used without a null check here and
        // in several handlers.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = ColorUtils.getAppLabelId(this);
        }

        // Restore the track info state saved before a configuration change
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBad7Html = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (gettingTrackInfoItem != null) {
                bailout = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // A restored status text is shown at once, so the title does not flash empty before
            // the player reports again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restored refresh flags are used by onCreateOptionsMenu, which runs after onCreate.
            refreshAnimating = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            refreshAvailable = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        // A recreated activity never inherits a pending autoplay.
        expandPending = false;

        // If the manager is not already loading, this activity starts the work itself. Otherwise
        // the result arrives later as a PLAYLIST_LOADED broadcast.
        if (!Audio293028_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio293028_track_types,
                R.array.Audio293028_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. It becomes 0 when the info dialog
                // is showing or a fetch was interrupted.
                loadPlaylist(!showingTrackInfo && !bailout ? 86400000L : 0L);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays with
                // the stored modes. refreshList then attaches it to the adapter.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYER_KEY;
                expander = expander.fromResources(this,
                    R.array.Audio293028_track_files,
                    R.array.Audio293028_track_titles,
                    R.array.Audio293028_track_descriptions,
                    R.array.Audio293028_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        } else {
            // After recreation the flags come from the bundle. Only on a fresh start are they
            // computed again from the resource arrays.
            if (savedInstanceState == null) {
                refreshAvailable = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio293028_track_types, R.array.Audio293028_track_files);
            }
            // Resumes the spinner for an expansion that was already running when this instance was
            // created.
            if (Audio293028_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // 3 is the value of AudioManager.STREAM_MUSIC, so the hardware volume keys adjust music
        // volume while this screen is in front.
        setVolumeControlStream(3);

        // Set content ad
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The rotation is read once here from the default display.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the control colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are built once per id and cached until removeDialog. The info dialog's OK
     * and cancel both clear showingTrackInfo, so saved state no longer asks for it.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            // Indeterminate progress shown while track info loads. Cancelling it cancels the task
            // and discards the dialog, so the next show builds a fresh one and starts a new fetch.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // The user has canceled the dialog, so take action to clean up resources
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned to the action bar with its icon when visible, and removed from the menu
        // otherwise.
        if (shareMenuVisible) {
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

        // A refresh spinner requested before the menu existed is started now that the item can be
        // found.
        if (refreshAvailable) {
            // Keep a reference to the refresh MenuItem so we can animate it as needed
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Delegates to the parent class's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Services were already unbound in onStop. Here the info task is cancelled and the player
     * reference dropped, so late callbacks find nothing to act on.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Items that leave retval false also go to the parent class. That covers both shuffle items,
     * and the repeat items when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                retval = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                retval = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    retval = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    retval = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    retval = false;
                }
                break;
            // Always shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The scroll position is saved first, so refreshList can restore it when the expanded
            // list arrives.
            case R.id.refresh:
                saveViewState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // The share text comes from the first source available. A prepared player gives its
            // now-playing text, skipping the no_track placeholder, plus the uri of a remote track.
            // Otherwise the local current item is used. Otherwise the app label is used.
            case R.id.share: {
                String nowPlayingText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Reached only when the player is absent or not prepared and the list has a
                    // current track.
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, ColorUtils.getAppLabel(this, appLabelId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
            }
            break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                retval = false;
        }
        if (!retval) {
            retval = super.onOptionsItemSelected(item);
        }
        return retval;
    }

    /**
     * Saves the list scroll position and playback cursor whenever the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveViewState();
        retainingInstance = false;
    }

    /**
     * Runs on every show. The info dialog is refilled from the saved fields. The progress dialog
     * picks and starts the fetch that matches the item type.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section below is shown only when its text is non-empty, and its heading and
                // divider hide together with it. The title alone falls back to the
                // track_has_no_title string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text has been laid
                            // out; before layout the content has no height to scroll to.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Live streams get stream metadata, local assets are read through a file descriptor,
            // and other items are read by uri. A missing item posts an error runnable instead.
            case DIALOG_GETTING_TRACK_INFO:
                AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live uri equal to lastBad7Html skips the network task and goes
                        // straight to the dialog with empty metadata.
                        if (hasNewHtml(item.uri)) {
                            gettingTrackInfoItem = item;
                            TrackCallback trackCallback = new TrackCallback(this, item);
                            StreamInfoTask task = new StreamInfoTask(trackCallback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        gettingTrackInfoItem = item;
                        TrackDetailsHandler trackDetailsHandler = new TrackDetailsHandler(this, item);
                        // Assets are opened through AssetManager.openFd, so an asset that cannot
                        // be opened that way throws IOException and ends in the catch below.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(trackDetailsHandler);
                            trackInfoTask = task;
                            try {
                                // Assets may live in the playlist's folder
                                String uri = item.uri;
                                // For example, folder "tracks" with uri "a.mp3" gives
                                // "tracks/a.mp3". A null or empty folder leaves "a.mp3".
                                String bundleFolder = playlist != null ? playlist.folder : null;
                                String assetPath = bundleFolder != null && !"".equals(bundleFolder)
                                    ? bundleFolder + "/" + uri : uri;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                // On failure the fetch state is cleared and a reset runnable is
                                // posted, rather than leaving the progress dialog waiting on a
                                // task that never started.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new ResetTrackRunnable(this, item));
                                }
                            }
                        } else {
                            // Files and remote non-live items are read by their uri.
                            FileInfoTask task = new FileInfoTask(trackDetailsHandler);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No item to get the info for; remove the progress dialog via the handler
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
        }
    }

    /**
     * Checks the submenu entry that matches the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                menuItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * After a stop, an expandable list is brought back from the manager's last status. EXPANDED
     * re-runs the expansion, SAVED reloads the file with a one-day max age, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio293028_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * retainingInstance is set here and cleared again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes everything onCreate restores. The scroll is read live from the dialog only while it
     * is showing. Otherwise no scroll key is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Save the state
        if (gettingTrackInfoItem != null) {
            // Written only when a fetch is in progress, so onCreate sees null and no bailout
            // otherwise.
            bundle.putParcelable(KEY_GETTING_TRACK_INFO, gettingTrackInfoItem);
        }
        bundle.putString(KEY_LAST_BAD7_HTML, lastBad7Html);
        bundle.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                bundle.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        bundle.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        bundle.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, refreshAnimating);
        bundle.putBoolean(KEY_NEED_REFRESH_ACTION, refreshAvailable);
        bundle.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        bundle.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds the player and the cache and registers the three receivers, each guarded so a repeated
     * onStart does not bind or register twice. onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Refreshed on each start.
        playerMode = PodcastPreferences.getPlayerType(this);
        // Binding is asynchronous, so serviceBinding marks the pending bind until
        // onServiceConnected or onStop.
        if (!serviceBound && !serviceBinding) {
            // Bind to the audio service
            serviceBinding = true;
            Intent intent = new Intent("com.rendario.tyjfjy.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.rendario.tyjfjy.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService returns whether the bind was accepted. Storing that lets onStop unbind even
        // if the connection never arrives.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);
        }

        // Player broadcasts for state, now-playing text, position, track change and errors.
        // AudioServiceReceiver ignores them unless the player holds this list.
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
            IntentFilter intentFilter = new IntentFilter("com.rendario.tyjfjy.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.rendario.tyjfjy.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.rendario.tyjfjy.Audio293028.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.rendario.tyjfjy.Audio293028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.rendario.tyjfjy.Audio293028.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.rendario.tyjfjy.Audio293028.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.rendario.tyjfjy.Audio293028.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Catches up with a player that was already bound and kept playing while the activity was
        // stopped.
        updateSeekBar();
    }

    /**
     * Undoes onStart. It saves an expandable list unless the manager is busy, cancels the sync
     * task, unbinds, unregisters, and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The blinker is stopped here and started again by onServiceConnected after the next bind.
        if (blinker != null && currentTimeView != null) {
            // The label is forced visible after stopping, so it is not left hidden mid-blink.
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Saving is skipped while the manager is busy, so a save does not overlap a load or
        // expansion in progress.
        if (playlistExpandable && !Audio293028_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from services
        if (serviceBound || serviceBinding) {
            // The bind is undone even if it is only pending, since unbindService accepts a
            // connection that has not connected yet.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Dropping these forces fresh lookups after restart. A null title view also makes
        // updateSeekBar re-show the now-playing text.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 means there is none, so only the text color is passed on, and
     * applyThemeColors treats -1 there as "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Supplies the layout that holds the recycler, the music-controls stub and the ad container.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //--- Broadcast receivers ----------------------------------------------------------------------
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
     * Applies manager results. A loaded or expanded list replaces the current one, keeps the
     * stored modes, and is synced to the player. If nothing was saved, expansion starts instead.
     * An expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rendario.tyjfjy.Audio293028.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced, so it compares the player's list with the
                // old local one. The player gets the new list when it holds none or the same one,
                // and not when it is absent or busy with another list.
                boolean giveToService = true;
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    giveToService = false;
                }
                // Modes are read from preferences before the swap, so the user's current choices
                // override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio293028_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncWithServicePlaylist carries the player's current track into the new list
                    // before the rows are drawn.
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writing the list back right after loading stores it with the current modes
                    // and a fresh save time.
                    savePlaylist();
                    if (giveToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // A list loaded while the player is paused on it restores the blinking time
                    // label.
                    if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.rendario.tyjfjy.Audio293028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist available
                expandPlaylist();
            } else if ("com.rendario.tyjfjy.Audio293028.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as a load, but without the immediate save. The spinner is stopped
                // even when the manager had no list to give.
                boolean giveToService = true;
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    giveToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio293028_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (giveToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.rendario.tyjfjy.Audio293028.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.rendario.tyjfjy.Audio293028.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with PlaylistStatus.valueOf, which throws for a name
                // that is not a constant. Only ERROR_EXPANDING acts, by stopping the spinner.
                String statusString = intent.getStringExtra("com.rendario.tyjfjy.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                    }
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
     * Keeps the controls in step with the player, but only while it plays this list. Broadcasts
     * for other lists are dropped at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // The STATE extra goes through PlayerState.valueOf, which throws for a null or unknown
            // name.
            if ("com.rendario.tyjfjy.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.rendario.tyjfjy.extra.STATE");
                intent.getIntExtra("com.rendario.tyjfjy.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(state)) {
                    // A new track is loading. The title is reset to the player's text, the pause
                    // button is shown, blinking stops, and time and progress go back to zero.
                    case Preparing: {
                        // Reset now playing text
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;
                    // A stopped player resets time and progress, shows the play button, and stops
                    // blinking.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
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

                        // Make sure we reset the now playing text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Cleared only when a real title is showing, so the no_track
                            // placeholder is kept.
                            setTrackTitle("");
                        }
                    }
                    break;
                    // updateSeekBar sets the max and restarts the once-per-second position
                    // updater.
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                    // Paused shows the play button and starts blinking the current time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                // Rows are redrawn so their per-track state follows the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.rendario.tyjfjy.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar position and label follow the player's reported position in
                // milliseconds.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.rendario.tyjfjy.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.rendario.tyjfjy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track placeholder. While the player is stopped and
                // a real title is showing, the title is blanked instead.
                String title = intent.getStringExtra("com.rendario.tyjfjy.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                    && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // The player is stopping; don't reveal the text of any track
                    title = "";
                }
                setTrackTitle(title);
            } else if ("com.rendario.tyjfjy.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.rendario.tyjfjy.broadcast.ERROR".equals(action)) {
                // Player errors take the title slot. A null message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.rendario.tyjfjy.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    //--- Actions ----------------------------------------------------------------------------------
    private SharedPreferences getPreferences() {
        // A named file private to the app. It is separate from the per-activity file that
        // getPreferences(MODE_PRIVATE) returns in refreshList and saveViewState.
        return getSharedPreferences("com.rendario.tyjfjy.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name defaults to SEQUENTIAL and goes through valueOf, which throws for a name
     * that is not a constant. The playlist, player and SEQUENTIAL fallbacks run only if no mode
     * results.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getPreferences();
        Playlist.ShuffleMode mode = null;
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Our list is reshuffled when shuffle is turned on. The player's list is not shuffled again if
     * it has the same content in the same order as ours.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // Turning shuffle on reshuffles our list immediately.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The player's list takes the same mode. It is reshuffled only when its order differs from
        // ours, so a shared list is not shuffled twice.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needshuffle = true;
                if (playlist != null) {
                    if (servicePlaylist.hasSameOrder(playlist)) {
                        needshuffle = false;
                    }
                }
                if (needshuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // commit writes synchronously, so getShuffleMode called right after sees the new value.
        SharedPreferences preferences = getPreferences();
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
     * Same lookup as getShuffleMode, with OFF as the stored default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getPreferences();
        Playlist.RepeatMode mode = null;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(
                preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * The player takes the mode through its setter, our list through its field. The choice is then
     * stored with commit and announced by toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sequential restores the plain shuffle icon in the inactive tint. Shuffle only switches to
     * the active tint and keeps the current icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Picks icon and tint per mode. ONE_TRACK uses the repeat-one icon, and ALL_TRACKS the plain
     * icon in the active color. Any other value falls through to the plain inactive look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing this list. For
     * example, a player playing another list leaves the play button showing here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean visible = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One listener receives both buttons and must tell them apart by the which argument. A
     * back-press cancel goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Active is the contrast color of the toolbar theme, or the swatch text color. Inactive is
     * derived from the theme and the active color. Without a toolbar theme attribute, inactive
     * equals active. Shuffle and repeat start inactive until their updaters run.
     */
    private void applyThemeColors(int textColor) {
        // -1 means: take the text color from the toolbar theme
        if (textColor == -1) {
            int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (id != 0) {
                int styleId = ThemeUtils.getThemeColor(this, id);
                textColor = ThemeUtils.getContrastColor(styleId);
                activeColor = textColor;
            }
        } else {
            activeColor = textColor;
        }
        // Starts equal to active and stays so unless a toolbar theme exists.
        inactiveColor = activeColor;
        {
            int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (id != 0) {
                int styleId = ThemeUtils.getThemeColor(this, id);
                inactiveColor = ThemeUtils.getInactiveColor(styleId, activeColor);
            }
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Re-finds the seek bar each call and disables it unless the player holds this list. It then
     * sets max and position from the player, and restarts the one-second updater while playing.
     * The early returns skip the listener and button updates.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            return;
        }
        seekBar.setEnabled(true);
        // An unprepared player has no duration, so only the progress is reset.
        boolean hasTrack = audioService.isPrepared();
        if (!hasTrack) {
            seekBar.setProgress(0);
        } else {
            seekBar.setMax(audioService.getDuration());
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getCurrentPosition();
            String text = "0:00";
            // A position of -1 means none is known; the bar and label show 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                text = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(0);
            }
            setCurrentTimeText(text);
            position = audioService.getDuration();
            text = "0:00";
            if (position != -1) {
                text = TimeFormatter.format(position);
            }
            setTotalTimeText(text);
            // Starts the updater loop, which reposts itself while playback continues.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(seekUpdater, 1000);
            }
        }
        // Only user drags seek, and only for this list. Progress set by code here does not seek
        // back into the player.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingThisPlaylist()) {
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
        // audioService is non-null here, because the early return above covers null.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * True only when both exist and the player's list is the same as ours. Transport, seek and
     * receiver logic all key on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Polls the player once a second while it plays. The loop ends when playback stops, or at the
     * next tick after onStop drops the seek bar reference.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(seekUpdater, 1000);
            }
        }
    };

    /**
     * Maps a RingtoneManager type to its label for toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        int resId = R.string.ringtone;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * The adapter is created once and later only re-pointed at the new list. A sync pass runs if
     * the cache is bound, the saved scroll index is restored, and a pending autoplay may fire.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio293028);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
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
        // Reads the per-activity preference file that saveViewState writes, not the shared one
        // returned by the no-argument getPreferences.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // If we were waiting for the playlist to finish expanding, play now
        if (expandPending && playlist != null && audioService != null) {
            boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
            // Track 0 plays only if the player is preparing, or is paused on a different list. The
            // pending flag is cleared in every case.
            if (audioService.getState() == AudioService.PlayerState.Preparing || (audioService.isPaused() && !isThisPlaylist)) {
                playTrackAt(0);
            }
            expandPending = false;
        }
    }

    /**
     * Stores the first fully visible row, and the list's player state and current track when there
     * is a list.
     */
    private void saveViewState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list or one row taller than
            // the screen, so scrolling restarts at the top.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Hands a freshly loaded playlist to the player, keeping the current track if it is the same list
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // With no player or no new list nothing happens. Otherwise the player ends up holding the
        // new list at position 0, unless it holds a different one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // This runs before the matches and isSameAs checks below, so keep it ahead of
                // any comparison added here.
                Playlist.syncState();
                // Compares with the playlist field, which callers have already set to newPlaylist.
                // A match skips the index search.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The player's own list index is trusted only if its item is the track
                    // actually playing. Otherwise that track is located in the new list, first as
                    // an item and then by uri.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // For example, a player on the fifth track of an equal list leaves index 4,
                    // and the new list highlights that row. An index of -1 leaves the new list's
                    // cursor alone.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The state is copied, so rows drawn from the new list show the player's real
                // state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Live metadata makes the title two lines separated by a blank line. For example, "Radio" and
     * song "Tune" give "Radio", an empty line, then "Tune". The stats block starts with online if
     * status is non-zero, else offline.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        String data;
        // Anything else leaves only the item title, and the stats block is empty. Artist, album
        // and year are always blanked, and the description always comes from the item.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            String metadataName = metadata.getSongTitle();
            trackInfoTitle = (metadataName.length() > 0) ? item.title + lineSeparator
                + lineSeparator + metadataName : item.title;
            data = getString(metadata.status != 0 ? R.string.metadata_status_online
                : R.string.metadata_status_offline);
            data += lineSeparator + getString(R.string.metadata_current_listeners,
                metadata.currentListeners, metadata.uniqueListeners);
            data += lineSeparator + getString(R.string.metadata_peak_listeners,
                metadata.peakListeners);
            data += lineSeparator + getString(R.string.metadata_max_listeners,
                metadata.maxListeners);
            data += lineSeparator + getString(R.string.metadata_bitrate,
                metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            data = "";
        }
        trackInfoShoutcast = data;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once, then posts the dialog work to the handler, so this may be
     * called from a task callback and still touch dialogs on the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Remove the progress dialog before showing the track info
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * "Audio" lowercased gives "audio", so the result is "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * statusText is updated even when the view is missing, so saved state and the stop logic still
     * see the latest title.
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
     * Looked up lazily and cached. onStop does not clear this view, unlike the title.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The Toast is created with empty text on first use, and its text is then replaced before each
     * show.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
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
     * Moves the local cursor, then asks the player to play that index with autoplay off. The item
     * is read from the adapter, so nothing is sent if the adapter or item is missing.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // Send the index to the player, which loads the track and updates the display
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            intent.putExtra("com.rendario.tyjfjy.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next updateSeekBar re-show the now-playing
            // text.
            trackTitleView = null;
            // If the player is not bound yet, the same play intent is used to bind it, and the
            // rest of the update waits for onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    /**
     * The pending fields are set first, so the permission callback knows which track and sound
     * type to use. There are three paths: an explanation dialog, a direct permission request, or
     * an immediate start when storage access is already granted.
     */
    private void ensureStorageAndSetAs(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            // The explanation path asks for the permission only after OK. Cancel, back or any
            // other button clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain why we need this permission and request it after the user acknowledges
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio293028.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    return;
                                default:
                                    // Treat it as Cancel
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    return;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);
            // The result arrives in onRequestPermissionsResult, which still needs the pending
            // fields, so they are not cleared on this path.
            return;
        }
        // We already have the permission
        switch (requestCode) {
            // An unknown request code starts nothing, but the pending fields are still cleared.
            case REQ_SET_RINGTONE:
                startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQ_SET_NOTIFICATION:
                startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQ_SET_ALARM:
                startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                break;
        }

        // The request has been handled synchronously, so nothing is left pending.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks before leaving for the system screen. OK opens the write-settings page for this
     * package, and any other outcome clears the pending request.
     */
    private void requestWriteSettingsAndSet(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            return;
                        case DialogInterface.BUTTON_POSITIVE: {
                            // The permission is granted in the system settings screen
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.rendario.tyjfjy"));
                            // 50 must match the check in onActivityResult, which resumes the flow
                            // from the pending fields.
                            startActivityForResult(intent, 50);
                            return;
                        }
                        default:
                            // Treat it as Cancel
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            return;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid item, a non-live item, and
     * for ringtones a phone line. The first failed check shows its toast and nothing is started.
     */
    private void startSetRingtoneService(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // There is no external storage available.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
        } else if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                Toast.LENGTH_LONG).show();
        } else {
            if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            } else {
                // The service gets the item, the playlist folder for asset paths, and the
                // RingtoneManager type.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.rendario.tyjfjy.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.rendario.tyjfjy.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.rendario.tyjfjy.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON list. The result comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.rendario.tyjfjy.Audio293028.PlaylistManager.action.LOAD", null,
            this, Audio293028_PlaylistManager.class);
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME",
            "Audio293028_playlist.json");
        // Passed in milliseconds. onCreate and onRestart use 86400000, one day, and onCreate uses
        // 0 after an interrupted track-info fetch.
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The intent carries only the file name. The list itself is handed over through
     * setCurrentPlaylist before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.rendario.tyjfjy.Audio293028.PlaylistManager.action.SAVE", null,
            this, Audio293028_PlaylistManager.class);
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME",
            "Audio293028_playlist.json");
        Audio293028_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Publishes an empty expander-built list with path, modes and owner, then sends the resource
     * ids for the manager to fill it. The result comes back as PLAYLIST_EXPANDED, and the manager
     * also saves it afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.rendario.tyjfjy.Audio293028.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio293028_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYER_KEY;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio293028_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio293028_track_files);
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio293028_track_titles);
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio293028_track_descriptions);
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio293028_track_types);
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME",
            "Audio293028_playlist.json");
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast, or onStop,
        // stops it.
        startRefreshAnimation();
    }

    /**
     * True only with a bound cache, a non-empty uri, and a file at the cache's path for that uri.
     */
    private boolean isCachedOnDisk(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
            && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Null yields false. Any other url yields true unless it equals lastBad7Html. For example,
     * with "u" stored, "u" gives false and "v" gives true.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBad7Html);
    }

    private boolean hasTelephony() {
        TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone line. Only a PHONE_TYPE_NONE report
        // hides the ringtone option.
        return (telMan == null || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Below API 23 the right needs no runtime grant, so this returns true. From API 23 it returns
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * The spinner is the refresh item's expanded action view. Without the item yet, the request is
     * remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            // Start later, once the menu item exists
            refreshAnimating = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a pending start is cancelled too.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }


    /**
     * Builds "title (artist, album, year)" from whichever parts are present, appends the uri for
     * remote items, and wraps the result in the listening_to string. For example, title "Song",
     * artist "A" and year "1999" give "Song (A, 1999)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String name = item.title;
            // A track with no title falls back to its uri alone, and the remote uri is not
            // appended a second time.
            if (name == null || name.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = name + " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = name;
                }
                // A space separates the text from the remote uri.
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    //-- Cache Sync Task ----------------------------------------------------------------------------------------

    final class CacheSyncTask extends AsyncTask {
        /**
         * Brings cache states in line with the list and the player on a background thread. Inputs
         * are captured in onPreExecute, and onPostExecute redraws the rows only if something
         * changed.
         */
        Audio293028 activity;
        private Playlist taskPlaylist;
        private AudioCacheService taskCache;
        private AudioService taskPlayer;

        /**
         * Runs on the main thread, so the activity's fields are read there, and the background
         * pass works on this snapshot.
         */
        @Override
        protected final void onPreExecute() {
            taskPlaylist = activity.playlist;
            taskCache = activity.cacheService;
            taskPlayer = activity.audioService;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean hasChanged = false;
            Playlist playlist = taskPlaylist;
            AudioCacheService cacheService = taskCache;
            AudioService audioService = taskPlayer;

            // Do nothing if there is no playlist or no cache service yet
            if (playlist == null || cacheService == null) {
                // Reports no change when there is no list or no bound cache to compare against.
                return new Boolean(hasChanged);
            }

            // Both network flags are read once per pass, so a change mid-pass does not split the
            // result.
            boolean cacheAllowed = NetworkUtils.isCachingAllowed();
            boolean autoDownload = NetworkUtils.isDownloadingAllowed();

            if (audioService != null) {
                boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // For a list the player does not hold, AudioItem.empty() stands in for its current
                // track.
                AudioItem current = isThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                int number = playlist.size();
                for (int i = 0; i < number && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        boolean isCurrentTrack = item.matches(current);
                        if (cacheService.contains(uri)) {
                            CacheItem cachedItem = cacheService.getItem(uri);
                            // Remove items that are no longer on disk
                            if (cachedItem.cached && !(cacheAllowed && activity.isCachedOnDisk(uri))) {
                                // A cached entry is dropped when caching is no longer allowed or
                                // its file has gone from disk.
                                cacheService.deleteItem(uri);
                                hasChanged = true;
                            }

                            CacheItem.CacheState state = cachedItem.state;
                            // Queued entries start downloading when auto-download is allowed, but
                            // only for remote, non-live items.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    cacheService.startDownload(item.uri, false, false);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                && (!isThisPlaylist || !isCurrentTrack)) {
                                // Entries still marked playing or streaming that are not the
                                // player's current track are reset to STOPPED.
                                cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                hasChanged = true;
                            }
                        }

                        // Update the current track state
                        if (isThisPlaylist && isCurrentTrack) {
                            // The player's current track is marked STREAMING or PLAYING while it
                            // plays and PAUSED while paused. Any other player state leaves its
                            // entry as it was.
                            CacheItem.CacheState newState;
                            if (audioService.isPlaying()) {
                                newState = audioService.isStreaming()
                                    ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else if (audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            cacheService.setState(uri, newState);
                            hasChanged = true;
                        }
                    }
                }
            } else {
                // No player - just remove items that are no longer on disk
                int number = playlist.size();
                // Without a player only the disk check applies, and play states are left
                // untouched.
                for (int i = 0; i < number && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        if (cacheService.contains(uri) && cacheService.getItem(uri).cached
                            && !(cacheAllowed && activity.isCachedOnDisk(uri))) {
                            cacheService.deleteItem(uri);
                            hasChanged = true;
                        }
                    }
                }
            }
            return new Boolean(hasChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean hasChanged = (Boolean) result;
            // A cancelled task does not redraw, so the sync started before onStop cannot touch the
            // list after it.
            if (!isCancelled() && hasChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
