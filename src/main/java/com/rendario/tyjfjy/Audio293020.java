/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, while a second bound AudioCacheService handles downloads and cached copies.
 * onCreate either builds the list directly from resource arrays or asks
 * Audio293020_PlaylistManager to load or expand it, and the manager's results come back as
 * broadcasts to PlaylistManagerReceiver. onStart binds both services and registers three
 * receivers, and onStop undoes each of these steps. Player broadcasts update the seek bar, time
 * text, blinking and play/pause buttons only while the service holds this activity's playlist.
 * Context-menu rows carry the list position as item id and the action as group id, and
 * ringtone-type actions pass through write-settings and storage-permission requests whose pending
 * values live in two shared fields.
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

import com.rendario.tyjfjy.AudioService.PlayerState;
import com.rendario.tyjfjy.CacheItem.CacheState;
import com.rendario.tyjfjy.Playlist.AdvanceReason;
import com.rendario.tyjfjy.Playlist.LoadMode;
import com.rendario.tyjfjy.Playlist.RepeatMode;
import com.rendario.tyjfjy.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity for one audio playlist screen. It is its own click listener for the transport buttons
 * and its own row-click and context-menu listener for PlaylistAdapter, so every control event ends
 * up in a method of this class.
 */
public class Audio293020
        extends
            AndromoActivity
        implements
            View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the "material" parent can be
     * reached from this activity.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Resource id of the app label, where -1 means it has not been looked up yet. onCreate fills
     * it through ColorUtils, and the share actions use the label as fallback text when a track
     * yields nothing to describe.
     */
    int appLabelId = -1;
    /**
     * Holds the toolbar swatch color once onToolbarSwatchReady delivers a value other than -1; it
     * is then used as the playback controls' background.
     */
    private int toolbarColor;

    /**
     * Ring-type group (1 ringtone, 2 notification, 3 alarm) of a set-as-sound request that is
     * waiting on a permission; -1 means no request is pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * List position of the track for the pending set-as-sound request. It is set and cleared
     * together with pendingPermissionRequest, and onActivityResult resumes only when both are not
     * -1.
     */
    private int pendingPermissionResult = -1;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio293020_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor,
            int toolbarColorLight100) {
        // A value of -1 means the swatch gave no color, so the controls keep their current
        // background; theme colors are still reapplied below.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        // Passing the light swatch color makes it the active tint. If it is -1, applyThemeColors
        // falls back to the contrast color of the toolbar theme.
        applyThemeColors(toolbarColorLight100);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Empty override with no call to super, so leaving the app through the home key runs no code
     * in this class.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each display of the options menu and puts the check mark on the submenu
        // entry that matches the stored shuffle and repeat modes, so the menu reflects changes
        // made with the indicator buttons.
        MenuItem shuffleItem = menu
                .findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                ShuffleMode mode = getShuffleMode();
                // SEQUENTIAL checks the "off" entry; SHUFFLE, or any other mode, checks the "on"
                // entry.
                int itemId = (mode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                RepeatMode mode = getRepeatMode();
                // Starts from "off" and switches only for ONE_TRACK or ALL_TRACKS, so an
                // unexpected mode is shown as off.
                int itemId = R.id.repeat_mode_off;
                if (mode == RepeatMode.ONE_TRACK) {
                    itemId = R.id.repeat_mode_single;
                }
                else if (mode == RepeatMode.ALL_TRACKS) {
                    itemId = R.id.repeat_mode_all;
                }

                MenuItem item = repeatMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflates the full menu and then removes entries this screen is configured not to show.
        int menuResource = R.menu.audio_list_options_menu;
        inflater.inflate(menuResource, menu);

        // When sharing is enabled the share entry is forced into the action bar with its icon;
        // otherwise it is removed from the menu.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Keeps a reference to the refresh entry so that showRefreshItem and hideRefreshItem can
        // expand and collapse it. A progress request made before the menu existed, recorded in
        // progressWhenReady, is honored here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshItem();
            }
        }
        else {
            // A null refreshMenuItem tells showRefreshItem to defer by setting progressWhenReady
            // instead of expanding the entry.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as handled; any branch that cannot act sets it to false, and the item is then
        // offered to the superclass at the end.
        boolean handled = true;
        int itemId = item.getItemId();
        // This entry only shows a toast; it never scrolls the list.
        if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                    .show();
        }
        else if (itemId == R.id.refresh) {
            // Saves the scroll position and player state first, then asks the playlist manager to
            // expand the list again, which also shows the refresh progress.
            savePlaybackState();
            expandPlaylist();
            getEventPrefix();
            getActivityTitleForAnalytics();
        }
        else if (itemId == R.id.repeat_mode_all) {
            // Each repeat entry acts only when a playlist exists; without one the item falls
            // through to the superclass.
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            }
            else {
                handled = false;
            }
        }
        else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
            }
            else {
                handled = false;
            }
        }
        else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
            }
            else {
                handled = false;
            }
        }
        else if (itemId == R.id.share) {
            // The share text is the service's title (unless it is the no-track text), plus the uri
            // when the item allows it. Failing that, it describes the playlist's current item.
            // When both give nothing, the app label fills the listening_to text.
            String trackText = "";
            // The service's now-playing text is used only once the player is prepared; otherwise
            // the playlist's current item is described.
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                    trackText = getString(R.string.listening_to, title);
                }
                String uri;
                AudioItem currentItem = audioService.getCurrentItem();
                // Remote items also get their uri appended, separated by a space when a title is
                // already present.
                if (currentItem != null && currentItem.isRemote()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    uri = currentItem.uri;
                    trackText += uri;
                }
            }
            else if (playlist != null
                    && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                trackText = describeTrack(currentItem);
            }
            if (trackText.length() == 0) {
                String appLabel = ColorUtils.getAppLabel(this,
                        appLabelId);
                trackText = getString(
                        R.string.listening_to, appLabel);
            }
            // Sends the built text as a plain-text ACTION_SEND intent.
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
            startActivity(sendIntent);
        }
        else if (itemId == R.id.shuffle_mode_off) {
            // Both shuffle entries persist the new mode without a toast, and they still offer the
            // item to the superclass afterwards.
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            handled = false;
        }
        else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            handled = false;
        }
        else if (itemId == R.id.stop) {
            // The stop request goes out as an intent to the service's own class, using the action
            // string the service provides, instead of a direct method call.
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
        }
        else {
            handled = false;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the list position, since onCreateContextMenu passes the
        // position as the item id. The group id picks the action.
        int groupId = item.getGroupId();
        int itemId = item.getItemId();
        // RecyclerView.NO_POSITION (-1) as item id means the entry is not tied to a row, so this
        // screen does not handle it.
        if (itemId == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        switch (groupId) {
            // For each sound type, the write-settings permission is checked first. With it, the
            // flow goes straight on to the storage check; without it, the type and row are stored
            // and the user is sent to the system settings screen, and onActivityResult resumes the
            // flow.
            case 1: // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsSound(1, itemId);
                    }
                    else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2: // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsSound(2, itemId);
                    }
                    else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3: // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsSound(3, itemId);
                    }
                    else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            case 4: // Share
                // Shares one row's description. If no item can be read at that position, or there
                // is no playlist, a toast explains why and no intent is started.
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null) {
                            String trackText = describeTrack(item2);
                            if (trackText.length() == 0) {
                                String appLabel = ColorUtils.getAppLabel(this,
                                        appLabelId);
                                trackText = getString(
                                        R.string.listening_to, appLabel);
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(
                                    Intent.EXTRA_TEXT, trackText);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case 6: // Track info
                // Stores the row as pendingItem and shows the progress dialog; onPrepareDialog for
                // that dialog reads pendingItem and starts the matching info fetch.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        track.type.isLiveStream();
                        pendingItem = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11: // Cache and play
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    // Live streams and items that can't be cached are never queued. Without a
                    // bound cache service the download goes by intent, and its AUTOPLAY extra
                    // carries the same value as startDownload's last argument.
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        // With a bound cache service the download starts directly, and its third
                        // argument (true here) is the autoplay flag.
                        if (cacheService != null) {
                            cacheService.startDownload(track.uri, false, true);
                        }
                        else {
                            Intent downloadIntent = new Intent(
                                    "com.rendario.tyjfjy.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.rendario.tyjfjy.extra.FROM_URI",
                                    track.uri);
                            downloadIntent.putExtra("com.rendario.tyjfjy.extra.AUTOPLAY",
                                    true);
                            startService(downloadIntent);
                        }
                        getEventPrefix();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12: // Cache only
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    // Same guards as cache-and-play, but the download is queued without autoplay,
                    // through either the bound service or an intent.
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(track.uri, false, false);
                        }
                        else {
                            Intent downloadIntent = new Intent(
                                    "com.rendario.tyjfjy.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.rendario.tyjfjy.extra.FROM_URI",
                                    track.uri);
                            downloadIntent.putExtra("com.rendario.tyjfjy.extra.AUTOPLAY",
                                    false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13: // Cancel
                // Cancelling needs the bound cache service; there is no intent fallback for this
                // action.
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both start playback of the chosen row.
                playTrack(itemId);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            case 16: // Pause
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service is playing this playlist and the
                    // row is its current track. Autoplay is turned off first.
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(itemId)) {
                            // The start position is reset and autoplay turned off before the pause
                            // intent, so the service does not move on by itself.
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(
                                    audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(
                                    audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                }
                break;
            case 18: // Rewind
                if (audioService != null && playlist != null) {
                    boolean handledRewind = false;
                    // When the service plays this playlist, it seeks to 0 and the cache position is
                    // set to 0. Otherwise only the cache position is set, and only with a bound cache
                    // service. The list is redrawn only if one of these happened.
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        // Seeks the live player to position 0 and records 0 as the cached progress
                        // for the row's uri, so the row and the player agree.
                        handledRewind = true;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        int position = 0;
                        audioService.seekTo(position);
                        if (cacheService != null) {
                            String uri = playlist.getUri(itemId);
                            cacheService.setProgress(uri, position);
                        }
                    }
                    else if (cacheService != null) {
                        String uri = playlist.getUri(itemId);
                        cacheService.setProgress(uri, 0);
                        handledRewind = true;
                    }
                    if (handledRewind) {
                        // Redraws every row so that progress indicators in the list pick up the
                        // reset.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // Delete
                // Removes the row's cached copy, either directly through the bound cache service
                // or by a DELETE intent to AudioCacheService carrying the uri.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(track.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent(
                                    "com.rendario.tyjfjy.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.rendario.tyjfjy.extra.FROM_URI",
                                    track.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                // Any group id not listed above belongs to the superclass.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode,
            Intent intent) {
        // Runs after the user returns from the system write-settings screen. If the grant was
        // given and a request is pending, the flow continues to the storage-permission step; if it
        // was refused, the pending request is dropped.
        if (requestCode == REQUEST_CODE_CAN_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1
                        && pendingPermissionResult != -1) {
                    requestSetAsSound(pendingPermissionRequest, pendingPermissionResult);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionResult = -1;
            }
        }
        // The superclass sees every result, including the write-settings one handled above.
        super.onActivityResult(requestCode, responseCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here stores the first fully visible row and the player state, so refreshList can
        // restore the scroll position on the next build.
        savePlaybackState();
        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it to true when the
        // activity is being recreated for a configuration change.
        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only lists built by the playlist manager need this. If the last stored status is
        // EXPANDED the list is expanded again; if it is SAVED, the saved file is loaded, accepting
        // one up to 86,400,000 ms (24 hours) old. Any other status does nothing.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio293020_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is going through a configuration change before the superclass
        // builds the retained object.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio293020_activity_title);

        // Becomes true when the saved state shows the track-info dialog was open or an info fetch
        // was pending; that forces a fresh playlist load (max age 0) below.
        boolean gotInfo = false;

        // Inflate the playback controls view stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // NO_ID as the inflated id leaves the root of the inflated layout with the id from its
            // own layout file.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // If inflation yields no view, the stub is hidden so it takes no space.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not cached yet, and clicks from each control are routed
        // to onClick in this class.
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

        // The layout is expected to contain this RecyclerView; several later methods call
        // getAdapter on it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looks up the app label id once per instance; -1 marks it as not yet known.
        if (appLabelId == -1) {
            appLabelId = ColorUtils.getAppLabelId(this);
        }

        // Restores the track-info dialog state, the pending fetch, the title text and the refresh
        // flags written by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            gotInfo = showingTrackInfo;
            lastBad7Html = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingItem = (AudioItem) savedInstanceState
                    .getParcelable(GETTING_TRACK_INFO);
            // A pending item also counts as having track info in progress.
            gotInfo |= pendingItem != null;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState
                    .getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState
                    .getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState
                    .getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(
                    TRACK_INFO_SCROLL_Y, 0);

            // The restored status text is pushed back into the title view so the screen shows the
            // same message as before recreation.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restored so that onCreateOptionsMenu can show the refresh progress once the menu
            // exists.
            progressWhenReady = savedInstanceState.getBoolean(
                    START_PROGRESS_WHEN_ACTION_READY);

            needRefreshAction = savedInstanceState.getBoolean(
                    NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(
                    PLAYLIST_IS_EXPANDABLE);
        }

        // Cleared on each create; refreshList and onServiceConnected start track 0 only while this
        // flag is true.
        refreshPending = false;
        // Unless already loading, an expandable list is loaded through the playlist manager, and
        // a fixed list is built directly from the resource arrays. The load's max age is 0 when
        // track info was open or pending, and 86,400,000 ms (24 hours) otherwise.
        if (!Audio293020_PlaylistManager.isLoading(this)) {
            // Decides from the track types and files arrays whether the list must be built by the
            // playlist manager.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio293020_track_types,
                    R.array.Audio293020_track_files);
            if (playlistExpandable) {
                // An expandable list always keeps the refresh entry in the options menu.
                needRefreshAction = true;
                long maxAgeMillisec = (showingTrackInfo || gotInfo) ? 0
                        : 86400000L;
                loadPlaylist(maxAgeMillisec);
            }
            else {
                // Load tracks as defined in configuration file
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Fixed list: the expander reads the four resource arrays directly, takes the
                // shuffle and repeat modes stored in preferences, records this class as owner, and
                // builds the playlist synchronously before the adapter is set up.
                expander.path = "Audio293020/playlist_775145_703316_293020";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio293020_track_files,
                        R.array.Audio293020_track_titles,
                        R.array.Audio293020_track_descriptions,
                        R.array.Audio293020_track_types);
                resourceExpander.loadMode = LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                this.playlist = resourceExpander.build();
                refreshList();
            }
        }
        else {
            // A load is already running. On a fresh start the flags are recomputed; after
            // recreation the restored flags are kept as they are.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio293020_track_types,
                        R.array.Audio293020_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While the manager is expanding, refresh progress is shown, or deferred until the
            // menu exists.
            if (Audio293020_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Allow volume to be controlled when audio is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The same content-ad layout is filled again in onDelayedAdLoad.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        // Records the display rotation at creation; it stays -1 if no default display is found.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 makes applyThemeColors use the toolbar theme's contrast color until a swatch color
        // arrives.
        applyThemeColors(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves everything onCreate reads back. The pending item is written only when a fetch is
        // in progress.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState
                    .putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        savedInstanceState.putString(LAST_BAD7_HTML, lastBad7Html);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the info dialog is
        // showing, so onPrepareDialog can scroll back to it after recreation.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read on each start into sourceType.
        sourceType = PodcastPreferences.getPlayerType(this);
        // serviceBindRequested blocks a second bind while the first is still waiting for
        // onServiceConnected.
        if (!serviceConnected && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.rendario.tyjfjy.audio.action.START", null, this,
                    AudioService.class);
            // The start intent always asks for player type 0.
            intent.putExtra("com.rendario.tyjfjy.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes the result of bindService, so a failed bind is tried again on the next
        // start.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when null; onStop unregisters it and sets
        // it back to null, so each start and stop pair registers it once.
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rendario.tyjfjy.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.rendario.tyjfjy.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rendario.tyjfjy.Audio293020.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.rendario.tyjfjy.Audio293020.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.rendario.tyjfjy.Audio293020.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.rendario.tyjfjy.Audio293020.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.rendario.tyjfjy.Audio293020.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // If the service is not connected yet, this only disables the seek bar; onServiceConnected
        // calls it again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The blinker is stopped here and started again by onServiceConnected after the next bind.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Expandable lists are written back on stop unless the manager is already saving.
        if (playlistExpandable && !Audio293020_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // Cancelling with interrupt stops the cache reconciliation loop, which checks isCancelled
        // on each row.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds whether the connection completed or was only requested, then clears both flags
        // so onStart binds again.
        if (serviceConnected || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceConnected = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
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
        // Dropping these cached views makes later lookups run again, and onServiceConnected's
        // updateSeekBar then reloads the now-playing text.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    public void onDelayedAdLoad() {
        // Refills the content-ad layout once the delayed ad load fires.
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any running info fetch and drops the pending item so no result is applied after
        // destruction.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        // Drops the service reference; the binding itself was already released in onStop.
        audioService = null;
    }

    /**
     * Ids for the two managed dialogs: the progress dialog shown while info is fetched and the
     * dialog that shows the result.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_SHOW_TRACK_INFO = 2;

    @Override
    protected Dialog onCreateDialog(int id) {
        // The info view is kept in trackInfoView so onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll offset. OK and cancel both clear
        // showingTrackInfo.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info,
                        null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(
                                            DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate progress dialog. Cancelling it stops the fetch, clears the pending
                // item and removes the dialog so the next showDialog creates a new one; with no
                // fetch running, cancel does none of this.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog, after creation the first time, so all contents are refreshed
        // from the trackInfo fields each time.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_SHOW_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title falls back to the track_has_no_title string.
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
                            : getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }
                View artistHeading = trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistLine = trackInfoView
                        .findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                // For artist, album, year, stream details and description, the heading, divider
                // line and text are all shown when the value is non-empty, and all three are
                // hidden otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView
                        .findViewById(R.id.album_heading);
                View albumLine = trackInfoView
                        .findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView
                        .findViewById(R.id.year_heading);
                View yearLine = trackInfoView
                        .findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView
                        .findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting the scroll lets the new text be laid out first;
                            // trackInfoScrollY is 0 for a new dialog and the saved offset after
                            // recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Picks the fetch for the pending item: stream details for live streams, file tags for
            // assets and other files. Each result comes back through a callback that leads to
            // showTrackInfo.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is queried only when its uri differs from lastBad7Html;
                    // otherwise the dialog shows right away with empty metadata.
                    if (isNewBad7Html(item.uri)) {
                        pendingItem = item;
                        BadHtmlChoiceListener callback = new BadHtmlChoiceListener(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else {
                    pendingItem = item;
                    LoadedTrackInfoCallback callback = new LoadedTrackInfoCallback(this, item);
                    // Asset paths get the playlist folder as prefix. For example folder "music"
                    // and uri "a.mp3" open "music/a.mp3"; a null or empty folder opens the uri as
                    // it is.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null
                                    && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e) {
                            // On failure the fetch state is cleared before the fallback is posted, so
                            // the cancel listener finds no task.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio293020TrackInfoFallbackTask(this, item));
                            }
                        }
                    }
                    else {
                        // Items that are neither live streams nor assets are read by uri.
                        FileInfoTask fileTask = new FileInfoTask(callback);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            }
            else if (handler != null) {
                handler.post(new TrackInfoFailureTask(this));
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands this activity's playlist to the service and starts at the playlist's
                // current index (0 when there is no playlist), always with player type 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int currentIndex = (playlist != null) ? playlist
                            .getCurrentIndex() : 0;
                    playIntent.putExtra(
                            "com.rendario.tyjfjy.extra.TRACK_INDEX", currentIndex);
                    playIntent.putExtra("com.rendario.tyjfjy.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // While the service holds this playlist, prev and next are sent to the service;
                // otherwise only the playlist's own index moves and the list is redrawn, with no
                // playback.
                if (isPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new state.
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        String repeatText = getString(R.string.repeating_current_song);
                        setRepeatMode(RepeatMode.ONE_TRACK, repeatText);
                        break;
                    case ONE_TRACK:
                        repeatText = getString(R.string.repeating_all_songs);
                        setRepeatMode(RepeatMode.ALL_TRACKS, repeatText);
                        break;
                    case ALL_TRACKS:
                        repeatText = getString(R.string.repeat_is_off);
                        setRepeatMode(RepeatMode.OFF, repeatText);
                        break;
                    default:
                }
            }
        }
    }

    /**
     * Keys for the instance-state bundle, written in onSaveInstanceState and read in onCreate.
     */
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * File name passed to the playlist manager for load, save and expand.
     */
    private static final String PLAYLIST_JSON = "Audio293020_playlist.json";

    /**
     * Switches for the per-row context actions; onCreateContextMenu adds an entry only when its
     * switch is true, and onContextItemSelected checks the switch again.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Replaced in onStart by the player type from preferences.
     */
    private PlayerType sourceType = PlayerType.STREAM;

    /**
     * The list shown on screen. It is replaced by the service's instance when the two match in
     * onServiceConnected, and by the manager's instance when a load or expand completes.
     */
    private Playlist playlist;
    private AudioLoadTask.Listener cacheListener;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * One toast is reused, so quick repeated toggles replace its text instead of queueing new
     * toasts.
     */
    private Toast toast = null;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Both colors are overwritten by applyThemeColors; the active one tints controls in use and
     * the inactive one tints indicators that are off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Created during construction, and used to post dialog work from the track-info callbacks.
     */
    private final Handler handler = new Handler();

    // Used to blink the current position when paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = blinkVisible ? View.VISIBLE
                        : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false; // Used to blink the current position
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceConnected = false;
    /**
     * True from bindService until onStop; it keeps onStart from binding again while the connection
     * is pending.
     */
    private boolean serviceBindRequested = false;
    private AudioService audioService;

    /**
     * Bound cache service, or null until cacheConnection connects. Many actions fall back to
     * intents to AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;

    /**
     * These views are looked up lazily; onStop clears trackTitleView and seekBar so they are found
     * again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    private int displayRotation = -1;

    /**
     * Refresh entry of the options menu, or null when the menu is not built or has no refresh
     * entry.
     */
    private MenuItem refreshMenuItem;

    /**
     * Whether the options menu keeps the refresh entry; set for expandable lists and saved across
     * recreation.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    /**
     * True when progress was requested before the refresh entry existed; onCreateOptionsMenu then
     * shows it.
     */
    private boolean progressWhenReady;

    /**
     * Last text put into the title view; it is saved in the bundle and compared with the no_track
     * string when playback stops.
     */
    private String statusText;

    /**
     * Builds "audio_event" by lower-casing "Audio" and appending "_event".
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    // track info
    boolean showingTrackInfo;

    /**
     * Contents for the info dialog, filled by showTrackInfo and restored from the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Set when info is requested and cleared when the result arrives, the fetch fails or the
     * dialog is cancelled.
     */
    AudioItem pendingItem; // item whose track info is being fetched

    /**
     * Running info fetch; cancelled by the progress dialog's cancel or by onDestroy, and cleared
     * by showTrackInfo.
     */
    PendingTask trackInfoTask;
    /**
     * Compared with a stream uri to decide whether the stream must be queried; volatile because it
     * can be read from a different thread than the one that writes it.
     */
    volatile String lastBad7Html;

    /**
     * When true, the next refreshList or service connection starts track 0 and then clears it.
     */
    private boolean refreshPending;

    // Updates the seek bar and current time once a second while playing
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    String positionText;
                    // A position of -1 means the service has none, and the time text then shows
                    // "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        positionText = TimeFormatter
                                .format(currentPosition);
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    // The update is reposted only while audio is playing, so a pause ends the loop
                    // and updateSeekBar starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
            }
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service's playlist isSameAs this activity's,
            // so another screen's playback never changes these controls.
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.rendario.tyjfjy.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent
                        .getStringExtra("com.rendario.tyjfjy.extra.STATE");
                intent.getIntExtra("com.rendario.tyjfjy.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlayerState constant; Enum.valueOf throws
                // for null or unknown names.
                PlayerState state = PlayerState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title, shows the pause button, stops blinking and
                    // resets the position to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopped resets the seek bar and time, shows the play button and clears
                        // the title unless it already shows the no_track text.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null
                                && !statusText
                                .equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing refreshes duration and position and restarts the once-a-second
                        // updater.
                        updateSeekBar();
                        updatePlayButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused shows the play button and starts blinking the current time.
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the list shows the current playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.rendario.tyjfjy.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // Moves the seek bar and time text to the position sent with the broadcast, or to
                // 0 without one.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.rendario.tyjfjy.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter
                            .format(position));
                }
            }
            else if ("com.rendario.tyjfjy.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String text = intent
                        .getStringExtra("com.rendario.tyjfjy.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. When the player is stopped and the title
                // does not already show no_track, the title is blanked instead of showing the new
                // text.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getState() == PlayerState.Stopped) {
                    if (statusText != null
                            && !statusText
                            .equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.rendario.tyjfjy.broadcast.TRACK_CHANGED"
                    .equals(action)) {
            }
            else if ("com.rendario.tyjfjy.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a broadcast without a message changes nothing.
                final String errorMessage = intent
                        .getStringExtra("com.rendario.tyjfjy.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings cache records in line with the current list off the main thread. The activity field
     * must be set before execute; the result reports whether any record changed, so the rows are
     * redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio293020 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean dirty = false;
            if (list != null && activity.cacheService != null) {
                // Two policy flags from NetworkUtils: the first decides whether cached copies are
                // kept, the second whether queued downloads are restarted.
                boolean keepCacheOnExit = NetworkUtils.isCachingAllowed();
                boolean enqueuedItemsOnly = NetworkUtils.isDownloadingAllowed();
                if (activity.audioService != null) {
                    // When the service plays another list, an empty item stands in as current so
                    // that no row matches it.
                    boolean matches = list
                            .isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = matches ? activity.audioService
                            .getCurrentItem() : AudioItem.empty();
                    int size = list.size();
                    // Stops early once cancelled, which onStop triggers.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item
                                    .matches(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService
                                        .getItem(uri);
                                // A cached copy is kept only when the keep flag is set, the uri is
                                // non-empty and the file exists at the service's path; otherwise
                                // it is deleted and the list is marked dirty.
                                if (cacheItem.cached) {
                                    boolean keepCached = keepCacheOnExit
                                            && activity.cacheService != null
                                            && uri != null
                                            && uri.length() > 0
                                            && new File(
                                            activity.cacheService
                                                    .getPath(uri))
                                            .exists();
                                    if (!keepCached) {
                                        activity.cacheService.deleteItem(
                                                uri);
                                        dirty = true;
                                    }
                                }
                                CacheState itemState = cacheItem.state;
                                // Queued downloads are restarted without autoplay, but only for
                                // cacheable items that are not live streams.
                                if (enqueuedItemsOnly
                                        && itemState == CacheState.QUEUED) {
                                    if (item.isCacheable()
                                            && !item.type
                                            .isLiveStream()) {
                                        activity.cacheService.startDownload(
                                                item.uri, false, false);
                                    }
                                }
                                else if ((itemState == CacheState.PLAYING || itemState == CacheState.STREAMING)
                                        && (!matches || !isCurrentItem)) {
                                    activity.cacheService
                                            .setState(
                                                    uri,
                                                    CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                            // The service's current row gets its state from the player: STREAMING
                            // or PLAYING while playing, PAUSED while paused, and no change in any
                            // other state.
                            if (matches && isCurrentItem) {
                                CacheState state = null;
                                if (activity.audioService.isPlaying()) {
                                    state = activity.audioService
                                            .isStreaming() ? CacheState.STREAMING
                                            : CacheState.PLAYING;
                                }
                                else if (activity.audioService.isPaused()) {
                                    state = CacheState.PAUSED;
                                }
                                else {
                                    continue;
                                }
                                activity.cacheService.setState(uri,
                                        state);
                                dirty = true;
                            }
                        }
                    }
                }
                else {
                    // Without a connected audio service only the deletion pass runs; playing
                    // states are left as they are.
                    int size = list.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService
                                        .getItem(uri);
                                if (cacheItem.cached) {
                                    boolean keepCached = keepCacheOnExit
                                            && activity.cacheService != null
                                            && uri != null
                                            && uri.length() > 0
                                            && new File(
                                            activity.cacheService
                                                    .getPath(uri))
                                            .exists();
                                    if (!keepCached) {
                                        activity.cacheService.deleteItem(
                                                uri);
                                        dirty = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return new Boolean(dirty);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean dirtyValue = (Boolean) result;
            // The rows are redrawn only when the run finished without cancelling and changed at
            // least one record.
            if (!isCancelled() && dirtyValue && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
            if ("com.rendario.tyjfjy.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
            }
            else if ("com.rendario.tyjfjy.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Loaded: the manager's playlist replaces this one, keeps the stored shuffle and
            // repeat modes, is synced to the service, shown, and saved back.
            if ("com.rendario.tyjfjy.Audio293020.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when the service is bound and either has no playlist or holds one that
                // isSameAs the list being replaced; only then is the new list forced into the
                // service.
                final boolean syncService = (audioService == null || ((audioService.getPlaylist() != null && !audioService.getPlaylist()
                        .isSameAs(playlist)))) ? false : true;
                RepeatMode curRepeatMode = getRepeatMode();
                ShuffleMode curShuffleMode = getShuffleMode();
                Playlist takenPlaylist = Audio293020_PlaylistManager.getCurrentPlaylist();
                if (takenPlaylist != null) {
                    playlist = takenPlaylist;
                    playlist.repeatMode = curRepeatMode;
                    playlist.shuffleMode = curShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // If the service is paused on this list, the time text starts blinking again.
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.rendario.tyjfjy.Audio293020.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved list, so it is built again from the resources.
                expandPlaylist();
            }
            else if ("com.rendario.tyjfjy.Audio293020.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as a completed load but with no save here, since the expand intent
                // already asks the manager to save after expanding; the refresh progress is hidden
                // at the end.
                final boolean syncService = (audioService == null || ((audioService.getPlaylist() != null && !audioService.getPlaylist()
                        .isSameAs(playlist)))) ? false : true;
                RepeatMode curRepeatMode = getRepeatMode();
                ShuffleMode curShuffleMode = getShuffleMode();
                Playlist takenPlaylist = Audio293020_PlaylistManager.getCurrentPlaylist();
                if (takenPlaylist != null) {
                    playlist = takenPlaylist;
                    playlist.repeatMode = curRepeatMode;
                    playlist.shuffleMode = curShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshItem();
            }
            else if ("com.rendario.tyjfjy.Audio293020.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            }
            else if ("com.rendario.tyjfjy.Audio293020.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus; only an expand error needs UI work,
                // namely hiding the refresh progress.
                String statusName = intent
                        .getStringExtra("com.rendario.tyjfjy.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                    }
                }
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist serviceTarget) {
        if (audioService != null && serviceTarget != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                // If the service's playlist is this activity's playlist, its index is kept
                // and only the player state is copied. Otherwise the service's playlist must match
                // the target, or nothing is handed over at all.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(serviceTarget)) {
                        return;
                    }
                    // The service's index is trusted only if it points at the item the service is
                    // playing. Otherwise the item is looked up in the target, first as an item and
                    // then by its uri; with no current item the index becomes NO_POSITION.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == RecyclerView.NO_POSITION
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService
                                .getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = serviceTarget
                                    .indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = serviceTarget
                                        .indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = RecyclerView.NO_POSITION;
                        }
                    }
                    // Only a valid index is applied, so a failed lookup leaves the target's own
                    // index.
                    if (serviceTarget.isValidIndex(currentIndex)) {
                        serviceTarget.setCurrentIndex(currentIndex);
                    }
                }
                // The target takes over the service's player state before it is handed to the
                // service.
                serviceTarget.playerState = audioService.getState();
            }
            audioService.setPlaylist(serviceTarget);
            audioService.startPosition = 0;
        }
    }

    /**
     * Builds share text from the title, then artist, album and year in brackets. For example title
     * "Song", artist "A" and year "2001" give "Song (A, 2001)". Remote items add a space and the
     * uri, an item without a title uses its uri, and the result is wrapped in the listening_to
     * string.
     */
    private String describeTrack(AudioItem item) {
        String itemTitle = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                itemTitle = trackTitle;

                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasArtist = (trackArtist != null && trackArtist
                        .length() > 0);
                boolean hasAlbum = (trackAlbum != null && trackAlbum
                        .length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String detailText = trackTitle + " (";
                    if (hasArtist) {
                        detailText += trackArtist;
                        if (hasAlbum) {
                            detailText += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            detailText += ", " + trackYear;
                        }
                    }
                    else if (hasAlbum) {
                        detailText += trackAlbum;
                        if (hasYear) {
                            detailText += ", " + trackYear;
                        }
                    }
                    else if (hasYear) {
                        detailText += trackYear;
                    }
                    detailText += ")";
                    itemTitle = detailText;
                }
                if (item.isRemote()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += item.uri;
                }
            }
            else {
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    itemTitle = item.uri;
                }
            }
        }
        itemTitle = getString(
                R.string.listening_to, itemTitle);
        return itemTitle;
    }

    void showTrackInfo(final AudioItem item,
            final StreamMetadata metadata) {
        // Fetch state is cleared at once; the dialog work is posted to the handler so it runs on
        // the handler's thread whichever thread delivers the result.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastInfo;
                    if (metadata != null
                            && metadata != StreamMetadata.empty()) {
                        String lineSeparator = System
                                    .getProperty("line.separator");
                        // With a song title in the metadata, the dialog title is the track title,
                        // a blank line, then the song title.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator
                                    + lineSeparator
                                    + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // A status value of 0 reads as offline, and any other value as online.
                        shoutcastInfo = getString(metadata.status == 0 ? R.string.metadata_status_offline
                                        : R.string.metadata_status_online)
                                + lineSeparator
                                + getString(
                                        R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners)
                                + lineSeparator
                                + getString(
                                        R.string.metadata_peak_listeners,
                                        metadata.peakListeners)
                                + lineSeparator
                                + getString(
                                        R.string.metadata_max_listeners,
                                        metadata.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewBad7Html(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only re-tints the current icon with the active color; SEQUENTIAL and any other mode
     * set the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleIndicator
                            .setColorFilter(
                                    activeColor,
                                    android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicator
                            .setImageDrawable(getResources()
                                    .getDrawable(
                                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator
                            .setColorFilter(
                                    inactiveColor,
                                    android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, shuffling each list that turns
     * to SHUFFLE. The mode is stored under PLAYLIST_MODE, where getShuffleMode reads it.
     */
    private void setShuffleMode(ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceTarget = (audioService != null) ? audioService.getPlaylist()
                : null;
        if (serviceTarget != null) {
            serviceTarget.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The service's list is shuffled separately only when it does not report
                    // isSameAs this one, so that one is not shuffled a second time.
                    if (!serviceTarget.isSameAs(playlist)) {
                        serviceTarget.shuffle();
                    }
                }
                else {
                    serviceTarget.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode sees the new value straight away.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Pushes the mode to the service and the playlist, updates the indicator and stores it under
     * REPEAT_MODE; a null or empty toast text shows nothing.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * The same listener handles both buttons and tells them apart by the which argument;
     * dismissing without a button calls cancelListener.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
                .create().show();
    }

    private void applyThemeColors(int accentColor100) {
        // -1 takes the contrast color of the toolbar theme color as active; any other value is
        // used as is. The inactive color is then derived from the active one when the theme
        // attribute exists, and equals it otherwise.
        if (accentColor100 == -1) {
            int attrId = ThemeUtils
                    .getAttrResourceId(
                            this,
                            R.attr.toolbar_theme);
            if (attrId != 0) {
                int styleId = ThemeUtils.getThemeColor(
                        this, attrId);
                int textColor = ThemeUtils
                        .getContrastColor(styleId);
                activeColor = textColor;
            }
        }
        else {
            activeColor = accentColor100;
        }
        inactiveColor = activeColor;
        int attrId = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);
        if (attrId != 0) {
            int styleId = ThemeUtils.getThemeColor(this,
                    attrId);
            int textColor = ThemeUtils.getInactiveColor(styleId,
                    activeColor);
            inactiveColor = textColor;
        }
        // Transport buttons and time texts take the active color; the shuffle and repeat
        // indicators start with the inactive color.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton
                    .setColorFilter(
                            activeColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton
                    .setColorFilter(
                            activeColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(
                    inactiveColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(
                    inactiveColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Runtime permission codes 1 to 3 match the ring-type groups, because requestSetAsSound passes
     * the group as the request code.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 1;
    private static final int REQUEST_CODE_ASK_PERMISSIONS_2 = 2;
    private static final int REQUEST_CODE_ASK_PERMISSIONS_3 = 3;
    /**
     * Request code of the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_CODE_CAN_WRITE_SETTINGS = 50;

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions,
            int[] grantResults) {
        // Maps request code to sound type: 1 gives 1 (ringtone), 2 gives 2 (notification) and 3
        // gives 4 (alarm). A denied grant does nothing.
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionResult, 1);
                }
                break;
            case REQUEST_CODE_ASK_PERMISSIONS_2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionResult, 2);
                }
                break;
            case REQUEST_CODE_ASK_PERMISSIONS_3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionResult, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        }
        // The pending request is cleared after every result, including codes passed to the
        // superclass.
        pendingPermissionRequest = -1;
        pendingPermissionResult = -1;
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API 23 writing system settings needs no runtime grant, so the result stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) // API 23
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the pending type and row, then asks for confirmation. OK opens the system
     * write-settings screen for this package; Cancel, another button or dismissal clears the
     * pending request.
     */
    private void requestWriteSettings(int ringTypeInt, int trackIndex) {
        pendingPermissionRequest = ringTypeInt;
        pendingPermissionResult = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri
                                        .parse("package:com.rendario.tyjfjy"));
                                startActivityForResult(
                                        intent,
                                        REQUEST_CODE_CAN_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionResult = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionResult = -1;
                    }
                });
    }

    /**
     * True when the uri is non-null and differs from lastBad7Html; a null uri gives false.
     */
    private boolean isNewBad7Html(String html) {
        boolean result = false;
        if (html != null && !html.equals(lastBad7Html)) {
            result = true;
        }
        return result;
    }

    private void updatePlayButtons(boolean playing) {
        // The pause button shows only when audio is playing and the service holds this playlist;
        // in every other case the play button shows.
        boolean playlistPlaying = (playing) && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playlistPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playlistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                // ONE_TRACK uses the repeat-one icon in the active color.
                case ONE_TRACK:
                    repeatIndicator
                            .setImageDrawable(getResources()
                                    .getDrawable(
                                            R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator
                            .setColorFilter(
                                    activeColor,
                                    android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator
                            .setImageDrawable(getResources()
                                    .getDrawable(
                                            R.drawable.ic_repeat_black_24dp));
                    // The later setColorFilter call replaces this one, so the icon ends up in the
                    // active color.
                    repeatIndicator.setColorFilter(ThemeUtils
                            .getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator
                            .setColorFilter(
                                    activeColor,
                                    android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    // OFF and any other mode use the plain repeat icon in the inactive color.
                    repeatIndicator
                            .setImageDrawable(getResources()
                                    .getDrawable(
                                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator
                            .setColorFilter(
                                    inactiveColor,
                                    android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set on the playlist before the service gets it, so the list highlights
            // the chosen row.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index)
                : null;
        // The row is read from the adapter; without an adapter or an item at that position nothing
        // is played.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

            intent.putExtra("com.rendario.tyjfjy.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar fetch the now-playing
            // text.
            trackTitleView = null;
            // If the service is not connected yet, the same play intent is used to bind, and
            // onServiceConnected then updates the seek bar.
            if (!serviceConnected) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection,
                        Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Second step of setting a sound: checks storage write permission. Without it, a rationale
     * dialog may come first and the grant request uses the ring type as request code. With it, the
     * sound is set at once and the pending request is cleared.
     */
    private void requestSetAsSound(int ringTypeInt, int trackIndex) {
        pendingPermissionRequest = ringTypeInt;
        pendingPermissionResult = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio293020.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionResult = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(
                                    DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionResult = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringTypeInt);
            }
        }
        else {
            // Ring-type group 3 (alarm) maps to sound type 4; groups 1 and 2 keep their number,
            // and any other value does nothing.
            switch (ringTypeInt) {
                case 1:
                    setAsSound(trackIndex, 1);
                    break;
                case 2:
                    setAsSound(trackIndex, 2);
                    break;
                case 3:
                    setAsSound(trackIndex, 4);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionResult = -1;
        }
    }

    /**
     * Looks the view up once and then reuses it; a missing view makes this a no-op.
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

    private void setAsSound(int trackIndex, int type) {
        String storageState = Environment.getExternalStorageState();
        // Needs mounted external storage, a valid row and an item that is not a live stream. A
        // ringtone (type 1) also needs isGsmPhone to be true.
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isGsmPhone()
                            && type == 1) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist folder and the sound type go to SetRingtoneService as
                    // extras.
                    Intent intent = new Intent(this,
                            SetRingtoneService.class);
                    intent.putExtra(
                            "com.rendario.tyjfjy.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra(
                            "com.rendario.tyjfjy.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra(
                            "com.rendario.tyjfjy.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a sound type into its display string; types other than 1, 2 and 4 throw
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case 4:
                resId = R.string.alarm_sound;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 1:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private boolean isGsmPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // True for any phone type other than PHONE_TYPE_NONE, and also when no TelephonyManager is
        // available.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the title view cannot be found, so the saved state keeps
        // the text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Stores the first fully visible row (0 when none) in activity-private preferences, plus the
     * player state name and current index when a playlist exists; refreshList reads listIndex
     * back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager
                    .findFirstCompletelyVisibleItemPosition();
            if (RecyclerView.NO_POSITION == listIndex) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = (preferences != null) ? preferences
                    .edit() : null;
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist
                            .playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.rendario.tyjfjy.Audio293020.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio293020_PlaylistManager.class);
        // Publishes a list built from the playlist path as the manager's current playlist, then
        // sends the four resource array ids, the JSON file name and the save-after-expanding flag
        // with the EXPAND action.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio293020/playlist_775145_703316_293020";
        expander.loadMode = LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio293020_PlaylistManager
                .setCurrentPlaylist(expander.build());
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio293020_track_files);
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio293020_track_titles);
        intent.putExtra(
                "com.rendario.tyjfjy.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio293020_track_descriptions);
        intent.putExtra(
                "com.rendario.tyjfjy.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio293020_track_types);
        intent.putExtra(
                "com.rendario.tyjfjy.PlaylistManager.extra.FILENAME",
                PLAYLIST_JSON);
        intent.putExtra(
                "com.rendario.tyjfjy.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // Refresh progress stays visible until an EXPANDED broadcast or an expand error hides it.
        showRefreshItem();
    }

    /**
     * Asks the manager to load the JSON file within the given maximum age in ms; the outcome
     * arrives as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillisec) {
        Intent intent = new Intent(
                "com.rendario.tyjfjy.Audio293020.PlaylistManager.action.LOAD",
                null, this,
                Audio293020_PlaylistManager.class);
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME",
                PLAYLIST_JSON);
        intent.putExtra(
                "com.rendario.tyjfjy.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisec);
        startService(intent);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name,
                IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            // The service is taken from the binder's serviceRef, so both must belong to this
            // process.
            audioService = (AudioService) binder.serviceRef.get();
            serviceConnected = true;
            updateSeekBar();
            if (audioService.getState() == PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            Playlist servicePlaylist = null;
            if (playlist != null && audioService != null) {
                servicePlaylist = audioService.getPlaylist();

                // A service without a list, or with an empty one, gets this playlist with autoplay
                // off. If it already holds a list that isSameAs this one, the activity adopts the
                // service's instance so both share one current index, and the adapter is pointed
                // at it.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A refresh requested before the connection starts track 0 now.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceConnected = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name,
                IBinder serviceBinder) {
            // Reads the service from the binder, registers the cache data file name with it and
            // starts a reconciliation pass over the list.
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;
            cacheService.requestItem("Audio293020_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio293020.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheService itself keeps its old value after a disconnect; only the bound flag and
            // listener are cleared.
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Named preferences file holding the shuffle and repeat modes; savePlaybackState uses the
     * separate activity-private preferences.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences(
                "com.rendario.tyjfjy.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    private ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // Reads the stored name, defaulting to SEQUENTIAL; an unknown stored name makes valueOf
        // throw. The playlist and service fallbacks apply only when no preferences object is
        // returned.
        ShuffleMode result = (prefs != null) ? ShuffleMode.valueOf(prefs
                .getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()))
                : null;
        if (result == null) {
            result = (playlist != null) ? playlist.shuffleMode
                    : (audioService != null) ? audioService
                    .getShuffleMode() : ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    private RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // Same pattern as getShuffleMode with REPEAT_MODE and a default of OFF.
        RepeatMode result = (prefs != null) ? RepeatMode.valueOf(prefs
                .getString("REPEAT_MODE", RepeatMode.OFF.name()))
                : null;
        if (result == null) {
            result = (playlist != null) ? playlist.repeatMode
                    : (audioService != null) ? audioService
                    .getRepeatMode() : RepeatMode.OFF;
        }
        return result;
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter for this playlist, passing this activity three times;
        // later calls only swap the playlist inside the existing adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView
                    .setAdapter(new PlaylistAdapter(
                            this, this, this,
                            playlist,
                            R.layout.audio_list_row_audio293020));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                    .getAdapter();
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
        // Restores the scroll position stored by savePlaybackState, or row 0 if none was stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }
        // A pending refresh starts track 0 only when the service is stopped, or paused on a
        // different list; in every case the flag is then cleared.
        if (refreshPending && playlist != null && audioService != null) {
            boolean matchesService = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped()
                    || (audioService.isPaused() && !matchesService)) {
                playTrack(0);
            }
            refreshPending = false;
        }
    }

    private void updateSeekBar() {
        // Looked up on every call, since onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service holds this playlist. A prepared player
            // sets the bar's maximum to its duration in ms, and a missing position or duration
            // (-1) shows "0:00".
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    if (trackTitleView == null) {
                        String text = audioService.getNowPlayingText();
                        setTrackTitle(text);
                    }
                    String currentText;
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentText = TimeFormatter.format(currentPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentText = "0:00";
                    }
                    setCurrentTimeText(currentText);
                    String totalText;
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        totalText = TimeFormatter.format(duration);
                    }
                    else {
                        totalText = "0:00";
                    }
                    setTotalTimeText(totalText);
                    // Starts the once-a-second updater only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                            int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service holds this playlist;
                        // the time text follows the drag in either case.
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter
                                    .format(progress));
                        }
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * True when the service's playlist isSameAs this one, whether the player is playing, paused or
     * stopped.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist());
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.rendario.tyjfjy.Audio293020.PlaylistManager.action.SAVE",
                null, this,
                Audio293020_PlaylistManager.class);
        intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME",
                PLAYLIST_JSON);
        // The playlist is published to the manager before the SAVE intent goes out, so the manager
        // saves this instance.
        Audio293020_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void showRefreshItem() {
        boolean needProgress;
        // With the menu entry present, its action view is expanded now; otherwise
        // progressWhenReady makes onCreateOptionsMenu do it later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needProgress = false;
        }
        else {
            needProgress = true;
        }
        progressWhenReady = needProgress;
    }

    private void hideRefreshItem() {
        // Collapses the entry if it exists and cancels any deferred request.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Builds the menu with the action as group id and the row position as item id, which
        // onContextItemSelected decodes. Track info is offered only when the row has an item, and
        // the ringtone entry only when isGsmPhone is true.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(
                            6,
                            position, 0,
                            R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled
                        && isGsmPhone()) {
                    menu.add(1, position,
                            0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position,
                            0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }
}
