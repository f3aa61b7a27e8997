/*
 * Runs an audio playlist screen. It shows a playlist in a RecyclerView, passes play, pause, stop,
 * skip, shuffle and repeat choices to a bound AudioService through intents or direct calls, and
 * redraws its controls from the service's broadcasts. The playlist is either built at once from
 * resource arrays or loaded, expanded and saved as JSON by Audio293003_PlaylistManager, whose
 * results arrive as broadcasts to PlaylistManagerReceiver. A bound AudioCacheService handles
 * downloads and cached files, and CacheStatusTask brings each item's cache state in line with the
 * player in the background. onCreate builds the views and starts the playlist, onStart binds the
 * services and registers the receivers, and onStop releases them. Shuffle and repeat modes live in
 * shared preferences and are read back on each query, while track info is fetched by asynchronous
 * tasks into a managed dialog.
 */
package com.rendario.tyjfjy;

import android.Manifest.permission;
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

import com.rendario.tyjfjy.Playlist.RepeatMode;
import com.rendario.tyjfjy.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

//
// Main Android Activity class for Audio293003.
//
public class Audio293003 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Dialog ids for the managed-dialog calls: showDialog picks one, onCreateDialog builds it
     * once, and onPrepareDialog refills it on every show. The request code marks the return from
     * the system write-settings screen, which onActivityResult checks for.
     */
    private static final int DIALOG_SHOWING_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int REQUEST_WRITE_SETTINGS_REQUEST_CODE = 50;

    private static boolean playlistEnabled = true;

    /**
     * -1 means the label id has not been looked up yet. onCreate fills it from ColorUtils, and
     * both share paths use it for the fallback listening_to text when no track text can be built.
     */
    int appLabelId = -1;

    /**
     * toolbarColor holds the last swatch colour from onToolbarSwatchReady. defaultColor tints the
     * play, pause, previous and next buttons and the title and time texts, and accentColor tints
     * the shuffle and repeat indicators. Both start at the same value and are recomputed by
     * applyThemeColors, which onCreate calls before any swatch arrives.
     */
    private int toolbarColor;
    private int defaultColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * Inflated once, when the track info dialog is first created, and reused after that.
     * onPrepareDialog writes the info fields into it, and onSaveInstanceState reads its scroll
     * offset.
     */
    private View trackInfoView;
    private AudioLoadTask cacheClient;
    /**
     * Mirrors the text last passed to setTrackTitle, even when the title view is missing. This
     * lets it be saved and restored, and lets the receiver compare it against the no_track string.
     */
    private String statusText;
    /**
     * These flags gate the context menu entries and whether share appears on the toolbar.
     * onCreateContextMenu checks them when building the menu, and onContextItemSelected checks
     * them again before acting.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True from the moment showTrackInfo shows the info dialog until the dialog is closed with OK
     * or cancelled. It is saved with the instance state, and when set it makes onCreate send the
     * playlist load request with a maximum age of zero.
     */
    boolean showingTrackInfo;
    private Playlist playlist;

    /**
     * refreshItem is null until onCreateOptionsMenu runs, and stays null when the refresh item is
     * removed. needRefreshAction decides whether the refresh item is kept at all. progressStarted
     * records a refresh animation that was requested while refreshItem was null, so the menu can
     * start it once the item exists.
     */
    private MenuItem refreshItem;
    private boolean needRefreshAction;
    private boolean progressStarted;
    private boolean playlistExpandable;
    /**
     * serviceStarted is set as soon as a bind to the audio service is requested, while
     * serviceBound is set only once the connection arrives. onStop unbinds when either is set, so
     * a bind still in flight is released as well.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Flipped by the blinker runnable on each run. It decides whether that run shows or hides the
     * current time.
     */
    private boolean blinkOn = false;
    /**
     * cacheConnected takes bindService's return value and is set again on connection.
     * refreshPending asks the next service connection or list refresh to start the first track,
     * and each use clears it.
     */
    private boolean cacheConnected;
    private boolean refreshPending;

    /**
     * View references are looked up lazily with findViewById. onStop clears titleView and
     * progressBar so they are looked up afresh. A null titleView also tells updateSeekBar to take
     * the title from the service.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The two services are reached through the bound connections. The three receivers are created
     * and registered in onStart, then unregistered and nulled in onStop; a null receiver field is
     * what lets onStart register it again.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Static, so one ParentChecker instance serves every instance of this activity.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Each run flips the current time view between visible and invisible, so repeated runs by the
     * Blinker make the time blink while playback is paused. Start and stop calls come from the
     * audio connection, the broadcast receivers and onStop.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            // The view may not have been looked up yet, because setCurrentTime fetches it only on
            // first use.
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Created on the thread that builds the activity, so runnables posted to it run on the UI
     * thread. The track info paths use it to do their dialog work there.
     */
    private final Handler handler = new Handler();

    @SuppressWarnings("FieldCanBeLocal")
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // The binder must be a ServiceBinder; the service itself is read through its
            // serviceRef reference.
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            // If the service is already paused when the screen binds, the time display starts
            // blinking straight away.
            if(audioService.getState() == AudioService.PlayerState.Paused)
            {
                if(blinker != null)
                {
                    blinker.start();
                }
            }

            // Sync with the service's playlist.
            if (playlist != null && audioService != null)
            {
                Playlist temp = audioService.getPlaylist();

                // A service with no playlist, or an empty one, is given the list shown here with
                // auto-play off, so binding alone does not start playback.
                if (temp == null || temp.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // When the service already holds an equivalent list, this screen adopts the
                    // service's instance, so both share one current index and state. A different
                    // list in the service is left untouched and keeps playing.
                    if (playlist.isSameAs(temp))
                    {
                        // Service is already playing this playlist so sync with it.
                        //
                        playlist = temp;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(temp);
                        }
                    }
                }

                // A pending refresh plays the first track now that the service is available, then
                // clears the flag so this happens once.
                if(refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Both modes are read from the preferences, so the indicators match the last choice
            // the user made.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Only the bound flag is cleared here. onStop still unbinds while serviceStarted
            // remains set.
            serviceBound = false;
        }
    };

    @SuppressWarnings("FieldCanBeLocal")
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            ServiceBinder binder = (ServiceBinder)iBinder;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheConnected = true;

            cacheService.requestItem("Audio293003_cache.dat");
            CACHE_STATUS_TASK = new CacheStatusTask();
            CACHE_STATUS_TASK.activity = Audio293003.this;
            CACHE_STATUS_TASK.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Clearing cacheConnected lets the next onStart bind the cache service again.
            cacheConnected = false;
            cacheClient = null;
        }
    };

    /**
     * pendingItem is the track whose info is being fetched. It is saved as a parcelable, so a
     * recreated activity knows a fetch was under way. infoTask is the running fetch, cancelled
     * when the progress dialog is cancelled or the activity is destroyed.
     */
    AudioItem pendingItem;
    PendingTask infoTask;
    /**
     * One Toast is kept and only its text is replaced, so quick repeated mode changes update a
     * single message instead of queueing several.
     */
    private Toast toast = null;
    /**
     * -1 in either field means no request is pending. pendingRequestCode holds the sound kind (1
     * ringtone, 2 notification, 3 alarm) and pendingTrackType holds the playlist position. Both
     * are carried across the storage-permission and write-settings round trips.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackType = -1;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Volatile, so a write made on another thread is seen by the UI thread. isNewHtml compares a
     * stream uri with it: an equal uri skips the stream fetch and shows the info dialog without
     * stream details. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Filled by showTrackInfo and read by onPrepareDialog each time the info dialog is shown. They
     * are saved and restored so the dialog can be rebuilt after recreation. trackInfoScrollY is
     * the scroll offset of the dialog's scroll view.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The latest cache status task, started either by the cache connection or by refreshList.
     * onStop cancels it.
     */
    private Audio293003.CacheStatusTask CACHE_STATUS_TASK;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;
    /**
     * The display rotation at creation time, left at -1 when no default display is available.
     */
    private int pendingRotation = -1;

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio293003_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability is decided by the shared static ParentChecker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // resultCode is not consulted; the write-settings grant is read again from the system
        // instead. If it is now granted and both pending values are set, the saved kind and
        // position go back to setTrackAs. If it is not granted, both are reset to -1.
        if(requestCode == REQUEST_WRITE_SETTINGS_REQUEST_CODE)
        {
            if(canWriteSettings())
            {
                if(pendingRequestCode != -1 && pendingTrackType != -1)
                {
                    setTrackAs(pendingRequestCode, pendingTrackType);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @SuppressWarnings("NonConstantFieldWithUpperCaseName")
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            // Each control is recognised by its view id. Play, pause, stop, previous and next
            // reach the audio service as start intents built from the service's own action strings
            // and class.
            int id = view.getId();

            if(id == R.id.play)
            {
                if(audioService != null)
                {
                    // Play hands this screen's list to the service and starts at the list's
                    // current index, or at 0 when there is no list. 0 is also sent as the player
                    // type.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.rendario.tyjfjy.extra.TRACK_INDEX", startIndex);
                    intent.putExtra("com.rendario.tyjfjy.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if(id == R.id.pause)
            {
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if(id == R.id.stop)
                {
                    if(audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            else if(id == R.id.prev)
            {
                // When the service is playing this list, it moves to the previous track itself.
                // Otherwise only the local current index moves back and the rows are redrawn, so
                // the highlight changes without starting playback.
                if(isPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if(playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(id == R.id.next)
            {
                // Same split as previous. The service advances when it holds this list; otherwise
                // the local cursor advances with the MANUAL reason and the rows are redrawn.
                if(isPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if(playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(id == R.id.indicator_shuffle)
            {
                // Toggles the mode: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL, each with its own toast text.
                ShuffleMode mode = getShuffleMode();

                if (mode == ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(id == R.id.indicator_repeat)
            {
                RepeatMode mode = getRepeatMode();

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each
                // step.
                switch (mode)
                {
                    case OFF:
                    {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        // Each entry's group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
        // share) and its item id is the playlist position; onContextItemSelected decodes both.
        // Nothing is added for an invalid position.
        if(playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only when hasTelephony is true, and hasTelephony also answers
            // true when no TelephonyManager is available.
            if(ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Item ids are playlist positions and group ids are actions, as set in
        // onCreateContextMenu. -1 means the item is not a track action and goes to super.
        int position = item.getItemId();

        if(position != -1)
        {
            int groupId = item.getGroupId();

            // Groups 14 and 15 play, groups 16 to 18 act on the service's current track, and every
            // other group goes to the inner switch. Any case that breaks out still ends at the
            // final return true, so the item counts as handled even when nothing was done.
            switch (groupId)
            {
                case 14:
                case 15:
                    {
                        playTrack(position);
                        eventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }

                case 16:
                    {
                        // Pause
                        //
                        if(audioService != null && playlist != null)
                        {
                            boolean restartPlayback = false;

                            // Pause is sent only when the service holds this list and the chosen
                            // position is its current index. Any other position falls through to
                            // break.
                            if(playlist.isSameAs(audioService.getPlaylist()))
                            {
                                if(playlist.isCurrentIndex(position))
                                {
                                    restartPlayback = true;
                                }
                            }

                            if(restartPlayback)
                            {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);

                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                                return true;
                            }
                        }

                        break;
                    }

                case 17:
                    {
                        // Stop
                        //
                        if(audioService != null && playlist != null)
                        {
                            boolean restartPlayback = false;

                            // Stop follows the same rule as pause: the position must be the
                            // current track of the list the service holds.
                            if(playlist.isSameAs(audioService.getPlaylist()))
                            {
                                if(playlist.isCurrentIndex(position))
                                {
                                    restartPlayback = true;
                                }
                            }

                            if(restartPlayback)
                            {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);

                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                                return true;
                            }
                        }

                        break;
                    }

                case 18:
                    {
                        // Reset
                        //
                        if(audioService != null && playlist != null)
                        {
                            boolean updateAdapter = false;

                            // Reset rewinds a track. For the current track of the shared list, the
                            // player seeks to 0 and the cached progress for its uri is set to 0.
                            // For any other track, or a list the service does not hold, only the
                            // cached progress is reset, which needs the cache service. Rows are
                            // redrawn only when something changed.
                            if(playlist.isSameAs(audioService.getPlaylist()))
                            {
                                if(playlist.isCurrentIndex(position))
                                {
                                    updateAdapter = true;
                                    audioService.startPosition = 0;
                                    audioService.setAutoPlay(false);
                                    audioService.seekTo(0);

                                    if(cacheService != null)
                                    {
                                        cacheService.setProgress(playlist.getUri(position), 0);
                                    }
                                }
                                else
                                {
                                    if(cacheService != null)
                                    {
                                        cacheService.setProgress(playlist.getUri(position), 0);
                                        updateAdapter = true;
                                    }
                                }
                            }
                            else if(cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(position), 0);
                                updateAdapter = true;
                            }

                            if(updateAdapter)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if(adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }

                        break;
                    }

                default:
                    {
                        switch(groupId)
                        {
                            case 1:
                                {
                                    // Setting a system sound needs write-settings access first.
                                    // Without it, the kind and position are kept and the user goes
                                    // through the write-settings dialog, and onActivityResult
                                    // resumes the request afterwards.
                                    if (ringtoneEnabled)
                                    {
                                        if (canWriteSettings())
                                        {
                                            setTrackAs(1, position);
                                        }
                                        else
                                        {
                                            requestWriteSettingsPermission(1, position);
                                        }

                                        return true;
                                    }

                                    break;
                                }

                            case 2:
                                {
                                    if (notificationEnabled)
                                    {
                                        if (canWriteSettings())
                                        {
                                            setTrackAs(2, position);
                                        }
                                        else
                                        {
                                            requestWriteSettingsPermission(2, position);
                                        }

                                        return true;
                                    }

                                    break;
                                }

                            case 3:
                                {
                                    if (alarmEnabled)
                                    {
                                        if (canWriteSettings())
                                        {
                                            setTrackAs(3, position);
                                        }
                                        else
                                        {
                                            requestWriteSettingsPermission(3, position);
                                        }

                                        return true;
                                    }

                                    break;
                                }

                            case 4:
                                {
                                    if (shareEnabled)
                                    {
                                        Intent intent = null;

                                        // Share sends a plain-text ACTION_SEND intent carrying the
                                        // built now-playing text. A missing list or item only
                                        // shows a toast and falls through to break.
                                        if (playlist != null)
                                        {
                                            AudioItem item1 = playlist.getItem(position);

                                            if (item1 != null)
                                            {
                                                String message = buildNowPlayingText(item1);

                                                if (message.length() == 0)
                                                {
                                                    message = getString(R.string.listening_to, ColorUtils.getAppLabel(this, appLabelId));
                                                }

                                                intent = new Intent(Intent.ACTION_SEND);
                                                intent.setType("text/plain");
                                                intent.putExtra(Intent.EXTRA_TEXT, message);
                                            }
                                            else
                                            {
                                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                        else
                                        {
                                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                        }

                                        if (intent != null)
                                        {
                                            startActivity(intent);
                                            return true;
                                        }
                                    }

                                    break;
                                }

                            case 6:
                                {
                                    // Track info
                                    //
                                    if (playlist != null)
                                    {
                                        AudioItem item1 = playlist.getItem(position);

                                        if (item1 != null)
                                        {
                                            item1.type.isLiveStream();
                                            // The item is stored before showDialog so that
                                            // onPrepareDialog, which runs on every show, can pick
                                            // it up and start the fetch.
                                            pendingItem = item1;
                                            showDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    }

                                    break;
                                }

                            case 11:
                                {
                                    // Download and play
                                    //
                                    if(playlist != null)
                                    {
                                        AudioItem item1 = playlist.getItem(position);

                                        if(item1 != null)
                                        {
                                            // Download and play applies only to remote items that
                                            // are not live streams. With the cache service bound
                                            // the call is direct; otherwise a DOWNLOAD intent with
                                            // AUTOPLAY set to true starts the cache service with
                                            // the item's uri.
                                            if(item1.isRemote() && !item1.type.isLiveStream())
                                            {
                                                if(cacheService != null)
                                                {
                                                    cacheService.startDownload(item1.uri, false, true);
                                                }
                                                else
                                                {
                                                    Intent intent = new Intent("com.rendario.tyjfjy.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);

                                                    intent.putExtra("com.rendario.tyjfjy.extra.FROM_URI", item1.uri);
                                                    intent.putExtra("com.rendario.tyjfjy.extra.AUTOPLAY", true);
                                                    startService(intent);
                                                }

                                                eventName();
                                                getActivityTitleForAnalytics();
                                            }
                                        }
                                    }

                                    break;
                                }

                            case 12:
                                {
                                    // Download
                                    //
                                    if(playlist != null)
                                    {
                                        AudioItem item1 = playlist.getItem(position);

                                        if(item1 != null)
                                        {
                                            // Plain download works like download-and-play, but
                                            // with auto-play off, and it returns true straight
                                            // away.
                                            if(item1.isRemote() && !item1.type.isLiveStream())
                                            {
                                                if(cacheService != null)
                                                {
                                                    cacheService.startDownload(item1.uri, false, false);
                                                }
                                                else
                                                {
                                                    Intent intent = new Intent("com.rendario.tyjfjy.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);

                                                    intent.putExtra("com.rendario.tyjfjy.extra.FROM_URI", item1.uri);
                                                    intent.putExtra("com.rendario.tyjfjy.extra.AUTOPLAY", false);
                                                    startService(intent);
                                                }

                                                return true;
                                            }
                                        }
                                    }

                                    break;
                                }

                            case 13:
                                {
                                    // Cancel download
                                    //
                                    if(playlist != null && cacheService != null)
                                    {
                                        // Cancelling needs the bound cache service. There is no
                                        // intent fallback, so without a binding it falls through.
                                        AudioItem item1 = playlist.getItem(position);

                                        if(item1 != null)
                                        {
                                            cacheService.cancelDownload(item1.uri);
                                            return true;
                                        }
                                    }

                                    break;
                                }

                            case 19:
                                {
                                    // Delete cached file
                                    //
                                    if(playlist != null)
                                    {
                                        // Deleting the cached copy goes straight to the bound
                                        // cache service, or through a DELETE intent when it is not
                                        // bound.
                                        AudioItem item1 = playlist.getItem(position);

                                        if(item1 != null)
                                        {
                                            if(cacheService != null)
                                            {
                                                cacheService.deleteItem(item1.uri);
                                            }
                                            else
                                            {
                                                Intent intent = new Intent("com.rendario.tyjfjy.AudioCache.action.DELETE",
                                                    null, getApplicationContext(), AudioCacheService.class);

                                                intent.putExtra("com.rendario.tyjfjy.extra.FROM_URI", item1.uri);
                                                startService(intent);
                                            }

                                            return true;
                                        }
                                    }

                                    break;
                                }

                            default:
                                {
                                    // Groups this screen does not know are left to the base class.
                                    return super.onContextItemSelected(item);
                                }
                        }
                    }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Setup runs in this order: base class and toolbar title, control bar inflation and click
        // wiring, the list view, restored state, the playlist itself, then volume stream, ad,
        // rotation and colours. The playlist step needs recyclerView, and applyThemeColors needs
        // the inflated controls.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio293003_activity_title);

        // Inflate the music controls.
        //
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        // The control bar is a ViewStub filled with the music_controls layout. With View.NO_ID,
        // the inflated root keeps its own layout id instead of taking one from the stub.
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if(inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not yet cached; updatePlayButtons uses the same lookup.
        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);

        if(imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.next);

        if(imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if(imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if(imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        // recyclerView is used without a null check here and in later methods, so the layout must
        // contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(appLabelId == -1)
        {
            appLabelId = ColorUtils.getAppLabelId(this);
        }

        // gettingTrackInfo ends up true when the saved state was showing the info dialog or still
        // held a pending item. Below, it selects the age limit for the playlist load.
        boolean gettingTrackInfo = false;

        if(savedInstanceState != null)
        {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // These key names must match the ones written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if(pendingItem != null)
            {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if(statusText != null)
            {
                // A restored title is shown at once instead of waiting for the service.
                setTrackTitle(statusText);
            }

            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        // While the playlist manager is still loading, a fresh start only works out whether the
        // list is expandable and whether refresh belongs in the menu; a recreated activity keeps
        // its restored values. During an expansion the refresh animation is requested. The menu is
        // not built yet, so the animation is deferred through progressStarted.
        if(Audio293003_PlaylistManager.isLoading(this))
        {
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio293003_track_types, R.array.Audio293003_track_files);
                needRefreshAction = playlistExpandable;
            }

            if(Audio293003_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio293003_track_types, R.array.Audio293003_track_files);

            if(playlistExpandable)
            {
                needRefreshAction = true;
                // The LOAD request carries a maximum age of 24*60*60*1000 = 86,400,000 ms
                // normally, and 0 when an info dialog is being restored. The outcome arrives later
                // as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
                long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? (24*60*60)*1000L : 0L;
                loadPlaylist(maxAge);
            }
            else
            {
                // A list that cannot be expanded is built synchronously from the resource arrays,
                // with the stored shuffle and repeat modes and this class name as owner. It is
                // bound to the list view straight away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio293003/playlist_775145_703316_293003";
                Playlist.PlaylistExpander configured = expander.fromResources(this,
                    R.array.Audio293003_track_files,
                    R.array.Audio293003_track_titles,
                    R.array.Audio293003_track_descriptions,
                    R.array.Audio293003_track_types);
                configured.loadMode = Playlist.LoadMode.AUTOMATIC;
                configured.shuffleMode = getShuffleMode();
                configured.repeatMode = getRepeatMode();
                configured.ownerClassName = getClass().getName();
                playlist = configured.build();
                refreshList();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if(display != null)
        {
            pendingRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's colours; onToolbarSwatchReady reapplies them with a
        // swatch colour once one exists.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        // Managed dialogs are built once per id and cached by the activity until removeDialog is
        // called; onPrepareDialog then runs before every show.
        switch(id)
        {
            case DIALOG_GETTING_TRACK_INFO:
                {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);

                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Cancelling the progress dialog stops the fetch and removes the
                            // dialog. The next showDialog then builds a fresh dialog, and
                            // onPrepareDialog starts a new fetch. With no task running, the cancel
                            // does nothing more.
                            if(infoTask != null)
                            {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingItem = null;
                                Audio293003.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });

                    return dialog;
                }

            case DIALOG_SHOWING_TRACK_INFO:
                {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach
                    // the dialog's views.
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                    android.support.v7.app.AlertDialog.Builder banner = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both ways of closing clear showingTrackInfo, so the dialog is
                                // not restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });

                    return banner.create();
                }
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled, the share item is forced onto the toolbar with the share icon;
        // otherwise it is removed from the menu.
        if(shareMenuEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if(shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set. Its reference is stored for
        // the animation helpers, and an animation requested before the menu existed starts now.
        if(needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if(progressStarted)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The running info fetch is cancelled and the item and service references are dropped as
        // the activity goes away.
        if(infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // goto_current_track only shows the no_current_track toast.
            case R.id.goto_current_track:
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                    break;
                }

            case R.id.stop:
                {
                    if(audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }

                    handled = true;
                    break;
                }

            case R.id.refresh:
                {
                    // Refresh stores the scroll position and player state first, then rebuilds the
                    // list through the playlist manager.
                    savePlaybackState();
                    expandPlaylist();
                    eventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }

            case R.id.shuffle_mode_off:
                {
                    // These two shuffle items leave handled false, so the item is also passed on
                    // to the base class.
                    setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                    break;
                }

            case R.id.shuffle_mode_on:
                {
                    setShuffleMode(ShuffleMode.SHUFFLE, null);
                    break;
                }

            case R.id.repeat_mode_off:
                {
                    // Repeat mode changes from the menu need a list, and they pass no toast text.
                    if(playlist != null)
                    {
                        setRepeatMode(RepeatMode.OFF, null);
                        handled = true;
                    }
                    break;
                }

            case R.id.repeat_mode_single:
                {
                    if(playlist != null)
                    {
                        setRepeatMode(RepeatMode.ONE_TRACK, null);
                        handled = true;
                    }
                    break;
                }

            case R.id.repeat_mode_all:
                {
                    if(playlist != null)
                    {
                        setRepeatMode(RepeatMode.ALL_TRACKS, null);
                        handled = true;
                    }
                    break;
                }

            case R.id.share:
                {
                    String message = "";

                    // When the service has a prepared track, its now-playing text is used unless
                    // it is empty or equals the no_track placeholder, and a remote current item
                    // adds a space and its uri. Without a prepared track, the local current item's
                    // text is built instead. If the message is still empty, the app label fills
                    // the listening_to text.
                    if(audioService != null && audioService.isPrepared())
                    {
                        String title = audioService.getNowPlayingText();

                        if(title != null && title.length() > 0)
                        {
                            if(!title.equals(getString(R.string.no_track)))
                            {
                                message = getString(R.string.listening_to, title);
                            }
                        }
                        AudioItem item1 = audioService.getCurrentItem();

                        if(item1 != null)
                        {
                            if (item1.isRemote())
                            {
                                if (message.length() > 0)
                                {
                                    message += " ";
                                }

                                message += item1.uri;
                            }
                        }
                    }
                    else if(playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        message = buildNowPlayingText(playlist.getCurrentItem());
                    }

                    if(message.length() == 0)
                    {
                        message = getString(R.string.listening_to, ColorUtils.getAppLabel(this, appLabelId));
                    }

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, message);
                    startActivity(intent);

                    handled = true;
                    break;
                }
        }
        // For items not handled here, the base class's answer is returned.
        if(!handled)
        {
            if(super.onOptionsItemSelected(item))
            {
                return true;
            }
            else
            {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The radio items are checked from the stored modes each time the menu is about to show.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if(menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();

            if(subMenu != null)
            {
                int id = getShuffleMode() == ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on;

                MenuItem radioItem = subMenu.findItem(id);

                if(radioItem != null)
                {
                    radioItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if(menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();

            if(subMenu != null)
            {
                int id = R.id.repeat_mode_off;
                RepeatMode mode = getRepeatMode();

                switch (mode)
                {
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

                MenuItem radioItem = subMenu.findItem(id);

                if(radioItem != null)
                {
                    radioItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @SuppressWarnings("NonConstantFieldWithUpperCaseName")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            // Request codes 1, 2 and 3 are the sound kinds that setTrackAs passes to
            // requestPermissions. On a grant, the playlist position in pendingTrackType is set as
            // the matching system sound. A denial does nothing more.
            case 1:
                {
                    if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setTrackAsSound(pendingTrackType, RingtoneManager.TYPE_RINGTONE);
                    }

                    break;
                }

            case 2:
                {
                    if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setTrackAsSound(pendingTrackType, RingtoneManager.TYPE_NOTIFICATION);
                    }

                    break;
                }

            case 3:
                {
                    if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setTrackAsSound(pendingTrackType, RingtoneManager.TYPE_ALARM);
                    }

                    break;
                }

            default:
                {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
                }
        }

        // Pending values are cleared after every result, including codes handled by the base
        // class.
        pendingRequestCode = -1;
        pendingTrackType = -1;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Each pause stores the list position and player state, and clears retainingConfig.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Runs before every show of a managed dialog. The info dialog gets the title, or
        // track_has_no_title when it is empty. Artist, album, year, stream details and description
        // each show their heading, line and text only when the value is non-empty; GONE removes an
        // empty section from the layout.
        if(id == DIALOG_SHOWING_TRACK_INFO)
        {
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if(textView != null)
                {
                    String message = (trackInfoTitle != null && trackInfoTitle.length() > 0)?
                        trackInfoTitle :
                        getString(R.string.track_has_no_title);

                    textView.setText(message);
                }

                View horizontalLine = trackInfoView.findViewById(R.id.artist_heading);
                View verticalLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(horizontalLine != null)
                    {
                        horizontalLine.setVisibility(View.VISIBLE);
                    }

                    if(verticalLine != null)
                    {
                        verticalLine.setVisibility(View.VISIBLE);
                    }

                    if(textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(horizontalLine != null)
                    {
                        horizontalLine.setVisibility(View.GONE);
                    }

                    if(verticalLine != null)
                    {
                        verticalLine.setVisibility(View.GONE);
                    }

                    if(textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                horizontalLine = trackInfoView.findViewById(R.id.album_heading);
                verticalLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(horizontalLine != null)
                    {
                        horizontalLine.setVisibility(View.VISIBLE);
                    }

                    if(verticalLine != null)
                    {
                        verticalLine.setVisibility(View.VISIBLE);
                    }

                    if(textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(horizontalLine != null)
                    {
                        horizontalLine.setVisibility(View.GONE);
                    }

                    if(verticalLine != null)
                    {
                        verticalLine.setVisibility(View.GONE);
                    }

                    if(textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                horizontalLine = trackInfoView.findViewById(R.id.year_heading);
                verticalLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(horizontalLine != null)
                    {
                        horizontalLine.setVisibility(View.VISIBLE);
                    }

                    if(verticalLine != null)
                    {
                        verticalLine.setVisibility(View.VISIBLE);
                    }

                    if(textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(horizontalLine != null)
                    {
                        horizontalLine.setVisibility(View.GONE);
                    }

                    if(verticalLine != null)
                    {
                        verticalLine.setVisibility(View.GONE);
                    }

                    if(textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                horizontalLine = trackInfoView.findViewById(R.id.shoutcast_heading);
                verticalLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(horizontalLine != null)
                    {
                        horizontalLine.setVisibility(View.VISIBLE);
                    }

                    if(verticalLine != null)
                    {
                        verticalLine.setVisibility(View.VISIBLE);
                    }

                    if(textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(horizontalLine != null)
                    {
                        horizontalLine.setVisibility(View.GONE);
                    }

                    if(verticalLine != null)
                    {
                        verticalLine.setVisibility(View.GONE);
                    }

                    if(textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                horizontalLine = trackInfoView.findViewById(R.id.description_heading);
                verticalLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(horizontalLine != null)
                    {
                        horizontalLine.setVisibility(View.VISIBLE);
                    }

                    if(verticalLine != null)
                    {
                        verticalLine.setVisibility(View.VISIBLE);
                    }

                    if(textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll restore is posted so it runs after the dialog has been laid
                        // out, when the content height is known.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if(scrollView != null)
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
                    if(horizontalLine != null)
                    {
                        horizontalLine.setVisibility(View.GONE);
                    }

                    if(verticalLine != null)
                    {
                        verticalLine.setVisibility(View.GONE);
                    }

                    if(textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if(id == DIALOG_GETTING_TRACK_INFO)
        {
            final AudioItem item = pendingItem;

            // How the fetch runs depends on the item. Live streams query stream info unless their
            // uri equals lastBadHtml. Assets are opened through the asset manager. Anything else
            // is read as a file from its uri. Each path reports back through showTrackInfo or a
            // posted task.
            if(item != null)
            {
                if(item.type.isLiveStream())
                {
                    if(isNewHtml(item.uri))
                    {
                        pendingItem = item;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio293003BadHtmlListener(this, item));
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { item.uri });
                    }
                    else
                    {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else
                {
                    pendingItem = item;

                    Audio293003TrackInfoCallback callback = new Audio293003TrackInfoCallback(this, item);

                    if (item.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        infoTask = assetInfoTask;

                        try
                        {
                            String assetPath = item.uri;
                            // An asset uri is relative to the playlist folder when one is set:
                            // folder f and uri x.mp3 give f/x.mp3.
                            String playlistPath = playlist != null ? playlist.folder : null;

                            if(playlistPath != null && !"".equals(playlistPath))
                            {
                                assetPath = playlistPath + "/" + assetPath;
                            }

                            // openFd throws IOException for a missing asset or one stored
                            // compressed. That path clears the task and shows the title and
                            // description only.
                            AssetFileDescriptor assetFd = getAssets().openFd(assetPath);
                            assetInfoTask.execute(new AssetFileDescriptor[] { assetFd });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new Audio293003ShowInfoTask(this, item));
                            }
                        }
                    }
                    else
                    {
                        FileInfoTask fileInfoTask = new FileInfoTask(callback);
                        infoTask = fileInfoTask;
                        fileInfoTask.execute(new String[] { item.uri });
                    }
                }
            }
            else
            {
                // A prepare with no pending item, as after a restore without one, posts the info
                // error task instead.
                if (handler != null)
                {
                    handler.post(new Audio293003InfoErrorTask(this));
                }
            }
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists react to a restart. An EXPANDED status re-expands from the
        // resources, SAVED loads the saved file with a maximum age of 86,400,000 ms, and any other
        // status changes nothing.
        if(playlistExpandable)
        {
            AdHelper.reset();

            PlaylistStatus status = Audio293003_PlaylistManager.readStatus(this);

            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED)
            {
                loadPlaylist((24 * 60 * 60) * 1000L);
            }
        }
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
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change; onPause resets the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is written only when present, so its absence on restore means no fetch
        // was running.
        if(pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll offset is read only while the info dialog is showing. Otherwise the key
        // is not written, and onCreate reads 0.
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is re-read on each start, so a changed preference takes effect when the
        // user returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound with BIND_AUTO_CREATE, which creates it if needed.
        // serviceStarted is set before the connection arrives, so a second onStart in that window
        // does not bind twice.
        if(!serviceBound && !serviceStarted)
        {
            serviceStarted = true;
            Intent intent = new Intent("com.rendario.tyjfjy.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.rendario.tyjfjy.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if(!cacheConnected)
        {
            // cacheConnected takes bindService's result, which is true when the bind was accepted,
            // so onStop unbinds only an accepted bind.
            cacheConnected = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so each registration is matched by exactly one unregistration.
        if(audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.rendario.tyjfjy.broadcast.STATE_CHANGED");
            filter.addAction("com.rendario.tyjfjy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.rendario.tyjfjy.broadcast.POSITION_CHANGED");
            filter.addAction("com.rendario.tyjfjy.broadcast.TRACK_CHANGED");
            filter.addAction("com.rendario.tyjfjy.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if(audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.rendario.tyjfjy.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.rendario.tyjfjy.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if(ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if(playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.rendario.tyjfjy.Audio293003.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.rendario.tyjfjy.Audio293003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.rendario.tyjfjy.Audio293003.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.rendario.tyjfjy.Audio293003.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.rendario.tyjfjy.Audio293003.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if(playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the service connects this disables the seek bar; onServiceConnected calls it
        // again once the service is there.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The blinker is stopped here and started again by onServiceConnected after the next bind.
        if(blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // An expandable list is written back on stop, unless the manager is already saving.
        if(playlistExpandable)
        {
            if(!Audio293003_PlaylistManager.isSaving(this))
            {
                savePlaylist();
            }
        }

        if(CACHE_STATUS_TASK != null)
        {
            CACHE_STATUS_TASK.cancel(true);
            CACHE_STATUS_TASK = null;
        }

        // Unbinding when only serviceStarted is set also releases a bind whose connection never
        // arrived. Both flags are reset so onStart binds again.
        if(serviceBound || serviceStarted)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if(cacheConnected)
        {
            unbindService(cacheConnection);
            cacheConnected = false;
        }

        if(audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so they are looked up again next time. A null titleView also makes updateSeekBar
        // take the title from the service.
        titleView = null;
        progressBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int swatchAccentColor)
    {
        // A colour of -1 means no swatch colour, and the control bar keeps its background. In both
        // cases the theme colours are reapplied with the swatch accent; when that accent is -1
        // too, the toolbar theme colours are used.
        if(color != -1)
        {
            toolbarColor = color;

            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);

            if(linearLayout != null)
            {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(swatchAccentColor);
    }

    /**
     * Empty override, so the base class's onUserLeaveHint is not called.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Receives state, position and title updates from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @SuppressWarnings("NonConstantFieldWithUpperCaseName")
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts are ignored unless the service holds the list shown here, so updates
            // about any other list leave this screen untouched.
            String action = intent.getAction();

            if(!isPlaylistPlaying())
            {
                return;
            }

            if("com.rendario.tyjfjy.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra must name an AudioService.PlayerState constant. valueOf throws
                // for any other string, null included.
                String state = intent.getStringExtra("com.rendario.tyjfjy.extra.STATE");
                intent.getIntExtra("com.rendario.tyjfjy.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);

                switch (playerState)
                {
                    // Preparing shows the service's title and the pause button, stops the
                    // blinking, and resets the bar and time to zero before the new track starts.
                    case Preparing:
                    {
                        if(audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);

                        if(blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if(progressBar != null)
                        {
                            progressBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    }

                    case Stopped:
                    {
                        // Stopped resets the bar and time, shows play, stops the blinking, and
                        // clears the title unless it already shows the no_track placeholder.
                        if(progressBar == null)
                        {
                            progressBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if(progressBar != null)
                        {
                            progressBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayButtons(false);

                        if(blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                    }

                    case Playing:
                    {
                        // Playing calls updateSeekBar, which reloads duration and position and
                        // schedules the one-second updater again.
                        updateSeekBar();
                        updatePlayButtons(true);

                        if(blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }

                    case Paused:
                    {
                        // Paused shows the play button and starts the time blinking.
                        updatePlayButtons(false);

                        if(blinker != null)
                        {
                            blinker.start();
                        }

                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                // Rows are redrawn after every state change so they reflect the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.rendario.tyjfjy.broadcast.POSITION_CHANGED".equals(action))
            {
                if(progressBar != null)
                {
                    // The bar and the time text follow the SEEK_POSITION extra, which is 0 when
                    // missing.
                    int position = intent.getIntExtra("com.rendario.tyjfjy.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    String seekPosition = TimeFormatter.format(position);
                    setCurrentTime(seekPosition);
                }
            }
            else if("com.rendario.tyjfjy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.rendario.tyjfjy.extra.NOW_PLAYING_TEXT");

                // Empty or missing text shows the no_track placeholder. Real text that arrives
                // while the service is stopped and a title is showing is replaced by an empty
                // string.
                if(nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else
                {
                    if(audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        // Stopped with a track title showing, so clear it.
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            }
            else if("com.rendario.tyjfjy.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if("com.rendario.tyjfjy.broadcast.ERROR".equals(action))
            {
                // An error message replaces the track title; when there is no message, the title
                // stays.
                String errorMessage = intent.getStringExtra("com.rendario.tyjfjy.extra.ERROR_MESSAGE");

                if(errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives broadcasts from the ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @SuppressWarnings("NonConstantFieldWithUpperCaseName")
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.rendario.tyjfjy.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.rendario.tyjfjy.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receives and processes broadcasts from PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @SuppressWarnings("NonConstantFieldWithUpperCaseName")
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.rendario.tyjfjy.Audio293003.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // serviceIsPlaying is worked out against the list shown before the swap. It is
                // true when the service has no list or holds an equivalent one, and in those cases
                // the service is handed the loaded list.
                boolean serviceIsPlaying = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // Use the loaded playlist, copy the playlist settings,
                // and sync with the service playlist, if possible.
                //
                Playlist loadedPlaylist = Audio293003_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null)
                {
                    // The loaded list takes the stored modes, since those are the modes the
                    // indicators and menus show.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saved back at once, so the file holds the list with the current modes.
                    savePlaylist();

                    if(serviceIsPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // If the service is paused on this list, the time starts blinking again.
                    if(audioService != null && isPlaylistPlaying())
                    {
                        AudioService.PlayerState state = audioService.getState();

                        if (state == AudioService.PlayerState.Paused)
                        {
                            if(blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if("com.rendario.tyjfjy.Audio293003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be loaded, so the list is rebuilt from the resources.
                expandPlaylist();
            }
            else if("com.rendario.tyjfjy.Audio293003.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like a load, except that the list is not saved here (the expand request
                // already asked the manager to save afterwards) and the refresh animation ends.
                boolean serviceIsPlaying = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio293003_PlaylistManager.getLoadedPlaylist();

                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if(serviceIsPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if("com.rendario.tyjfjy.Audio293003.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if("com.rendario.tyjfjy.Audio293003.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra names a PlaylistStatus, and valueOf throws for any other name.
                // Only an expanding error is acted on here, by ending the refresh animation.
                String status = intent.getStringExtra("com.rendario.tyjfjy.PlaylistManager.extra.STATUS");

                if(status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch(playlistStatus)
                    {
                        case ERROR_LOADING:
                            {
                                break;
                            }

                        case ERROR_SAVING:
                            {
                                break;
                            }

                        case ERROR_EXPANDING:
                            {
                                stopRefreshAnimation();
                                break;
                            }

                    }
                }
            }
        }
    }

    /**
     * Receives broadcasts from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Brings the cache state of each playlist item in line with the player and the files on disk.
     */
    final class CacheStatusTask extends AsyncTask
    {
        /**
         * activity must be set before execute. doInBackground reads the activity's playlist and
         * services from a worker thread, and onPostExecute redraws the rows on the UI thread.
         */
        Audio293003 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // The playlist is read once, so a swap during the run does not change which list is
            // walked.
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if(playlist != null && activity.cacheService != null)
            {
                // cacheAvailable and autoDownload come from NetworkUtils and apply to every item
                // in this run.
                boolean cacheAvailable = NetworkUtils.isCachingAllowed();
                boolean autoDownload = NetworkUtils.isDownloadingAllowed();

                if(activity.audioService != null)
                {
                    boolean inSync = playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another list, the current item is AudioItem.empty().
                    // isCurrent is only used together with inSync, so in that case it never
                    // selects the current-item branch.
                    AudioItem currentItem = inSync ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();

                    // The loop checks isCancelled on every pass, so the cancel in onStop ends it
                    // between items.
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);

                        if(item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);

                            if(activity.cacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // A cached flag is cleared when caching is not allowed or the
                                // cached file is no longer on disk.
                                if(cacheItem.cached && !(cacheAvailable && activity.isCachedFileAvailable(uri)))
                                {
                                    activity.cacheService.setSaved(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // A queued remote, non-live item starts downloading when downloads
                                // are allowed.
                                if(autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if(item.isRemote() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.startDownload(item.uri, false, false);
                                    }
                                }
                                else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!inSync || !isCurrent))
                                {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track mirrors the player: STREAMING or PLAYING while
                            // playing, PAUSED while paused. Any other player state leaves its
                            // cache state as it is.
                            if(inSync && isCurrent)
                            {
                                AudioCacheService service;
                                CacheItem.CacheState newState;

                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                    {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if(!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }

                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                service.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service, only stale cached flags are corrected.
                    int count = playlist.size();

                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);

                        if(item != null)
                        {
                            String uri = item.uri;

                            if(activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).cached
                                && !(cacheAvailable && activity.isCachedFileAvailable(uri)))
                            {
                                activity.cacheService.setSaved(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if(activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            // changed is returned so that onPostExecute redraws only when at least one item was
            // updated.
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

            // A cancelled task skips the redraw.
            if(!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private String buildNowPlayingText(AudioItem item)
    {
        // Builds the title followed by its metadata in parentheses, in album, artist, year order
        // with commas between. Title T with album A and year Y gives "T (A, Y)"; artist R alone
        // gives "T (R)"; no metadata gives "T". Without a title, the uri alone is used, and a null
        // item leaves the text empty. The result always passes through the listening_to format.
        String nowPlaying = "";

        if(item != null)
        {
            String title = item.title;

            if(title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveMetadata = false;

                if(album != null && album.length() > 0)
                {
                    haveMetadata = true;
                }

                boolean haveArtist = false;

                if(artist != null && artist.length() > 0)
                {
                    haveArtist = true;
                }

                boolean haveYear = false;

                if(year != null && year.length() > 0)
                {
                    haveYear = true;
                }

                // The parentheses appear only when at least one of album, artist and year is
                // non-empty.
                if(haveMetadata || haveArtist || haveYear)
                {
                    title += " (";

                    if(haveMetadata)
                    {
                        title += album;

                        if(haveArtist)
                        {
                            title += ", " + artist;

                            if(haveYear)
                            {
                                title += ", " + year;
                            }
                        }
                        else if(haveYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if(haveArtist)
                    {
                        title += artist;

                        if(haveYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if(haveYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                // Remote items get a space and their uri appended after the title and metadata.
                if(item.isRemote())
                {
                    if(title.length() > 0)
                    {
                        title += " ";
                    }

                    title += item.uri;
                }

                nowPlaying = title;
            }
            else
            {
                title = item.uri;

                if(title != null && title.length() > 0)
                {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    private void setTrackAs(int kind, int trackType)
    {
        // The kind and position are stored before the permission check, so the permission and
        // settings callbacks can resume the request. The second parameter is a playlist position
        // and is passed on to setTrackAsSound.
        pendingRequestCode = kind;
        pendingTrackType = trackType;

        if(android.support.v4.content.ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED)
        {
            // Kinds 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any other
            // kind does nothing, but the pending values are still cleared.
            switch (kind)
            {
                case 1:
                    {
                        setTrackAsSound(trackType, RingtoneManager.TYPE_RINGTONE);
                        break;
                    }

                case 2:
                    {
                        setTrackAsSound(trackType, RingtoneManager.TYPE_NOTIFICATION);
                        break;
                    }

                case 3:
                    {
                        setTrackAsSound(trackType, RingtoneManager.TYPE_ALARM);
                        break;
                    }
            }

            pendingRequestCode = -1;
            pendingTrackType = -1;
        }
        else
        {
            // Without storage permission, the user either sees an explanation first and is then
            // asked, or is asked directly. The request code is the kind, which
            // onRequestPermissionsResult maps back to a sound type.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch(which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        ActivityCompat.requestPermissions(Audio293003.this,
                                            new String[] { permission.WRITE_EXTERNAL_STORAGE },
                                            pendingRequestCode);
                                        break;
                                    }

                                case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        // Declining or dismissing the explanation clears the
                                        // pending request.
                                        pendingRequestCode = -1;
                                        pendingTrackType = -1;
                                        break;
                                    }

                                default:
                                    {
                                        pendingRequestCode = -1;
                                        pendingTrackType = -1;
                                        break;
                                    }
                            }
                        }
                    }, new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingTrackType = -1;
                        }
                    });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { permission.WRITE_EXTERNAL_STORAGE }, kind);
            }
        }
    }

    /**
     * Allows use of a periodic timer to update the seek bar during playback.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Posts itself again after 1000 ms only while the service is playing, so the chain
            // ends on pause or stop; a null service or bar ends it too. A position of -1 shows
            // 0:00.
            if(audioService != null)
            {
                if(progressBar != null)
                {
                    int currentPosition = audioService.getCurrentPosition();

                    if(currentPosition != -1)
                    {
                        progressBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        progressBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    if(audioService.isPlaying())
                    {
                        // Update the progress bar at one second intervals
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        // The task fields are cleared at once, and the dialog work is posted to the handler so it
        // runs on the UI thread, whichever thread calls this.
        infoTask = null;
        pendingItem = null;

        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Audio293003.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast;

                    // Metadata is used only when it is non-null and is not the very object
                    // StreamMetadata.empty() returns. With a song title, the title reads the item
                    // title, two line breaks, then the song title. A non-zero status reads as
                    // online.
                    if(metadata != null && metadata != StreamMetadata.empty())
                    {
                        String newline = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        String online = getString((metadata.status != 0) ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline);

                        // The stream details read the online state, then current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, one per line.
                        shoutcast = online + newline +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are set empty, so onPrepareDialog hides those
                    // sections; the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOWING_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets an image on the shuffle indicator to match the current shuffle mode.
     */
    private void updateShuffleIndicator(ShuffleMode mode)
    {
        // SEQUENTIAL sets the shuffle icon with accentColor, while SHUFFLE only sets the tint to
        // defaultColor. The chosen colour is applied with SRC_IN after the switch.
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if(indicator != null)
        {
            int color;

            switch (mode)
            {
                case SEQUENTIAL:
                    {
                        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                        color = accentColor;
                        break;
                    }

                case SHUFFLE:
                    {
                        color = defaultColor;
                        break;
                    }

                default:
                    {
                        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                        indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                        return;
                    }
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Called when the user selects a shuffle mode.
     */
    private void setShuffleMode(ShuffleMode mode, String toastMessage)
    {
        if(playlist != null)
        {
            // On the local list the mode is set, and a switch to SHUFFLE reorders it at once.
            playlist.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // Only shuffle the service playlist if it's not ordered like the one showing.
        //
        Playlist servicePlaylist = null;

        if(audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if(servicePlaylist != null)
        {
            // With no local list, the service's list is shuffled unconditionally.
            servicePlaylist.shuffleMode = mode;

            if(mode == ShuffleMode.SHUFFLE)
            {
                if(playlist != null)
                {
                    if (!servicePlaylist.hasSameOrder(playlist))
                    {
                        servicePlaylist.shuffle();
                    }
                }
                else
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null)
            {
                // Stored as the enum name under PLAYLIST_MODE, which getShuffleMode reads back
                // with valueOf. commit writes synchronously.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // A toast appears only for non-empty text, so menu callers that pass null stay silent.
        if(toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Sets an image on the repeat indicator to match the current repeat mode.
     */
    private void updateRepeatIndicator(RepeatMode mode)
    {
        // OFF uses the plain repeat icon with accentColor, and ONE_TRACK uses the repeat-one icon
        // with defaultColor. The colour held in color is applied after the switch.
        View cachedView = findViewById(R.id.indicator_repeat);

        if(cachedView != null)
        {
            ImageView indicator = (ImageView)cachedView;
            int color = defaultColor;

            switch (mode)
            {
                case OFF:
                    {
                        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        color = accentColor;
                        break;
                    }

                case ONE_TRACK:
                    {
                        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                        break;
                    }

                case ALL_TRACKS:
                    {
                        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                        break;
                    }

                default:
                    {
                        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                        return;
                    }
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Called when the user selects a repeat mode.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage)
    {
        // The mode goes to the service, the local list, the indicator and the REPEAT_MODE
        // preference, in that order. getRepeatMode reads it back from the preference.
        if(audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if(playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Factory method to show an alert dialog to ask user for settings change.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both OK and Cancel and tells them apart by which. Back or a touch
        // outside the dialog triggers the cancel listener.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void updatePlayButtons(boolean isPlaying)
    {
        // A request to show the playing state is honoured only when the service holds this list.
        // Exactly one of play and pause ends up visible.
        if(isPlaying && isPlaylistPlaying())
        {
            isPlaying = true;
        }
        else
        {
            isPlaying = false;
        }

        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(playButton != null)
        {
            if(isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(pauseButton != null)
        {
            if(isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true if the cached copy of the given item exists on disk.
     */
    private boolean isCachedFileAvailable(String uri)
    {
        // True only with a bound cache service, a non-empty uri, and a file on disk at the path
        // the cache service gives for that uri.
        return cacheService != null && uri != null && uri.length() > 0
            && new File(cacheService.getPath(uri)).exists();
    }

    private boolean isNewHtml(String html)
    {
        // A null uri counts as not new. Otherwise new means different from lastBadHtml, so a null
        // lastBadHtml makes every non-null uri new.
        boolean isNew = false;

        if(html != null)
        {
            isNew = !html.equals(lastBadHtml);
        }

        return isNew;
    }

    /**
     * Asks the user to allow changing system settings, then opens the settings screen.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackType)
    {
        // The pending values are stored before the dialog is shown. OK opens the system
        // ACTION_MANAGE_WRITE_SETTINGS screen for this package with the request code that
        // onActivityResult checks; any other button, or a cancel, clears the pending values.
        pendingRequestCode = requestCode;
        pendingTrackType = trackType;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch(which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.rendario.tyjfjy"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            }

                        case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRequestCode = -1;
                                pendingTrackType = -1;
                                break;
                            }

                        default:
                            {
                                pendingRequestCode = -1;
                                pendingTrackType = -1;
                                break;
                            }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackType = -1;
                }
            });
    }

    /**
     * Copies the service's position into the given playlist and hands it to the service.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        // Both callers assign the new list to playlist before calling, so the matches check
        // compares the service's list with that same new list.
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if(servicePlaylist != null)
            {
                Playlist.syncState();

                if(!servicePlaylist.matches((Object)playlist))
                {
                    // A service list unrelated to the new one is left alone, and the service keeps
                    // it.
                    if(!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // The service's index is used only if its item is the service's current item.
                    // Otherwise the current item is searched for in the new list, first as an item
                    // and then by uri. An index of -1 leaves the new list's position unchanged.
                    int index = servicePlaylist.getCurrentIndex();

                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if(currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);

                            if(index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list also takes the service's player state, which savePlaybackState
                // later stores.
                newPlaylist.playerState = audioService.getState();
            }

            // When the service has no list at all, the new list is handed over directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void showToast(String message)
    {
        if(message != null && message.length() > 0)
        {
            if(toast == null)
            {
                // The toast is made once with empty text and then reused.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int color)
    {
        int resourceId;

        // -1 derives defaultColor as the contrast colour of the toolbar theme colour; if the theme
        // attribute does not resolve, defaultColor keeps its earlier value. Any other value is
        // used as defaultColor directly.
        if(color == -1)
        {
            // Use the color scheme tied to the toolbar theme.
            //
            resourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if(resourceId != 0)
            {
                resourceId = ThemeUtils.getThemeColor(this, resourceId);
                defaultColor = ThemeUtils.getContrastColor(resourceId);
            }
        }
        else
        {
            // Use a color scheme based on one color, actual or derived.
            //
            defaultColor = color;
        }

        // accentColor starts equal to defaultColor and becomes the theme's inactive variant when
        // the toolbar theme resolves. resourceId is reused to hold that colour.
        accentColor = defaultColor;

        resourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if(resourceId != 0)
        {
            resourceId = ThemeUtils.getThemeColor(this, resourceId);
            accentColor = ThemeUtils.getInactiveColor(resourceId, defaultColor);
        }

        View cachedView;
        ImageView indicator;
        TextView textView;

        // defaultColor tints play, pause, previous, next and the title and time texts. accentColor
        // tints shuffle and repeat, which the indicator updaters later retint for each mode.
        cachedView = findViewById(R.id.play);

        if(cachedView != null)
        {
            indicator = (ImageView) cachedView;
            indicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        cachedView = findViewById(R.id.pause);

        if(cachedView != null)
        {
            indicator = (ImageView)cachedView;
            indicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        cachedView = findViewById(R.id.track_title);

        if(cachedView != null)
        {
            textView = (TextView)cachedView;
            textView.setTextColor(defaultColor);
        }
        cachedView = findViewById(R.id.time_current);

        if(cachedView != null)
        {
            textView = (TextView)cachedView;
            textView.setTextColor(defaultColor);
        }
        cachedView = findViewById(R.id.prev);

        if(cachedView != null)
        {
            indicator = (ImageView)cachedView;
            indicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        cachedView = findViewById(R.id.next);

        if(cachedView != null)
        {
            indicator = (ImageView)cachedView;
            indicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        cachedView = findViewById(R.id.indicator_shuffle);

        if(cachedView != null)
        {
            indicator = (ImageView)cachedView;
            indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        cachedView = findViewById(R.id.indicator_repeat);

        if(cachedView != null)
        {
            indicator = (ImageView)cachedView;
            indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        cachedView = findViewById(R.id.time_total);

        if(cachedView != null)
        {
            textView = (TextView)cachedView;
            textView.setTextColor(defaultColor);
        }
    }

    /**
     * Called when the user chooses to set the track as their ringtone, et al.
     */
    private void setTrackAsSound(int trackType, int soundType)
    {
        // Checks run in order: external storage mounted, list present, position valid, item not a
        // live stream, and telephony when the sound is a ringtone. Each failure shows a toast. On
        // success, SetRingtoneService receives the item, the list folder and the sound type, and
        // its outcome comes back as a broadcast.
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if(playlist != null)
            {
                AudioItem item = null;

                if(playlist.isValidIndex(trackType))
                {
                    item = playlist.getItem(trackType);
                }

                if(item != null)
                {
                    if(item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.rendario.tyjfjy.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.rendario.tyjfjy.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.rendario.tyjfjy.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to save the current playlist.
     */
    private void savePlaylist()
    {
        // The list reaches the manager through setLoadedPlaylist before the SAVE intent, since the
        // intent carries only the file name.
        Intent intent = new Intent("com.rendario.tyjfjy.Audio293003.PlaylistManager.action.SAVE",
            null, this, Audio293003_PlaylistManager.class);
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", "Audio293003_playlist.json");
        Audio293003_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // The outcome comes back as a broadcast to PlaylistManagerReceiver.
        Intent intent = new Intent("com.rendario.tyjfjy.Audio293003.PlaylistManager.action.LOAD",
            null, this, Audio293003_PlaylistManager.class);
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", "Audio293003_playlist.json");
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called to set the total time of the current track.
     */
    private void setTotalTime(String totalTime)
    {
        if(totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if(totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    private void playTrack(int index)
    {
        // The local index moves first, then the item is read from the adapter; with no adapter or
        // no item, nothing is sent. The service receives the list, a start position of 0 and
        // auto-play off, then a play intent with the index.
        if(playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        if(adapter != null)
        {
            item = (AudioItem)adapter.getItem(index);
        }

        if(item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.rendario.tyjfjy.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing titleView makes the next updateSeekBar take the title from the service.
            titleView = null;

            // When not bound yet, the play intent itself is used to bind, and the connection then
            // refreshes the seek bar.
            if (!serviceBound)
            {
                serviceStarted = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Helper method to get SharedPreferences.
     */
    private SharedPreferences getPrefs()
    {
        // This named file holds the shuffle and repeat modes. savePlaybackState and refreshList
        // use getPreferences instead, which is the activity's own file.
        SharedPreferences prefs = getSharedPreferences("com.rendario.tyjfjy.AudioActivity",
            android.content.Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Saves the list position and the playlist's player state.
     */
    private void savePlaybackState()
    {
        if(layoutManager != null)
        {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and
            // that is stored as 0.
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if(firstItem == -1)
            {
                firstItem = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if(editor != null)
                {
                    editor.putInt("listIndex", firstItem);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns the shuffle mode, as best we can.
     */
    private ShuffleMode getShuffleMode()
    {
        // When preferences are available, the stored name decides, with SEQUENTIAL as the default;
        // valueOf throws for a name that is not a ShuffleMode. The list, service and SEQUENTIAL
        // fallbacks apply only when getPrefs returns null.
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if(prefs != null)
        {
            String modeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(modeName);
        }

        if(mode == null)
        {
            if(playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else
            {
                if(audioService != null)
                {
                    mode = audioService.getShuffleMode();
                }
                else
                {
                    mode = ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * Returns the repeat mode, as best we can.
     */
    private RepeatMode getRepeatMode()
    {
        // Same scheme as getShuffleMode, with OFF as the stored default and the REPEAT_MODE key.
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if(prefs != null)
        {
            String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(modeName);
        }

        if(mode == null)
        {
            if(playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else
            {
                if(audioService != null)
                {
                    mode = audioService.getRepeatMode();
                }
                else
                {
                    mode = RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    /**
     * Binds the playlist to the list and restores the list position.
     */
    private void refreshList()
    {
        if(recyclerView == null)
        {
            return;
        }

        // The adapter is created once, with this activity as click and context-menu listener;
        // later calls only swap its playlist.
        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_audio293003));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if(adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // A new list brings the cache in line with it once the cache service is bound.
        if(cacheService != null)
        {
            CACHE_STATUS_TASK = new CacheStatusTask();
            CACHE_STATUS_TASK.activity = this;
            CACHE_STATUS_TASK.execute();
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if(prefs != null)
        {
            // The scroll position saved by savePlaybackState is restored, or 0 when none is
            // stored.
            int index = prefs.getInt("listIndex", 0);

            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        if(refreshPending && playlist != null)
        {
            if(audioService != null)
            {
                boolean inSync = playlist.isSameAs(audioService.getPlaylist());

                // && binds tighter than ||, so the first track plays when the service is stopped,
                // or when it is paused on a different list.
                if(audioService.isStopped() || audioService.isPaused() && !inSync)
                {
                    playTrack(0);
                }

                refreshPending = false;
            }
        }
    }

    private boolean isPlaylistPlaying()
    {
        // True when the service holds a list equivalent to this one, whatever its player state.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // From API 23 the system grant is checked; earlier versions need no grant.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; PHONE_TYPE_NONE means there is
        // none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Called to set the current time of the media playback.
     */
    private void setCurrentTime(String currentTime)
    {
        if(currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if(currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Returns the analytics event name for this activity type.
     */
    private static String eventName()
    {
        // Produces "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns a readable name for a sound type.
     */
    private String getSoundTypeName(int type)
    {
        int id;

        // Only the three RingtoneManager types have names, and any other value throws
        // IllegalArgumentException, so callers must pass one of those three.
        switch(type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                {
                    id = R.string.ringtone;
                    break;
                }

            case RingtoneManager.TYPE_NOTIFICATION:
                {
                    id = R.string.notification_sound;
                    break;
                }

            case RingtoneManager.TYPE_ALARM:
                {
                    id = R.string.alarm_sound;
                    break;
                }

            default:
                {
                    throw new IllegalArgumentException("Invalid type: " + type);
                }
        }

        return getString(id);
    }

    private void setTrackTitle(String title)
    {
        // statusText is recorded before the view check, so the title is kept until the view
        // appears or the activity is saved.
        statusText = title;

        if(titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if(titleView != null)
        {
            titleView.setText(title);
        }
    }

    private void expandPlaylist()
    {
        // The manager first receives a playlist built from the expander's path, modes and owner,
        // without the resource arrays. The EXPAND intent then carries the resource array ids, the
        // file name and a request to save afterwards. The result comes back as PLAYLIST_EXPANDED
        // or ERROR, and the refresh animation runs until then.
        Intent intent = new Intent("com.rendario.tyjfjy.Audio293003.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio293003_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio293003/playlist_775145_703316_293003";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio293003_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILES_RES_ID", R.array.Audio293003_track_files);
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio293003_track_titles);
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio293003_track_descriptions);
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio293003_track_types);
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", "Audio293003_playlist.json");
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    private void updateSeekBar()
    {
        // The bar is looked up on every call. It is enabled only while the service holds this
        // list. When the track is prepared, the maximum is set to the duration and the position,
        // time texts and, for a playing track, the one-second updater are set.
        progressBar = (SeekBar)findViewById(R.id.seekbar);

        if(progressBar != null)
        {
            if(audioService != null && isPlaylistPlaying())
            {
                progressBar.setEnabled(true);

                if(audioService.isPrepared())
                {
                    progressBar.setMax(audioService.getDuration());

                    // The title is refreshed only when titleView is null, as after onStop or
                    // playTrack.
                    if(titleView == null)
                    {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int currentPosition = audioService.getCurrentPosition();

                    String currentTime = "0:00";

                    // A position or duration of -1 shows 0:00.
                    if(currentPosition != -1)
                    {
                        progressBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    }
                    else
                    {
                        progressBar.setProgress(0);
                    }

                    setCurrentTime(currentTime);

                    int totalTime = audioService.getDuration();
                    String totalTimeText = "0:00";

                    if(totalTime != -1)
                    {
                        totalTimeText = TimeFormatter.format(totalTime);
                    }

                    setTotalTime(totalTimeText);

                    if(audioService.isPlaying())
                    {
                        // Update the progress bar at one second intervals
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    progressBar.setProgress(0);
                }

                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek the player, and only for this list; calls to
                        // setProgress made by the code arrive with fromUser false and are ignored.
                        if(fromUser)
                        {
                            if(audioService != null)
                            {
                                if(isPlaylistPlaying())
                                {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {

                    }
                });

                // The buttons follow the service's playing flag.
                updatePlayButtons(audioService.isPlaying());
            }
            else
            {
                progressBar.setEnabled(false);
            }
        }
    }

    /**
     * Starts the animation on the refresh button, or defers it until the menu is ready.
     */
    private void startRefreshAnimation()
    {
        // With the menu item present, its action view is expanded and the deferred flag is
        // cleared. Otherwise progressStarted asks onCreateOptionsMenu to start the animation
        // later.
        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressStarted = false;
        }
        else
        {
            progressStarted = true;
        }
    }

    /**
     * Stops the animation on the refresh button.
     */
    private void stopRefreshAnimation()
    {
        if(refreshItem != null)
        {
            // Collapses the item and clears the deferred flag, so a later menu build does not
            // restart the animation.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressStarted = false;
    }
}
