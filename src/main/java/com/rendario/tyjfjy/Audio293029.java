/*
 * An activity that shows one playlist of audio tracks as a list with player controls, and drives a
 * bound playback service and a bound cache service. onCreate either builds the playlist straight
 * from resource arrays or asks the playlist manager service to load or expand it; the manager
 * answers with broadcasts that PlaylistManagerReceiver turns into a new list. onStart binds both
 * services and registers three receivers, and onStop undoes each of these steps. Controls send
 * intents to the playback service, and its state broadcasts update the seek bar, the title, the
 * play and pause buttons and a blinking time display. Shuffle and repeat modes live in shared
 * preferences and are copied onto both the activity's playlist and the service's playlist.
 * Context-menu actions set tones through a chain of permission steps, share a track, manage
 * downloads or open a track-info dialog filled by background tasks, while CacheSyncTask brings
 * cache entries in line with the list off the UI thread.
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
import android.content.res.AssetManager;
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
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
 * Handles clicks on the control buttons itself and receives row clicks and context-menu requests
 * from PlaylistAdapter. Most UI fields are looked up lazily, so code that touches a view must
 * allow it to be null.
 */
public class Audio293029 extends AndromoActivity
                      implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume the
     * tone request held in pendingRequestCode and pendingTrackIndex.
     */
    private static final int SET_TONE_REQUEST = 50;
    /**
     * Static, so every instance of this activity shares one checker. It is read only by
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
    private static boolean ready = true;
    /**
     * A value of -1 means the label id has not been looked up yet. onCreate fills it once, and the
     * share actions use it to get the app label as fallback text.
     */
    int appLabelId = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * When true, the next refreshList or service connection starts track 0 and then clears the
     * flag, so the automatic start happens at most once per setting.
     */
    private boolean pendingScrollToTrack;
    /**
     * The most recently started sync task. onStop cancels it so that it does not outlive the bound
     * cache service.
     */
    private CacheSyncTask cacheTask;
    /**
     * The activity's own playlist. It may be replaced by the service's copy when the two are the
     * same set, or by a copy loaded or expanded by the playlist manager.
     */
    private Playlist playlist;
    /**
     * The last text passed to setTrackTitle. It is saved across recreation even when the title
     * view was not found.
     */
    private String statusText;
    /**
     * Set when the refresh spinner should run but the refresh menu item does not exist yet.
     * onCreateOptionsMenu starts the spinner once the item exists.
     */
    private boolean refreshInProgress;
    /**
     * True when the track list can be expanded. In that case the playlist is loaded and saved
     * through the manager's JSON file rather than built directly.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh action in the options menu. Without it, onCreateOptionsMenu removes the
     * item and refreshItem stays null.
     */
    private boolean needRefreshAction;
    private boolean retainedInstance;
    /**
     * A single toast object is reused, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * Phase of the time display's blink. It is flipped on every blinker tick.
     */
    private boolean blinkVisible = false;
    /**
     * The trackInfo fields hold what dialog 2 shows. They are written by showTrackInfo, read by
     * onPrepareDialog, and saved and restored with the instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. onPrepareDialog for dialog 3 reads it to start the
     * fetch. It is saved in the instance state, so a fetch that was cut off by recreation starts
     * again.
     */
    AudioItem pendingItem;
    /**
     * The running background fetch for the info dialog. Cancelling dialog 3 or destroying the
     * activity cancels it.
     */
    PendingTask infoTask;
    volatile String lastBadHtml; // html from last bad web browser link
    /**
     * ARGB white with alpha 0xdf (223 of 255). applyTheme replaces both tint values with colors
     * derived from the toolbar theme or the swatch.
     */
    private int tintColor = 0xdfffffff;
    private int dimTintColor = 0xdfffffff;
    /**
     * Cleared in onStop and looked up again by bindSeekBar. This also ends the progressUpdater
     * loop, which returns early on a null bar.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * serviceBound becomes true once the connection callback fires. serviceBinding becomes true as
     * soon as bindService is called. Together they stop onStart and playTrack from binding twice,
     * and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set from the binder when the cache service connects. Download actions call it directly when
     * it is non-null, and otherwise send intents to start the service.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioLoadTask.Listener cacheListener;
    private AudioService audioService;
    private TextView titleView;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Feature switches for the context and options menus. Each is checked both when the menu is
     * built and again when the item is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * True while the track-info dialog is open. onCreate also uses it to load the playlist with a
     * zero maximum age.
     */
    boolean showingTrackInfo;
    /**
     * The refresh item of the options menu. It is null before the menu exists or when the item was
     * removed, and the spinner methods then only set flags.
     */
    private MenuItem refreshItem;
    /**
     * A value of -1 means no tone request is pending. The type codes 1, 2 and 3 (ringtone,
     * notification, alarm) match the context-menu groups and double as permission request codes.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from preferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM; // service player type
    /**
     * Inflated once when dialog 2 is created. onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Created with the activity, so it posts to the main thread's looper. Background fetch
     * callbacks use it to get back onto the UI thread.
     */
    final private Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * On connection, adopts the service and reconciles playlists. If the service holds the same
     * set of tracks, the activity switches to the service's own object. If the service has no list
     * or an empty one, the activity's list is handed over without starting playback. If the
     * service holds a different list, that list is left alone.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder; the service object is taken from its serviceRef.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs after audioService is set, because bindSeekBar reads the service's state and
            // duration.
            bindSeekBar();
            // A service already paused starts the time display blinking at once.
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the service's copy of this playlist.
                        playlist = servicePlaylist;
                        // Setting start position 0 and turning autoplay off makes the handover
                        // only install the list. Playback starts only when a play intent follows.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A play request deferred until the service exists is carried out here, once.
                if (pendingScrollToTrack) {
                    playTrack(0);
                    pendingScrollToTrack = false;
                }
            }
            // The indicators are drawn from the stored preferences, which are now also applied to
            // the service's list.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connection, keeps the cache service and starts the first sync of cache entries against
     * the current playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Passes this activity's cache file name to the cache service before the first sync
            // runs.
            cacheService.requestItem("Audio293029_cache.dat");
            cacheTask = new CacheSyncTask();
            // The task reads the playlist and services through this field, so the field must be
            // set before execute.
            cacheTask.activity = Audio293029.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The flag is cleared so that the next onStart binds again.
            cacheBound = false;
            cacheListener = null;
        }
    };

    // Toggles the current time between visible and invisible.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // The time view is looked up lazily by setCurrentTime, so early ticks may find it
            // missing and skip the toggle.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The current phase is drawn first and then flipped, so two ticks make one full
                // off-and-on cycle.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds share text for a track. The form is title (album, artist, year) with missing parts
     * dropped, plus the URI for remote items; without a title, the URI alone is used. The result
     * is then passed through the listening_to format, even when the inner text is empty or the
     * item is null.
     */
    @NonNull
    private String describeTrack(AudioItem item) {
        String statusMessage = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                // Parentheses are added only when at least one of album, artist or year is
                // non-empty.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    // Example: title Song, no album, artist Band, year 1999 gives Song (Band,
                    // 1999). With only album A it gives Song (A).
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) title += ", " + year;
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) title += ", " + year;
                    } else if (hasYear) title += year;
                    title += ")";
                }
                // For remote items the URI follows after a space, for example Song (Band) plus a
                // space and the URI.
                if (item.isRemote()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
                statusMessage = title;
            } else {
                // With no title, album, artist and year are ignored and only a non-empty URI is
                // used. A null or empty URI leaves the inner text empty.
                title = item.uri;
                if (title != null && title.length() > 0) {
                    statusMessage = item.uri;
                }
            }
        }
        statusMessage = getString(R.string.listening_to, statusMessage);
        return statusMessage;
    }

    /**
     * Runs a tone request once storage permission allows it. The type and track are recorded
     * first, so the permission callbacks can resume the request. Without permission, either a
     * rationale dialog appears or the permission is requested at once, with the type as the
     * request code. With permission, the track is set as the matching RingtoneManager type.
     */
    private void setToneWithPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously; after the user
                // sees the explanation, try again to request the permission.
                String message = getString(R.string.file_save_permission_request);
                // One listener serves both buttons. Positive asks for the permission using the
                // recorded type, and negative or any other button drops the pending request.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE: // yes
                                ActivityCompat.requestPermissions(Audio293029.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE: // no
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                // Dismissing the dialog with back or an outside touch drops the request, just like
                // the negative button.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Types other than 1, 2 and 3 do nothing here, but the pending values are still
            // cleared below.
            switch (type) {
                case 1: // ringtone request
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: // notification request
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // alarm request
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the playlist JSON file, passing validityMsec as
     * the maximum age. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the not-loaded case leads to expandPlaylist.
     */
    private void loadPlaylist(long validityMsec) {
        Intent intent = new Intent("com.rendario.tyjfjy.Audio293029.PlaylistManager.action.LOAD", null,
                Audio293029.this, Audio293029_PlaylistManager.class);
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", "Audio293029_playlist.json");
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.MAX_AGE_MILLISECS", validityMsec);
        startService(intent);
    }

    /**
     * Fills the info-dialog fields from an item and optional stream metadata. Artist, album and
     * year are always blanked, so onPrepareDialog hides those sections.
     */
    private void showTrackInfo(AudioItem item, StreamMetadata result) {

        final String newline = System.getProperty("line.separator");

        // The empty metadata is matched by reference to StreamMetadata.empty(), so that shared
        // instance means no metadata, as null does.
        if (result == null || result == StreamMetadata.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            // Example: item title Radio and song title Tune give Radio, a blank line, then Tune.
            // An empty song title leaves just Radio.
            trackInfoTitle = (result.getSongTitle().length() > 0) ? item.title + newline + newline + result.getSongTitle() : item.title;

            StringBuilder sb = new StringBuilder();
            // A non-zero status shows the online string, and zero shows the offline string. The
            // other lines show listeners, peak and maximum listeners, and bitrate, one per line.
            sb.append(getString((result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))).append(newline)
                    .append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate, result.bitrate));

            trackInfoShoutcast = sb.toString();
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;

    }

    /**
     * Completes an info fetch, possibly from a background thread. The task and pending item are
     * cleared at once, and the rest runs on the UI thread: the progress dialog is removed so that
     * it is rebuilt next time, the fields are filled, the scroll is reset to the top, and dialog 2
     * is shown.
     */
    void showTrackInfoDialog(final AudioItem item, final StreamMetadata result) {
        // go back on UI thread
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3); // getting track info
                    showTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2); // track info
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and applies the full tint. SEQUENTIAL and any other mode
     * reset the icon and apply the dimmed tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode. It is set on the activity's list first, with a fresh random order
     * for SHUFFLE, then on the service's list, then on the indicator. It is stored under
     * PLAYLIST_MODE so that getShuffleMode returns it later, and a toast is shown only for a
     * non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // set mode for both playlist and service player
        // do this first, so audio service can update itself
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Create a new shuffle list.
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // sameSet is true when the service's list differs from the activity's list or the
                // activity has none. The service's list is reshuffled only in that case.
                boolean sameSet = (playlist != null) ? !servicePlaylist.isSameAs(playlist) : true;
                // For a different set of tracks, create a new shuffle list.
                if (sameSet) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // save state
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call right after this sees the
                // new value.
                ed.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }

    }

    /**
     * OFF shows the plain repeat icon dimmed. ALL_TRACKS shows it with the full tint. ONE_TRACK
     * switches to the repeat-one icon with the full tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (mode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode. The service is told first, then the activity's playlist and the
     * indicator. The mode is stored under REPEAT_MODE for getRepeatMode, and a toast is shown only
     * for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // set mode for both playlist and service player
        // do this first, so service player can update itself
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // save state
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button id it receives. The
     * cancel listener covers back and outside touches.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        AlertDialog dlg = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();

        dlg.show();
    }

    /**
     * The pause button is shown, and play hidden, only when show is true and the service holds
     * this playlist. In every other case play is visible and pause is gone. Example: while another
     * playlist plays, play stays visible here.
     */
    private void updatePlayPauseButtons(boolean show) {
        boolean showPlayPause = (show && isServicePlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlayPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlayPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml. A null URL gives false.
     */
    private boolean isNewHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Hands a newly loaded playlist to the service, carrying over its current track and player
     * state. If the service holds a list that neither matches the activity's list nor is the same
     * set as the new one, nothing is handed over, so playback of another list continues
     * undisturbed.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's index is trusted only when it points at the item the
                    // service is actually playing. Otherwise the new list is searched for that
                    // item, first as an object and then by URI. Example: index 3 holding a
                    // different track than the current item leads to a search.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied onto the new list before it is handed over.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached with or without an existing service list, unless the early return above was
            // taken.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Records the tone request and asks the user to allow changes to system settings. Yes opens
     * the system screen for this package with SET_TONE_REQUEST, and onActivityResult then checks
     * again and continues through setToneWithPermission. No or a dismissal drops the request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE: // yes
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The write-settings screen takes the target package as a package: URI.
                        intent.setData(Uri.parse("package:com.rendario.tyjfjy"));
                        startActivityForResult(intent, SET_TONE_REQUEST);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE: // no
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };


        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Null or empty messages are ignored. The single toast is created on first use and then
     * reused, with its text replaced each time.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Picks tint colors and applies them to the controls. With -1, the tint is the contrast color
     * of the toolbar theme color; otherwise the given color is used. The dimmed tint is the
     * inactive variant against the toolbar theme, or equals the tint when no toolbar theme
     * attribute resolves.
     */
    private void applyTheme(int defaultThemeColor) {
        // If the toolbar theme attribute is missing while -1 is passed, tintColor keeps its
        // previous value.
        if (defaultThemeColor == -1) {
            final int toolbarThemeResource = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResource != 0) {
                final int themeColor = ThemeUtils.getThemeColor(this, toolbarThemeResource);
                tintColor = ThemeUtils.getContrastColor(themeColor);
            }
        } else {
            tintColor = defaultThemeColor;
        }
        dimTintColor = tintColor;
        final int toolbarThemeResource = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResource != 0) {
            final int themeColor = ThemeUtils.getThemeColor(this, toolbarThemeResource);
            dimTintColor = ThemeUtils.getInactiveColor(themeColor, tintColor);
        }
        ImageView indicatorPlay = (ImageView) findViewById(R.id.play);
        if (indicatorPlay != null) {
            indicatorPlay.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorPause = (ImageView) findViewById(R.id.pause);
        if (indicatorPause != null) {
            indicatorPause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(tintColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(tintColor);
        }

        ImageView indicatorPrev = (ImageView) findViewById(R.id.prev);
        if (indicatorPrev != null) {
            indicatorPrev.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorNext = (ImageView) findViewById(R.id.next);
        if (indicatorNext != null) {
            indicatorNext.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            // The shuffle and repeat indicators get the dimmed tint here. updateShuffleIndicator
            // and updateRepeatIndicator set their mode-specific tints when they run.
            indicatorShuffle.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(tintColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * gives an item, that the item is not a live stream, and that a ringtone request has
     * telephony. Each failure ends with a long toast. On success it hands the item, folder and
     * type to SetRingtoneService, whose results are broadcast to SetRingtoneReceiver.
     */
    private void setRingtoneOfType(int trackIndex, int type) {
        String message;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = ((playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null);
                if (item != null) {
                    // First, check whether it's a live stream.
                    if (item.type.isLiveStream()) {
                        message = getString(R.string.unable_to_set_live_stream,
                                getTypeName(type));
                        Toast toast = Toast.makeText(this, message,
                                Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                    // Second, a ringtone needs a device with telephony.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.rendario.tyjfjy.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.rendario.tyjfjy.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.rendario.tyjfjy.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    message = getString(R.string.error_could_not_get_selected_item);
                    Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                message = getString(R.string.error_no_playlist);
                Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            message = getString(R.string.unable_to_set_no_external_storage, getTypeName(type));
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts playback of one row. The index is set on the activity's list, the list is handed to
     * the service without autoplay, and a play intent carrying the index is sent. Nothing is sent
     * when the adapter has no item at that index or the service is not connected. recycler must
     * already be set, which onCreate does.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        RecyclerView.Adapter adapter = recycler.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) ((PlaylistAdapter) adapter).getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(this.playlist);
            audioService.startPosition = 0; // begin with current index
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.rendario.tyjfjy.extra.TRACK_INDEX", trackIndex);

            startService(intent);
            // bindSeekBar sets the title only while titleView is null, so clearing it makes the
            // new track's title appear.
            this.titleView = null;  // force update to title
            if (!this.serviceBound) {
                this.serviceBinding = true;
                // Binding with the play intent makes onServiceConnected finish the UI update once
                // the service is connected.
                bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                bindSeekBar(); // update title, seekbar, etc.
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns audio_event. The lowercasing is applied to a fixed literal, so the result never
     * varies.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException,
     * so callers must pass one of the three tone types.
     */
    private String getTypeName(int type) {
        int resId;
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
     * statusText is kept even when the view is missing, so the title survives recreation through
     * the saved instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title); // show track status
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. A fresh description
     * carrying the current modes is stored through the manager's setter, then the manager is asked
     * to expand it and save the JSON file. The refresh spinner runs until PLAYLIST_EXPANDED or an
     * expanding error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.rendario.tyjfjy.Audio293029.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio293029_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio293029/playlist_775145_703316_293029";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio293029_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILES_RES_ID", R.array.Audio293029_track_files);
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio293029_track_titles);
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio293029_track_descriptions);
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio293029_track_types);
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", "Audio293029_playlist.json");
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * Shows the current playlist. It installs an adapter on first use or swaps the list into the
     * existing one, restarts the cache sync when the cache service is bound, scrolls to the saved
     * row, and carries out a deferred start of track 0.
     */
    private void refreshList() {

        if (recycler == null) return;
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio293029));
        } else {
            adapter = recycler.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }
        // A new list brings the cache in line with it once the cache service is bound.
        if (cacheService != null) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex lives in the activity's own preferences, written by savePlaybackState.
            // These are separate from the named file that holds the modes.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (pendingScrollToTrack && playlist != null && audioService != null) {
            boolean sameAsServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
            // Track 0 starts only if the service is stopped, or paused on a different list.
            // Example: paused on this same list, the paused track is left as it is.
            if (audioService.isStopped() || (audioService.isPaused() && !sameAsServicePlaylist)) {
                playTrack(0); // begin playing first track
            }
            pendingScrollToTrack = false;
        }
    }

    /**
     * The named preferences file that holds PLAYLIST_MODE and REPEAT_MODE.
     */
    @Nullable
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.rendario.tyjfjy.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored value wins, with OFF as the default. valueOf accepts only a RepeatMode name. The
     * playlist, service and OFF fallbacks are used only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String key = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(key);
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // getString returns the SEQUENTIAL default when the key is absent, so mode stays null
            // below only if prefs is null.
            String key = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(key);
        }
        if (mode == null) {
            // The do-while(false) block acts as a breakable block: the first of playlist, service
            // or SEQUENTIAL that applies sets the mode.
            do {
                if (playlist != null) {
                    mode = playlist.shuffleMode;
                    break;
                }
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                    break;
                }
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            } while (false);
        }
        return mode;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible and the call returns -1),
     * and the playlist's player state and current index, in the activity's preferences. Nothing is
     * written before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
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
     * True only while the service is connected and holds a list that is the same set as the
     * activity's list. The service may be stopped or paused; it just holds this list.
     */
    private boolean isServicePlayingPlaylist() {
        return(audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * From API 23 the user must grant write-settings access. Older versions treat it as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE counts as
     * absent.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view when the item exists. Otherwise it leaves a flag that
     * onCreateOptionsMenu acts on.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        } else {
            // start once the refresh action is available
            refreshInProgress = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        refreshInProgress = false;
    }

    /**
     * While the service plays, it reposts itself on the seek bar every 1000 ms to move the bar and
     * the time text. The loop ends once the service stops playing, or when the service or bar
     * becomes null, as onStop makes it.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService == null) return;
            if (seekBar == null) return;
            int position = audioService.getCurrentPosition(); // in seconds
            // Positions are in seconds. A position of -1 shows 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                // Post again for next progress update.
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Looks the seek bar up on every call, because onStop clears it. The bar is disabled unless
     * the service holds this playlist. Max and progress are in seconds as reported by the
     * service.
     */
    private void bindSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                // Before the service is prepared, only the progress is zeroed; max, title and
                // times wait for the next call.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String text = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(text);
                    int duration = audioService.getDuration();
                    text = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(text);

                    // The progress loop starts one second later and keeps going only while
                    // playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener checks isServicePlayingPlaylist again on each change, because the
                // service may switch lists after binding. Only changes made by the user seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    @Override // SeekBar.OnSeekBarChangeListener
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override // SeekBar.OnSeekBarChangeListener
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Playing shows pause. Paused, stopped or preparing shows play.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // The bar stays visible but disabled while the service is absent or holds another
                // list.
                seekBar.setEnabled(false);
            }
        }

    }

    /**
     * Stores the current playlist through the manager's setter and asks the manager to write the
     * JSON file. The PLAYLIST_SAVED reply is ignored by the receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.rendario.tyjfjy.Audio293029.PlaylistManager.action.SAVE", null,
                Audio293029.this, Audio293029_PlaylistManager.class);
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", "Audio293029_playlist.json");

        Audio293029_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored, including RecyclerView.NO_POSITION (-1).
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The group id encodes the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row position;
     * onContextItemSelected decodes both. An invalid position leaves the menu empty.
     */
    @Override // PlaylistAdapter.ContextMenuListener
    public void onCreateContextMenu(ContextMenu menu, int position) {

        AudioItem selectedItem;
        if (playlist != null && playlist.isValidIndex(position)) {
            selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info); // track info
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with telephony, matching the check in
            // setRingtoneOfType.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio293029_activity_title);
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
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returning from the write-settings screen resumes the pending tone request if access was
     * granted, which may then ask for storage permission. Without access, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case SET_TONE_REQUEST:
                if (canWriteSettings()) {
                    // Both pending values must be set. A request already dropped by a dialog
                    // leaves them at -1, and then nothing resumes.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setToneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches control clicks by view id. Play, pause and stop go to the service as intents.
     * Previous and next move the service when it holds this list, and otherwise only move this
     * list's cursor and redraw the rows. Shuffle toggles, and repeat cycles through its three
     * modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int viewId = view.getId();

        if (viewId == R.id.play) {
            // Play, pause and stop do nothing until the playback service is connected.
            if (audioService == null) return;

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.rendario.tyjfjy.extra.TRACK_INDEX",
                    (playlist != null) ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.rendario.tyjfjy.extra.PLAYER_TYPE", 0);

            startService(intent);

            getEventName();
            getActivityTitleForAnalytics();
        } else if (viewId == R.id.pause) {
            if (audioService == null) return;
            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                    audioService.getClass());
            startService(intent);

        } else if (viewId == R.id.stop) {
            if (audioService == null) return;
            Intent intent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
            startService(intent);

        } else if (viewId == R.id.prev) {
            if (isServicePlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null){

                playlist.previous();

                // Without the service, moving the cursor only changes which row the adapter marks.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            } else{
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else if (viewId == R.id.next) {
            if (isServicePlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null){

                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            } else{
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else if (viewId == R.id.indicator_shuffle) {

            Playlist.ShuffleMode mode = getShuffleMode();

            // Any mode other than SEQUENTIAL counts as on, so the click turns shuffle off.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {

            Playlist.RepeatMode mode = getRepeatMode();

            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and each step shows a
            // toast naming the new mode.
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

    /**
     * The item id is the row position and the group id the action. A position of -1 means the item
     * did not come from a row menu, so the base class handles it. Tone actions pass through the
     * write-settings check, download actions use the cache service when it is bound, and the
     * playback actions act only on the current row of the service's list.
     */
    @Override // Activity
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) { // not a list item context menu
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 6: // track info
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        // Only the item is recorded here. onPrepareDialog for dialog 3 starts the
                        // fetch.
                        pendingItem = selectedItem;
                        showDialog(3); // getting track info
                    }
                }
                break;

            case 1: // ringtone
                if (ringtoneMenuEnabled) {
                    // Tone flow: first write settings, then storage permission, then
                    // setRingtoneOfType. Each step can pause for the user and resume through a
                    // callback.
                    if (canWriteSettings()) {
                        setToneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2: // notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setToneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setToneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4: // share
                if (shareMenuEnabled) {
                    String statusMessage = "";
                    Intent shareIntent = null;
                    AudioItem audioItem;

                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            statusMessage = describeTrack(audioItem);
                            // If the description comes out empty, the listening_to text names the
                            // app instead.
                            if (statusMessage.length() == 0) {
                                statusMessage = getString(R.string.listening_to,
                                        ColorUtils.getAppLabel(this, appLabelId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, statusMessage);

                        } else {
                            statusMessage = getString(R.string.error_could_not_get_selected_item);
                            Toast toast = Toast.makeText(this, statusMessage, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        statusMessage = getString(R.string.error_no_playlist);
                        Toast toast = Toast.makeText(this, statusMessage, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Downloads and then plays a cacheable, non-live item. A bound cache service is called
            // directly; otherwise an intent starts the service with the URI and the autoplay flag.
            case 11: // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.rendario.tyjfjy.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.rendario.tyjfjy.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.rendario.tyjfjy.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Same as download and play, but with autoplay off.
            case 12: // download only
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(selectedItem.uri, false, false);
                        } else {
                            final Intent intent = new Intent("com.rendario.tyjfjy.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.rendario.tyjfjy.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.rendario.tyjfjy.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound service; there is no intent fallback for it.
            case 13: // cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case 19: // delete download
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(selectedItem.uri);
                        } else {
                            Intent intent = new Intent("com.rendario.tyjfjy.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.rendario.tyjfjy.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case 14: // play
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // pause
                // Pause and stop act only when the service holds this playlist and the row is the
                // current track.
                if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                    audioService.startPosition = 0; // begin with current index
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                    audioService.startPosition = 0; // begin with current index
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // On the current row of the service's list, restart seeks to 0 and also resets the
            // cached progress when the cache is bound. On any other row it only resets the cached
            // progress, which needs the cache. Rows are redrawn only if something was reset.
            case 18: // restart
                if (audioService != null && playlist != null) {
                    boolean restarted = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0; // begin with current index
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        restarted = true;
                    } else if (cacheService != null) {
                        String url = playlist.getUri(position);
                        cacheService.setProgress(url, 0);
                        restarted = true;
                    }
                    if (restarted) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the screen and picks where the playlist comes from. If the manager is busy, the
     * activity waits for its broadcast. If the list is expandable, the saved JSON is loaded with a
     * one-day maximum age. Otherwise the list is built straight from resource arrays. Saved state
     * is restored before that choice because it affects it. Services are bound in onStart, not
     * here.
     */
    @SuppressWarnings("ResourceType")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio293029_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated layout keeps its own root id instead of taking the stub's.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedViewChild = viewStub.inflate();
            if (inflatedViewChild == null) {
                viewStub.setVisibility(View.GONE);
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

        recycler = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain the recycler, since it is used without a null check.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        if (appLabelId == -1) {
            appLabelId = ColorUtils.getAppLabelId(this);
        }

        boolean priorInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            priorInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html"); // track info
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // An info fetch cut off by recreation counts as prior info too, which changes the load
            // age below.
            if (pendingItem != null) priorInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText); // show track status
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            priorInfo = false;
        }
        pendingScrollToTrack = false;

        // If playlist is in process of being managed, determine what it's doing.
        if (Audio293029_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // Only on first creation; after recreation the saved flags are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio293029_track_types, R.array.Audio293029_track_files);
                boolean playlistExists = playlistExpandable;
                needRefreshAction = playlistExists;
            }

            // A running expansion shows the spinner. Its completion broadcast stops it.
            if (Audio293029_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio293029_track_types, R.array.Audio293029_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 86400000L; // one day
                // With track info showing or pending, the load is requested with a maximum age of
                // 0 instead of one day.
                if (showingTrackInfo || priorInfo) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio293029/playlist_775145_703316_293029";
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio293029_track_files,
                                R.array.Audio293029_track_titles,
                                R.array.Audio293029_track_descriptions,
                                R.array.Audio293029_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                // The list is built synchronously here, so refreshList can show it at once.
                playlist = tracks.build();
                refreshList();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Don't bind services until in onStart().
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 derives the tint from the toolbar theme. onToolbarSwatchReady may apply a swatch
        // color later.
        applyTheme(-1);
    }

    /**
     * Creates the two managed dialogs. Id 3 is an indeterminate progress dialog whose cancel
     * aborts the fetch. Id 2 wraps trackInfoView, and closing it clears showingTrackInfo. Managed
     * dialogs are created once and then reused, with onPrepareDialog run before each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        final Dialog dlg;

        switch (id) {
            case 3: // getting track info
                ProgressDialog progDlg;
                progDlg = new ProgressDialog(this);
                progDlg.setMessage(getString(R.string.getting_track_info));
                progDlg.setIndeterminate(true);
                progDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel cleans up only when a task is running; the dialog is removed so
                        // that it is rebuilt next time.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dlg = progDlg;
                break;

            case 2: // track info
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                AlertDialog alert = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                 showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override // DialogInterface.OnCancelListener
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                dlg = alert;
                break;

            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    /**
     * Pins share to the action bar with its icon, or removes it. Refresh is kept only when
     * needRefreshAction is set, and a spinner deferred by startRefreshProgress starts now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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
            if (refreshInProgress) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Ends in the base class's three-argument overload rather than the platform method.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again into the same layout once the base class signals a
        // delayed load.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The info fetch is cancelled and the service reference dropped, so late callbacks find
        // nothing to act on.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        this.audioService = null;
    }

    @Override // Activity
    public boolean onOptionsItemSelected(MenuItem item) {
        final Playlist.RepeatMode repeatMode;
        final Playlist.ShuffleMode shuffleMode;

        boolean handled = false;
        switch (item.getItemId()) {
            // Shows only the no-current-track toast; no list position is changed.
            case R.id.goto_current_track:
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_all:
                // Repeat changes from the menu apply only when a playlist exists.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before expansion replaces the list, so refreshList
                // can restore it.
                savePlaybackState();  // save position before expanding

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                String statusMessage = "";

                // The share text prefers the service's now-playing text, unless it is the no_track
                // placeholder, and appends the URI for remote items. Without a prepared service it
                // describes this list's current item. Empty text falls back to naming the app.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        statusMessage = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (statusMessage.length() > 0) statusMessage += " ";
                        statusMessage += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    statusMessage = describeTrack(playlist.getCurrentItem());
                }

                if (statusMessage.length() == 0) {
                    statusMessage = getString(R.string.listening_to,
                            ColorUtils.getAppLabel(this, appLabelId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, statusMessage);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // The intent variable declared in the share case is reused, since all cases of
                    // a switch share one scope.
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position is saved each time the activity leaves the foreground.
        savePlaybackState();
        retainedInstance = false;
    }

    /**
     * Before each show, dialog 2 gets its five sections filled, and any section with empty text
     * has its heading, line and text hidden. For dialog 3, the fetch starts in a way that depends
     * on the item: stream metadata for live streams, an asset descriptor for assets, and a file
     * task for anything else.
     */
    @Override // Activity
    protected void onPrepareDialog(int id, Dialog dialog) {
        // sets the last values used for the dialog
        super.onPrepareDialog(id, dialog);

        if (id == 2) { // track info
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    String titleStr = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleText.setText(titleStr);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the new text is laid out;
                            // scrolling earlier would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                public void run() {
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
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) { // getting track info
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Skip the download when the URL matches the last bad page.
                    if (!isNewHtml(item.uri)) {
                        showTrackInfoDialog(item, StreamMetadata.empty());
                        return;
                    }
                    pendingItem = item;
                    DownloadCallback callback = new DownloadCallback(this, item);
                    StreamInfoTask htmlTask = new StreamInfoTask(callback);
                    infoTask = htmlTask;
                    htmlTask.execute(new String[]{item.uri});
                } else {
                    pendingItem = item;
                    Audio293029TrackInfoListener listener = new Audio293029TrackInfoListener(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            AssetFileDescriptor descriptor;
                            AssetManager assets = getAssets();

                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder)) {
                                // Assets are opened relative to the playlist folder. Example:
                                // folder music and URI a.mp3 give music/a.mp3, while an empty
                                // folder leaves a.mp3.
                                fileName = folder + "/" + fileName;
                            }

                            descriptor = assets.openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null)
                                handler.post(new TrackInfoFallback(this, item));
                        }
                    } else {
                        FileInfoTask downloadTask = new FileInfoTask(listener);
                        infoTask = downloadTask;
                        downloadTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without a pending item, an error handler is posted instead of starting a fetch.
                if (handler != null) handler.post(new TrackInfoErrorHandler(this));
            }
        }
    }

    /**
     * Each time the menu opens, the shuffle and repeat radio items are checked to match the stored
     * modes.
     */
    @Override // Activity
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle Mode
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu shuffleModeSubmenu = shuffleModeMenu.getSubMenu();
            if (shuffleModeSubmenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkItem = shuffleModeSubmenu.findItem(itemId);
                if (checkItem != null) checkItem.setChecked(true);
            }
        }

        // Repeat Mode
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatModeSubmenu = repeatModeMenu.getSubMenu();
            if (repeatModeSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    // Default is placed beside OFF, so any other mode checks the off item.
                    default:
                    case OFF:
                        break;
                }
                MenuItem checkItem = repeatModeSubmenu.findItem(itemId);
                if (checkItem != null) checkItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the tone types set by setToneWithPermission. On a grant, the code
     * is mapped to a RingtoneManager type and applied to pendingTrackIndex. The pending values are
     * cleared afterwards for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Check result and do actual requested task if permission has been granted.
        switch (requestCode) {
            case 1: // ringtone request
            case 2: // notification request
            case 3: // alarm request
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted.
                    int toneType;
                    switch (requestCode) {
                        // Default sits before case 1, so an unknown code would map to the ringtone
                        // type.
                        default:
                        case 1:
                            toneType = RingtoneManager.TYPE_RINGTONE;
                            break;
                        case 2:
                            toneType = RingtoneManager.TYPE_NOTIFICATION;
                            break;
                        case 3:
                            toneType = RingtoneManager.TYPE_ALARM;
                            break;
                    }
                    setRingtoneOfType(pendingTrackIndex, toneType);

                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset pending values.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When the activity returns from the background with an expandable list, it follows the
     * manager's last status: EXPANDED expands again and SAVED loads the file with a one-day
     * maximum age. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio293029_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L; // one day
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override // Activity
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is being recreated for a configuration change; onPause clears it.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match those read in onCreate. pendingItem is stored only when
     * non-null, and the dialog's scroll offset only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save the user's current state
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service with a START intent unless it is already bound or binding, binds
     * the cache service, and registers three receivers. Each receiver field being null means it is
     * not registered, which prevents double registration. bindSeekBar runs at once, and
     * onServiceConnected runs it again if the service was not yet connected.
     */
    @Override // Activity
    protected void onStart() {
        super.onStart();

        // Start the audio service if none running and bind it.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.rendario.tyjfjy.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.rendario.tyjfjy.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes the result of bindService, so a bind that fails is tried again on
            // the next onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Register receiver to handle changing state of audio service.
        if (audioServiceReceiver == null) {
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

        // Register ringtone receiver.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rendario.tyjfjy.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.rendario.tyjfjy.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register receiver to receive playlist manager broadcasts.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rendario.tyjfjy.Audio293029.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.rendario.tyjfjy.Audio293029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.rendario.tyjfjy.Audio293029.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.rendario.tyjfjy.Audio293029.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.rendario.tyjfjy.Audio293029.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        bindSeekBar();
    }

    /**
     * Undoes onStart in reverse. It stops the blink and shows the time, saves an expandable
     * playlist unless the manager is already saving or expanding it, cancels the sync task,
     * unbinds both services, unregisters the receivers, drops cached views and collapses the
     * refresh spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The blinker is stopped here and started again by onServiceConnected after the next bind.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Save the expandable playlist unless the manager is already saving it.
        if (playlistExpandable && !Audio293029_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop cache task in background thread if running.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbind audio service if bound.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister receivers.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling these makes the next bindSeekBar look the views up again and rewrite the title.
        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int defaultTextColor, int swatchColor) {
        // -1 means no text color, so the controls' background stays as it is. The swatch color
        // still goes to applyTheme, where -1 derives the tint from the theme.
        if (defaultTextColor != -1) {
            this.toolbarColor = defaultTextColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(swatchColor);
    }

    @Override // Activity
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handle a ringtone-set broadcast.
            String action = intent.getAction();

            if ("com.rendario.tyjfjy.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.rendario.tyjfjy.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Loaded and expanded broadcasts replace the playlist with the manager's copy, reapply the
     * stored modes, sync it to the service and redraw the list and indicators. A not-loaded
     * broadcast falls back to expanding from resources. An expanding error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.rendario.tyjfjy.Audio293029.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the list is replaced. It is true when the service has no list
                // or holds the set being replaced, and only then does the service get the new list
                // below.
                boolean playlistInUse = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistCopy = Audio293029_PlaylistManager.getCurrentPlaylist();
                if (playlistCopy != null) {
                    playlist = playlistCopy;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    if (playlistInUse) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0; // begin with current index
                    }

                    bindSeekBar();
                    // A service paused on this list starts the blinking time display again after a
                    // reload.
                    if ((audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)) {
                        if (blinker != null) blinker.start();
                    }
                }
            }
            else if ("com.rendario.tyjfjy.Audio293029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.rendario.tyjfjy.Audio293029.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistInUse = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistCopy = Audio293029_PlaylistManager.getCurrentPlaylist();
                if (playlistCopy != null) {
                    playlist = playlistCopy;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistInUse) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0; // begin with current index
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshProgress();
            } else if ("com.rendario.tyjfjy.Audio293029.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.rendario.tyjfjy.Audio293029.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.rendario.tyjfjy.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // valueOf takes the status name sent by the manager. Only an expanding error
                    // has a visible effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch(status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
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
     * Follows the playback service's broadcasts, ignoring all of them unless the service holds
     * this playlist. State changes update the bar, time, buttons, blink and title and then redraw
     * the rows. Position changes move the bar, text changes set the title, and errors show their
     * message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlayingPlaylist()) {
                return; // broadcast is not for this playlist
            }

            if ("com.rendario.tyjfjy.broadcast.STATE_CHANGED".equals(action)) {
                // Handle a playback state change broadcast.
                String state = intent.getStringExtra("com.rendario.tyjfjy.extra.STATE");
                int type = intent.getIntExtra("com.rendario.tyjfjy.extra.PLAYER_TYPE", 0); // type is ignored
                AudioService.PlayerState playbackState = AudioService.PlayerState.valueOf(state);
                RecyclerView.Adapter adapter;
                switch (playbackState) {
                    // Stopped resets the bar and time, shows play, stops blinking and clears any
                    // real title. A title already showing no_track is kept.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle(""); // clear title text
                        }
                        break;
                    case Playing:
                        // bindSeekBar sets max, position, times and the title when needed, and
                        // restarts the progress loop.
                        bindSeekBar(); // updates everything
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and starts the blinking time display.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Preparing shows the upcoming track's text, shows pause, and resets the bar
                    // and time to zero.
                    case Preparing:
                        if (Audio293029.this.audioService != null) {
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
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.rendario.tyjfjy.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED is ignored while the seek bar is not looked up, for example
                // after onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.rendario.tyjfjy.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.rendario.tyjfjy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.rendario.tyjfjy.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A real text is blanked while the service is
                // stopped and a real title is already showing. Example: stopped with title Song
                // shown, an incoming text gives an empty title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlayerState state = audioService.getState();
                        if (state == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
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

    /**
     * Runs in the background to reconcile cache entries with the playlist. A cached entry keeps
     * its saved flag only when autoDelete is on and the file exists at the service's path. Queued
     * downloads start when downloading is allowed. PLAYING or STREAMING marks move to STOPPED on
     * rows that are not current. The current row is marked while the service holds this list. The
     * result says whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it.
         */
        Audio293029 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.cacheService != null) {
                boolean autoDelete = NetworkUtils.isCachingAllowed();
                boolean autoDownload = NetworkUtils.isDownloadingAllowed();
                if (activity.audioService != null) {
                    boolean playlistAudible = playlist.isSameAs(activity.audioService.getPlaylist());
                    // current is used only together with playlistAudible, so its value while
                    // another list is held never decides anything.
                    AudioItem currentItem = playlistAudible ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop also checks for cancellation, so onStop's cancel ends the walk
                    // early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) continue;
                        String url = item.uri;
                        boolean current = item.matches(currentItem);

                        // Only URLs already known to the cache service are checked. Other rows
                        // skip straight to the current-row marking.
                        if (activity.cacheService.contains(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            boolean available = false;
                            if (cacheItem.cached) {
                                // cancel the entry when its cached file is missing
                                if (autoDelete && activity.cacheService != null && url != null && url.length() > 0) {
                                    String path = activity.cacheService.getPath(url);
                                    File file = new File(path);
                                    available = file.exists();
                                }
                                if (!available) {
                                    activity.cacheService.setSaved(url, false);
                                    changed = true;
                                }
                            }
                            if (autoDownload) {
                                // start queued downloads
                                if (cacheItem.state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri, false, false);
                                    }
                                }
                            }
                            // clear selected item if no longer current
                            if (cacheItem.state == CacheItem.CacheState.PLAYING
                                    || cacheItem.state == CacheItem.CacheState.STREAMING) {
                                if (!playlistAudible || !current) {
                                    activity.cacheService.setState(item.uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // mark the current item while the service player is audible
                        if (playlistAudible && current) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                            } else {
                                // When neither playing nor paused, the row keeps its state and
                                // changed is not set.
                                continue; // neither playing nor paused
                            }
                            changed = true;
                        }
                    }
                } else {
                    // Without a connected playback service, only the saved flags of cached entries
                    // are checked.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        boolean available = false;
                        AudioItem item = playlist.getItem(i);
                        if (item == null) continue;
                        String url = item.uri;
                        if (activity.cacheService.contains(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.cached) {
                                // cancel the entry when its cached file is missing
                                if (autoDelete && activity.cacheService != null && url != null && url.length() > 0) {
                                    String path = activity.cacheService.getPath(url);
                                    File file = new File(path);
                                    available = file.exists();
                                }
                                if (!available) {
                                    activity.cacheService.setSaved(url, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task never redraws. Otherwise the rows are redrawn only when some entry
            // changed.
            if (!isCancelled() && changed && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
