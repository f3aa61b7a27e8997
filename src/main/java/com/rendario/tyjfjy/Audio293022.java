/*
 * Shows an audio playlist in a RecyclerView and controls playback by sending start-service intents
 * to a bound AudioService for play, pause, stop, previous and next. onStart binds the player and
 * cache services and registers three broadcast receivers; onStop unbinds and unregisters them, and
 * most handlers check the service fields for null before use. An expandable playlist is loaded,
 * saved and expanded by Audio293022_PlaylistManager, whose broadcasts swap in the new playlist,
 * resync the service and rebuild the adapter. Row menus add track info, sharing, cache actions and
 * setting a sound behind permission steps, while shuffle and repeat modes persist in shared
 * preferences.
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
 * Acts as the click listener for the transport and mode buttons wired in onCreate, and as the
 * row-click and row-context-menu listener that refreshAdapter passes to PlaylistAdapter.
 */
public class Audio293022 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * One checker shared by every instance; isParentReachable queries it with the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Last primary color from onToolbarSwatchReady that was not -1; it is painted onto the music
     * controls panel.
     */
    private int toolbarColor;

    // Control colors, derived from the toolbar theme or swatch
    private int activeColor = -536870913;
    /**
     * applyToolbarColors overwrites both color fields at the end of onCreate and again on each
     * swatch callback; the shuffle and repeat indicators read whichever values are current when
     * their modes change.
     */
    private int inactiveColor = -536870913;

    // Permission requests
    private int pendingRequestCode = -1;    // The permission request we're waiting for.
    /**
     * A value of -1 means no request is pending. Codes 1, 2 and 3 come from the ringtone,
     * notification and alarm menu groups, and the grant, denial and cancel paths reset both fields
     * to -1.
     */
    private int pendingRequestArg = -1;     // Additional info needed to satisfy request (item index)

    /**
     * Assigned in onCreate; onClick, playTrack and the receivers call getAdapter on it without a
     * null check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's own playlist, which can differ from the service's; isPlayingCurrentPlaylist
     * compares the two with isSameAs. The playlist manager receiver replaces it wholesale after a
     * load or an expansion.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Started when the cache service connects and by refreshAdapter while that service is bound;
     * onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioLoadTask pendingCacheTask;
    private SeekBar seekBar;
    /**
     * onStop and playTrack set it back to null, which also makes setupSeekBar copy the service's
     * now-playing text into the title the next time it runs.
     */
    private TextView trackTitleView;    // So we don't re-find it every time.
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshMenuItem;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    int appLabelId = -1;

    // Track metadata
    String trackInfoTitle;
    /**
     * These fields are filled in by showTrackInfo, written to and read back from the saved
     * instance state, and shown by onPrepareDialog for GET_TRACK_INFO_DIALOG. showingTrackInfo
     * says the info dialog is up, and trackInfoScrollY holds its description scroll offset so
     * recreation can restore it.
     */
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched while the progress dialog is up. It is saved as
     * GettingTrackInfo, and a non-null value after restore makes onCreate load an expandable
     * playlist with a zero max age.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and showTrackInfo clears it once results arrive.
     */
    PendingTask metadataTask;
    /**
     * Inflated in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState to find its
     * text and scroll views.
     */
    private View trackInfoView;
    /**
     * Persisted under the LastBad7Html key. isNewHtml returns false for this exact URL, and the
     * progress dialog then skips the stream fetch and shows empty metadata.
     */
    volatile String lastBadHtml;    // Need not recheck this URL

    /**
     * Last text passed to setTrackTitle, saved as StatusText and reapplied in onCreate; the
     * Stopped and now-playing handlers compare it with the no_track string before blanking the
     * title.
     */
    private String statusText;

    // Auto load/save playlist state
    private boolean playlistExpandable;   // True if original playlist can be expanded
    /**
     * When true, the next service connection or refreshAdapter call starts track 0 and clears the
     * flag; onCreate resets it to false.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * One Toast is reused, so a new mode message replaces the text on screen instead of queueing
     * another toast.
     */
    private Toast toast = null;

    // Status
    private boolean progressStarted;
    /**
     * progressStarted is true when showRefreshMenu was asked for before refreshMenuItem existed,
     * and onCreateOptionsMenu replays it once the item is found. needRefreshAction decides whether
     * that menu keeps the refresh item at all; both survive recreation through the saved state.
     */
    private boolean needRefreshAction;

    // Saved preferences
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Key for the shuffle mode name in getPrefs; REPEAT_MODE holds the repeat mode name in the
     * same file.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Dialog ids used with showDialog and removeDialog and matched in the onCreateDialog and
     * onPrepareDialog switches.
     */
    private static final int GET_TRACK_INFO_DIALOG = 2;
    private static final int CACHING_PROGRESS_DIALOG = 3;
    /**
     * Request code matched in onActivityResult when the user returns from the system
     * write-settings screen.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    // Audio player support
    private AudioService audioService;
    /**
     * Services are set from the binders in the two ServiceConnection callbacks.
     * serviceBindRequested keeps onStart from binding again while a bind is in flight; onStop
     * unbinds when either player flag is set and then clears both.
     */
    private AudioCacheService cacheService;
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheBound;

    /**
     * These flags gate the ringtone, notification, alarm and share context-menu entries and their
     * handlers; allowShareMenu keeps or removes the share item in the options menu.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean allowShareMenu = true;

    /**
     * Phase of the blinker: the next tick shows the time view when true and hides it when false.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity, so runnables posted to it run on the thread that constructed the
     * activity.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, captured in onCreate.
     */
    private int displayRotation = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // On connect the service is stored, the seek bar refreshed and the paused blink
            // restarted, then the playlists are reconciled: an empty service playlist receives
            // ours, while the same playlist on the service replaces ours and the adapter's so the
            // rows match the player. Both paths clear startPosition and turn autoplay off, so
            // binding alone does not start sound.
            Audio293022.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio293022.this.serviceBound = true;
            Audio293022.this.setupSeekBar();

            // A paused player makes the elapsed time flash until a Playing, Preparing or Stopped
            // broadcast stops the blinker.
            if (Audio293022.this.audioService.getState() == AudioService.PlayerState.Paused) {
                if (Audio293022.this.blinker != null) {
                    Audio293022.this.blinker.start();
                }
            }

            if (Audio293022.this.playlist != null && Audio293022.this.audioService != null) {
                Playlist service_playlist = Audio293022.this.audioService.getPlaylist();

                if (service_playlist == null || service_playlist.size() == 0) {
                    Audio293022.this.audioService.setPlaylist(Audio293022.this.playlist);
                    Audio293022.this.audioService.startPosition = 0;
                    Audio293022.this.audioService.setAutoPlay(false);
                } else if (Audio293022.this.playlist.isSameAs(service_playlist)) {
                    // Same playlist, possibly has new data
                    Audio293022.this.playlist = service_playlist;
                    Audio293022.this.audioService.startPosition = 0;
                    Audio293022.this.audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio293022.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(service_playlist);
                    }
                }

                // A refresh requested before the service was available starts playback from the
                // first track now that the service is there.
                if (Audio293022.this.pendingPlaylistRefresh) {
                    Audio293022.this.playTrack(0);
                    Audio293022.this.pendingPlaylistRefresh = false;
                }
            }

            // The indicators read the modes from preferences, so they are set even when neither
            // playlist branch ran.
            Audio293022.this.updateShuffleIndicator(Audio293022.this.getShuffleMode());
            Audio293022.this.updateRepeatIndicator(Audio293022.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            Audio293022.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // On connect the cache service is stored, asked for the Audio293022_cache.dat item,
            // and a CacheSyncTask is started so row cache states follow the current playlist and
            // player.
            Audio293022.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio293022.this.cacheBound = true;
            Audio293022.this.cacheService.requestItem("Audio293022_cache.dat");
            Audio293022.this.cacheSyncTask = new CacheSyncTask();
            Audio293022.this.cacheSyncTask.activity = Audio293022.this;
            Audio293022.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Drops the flag and pendingCacheTask; cacheService keeps its last value.
            Audio293022.this.cacheBound = false;
            Audio293022.this.pendingCacheTask = null;
        }
    };

    /**
     * Each tick flips currentTimeView between visible and hidden, making the elapsed time flash
     * while paused. Every place that stops the blinker also forces the view VISIBLE, because a
     * tick may have left it hidden.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Audio293022.this.currentTimeView != null) {
                Audio293022.this.currentTimeView.setVisibility(Audio293022.this.blinkOn ? View.VISIBLE : View.INVISIBLE);
                Audio293022.this.blinkOn = !Audio293022.this.blinkOn;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time label, then reposts itself after 1000
     * ms only while the service reports playing, so a pause ends the loop and setupSeekBar
     * restarts it. A position of -1 puts -1 into the bar and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio293022.this.audioService != null && Audio293022.this.seekBar != null) {
                int seek_position = Audio293022.this.audioService.getCurrentPosition();
                if (seek_position != -1) {
                    Audio293022.this.seekBar.setProgress(seek_position);

                    String format_time_str = TimeFormatter.format(seek_position);
                    Audio293022.this.setCurrentTime(format_time_str);
                } else {
                    Audio293022.this.seekBar.setProgress(seek_position);
                    Audio293022.this.setCurrentTime("0:00");
                }

                if (Audio293022.this.audioService.isPlaying()) {
                    Audio293022.this.seekBar.postDelayed(Audio293022.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for a row. With a title, nonblank album, artist and year are joined in
     * that order inside parentheses: title "Song", album "Live" and year "1999" give "Song (Live,
     * 1999)". Remote items then get a space and their uri appended. Without a title the uri alone
     * is used, or an empty string. The result is placed into the listening_to format string.
     */
    private String formatTrackText(AudioItem item) {
        String s = "";
        if (item != null) {
            String title = item.title;
            String temp_title = "";
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean has_album = ((album != null) && (album.length() > 0));
                boolean has_artist = ((artist != null) && (artist.length() > 0));
                boolean has_year = ((year != null) && (year.length() > 0));

                if (has_album || has_artist || has_year) {
                    temp_title = title + " (";
                    if (has_album) {
                        temp_title += album;
                        if (has_artist) {
                            temp_title += ", " + artist;
                            if (has_year) {
                                temp_title += ", " + year;
                            }
                        } else if (has_year) {
                            temp_title += ", " + year;
                        }
                    } else if (has_artist) {
                        temp_title += artist;
                        if (has_year) {
                            temp_title += ", " + year;
                        }
                    } else {
                        temp_title += year;
                    }
                    temp_title += ")";
                } else {
                    temp_title = title;
                }
                String s2 = temp_title;
                if (item.isRemote()) {
                    if (temp_title.length() > 0) {
                        temp_title += " ";
                    }
                    temp_title += item.uri;
                    s2 = temp_title;
                }
                s = s2;
            } else {
                String s3 = "";
                if (item.uri != null) {
                    int length = item.uri.length();
                    s3 = "";
                    if (length > 0) {
                        s3 = item.uri;
                    }
                }
                s = s3;
            }
        }
        return getString(R.string.listening_to, new Object[]{s});
    }

    /**
     * Records the request, then finishes it at once when storage write permission is already held,
     * or asks for it. When the system advises a rationale, a dialog explains first and only its OK
     * button issues the request; cancel, negative or any other button clears the pending fields.
     * The permission result arrives in onRequestPermissionsResult under the same code.
     */
    private void requestSoundPermission(int requestCode, int arg) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestArg = arg;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio293022.this.pendingRequestCode = -1;
                                Audio293022.this.pendingRequestArg = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio293022.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio293022.this.pendingRequestCode);
                                return;
                            default:
                                Audio293022.this.pendingRequestCode = -1;
                                Audio293022.this.pendingRequestArg = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio293022.this.pendingRequestCode = -1;
                        Audio293022.this.pendingRequestArg = -1;
                    }
                });
                return;
            }
            // Without a rationale the system prompt appears directly; pendingRequestArg carries
            // the row index to the result callback.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
        } else {
            // Request codes map to sound types: 1 to 1 (ringtone), 2 to 2 (notification sound) and
            // 3 to 4 (alarm sound), matching getSoundTypeName. Other codes do nothing.
            switch (requestCode) {
                case 1:
                    setSoundFromItem(arg, 1);
                    break;
                case 2:
                    setSoundFromItem(arg, 2);
                    break;
                case 3:
                    setSoundFromItem(arg, 4);
                    break;
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingRequestArg = -1;
        }
    }

    /**
     * Asks Audio293022_PlaylistManager to load the saved JSON playlist, passing j as the maximum
     * age in milliseconds: 86400000 (one day) from onCreate and onRestart, or 0 from onCreate
     * while track info is being shown. The result comes back as a PlaylistManagerReceiver
     * broadcast.
     */
    private void loadPlaylist(long j) {
        Intent intent = new Intent("com.rendario.tyjfjy.Audio293022.PlaylistManager.action.LOAD", null, this, Audio293022_PlaylistManager.class);
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", "Audio293022_playlist.json");
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.MAX_AGE_MILLISECS", j);
        startService(intent);
    }

    /**
     * The same click listener serves OK and Cancel, so it must tell them apart by its which
     * argument; the cancel listener covers dismissal by back or by touching outside.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True only when the cache service is bound, the uri is nonblank and a file exists at the path
     * the service gives for it.
     */
    private boolean isCacheFileAvailable(String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getPath(uri)).exists();
    }

    // Hands the newly loaded playlist to the service, keeping the current track when it's the same playlist
    private void syncServicePlaylist(Playlist new_playlist) {
        // Both callers in PlaylistManagerReceiver assign this.playlist before calling, so
        // this.playlist and new_playlist are the same object here.
        if (this.audioService != null && new_playlist != null) {
            Playlist service_playlist = this.audioService.getPlaylist();
            if (service_playlist != null) {
                Playlist.syncState();
                // When the service playlist no longer matches this activity's, it is left alone
                // unless it is the same playlist as the new one; in that case the current track
                // index is carried over before the swap.
                if (!service_playlist.matches((Object) this.playlist)) {
                    if (!service_playlist.isSameAs(new_playlist)) {
                        return;
                    }
                    // The service's own current index is kept while it still points at the item
                    // the service reports as current; otherwise the item is searched in the new
                    // playlist with indexOf, then indexOfUri, giving -1 when neither finds it.
                    // Example: the service plays uri x, which sits at index 5 of the new list, so
                    // 5 becomes current there.
                    int index = service_playlist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(service_playlist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current_item = this.audioService.getCurrentItem();
                        if (current_item != null) {
                            index = new_playlist.indexOf(current_item);
                            if (index == -1) {
                                index = new_playlist.indexOfUri(current_item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index outside the new playlist, such as -1, leaves its current index
                    // untouched.
                    if (new_playlist.isValidIndex(index)) {
                        new_playlist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's player state, which savePreferences later
                // stores under playerState.
                new_playlist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(new_playlist);
            this.audioService.startPosition = 0;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands this activity's playlist to the service first, then sends the
                    // play action with its current index (0 without a playlist) and player type 0.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;

                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int track_index = 0;
                    if (this.playlist != null) {
                        track_index = this.playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.rendario.tyjfjy.extra.TRACK_INDEX", track_index);
                    intent.putExtra("com.rendario.tyjfjy.extra.PLAYER_TYPE", 0);
                    this.startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, previous and next go to the service;
                // otherwise only the local cursor moves and the list is redrawn, so the selection
                // changes without sound.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap.
                Playlist.RepeatMode repeat_mode = this.getRepeatMode();
                switch (repeat_mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The bar is looked up each time because onStop nulls it. It is enabled only while the service
     * plays this playlist; then, if the media is prepared, its maximum becomes the duration, the
     * current and total times are shown (0:00 for -1), and the progress loop starts if playing.
     * Otherwise the bar is disabled and its progress left as is.
     */
    private void setupSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    int max_position_millisecs = this.audioService.getDuration();
                    this.seekBar.setMax(max_position_millisecs);

                    // A null title view means onStop or playTrack cleared it, so the service's
                    // now-playing text is copied in.
                    if (this.trackTitleView == null) {
                        String s = this.audioService.getNowPlayingText();
                        this.setTrackTitle(s);
                    }

                    int seek_position = this.audioService.getCurrentPosition();

                    if (seek_position != -1) {
                        this.seekBar.setProgress(seek_position);

                        String format_time_str = TimeFormatter.format(seek_position);
                        this.setCurrentTime(format_time_str);
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    max_position_millisecs = this.audioService.getDuration();
                    String total_time_str = "0:00";
                    if (max_position_millisecs != -1) {
                        total_time_str = TimeFormatter.format(max_position_millisecs);
                    }
                    this.setTotalTime(total_time_str);

                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // User drags seek the player only when it plays this playlist, but the time label
                // follows the thumb whenever a service is known.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio293022.this.audioService != null) {
                            if (Audio293022.this.isPlayingCurrentPlaylist()) {
                                Audio293022.this.audioService.seekTo(progress);
                            }
                            String format_time_str = TimeFormatter.format(progress);
                            Audio293022.this.setCurrentTime(format_time_str);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // This branch already requires audioService to be non-null.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Finds the view on first use and caches it; without the view the call changes nothing.
     */
    private void setCurrentTime(String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }

    /**
     * Same lazy lookup as setCurrentTime, for the total time label.
     */
    private void setTotalTime(String totalTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }
    }

    /**
     * True only when the service and playlist both exist and the service's playlist isSameAs this
     * one; AudioServiceReceiver drops every broadcast while this is false.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((this.audioService != null) && (this.playlist != null) && this.playlist.isSameAs(this.audioService.getPlaylist()));
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored; any other is played through playTrack.
        if (index >= 0) {
            this.playTrack(index);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the return from the system write-settings screen. If the permission is now held
        // and a request is pending, the flow continues with the storage permission step; if it is
        // still missing, the pending request is dropped. canWriteSettings reads the actual state,
        // so the result code is not consulted.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestArg != -1) {
                    requestSoundPermission(this.pendingRequestCode, this.pendingRequestArg);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int index) {
        // Every item takes the row index as its id, so onContextItemSelected reads it back from
        // getItemId, while the group id names the action. Group 6 (track info) appears only for a
        // non-null item, group 1 (ringtone) also needs telephony, and groups 2 to 4 follow their
        // allow flags. Invalid indexes get no entries.
        if ((this.playlist != null) && (this.playlist.isValidIndex(index))) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.allowRingtone && hasTelephony()) {
                contextMenu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.allowNotificationSound) {
                contextMenu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.allowAlarmSound) {
                contextMenu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.allowShare) {
                contextMenu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio293022_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index set in onCreateContextMenu; -1 goes to the superclass.
        // Group 6 opens the progress dialog that starts the info fetch; all other groups run
        // through the labeled switch.
        int index = item.getItemId();
        if (index != -1) {
            int group_id = item.getGroupId();
            if (group_id != 6) {
                Intent intent = null;
                // Inside the nested switch, break outer leaves both switches and falls to the
                // final return true, while a plain break leaves only the inner switch and reaches
                // the analytics calls below it before returning true.
                outer:
                switch (group_id) {
                    // Sound groups first check system write-settings access: if granted, the
                    // storage permission step runs, otherwise the settings dialog is shown and the
                    // flow resumes in onActivityResult.
                    case 1:
                        if (allowRingtone) {
                            if (canWriteSettings()) {
                                requestSoundPermission(1, index);
                            } else {
                                requestSettingsPermission(1, index);
                            }
                            return true;
                        }
                        break;
                    case 2:
                        if (allowNotificationSound) {
                            if (canWriteSettings()) {
                                this.requestSoundPermission(2, index);
                            } else {
                                requestSettingsPermission(2, index);
                            }
                            return true;
                        }
                        break;
                    case 3:
                        if (allowAlarmSound) {
                            if (canWriteSettings()) {
                                this.requestSoundPermission(3, index);
                            } else {
                                requestSettingsPermission(3, index);
                            }
                            return true;
                        }
                        break;
                    // Share sends a plain-text ACTION_SEND with formatTrackText's message; a
                    // missing playlist or item only shows a toast and starts no activity.
                    case 4:
                        if (allowShare) {
                            if (playlist != null) {
                                AudioItem track = playlist.getItem(index);
                                if (track != null) {
                                    String message = formatTrackText(track);
                                    if (message.length() == 0) {
                                        message = this.getString(R.string.listening_to, new Object[]{ColorUtils.getAppLabel(this, appLabelId)});
                                    }

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, message);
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
                    default:
                        switch (group_id) {
                            // Group 11 downloads with autoplay on: the bound cache service is
                            // called directly, otherwise the cache service is started with a
                            // DOWNLOAD intent. Live streams and non-cacheable items are skipped.
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem track = this.playlist.getItem(index);
                                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                                        if (this.cacheService != null) {
                                            this.cacheService.startDownload(track.uri, false, true);
                                            break;
                                        }
                                        Intent download_intent = new Intent("com.rendario.tyjfjy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        download_intent.putExtra("com.rendario.tyjfjy.extra.FROM_URI", track.uri);
                                        download_intent.putExtra("com.rendario.tyjfjy.extra.AUTOPLAY", true);
                                        startService(download_intent);
                                        break;
                                    }
                                }
                                break outer;
                            // Group 12 is the same download with autoplay off, and it returns as
                            // soon as the download is requested.
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem track = this.playlist.getItem(index);
                                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                                        if (this.cacheService != null) {
                                            this.cacheService.startDownload(track.uri, false, false);
                                            return true;
                                        }
                                        Intent download_intent = new Intent("com.rendario.tyjfjy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        download_intent.putExtra("com.rendario.tyjfjy.extra.FROM_URI", track.uri);
                                        download_intent.putExtra("com.rendario.tyjfjy.extra.AUTOPLAY", false);
                                        startService(download_intent);
                                        return true;
                                    }
                                }
                                break outer;
                            // Cancelling a download needs a bound cache service; there is no
                            // intent path for it.
                            case 13:
                                if (this.playlist != null && this.cacheService != null) {
                                    AudioItem track = this.playlist.getItem(index);
                                    if (track != null) {
                                        this.cacheService.cancelDownload(track.uri);
                                        return true;
                                    }
                                }
                                break outer;
                            // Groups 14 and 15 both play the row.
                            case 14:
                            case 15:
                                this.playTrack(index);
                                break;
                            // Pause and stop act only when the row is the current track of the
                            // playlist the service is playing; they also clear startPosition and
                            // autoplay before sending the action.
                            case 16:
                                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                    this.audioService.startPosition = 0;
                                    this.audioService.setAutoPlay(false);
                                    Intent pause_intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                    this.startService(pause_intent);
                                    return true;
                                }
                                break outer;
                            case 17:
                                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                    this.audioService.startPosition = 0;
                                    this.audioService.setAutoPlay(false);
                                    Intent stop_intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                    this.startService(stop_intent);
                                    return true;
                                }
                                break outer;
                            // For the current track of the playing playlist the player seeks to 0;
                            // in either case a bound cache service has the row's saved progress
                            // set to 0, and the list is redrawn when anything changed.
                            case 18:
                                if (audioService != null && playlist != null) {
                                    boolean cache_changed = false;
                                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                        this.audioService.startPosition = 0;
                                        this.audioService.setAutoPlay(false);
                                        this.audioService.seekTo(0);
                                        if (cacheService != null) {
                                            cacheService.setProgress(playlist.getUri(index), 0);
                                        }
                                        cache_changed = true;
                                    } else if (cacheService != null) {
                                        cacheService.setProgress(playlist.getUri(index), 0);
                                        cache_changed = true;
                                    }
                                    if (cache_changed) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break outer;
                            // Delete goes directly to the bound cache service or, when it is
                            // unbound, through a DELETE intent.
                            case 19:
                                if (this.playlist != null) {
                                    AudioItem track = this.playlist.getItem(index);
                                    if (track != null) {
                                        if (this.cacheService != null) {
                                            this.cacheService.deleteItem(track.uri);
                                            return true;
                                        }
                                        Intent delete_intent = new Intent("com.rendario.tyjfjy.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        delete_intent.putExtra("com.rendario.tyjfjy.extra.FROM_URI", track.uri);
                                        startService(delete_intent);
                                        return true;
                                    }
                                }
                                break outer;
                            // Unknown groups go to the superclass.
                            default:
                                return super.onContextItemSelected(item);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (this.playlist != null) {
                // The chosen track is stored before showDialog so onPrepareDialog can start
                // fetching its info.
                AudioItem track = this.playlist.getItem(index);
                if (track != null) {
                    track.type.isLiveStream();
                    this.pendingTrackItem = track;
                    this.showDialog(CACHING_PROGRESS_DIALOG);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The music_controls stub is inflated with its inflated id set to -1 (View.NO_ID), so the
        // inflated layout keeps the id it has in its own resource.
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio293022_activity_title);

        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View main_view = stub.inflate();
            if (main_view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles them
        // repeatedly.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton view = (ImageButton) this.findViewById(R.id.prev);
        if (view != null) {
            view.setOnClickListener(this);
        }

        view = (ImageButton) this.findViewById(R.id.next);
        if (view != null) {
            view.setOnClickListener(this);
        }

        view = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setOnClickListener(this);
        }

        view = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that changes to its items do not change its own
        // size.
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // -1 marks appLabelId as not yet resolved.
        if (this.appLabelId == -1) {
            this.appLabelId = ColorUtils.getAppLabelId(this);
        }

        // Becomes true when a track info fetch was pending at the time state was saved.
        boolean showing_track_info = false;
        // The keys read here match onSaveInstanceState exactly, including LastBad7Html and
        // StartProgressWhenActionReady, so a rename must happen in both places.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                showing_track_info = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore now-playing text and state
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            // Restore status
            this.progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If the manager is already loading, no new load starts and the spinner is restored while
        // it is expanding; otherwise an expandable playlist is loaded asynchronously, and a fixed
        // one is built at once from the track resource arrays.
        this.pendingPlaylistRefresh = false;
        if (Audio293022_PlaylistManager.isLoading(this)) {
            // On a fresh start the flags are derived here; after a restore the saved values stand.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio293022_track_types, R.array.Audio293022_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio293022_PlaylistManager.isExpanding(this)) {
                this.showRefreshMenu();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio293022_track_types, R.array.Audio293022_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;

                // Zero max age while the info dialog is or was pending, otherwise one day
                // (86400000 ms).
                long max_age_millisecs = (this.showingTrackInfo || showing_track_info) ? 0L : 86400000L;
                this.loadPlaylist(max_age_millisecs);
            } else {
                // A fixed playlist carries the stored shuffle and repeat modes and this class as
                // owner, and refreshAdapter shows it immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio293022/playlist_775145_703316_293022";
                Playlist.PlaylistExpander loaded_expander = expander.fromResources(this, R.array.Audio293022_track_files, R.array.Audio293022_track_titles, R.array.Audio293022_track_descriptions, R.array.Audio293022_track_types);
                loaded_expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded_expander.shuffleMode = this.getShuffleMode();
                loaded_expander.repeatMode = this.getRepeatMode();
                loaded_expander.ownerClassName = this.getClass().getName();
                this.playlist = loaded_expander.build();
                this.refreshAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors derive the colors from the toolbar theme;
        // onToolbarSwatchReady recolors the controls later.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialog_id) {
        // The info dialog's OK and cancel both clear showingTrackInfo, so it is not saved as
        // showing. Cancelling the progress dialog with a fetch running cancels the fetch and
        // removes the dialog, so the next showDialog recreates it; with no fetch running the
        // cancel does nothing more.
        Dialog dialog;
        switch (dialog_id) {
            case GET_TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder dialog_builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog_builder.setTitle(R.string.track_info_dialog_title);
                dialog_builder.setView(this.trackInfoView);
                dialog_builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        Audio293022.this.showingTrackInfo = false;
                    }
                });
                dialog_builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio293022.this.showingTrackInfo = false;
                    }
                });
                dialog = dialog_builder.create();
                break;
            case CACHING_PROGRESS_DIALOG:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(this.getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(CACHING_PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialog_id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share and refresh items are removed when disabled. When refresh stays, its item is kept
        // for the spinner, and a spinner request made before the menu existed is replayed.
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.allowShareMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressStarted) {
                this.showRefreshMenu();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any info fetch and drops the service reference; unbinding already happened in
        // onStop.
        super.onDestroy();
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items left unconsumed fall through to the superclass. Shuffle items are passed on after
        // being applied, and repeat items are passed on only when there is no playlist to apply
        // them to.
        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before expansion rebuilds the list, so
                // refreshAdapter can scroll back to it.
                this.savePreferences();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.share:
                // The message prefers the service's now-playing text, skipping the no_track
                // placeholder, plus the uri for a remote item; without a prepared service it uses
                // the playlist's current item, and finally the app label.
                String message = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String track_title = this.audioService.getNowPlayingText();
                    if (track_title != null && track_title.length() > 0 && !track_title.equals(this.getString(R.string.no_track))) {
                        message = this.getString(R.string.listening_to, new Object[]{track_title});
                    }
                    AudioItem item2 = this.audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item2.uri;
                    }
                } else if (this.playlist != null) {
                    int index = this.playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem item2 = this.playlist.getCurrentItem();
                        message = this.formatTrackText(item2);
                    }
                }

                if (message.length() == 0) {
                    message = this.getString(R.string.listening_to, new Object[]{
                            ColorUtils.getAppLabel(this, this.appLabelId)
                    });
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                this.startActivity(intent);
                break;
            default:
                consumed = false;
                break;
        }
        if (!consumed) {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    protected void onPause() {
        // Scroll position and player state are written each time the screen is paused.
        super.onPause();
        this.savePreferences();
        this.retainingInstance = false;
    }

    /**
     * The progress dialog is where the track-info fetch starts. The info dialog only displays
     * fields already filled in by showTrackInfo or the track-info helpers.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case GET_TRACK_INFO_DIALOG:
                // Each optional field shows its heading, divider and text only when nonblank,
                // otherwise all three become GONE; an empty title falls back to
                // track_has_no_title.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView text_view = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (text_view != null) {
                        text_view.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                    }

                    View info_part_view = this.trackInfoView.findViewById(R.id.artist_heading);
                    View line_view = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView info_part_text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                        if (info_part_view != null) {
                            info_part_view.setVisibility(View.VISIBLE);
                        }
                        if (line_view != null) {
                            line_view.setVisibility(View.VISIBLE);
                        }
                        if (info_part_text != null) {
                            info_part_text.setText(this.trackInfoArtist);
                            info_part_text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (info_part_view != null) {
                            info_part_view.setVisibility(View.GONE);
                        }
                        if (line_view != null) {
                            line_view.setVisibility(View.GONE);
                        }
                        if (info_part_text != null) {
                            info_part_text.setVisibility(View.GONE);
                        }
                    }

                    info_part_view = this.trackInfoView.findViewById(R.id.album_heading);
                    line_view = this.trackInfoView.findViewById(R.id.album_line);
                    info_part_text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                        if (info_part_view != null) {
                            info_part_view.setVisibility(View.VISIBLE);
                        }
                        if (line_view != null) {
                            line_view.setVisibility(View.VISIBLE);
                        }
                        if (info_part_text != null) {
                            info_part_text.setText(this.trackInfoAlbum);
                            info_part_text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (info_part_view != null) {
                            info_part_view.setVisibility(View.GONE);
                        }
                        if (line_view != null) {
                            line_view.setVisibility(View.GONE);
                        }
                        if (info_part_text != null) {
                            info_part_text.setVisibility(View.GONE);
                        }
                    }

                    info_part_view = this.trackInfoView.findViewById(R.id.year_heading);
                    line_view = this.trackInfoView.findViewById(R.id.year_line);
                    info_part_text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                        if (info_part_view != null) {
                            info_part_view.setVisibility(View.VISIBLE);
                        }
                        if (line_view != null) {
                            line_view.setVisibility(View.VISIBLE);
                        }
                        if (info_part_text != null) {
                            info_part_text.setText(this.trackInfoYear);
                            info_part_text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (info_part_view != null) {
                            info_part_view.setVisibility(View.GONE);
                        }
                        if (line_view != null) {
                            line_view.setVisibility(View.GONE);
                        }
                        if (info_part_text != null) {
                            info_part_text.setVisibility(View.GONE);
                        }
                    }

                    info_part_view = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line_view = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    info_part_text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                        if (info_part_view != null) {
                            info_part_view.setVisibility(View.VISIBLE);
                        }
                        if (line_view != null) {
                            line_view.setVisibility(View.VISIBLE);
                        }
                        if (info_part_text != null) {
                            info_part_text.setText(this.trackInfoShoutcast);
                            info_part_text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (info_part_view != null) {
                            info_part_view.setVisibility(View.GONE);
                        }
                        if (line_view != null) {
                            line_view.setVisibility(View.GONE);
                        }
                        if (info_part_text != null) {
                            info_part_text.setVisibility(View.GONE);
                        }
                    }

                    View description_heading_view = this.trackInfoView.findViewById(R.id.description_heading);
                    View line_view_2 = this.trackInfoView.findViewById(R.id.description_line);
                    TextView description_view = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                        if (description_heading_view != null) {
                            description_heading_view.setVisibility(View.VISIBLE);
                        }
                        if (line_view_2 != null) {
                            line_view_2.setVisibility(View.VISIBLE);
                        }
                        if (description_view != null) {
                            description_view.setText(this.trackInfoDescription);
                            description_view.setVisibility(View.VISIBLE);

                            // Restore scroll position
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog has laid out the
                                // description text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (description_heading_view != null) {
                            description_heading_view.setVisibility(View.GONE);
                        }
                        if (line_view_2 != null) {
                            line_view_2.setVisibility(View.GONE);
                        }
                        if (description_view != null) {
                            description_view.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case CACHING_PROGRESS_DIALOG:
                // Live streams use the network info task unless their URL is the one last marked
                // bad, in which case the dialog opens with empty metadata.
                final AudioItem track = this.pendingTrackItem;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        if (this.isNewHtml(track.uri)) {
                            this.pendingTrackItem = track;
                            final Audio293022BadHtmlListener listener = new Audio293022BadHtmlListener(this, track);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            metadataTask = task;
                            task.execute(new String[]{track.uri});
                        } else {
                            this.showTrackInfo(track, StreamMetadata.empty());
                        }
                    } else {
                        // An asset that cannot be opened falls back to an info dialog with only
                        // the item's title and description.
                        this.pendingTrackItem = track;
                        final Audio293022TrackInfoCallback listener = new Audio293022TrackInfoCallback(this, track);
                        if (track.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            this.metadataTask = task;
                            try {
                                String filename = track.uri;
                                // Asset names are relative to the playlist folder: folder "music"
                                // and uri "a.mp3" open "music/a.mp3".
                                String folder = (this.playlist != null) ? this.playlist.folder : null;
                                if ((folder != null) && (!"".equals(folder))) {
                                    filename = folder + "/" + filename;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // descriptor; the catch then clears the task and posts the
                                // fallback.
                                AssetFileDescriptor afd = this.getAssets().openFd(filename);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.metadataTask = null;
                                this.pendingTrackItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Audio293022ShowInfoTask(this, track));
                                }
                            }
                        } else {
                            // Items that are neither live nor assets go to FileInfoTask with their
                            // uri.
                            FileInfoTask task = new FileInfoTask(listener);
                            this.metadataTask = task;
                            task.execute(new String[]{track.uri});
                        }
                    }
                } else if (this.handler != null) {
                    this.handler.post(new Audio293022InfoErrorTask(this));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the stored modes: shuffle_mode_on for any mode other
        // than SEQUENTIAL, repeat_mode_single or repeat_mode_all for those modes, and
        // repeat_mode_off otherwise.
        MenuItem shuffle_submenu_item = menu.findItem(R.id.shuffle_mode);
        if (shuffle_submenu_item != null) {
            SubMenu shuffle_menu = shuffle_submenu_item.getSubMenu();
            if (shuffle_menu != null) {
                int shuffle_item_id = R.id.shuffle_mode_off;
                if (this.getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffle_item_id = R.id.shuffle_mode_on;
                }

                MenuItem shuffle_item = shuffle_menu.findItem(shuffle_item_id);
                if (shuffle_item != null) {
                    shuffle_item.setChecked(true);
                }
            }
        }

        MenuItem repeat_submenu_item = menu.findItem(R.id.repeat_mode);
        if (repeat_submenu_item != null) {
            SubMenu repeat_menu = repeat_submenu_item.getSubMenu();
            if (repeat_menu != null) {
                int repeat_item_id = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK:
                        repeat_item_id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeat_item_id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeat_item = repeat_menu.findItem(repeat_item_id);
                if (repeat_item != null) {
                    repeat_item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Finishes a storage permission request using the row index saved in pendingRequestArg,
        // with codes mapped to sound types as in requestSoundPermission. A denial does nothing,
        // and both pending fields are cleared whatever the outcome, including codes passed to the
        // superclass.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromItem(pendingRequestArg, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromItem(pendingRequestArg, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromItem(pendingRequestArg, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }

    @Override
    protected void onRestart() {
        // For expandable playlists the manager's status decides the reload: a previous expansion
        // is repeated, and a saved playlist is reloaded with a one-day max age.
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audio293022_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The scroll offset is captured only while the info dialog is showing; otherwise the key
        // is absent and onCreate reads 0.
        super.onSaveInstanceState(outState);

        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.progressStarted);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        // Binds and registers what onStop releases.
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);

        // The player is bound with the START action and player type 0; serviceBindRequested blocks
        // a second bind before onServiceConnected sets serviceBound.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.rendario.tyjfjy.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.rendario.tyjfjy.extra.PLAYER_TYPE", 0);

            this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // cacheBound takes the bindService result, so a failed bind is tried again on the next
            // start.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop nulls the field
        // after unregistering, so registrations stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rendario.tyjfjy.broadcast.STATE_CHANGED");
            filter.addAction("com.rendario.tyjfjy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.rendario.tyjfjy.broadcast.POSITION_CHANGED");
            filter.addAction("com.rendario.tyjfjy.broadcast.TRACK_CHANGED");
            filter.addAction("com.rendario.tyjfjy.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rendario.tyjfjy.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.rendario.tyjfjy.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rendario.tyjfjy.Audio293022.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.rendario.tyjfjy.Audio293022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.rendario.tyjfjy.Audio293022.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.rendario.tyjfjy.Audio293022.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.rendario.tyjfjy.Audio293022.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, filter);
            }
        }

        // The service may not be connected yet; onServiceConnected calls setupSeekBar again once
        // it is.
        this.setupSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The blinker is stopped here and started again by onServiceConnected after the next bind.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Expandable playlists are saved on stop unless a save is already running.
        if (this.playlistExpandable && !Audio293022_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        // Release tasks
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // serviceBindRequested counts too, because bindService was called even if the connection
        // callback has not arrived.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.playerConnection);

            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The views are dropped so the next start finds them again.
        this.trackTitleView = null;
        this.seekBar = null;

        this.hideRefreshMenu();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarPrimaryColor, int statusBarColor) {
        // A primary color of -1 leaves the panel background unchanged; the controls are recolored
        // from statusBarColor in either case.
        if (toolbarPrimaryColor != -1) {
            this.toolbarColor = toolbarPrimaryColor;
            // Set background on music controls panel
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(statusBarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Moves the playlist cursor, takes the row's item from the adapter, and when both item and
     * service exist hands over the playlist with autoplay off and sends a play intent for that
     * index. Without a bound service the same intent is used to bind and setupSeekBar waits for
     * onServiceConnected; otherwise the seek bar is refreshed now.
     */
    private void playTrack(int track_index) {
        if (playlist != null) {
            this.playlist.setCurrentIndex(track_index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(track_index);
        }

        if (track != null && this.audioService != null) {
            this.audioService.setPlaylist(playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

            intent.putExtra("com.rendario.tyjfjy.extra.TRACK_INDEX", track_index);
            this.startService(intent);
            this.trackTitleView = null;     // Clear this so we update it the first time onBind is received

            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.setupSeekBar();
        }
    }

    /**
     * Saves the request, then explains and, on OK, opens the system write-settings screen for this
     * app's package with WRITE_SETTINGS_PERMISSION_REQUEST so the result lands in
     * onActivityResult. Any other button or a cancel clears the pending fields.
     */
    private void requestSettingsPermission(int type, int item_index) {
        this.pendingRequestCode = type;
        this.pendingRequestArg = item_index;

        showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.rendario.tyjfjy"));
                        startActivityForResult(intent, Audio293022.WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio293022.this.pendingRequestCode = -1;
                        Audio293022.this.pendingRequestArg = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio293022.this.pendingRequestCode = -1;
                Audio293022.this.pendingRequestArg = -1;
            }
        });
    }

    /**
     * The playlist is published through the manager's static setCurrentPlaylist before the SAVE
     * intent starts the service.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.rendario.tyjfjy.Audio293022.PlaylistManager.action.SAVE", null, this, Audio293022_PlaylistManager.class);
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", "Audio293022_playlist.json");
        Audio293022_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use or swaps the playlist into the existing one. It then
     * resyncs cache states, scrolls to the saved listIndex, and for a pending refresh starts track
     * 0 when the player is stopped, or paused on a different playlist.
     */
    private void refreshAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio293022);
                this.recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            // A new list brings the cache in line with it once the cache service is bound.
            if (this.cacheService != null) {
                this.cacheSyncTask = new CacheSyncTask();
                this.cacheSyncTask.activity = this;
                this.cacheSyncTask.execute();
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);

                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }

            if (this.pendingPlaylistRefresh && this.playlist != null && this.audioService != null) {
                Playlist service_playlist = this.audioService.getPlaylist();
                boolean same_playlist = this.playlist.isSameAs(service_playlist);

                if (this.audioService.isStopped()) {
                    this.playTrack(0);
                } else if (this.audioService.isPaused() && !same_playlist) {
                    this.playTrack(0);
                }
                this.pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * Saves the first fully visible row (0 when none is) to getPreferences, plus the playlist's
     * player state name and current index. commit writes synchronously before the caller
     * continues.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Also records the text in statusText so it survives recreation.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing this activity's playlist,
     * so a service playing another playlist still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show_pause = (playing && isPlayingCurrentPlaylist()) ? true : false;

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(show_pause ? View.GONE : View.VISIBLE);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(show_pause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive color and ONE_TRACK the repeat-one icon in
     * the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat_mode) {
        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color = this.activeColor;

            switch (repeat_mode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Before API level M there is no runtime check for writing system settings, so this reports
     * true.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? Settings.System.canWrite(this) : true;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is treated as
     * phone-capable.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony_manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony_manager == null || telephony_manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Type 4 is the alarm sound, 1 the ringtone and 2 the notification sound; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int res_id;
        if (type != 4) {
            switch (type) {
                case 1:
                    res_id = R.string.ringtone;
                    break;
                case 2:
                    res_id = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            res_id = R.string.alarm_sound;
        }
        return getString(res_id);
    }

    /**
     * Requires mounted external storage and a valid row. Live streams are refused with a toast
     * naming the sound type, and a ringtone also needs telephony; otherwise SetRingtoneService
     * receives the item, the playlist folder and the type.
     */
    private void setSoundFromItem(int item_index, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (this.playlist != null) {
                if (playlist.isValidIndex(item_index)) {
                    item = this.playlist.getItem(item_index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String type_str = getSoundTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, type_str);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || (type != 1)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.rendario.tyjfjy.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.rendario.tyjfjy.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.rendario.tyjfjy.SetRingtoneService.RINGTONE_TYPE", type);

                        this.startService(intent);
                    } else {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String type_str = getSoundTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, type_str);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies the mode to this playlist, the service's playlist, the indicator and preferences in
     * that order, then toasts a nonblank message. SHUFFLE reshuffles ours; the service's is
     * reshuffled only when its order differs from ours, so a service holding the same object is
     * not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String status_message) {
        // Save shuffle mode in this activity's playlist
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        // Save shuffle mode in service's playlist, if app is playing
        Playlist service_playlist = null;
        if (this.audioService != null) {
            service_playlist = this.audioService.getPlaylist();
        }

        if (service_playlist != null) {
            service_playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean need_initialization = true;
                if (this.playlist != null) {
                    need_initialization = !service_playlist.hasSameOrder(this.playlist);
                }
                if (need_initialization) {
                    service_playlist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(mode);

        // Save shuffle mode to preferences
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // Display status message via Toast
        if (status_message != null && status_message.length() > 0) {
            this.showToast(status_message);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive color; SHUFFLE keeps the current icon in
     * the active color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton view = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (view != null) {
            int color = this.activeColor;
            switch (mode) {
                case SEQUENTIAL:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and this playlist, updates the indicator, stores it under
     * REPEAT_MODE and toasts a nonblank message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String status_message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);

        // Save repeat mode to preferences
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        // Send status message via Toast
        if (status_message != null && status_message.length() > 0) {
            this.showToast(status_message);
        }
    }

    /**
     * Blank messages are ignored; the shared toast is created with empty text on first use.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the track resource arrays. A base playlist
     * with the stored modes and this class as owner is published first, then the four array ids,
     * the JSON file name and save-after-expanding go into the intent. The refresh spinner runs
     * until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.rendario.tyjfjy.Audio293022.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio293022_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio293022/playlist_775145_703316_293022";

        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        Audio293022_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILES_RES_ID", R.array.Audio293022_track_files);
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio293022_track_titles);
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio293022_track_descriptions);
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio293022_track_types);

        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", "Audio293022_playlist.json");
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshMenu();
    }

    /**
     * A named preferences file for the shuffle and repeat modes, separate from the
     * activity-private getPreferences store used by savePreferences and refreshAdapter.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.rendario.tyjfjy.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored name, defaulting to OFF; valueOf throws for a name that is not a RepeatMode
     * constant. The playlist, service and OFF fallbacks apply only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getPrefs();

        if (prefs != null) {
            String mode_name = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(mode_name);
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getPrefs();

        if (prefs != null) {
            String mode_name = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(mode_name);
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * With -1 the active color is the contrast color of the toolbar theme's color, unchanged when
     * no theme is set; otherwise it is the given color. The inactive color comes from the theme
     * color and the active color, or equals the active color without a theme. Transport buttons
     * and times take the active color, the indicators the inactive one.
     */
    private void applyToolbarColors(int status_color) {
        // -1 means: take the active color from the toolbar theme
        if (status_color == -1) {
            int theme_id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme_id != 0) {
                this.activeColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, theme_id));
            }
        } else {
            this.activeColor = status_color;
        }

        this.inactiveColor = this.activeColor;
        int theme_id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme_id != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, theme_id), this.activeColor);
        }

        ImageView view = (ImageView) this.findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) this.findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text_view = (TextView) this.findViewById(R.id.track_title);
        if (text_view != null) {
            text_view.setTextColor(this.activeColor);
        }

        text_view = (TextView) this.findViewById(R.id.time_current);
        if (text_view != null) {
            text_view.setTextColor(this.activeColor);
        }

        view = (ImageView) this.findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) this.findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text_view = (TextView) this.findViewById(R.id.time_total);
        if (text_view != null) {
            text_view.setTextColor(this.activeColor);
        }
    }

    @Override
    protected void setContentView() {
        // Selects the audio_main layout for the superclass.
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Clears the fetch fields at once, then on the handler closes the progress dialog, fills the
     * info fields and shows the info dialog. Metadata other than StreamMetadata.empty() adds the
     * song title two line breaks below the playlist title and a five-line summary of status,
     * listeners, peak, maximum and bitrate. Artist, album and year are blanked and the scroll
     * resets.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        this.metadataTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(CACHING_PROGRESS_DIALOG);

                    String shoutcast = "";

                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newline = System.getProperty("line.separator");

                        trackInfoTitle = item.title;        // Initialized with playlist title
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle += newline + newline + metadata.getSongTitle();
                        }

                        shoutcast += getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(GET_TRACK_INFO_DIALOG);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for null and for the URL stored in lastBadHtml.
     */
    private boolean isNewHtml(String url) {
        return (url != null) && (!url.equals(lastBadHtml));
    }

    /**
     * With the menu item available the action view expands at once; otherwise progressStarted asks
     * onCreateOptionsMenu to do it later.
     */
    private void showRefreshMenu() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressStarted = false;
        } else {
            this.progressStarted = true;
        }
    }

    /**
     * Collapses the action view if the item exists and clears any deferred request.
     */
    private void hideRefreshMenu() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressStarted = false;
    }

    // Inner classes

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored while the service plays another playlist or is not known.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.rendario.tyjfjy.broadcast.STATE_CHANGED".equals(action)) {
                String state_name = intent.getStringExtra("com.rendario.tyjfjy.extra.STATE");
                intent.getIntExtra("com.rendario.tyjfjy.extra.PLAYER_TYPE", 0);
                // The state extra must name an AudioService.PlayerState constant.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(state_name);
                switch (state) {
                    // Preparing shows the now-playing text and the pause button, stops the blink
                    // and resets the bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            String media_name = audioService.getNowPlayingText();
                            setTrackTitle(media_name);
                        }

                        updatePlayPauseButtons(true);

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
                    // Playing refreshes the seek bar, which sets the duration and restarts the
                    // progress loop.
                    case Playing: {
                        // Update seekbar max in case we didn't get onPrepared message
                        setupSeekBar();

                        updatePlayPauseButtons(true);

                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }
                    // Paused shows play and starts the blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopped resets the bar, shows play, stops the blink and blanks the title
                    // unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // Clear status text unless it already shows "no track"
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.rendario.tyjfjy.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the bar and time label while the bar exists.
                if (seekBar != null) {
                    int seek_position = intent.getIntExtra("com.rendario.tyjfjy.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seek_position);

                    String format_time_str = TimeFormatter.format(seek_position);
                    setCurrentTime(format_time_str);
                }
            } else if ("com.rendario.tyjfjy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track; a new text while stopped blanks the title when
                // it currently shows something else.
                String track_title = intent.getStringExtra("com.rendario.tyjfjy.extra.NOW_PLAYING_TEXT");
                if ((track_title == null) || (track_title.length() == 0)) {
                    track_title = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped) &&
                        (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                    // Clear status text while not playing
                    track_title = "";
                }
                setTrackTitle(track_title);
            } else if ("com.rendario.tyjfjy.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.rendario.tyjfjy.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title.
                String error_message = intent.getStringExtra("com.rendario.tyjfjy.extra.ERROR_MESSAGE");
                if (error_message != null) {
                    setTrackTitle(error_message);
                }
            }
        }
    }

    // Sound (ringtone, alarm, notification) handling

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.rendario.tyjfjy.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.rendario.tyjfjy.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.rendario.tyjfjy.Audio293022.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap: true when the service has no playlist or holds the one
                // this activity showed.
                boolean was_playing = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat_mode = getRepeatMode();
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();
                Playlist expanded_playlist = Audio293022_PlaylistManager.getCurrentPlaylist();
                if (expanded_playlist != null) {
                    // The loaded playlist takes the stored modes, then the service is resynced,
                    // the adapter rebuilt, the indicators updated and the playlist saved again.
                    playlist = expanded_playlist;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    if (was_playing) {
                        // Activate the expanded playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    setupSeekBar();

                    if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                        AudioService.PlayerState player_state = audioService.getState();
                        if (player_state == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.rendario.tyjfjy.Audio293022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With nothing saved to load, the playlist is expanded from the resources.
                expandPlaylist();
            } else if ("com.rendario.tyjfjy.Audio293022.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion follows the same steps as loading but does not save, since the manager
                // was asked to save after expanding, and it ends the spinner.
                boolean was_playing = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat_mode = getRepeatMode();
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();
                Playlist expanded_playlist = Audio293022_PlaylistManager.getCurrentPlaylist();
                if (expanded_playlist != null) {
                    playlist = expanded_playlist;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (was_playing) {
                        // Activate the expanded playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshMenu();
            } else if ("com.rendario.tyjfjy.Audio293022.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.rendario.tyjfjy.Audio293022.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status_name = intent.getStringExtra("com.rendario.tyjfjy.PlaylistManager.extra.STATUS");
                if (status_name != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(status_name);

                    // Only an expansion error stops the spinner; save and load errors change
                    // nothing here.
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Synchronizes the cache item states with the playlist and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the creator before execute; the task reads this activity's playlist and service
         * fields directly from the background thread.
         */
        Audio293022 activity;

        // On Background Thread
        @Override
        protected final Object doInBackground(Object[] params) {
            // Reconciles each row with the cache service and player. Cached entries whose file is
            // missing, or all cached entries when caching is disallowed, are marked unsaved;
            // queued cacheable non-live items start downloading when allowed; playing or streaming
            // rows that are not the current track become STOPPED; the current track gets
            // STREAMING, PLAYING or PAUSED. Without a player service only the file check runs.
            Audio293022 myActivity = this.activity;
            Playlist playlist = myActivity.playlist;
            boolean data_changed = false;

            if ((playlist != null) && (myActivity.cacheService != null)) {
                boolean caching_allowed = NetworkUtils.isCachingAllowed();
                boolean downloading_allowed = NetworkUtils.isDownloadingAllowed();

                if (myActivity.audioService != null) {
                    boolean still_playing = playlist.isSameAs(myActivity.audioService.getPlaylist());
                    // When the service plays another playlist, original_track is
                    // AudioItem.empty(), and the current-track branch below requires still_playing
                    // as well.
                    AudioItem original_track = still_playing ? myActivity.audioService.getCurrentItem() : AudioItem.empty();

                    int track_count = playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int track_index = 0; (track_index < track_count) && (!isCancelled()); ++track_index) {
                        AudioItem item = playlist.getItem(track_index);
                        if (item != null) {
                            String cache_key = item.uri;

                            boolean is_current_track = item.matches(original_track);

                            // If item is cached, enforce download policy and update state
                            if (myActivity.cacheService.contains(cache_key)) {
                                CacheItem cache_item = myActivity.cacheService.getItem(cache_key);

                                // Drop the cache entry if its file is not available
                                if (cache_item.cached) {
                                    boolean cache_file_available = caching_allowed &&
                                            myActivity.isCacheFileAvailable(cache_key);
                                    if (!cache_file_available) {
                                        myActivity.cacheService.setSaved(cache_key, false);
                                        data_changed = true;
                                    }
                                }

                                CacheItem.CacheState cache_state = cache_item.state;

                                if (downloading_allowed && (cache_state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        myActivity.cacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((cache_state == CacheItem.CacheState.PLAYING) || (cache_state == CacheItem.CacheState.STREAMING)) {
                                    // Update active cache item
                                    if (!still_playing || !is_current_track) {
                                        myActivity.cacheService.setState(cache_key, CacheItem.CacheState.STOPPED);
                                        data_changed = true;
                                    }
                                }
                            }

                            // Update currently-playing track, if appropriate
                            if (still_playing && is_current_track) {
                                if (myActivity.audioService.isPlaying()) {
                                    if (myActivity.audioService.isStreaming()) {
                                        myActivity.cacheService.setState(cache_key, CacheItem.CacheState.STREAMING);
                                        data_changed = true;
                                    } else {
                                        myActivity.cacheService.setState(cache_key, CacheItem.CacheState.PLAYING);
                                        data_changed = true;
                                    }
                                } else if (myActivity.audioService.isPaused()) {
                                    myActivity.cacheService.setState(cache_key, CacheItem.CacheState.PAUSED);
                                    data_changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Not playing, just enforce download policy without updating state
                    int track_count = playlist.size();
                    for (int track_index = 0; (track_index < track_count) && (!isCancelled());
                         ++track_index) {
                        AudioItem item = playlist.getItem(track_index);
                        if (item != null) {
                            String cache_key = item.uri;

                            if (myActivity.cacheService.contains(cache_key)) {
                                CacheItem cache_item = myActivity.cacheService.getItem(cache_key);

                                if (cache_item.cached) {
                                    boolean cache_file_available = caching_allowed &&
                                            myActivity.isCacheFileAvailable(cache_key);
                                    if (!cache_file_available) {
                                        myActivity.cacheService.setSaved(cache_key, false);
                                        data_changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = myActivity.cacheService;
            }

            // Reports whether any cache state changed.
            return new Boolean(data_changed);
        }

        // On UI Thread
        @Override
        protected final void onPostExecute(Object result) {
            // The rows are redrawn only if something changed and the task was not cancelled.
            Boolean data_changed = (Boolean) result;
            if (!isCancelled() && data_changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
