/*
 * Runs an audio playlist screen. It gets the playlist, shows it in a RecyclerView, and passes
 * play, pause, skip, seek, shuffle and repeat actions to a bound AudioService, using intents and
 * direct calls. onStart binds the audio and cache services and registers three broadcast
 * receivers, and onStop undoes each of these, so the service fields and receivers can be relied on
 * only between those two calls. The playlist is either built from resource arrays in onCreate or
 * arrives later from the playlist manager service, whose LOADED and EXPANDED broadcasts replace
 * the shared playlist field and push it into the service. Context-menu actions start track-info
 * lookups, cache downloads, or setting a track as a system sound after permission checks, and a
 * background CacheSyncTask brings cache entries in line with the playlist and the playing track.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * The activity is its own click, item-click and context-menu listener, so refreshList passes this
 * object to the adapter three times, once for each role.
 */
public class Audio293001 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	// constants
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * The progress dialog id; onPrepareDialog uses the moment this dialog is about to show to
	 * start the info fetch for pendingItem.
	 */
	private static final int DIALOG_PROGRESS = 3;
	/**
	 * Codes 1 and 2 act as permission request codes for ringtone and notification. The alarm path
	 * uses the literal 3. The same code is passed through requestStoragePermissionAndSet, the
	 * rationale dialog, onRequestPermissionsResult and onContextItemSelected.
	 */
	private static final int PERMISSION_INITIAL = 1;
	private static final int PERMISSION_REQUEST = 2;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it when that
	 * screen returns.
	 */
	private static final int PERMISSION_WRITE_SETTINGS = 50;

	/**
	 * These hold the request code and playlist index while a permission dialog or the settings
	 * screen is open. A value of -1 means nothing is pending. The cancel and completion paths
	 * reset both, so a late result does not act on an old row.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionType = -1;
	/**
	 * Inflated in onCreateDialog and filled in each time onPrepareDialog runs. onSaveInstanceState
	 * also reads it to take the current scroll offset of the description.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info description. onSaveInstanceState saves it, and
	 * onPrepareDialog reapplies it with a posted scroll.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription; // cache across rotations
	/**
	 * The item whose info is being fetched. onSaveInstanceState saves it as a parcelable, and
	 * onCreate treats a restored non-null value as a pending track-info request.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and cleared by showTrackInfo.
	 */
	PendingTask infoFetcher;
	/**
	 * isNewErrorHtml compares a stream URI with this value. A URI equal to it skips the stream
	 * metadata fetch in onPrepareDialog. It is carried through the saved state under the
	 * LastBad7Html key.
	 */
	volatile String lastBadHtml;

	private int toolbarColor;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton, pauseButton;
	private String statusText;
	private boolean startProgressWhenReady;
	/**
	 * The refresh action item. It is null until onCreateOptionsMenu keeps it. While it is null,
	 * updateRefreshMenu records the request in startProgressWhenReady instead of expanding the
	 * item.
	 */
	private MenuItem refreshItem;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Static, so every instance of this activity uses the same checker in isParentReachable.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	int appLabelId = -1;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheTask;
	private Toast toast = null;
	/**
	 * Both colors start with the same value. applyToolbarColors replaces them; the indicators use
	 * inactiveColor for their off states and activeColor for their on states.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private static boolean autoPlayFlag = true;
	/**
	 * serviceBound turns true only in onServiceConnected. serviceStarted marks a bind request that
	 * was sent, so onStart does not bind twice and onStop also unbinds a bind whose connection has
	 * not arrived yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	/**
	 * Set from the return value of bindService in onStart and again in onServiceConnected; onStop
	 * unbinds only while it is true.
	 */
	private boolean cacheBound;
	private AudioService service;
	private AudioCacheService cacheService;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionVisible = true;
	private boolean needRefreshAction;
	private boolean blinkOn = false;
	/**
	 * Created when the activity object is built on the main thread, so runnables posted to it may
	 * touch views.
	 */
	private final Handler handler = new Handler();
	/**
	 * playlistExpandable decides whether the playlist goes through the manager service or is built
	 * from resources. It is kept in the saved state and checked again in onRestart and onStop.
	 */
	private boolean configRetained, needsRefresh, playlistExpandable;
	private Playlist playlist;
	private SeekBar seekBar;
	private AudioLoadTask loadTask;
	private TextView currentTimeView, totalTimeView, trackTitleView;
	boolean showingTrackInfo;
	private int displayRotation = -1;

	/**
	 * On connect, this takes the service object, hands the local playlist to a service that has
	 * nothing queued, or adopts the service's playlist when it describes the same list. It then
	 * refreshes the seek bar and the shuffle and repeat indicators.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder holds a reference from which the in-process service object is taken, so
			// later calls go straight to that object.
			service = (AudioService)((ServiceBinder)binder).serviceRef.get(); // get service
			serviceBound = true;
			bindSeekBar();
			// A player that is already paused starts the time blinker here. This is the
			// counterpart of onStop, which stops the blinker.
			if (service.getState() == AudioService.PlayerState.Paused && progressBlinker != null) progressBlinker.start();
			if (playlist != null && service != null) {
				Playlist nowPlaying = service.getPlaylist();

				// An absent or empty service playlist means nothing is queued. The local list is
				// handed over with autoplay turned off, so binding alone does not start sound.
				if (nowPlaying == null || nowPlaying.size() == 0) {
					// new play list
					service.setPlaylist(playlist);
					service.startPosition = 0;
					service.setAutoPlay(false);
				} else if (playlist.isSameAs(nowPlaying)) {
					// existing play list
					playlist = nowPlaying;
					service.startPosition = 0;
					service.setAutoPlay(false);
					// The field now refers to the service's own playlist object, and the adapter
					// is switched to it, so the rows show the index and state that the service
					// updates.
					PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
					if (adapter != null) adapter.setPlaylist(nowPlaying);
				}
				// When a refresh is pending, track 0 starts once the service exists. The flag is
				// then cleared, so this happens only once per request.
				if (needsRefresh) {
					playTrackAt(0);
					needsRefresh = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared. service keeps pointing at the old object until onDestroy
			// sets it to null.
			serviceBound = false;
		}
	};

	/**
	 * Once the cache service connects, this passes it this screen's cache data file name and
	 * starts a CacheSyncTask that brings cache entries in line with the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get(); // get service
			cacheBound = true;
			cacheService.requestItem("Audio293001_cache.dat");
			cacheTask = new CacheSyncTask();
			// The task reads playlist, service and cacheService through this field, so it must be
			// set before execute.
			cacheTask.activity = Audio293001.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			loadTask = null;
		}
	};

	/**
	 * Each run flips the current-time label between visible and invisible. This gives the blinking
	 * time shown for a paused track; the Blinker decides when it runs.
	 */
	private Blinker progressBlinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Copies the service's position into the seek bar and time label. It posts itself again after
	 * 1000 ms only while the service reports playing, so the loop ends by itself on pause or stop.
	 * bindSeekBar starts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (service == null) return;
			if (seekBar == null) return;
			int seekPos = service.getCurrentPosition();
			// A position of -1 means the player has none to report, and the label falls back to
			// 0:00.
			if (seekPos != -1) {
				seekBar.setProgress(seekPos);
				setCurrentTimeText(TimeFormatter.format(seekPos));
			} else {
				seekBar.setProgress(seekPos);
				setCurrentTimeText("0:00");
			}

			if (service.isPlaying()) seekBar.postDelayed(this, 1000);
		}
	};

	/**
	 * A cornerColor of -1 means there is no swatch text color. The active color then comes from
	 * the contrast of the toolbar theme color, and keeps its earlier value if the theme attribute
	 * is missing. The inactive color is derived from the theme color and the active color.
	 * Controls missing from the layout are skipped.
	 */
	private void applyToolbarColors(int cornerColor) {
		if (cornerColor == -1) {
			int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0) activeColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, themeRes));
		} else activeColor = cornerColor;
		inactiveColor = activeColor;
		int inactiveTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (inactiveTheme != 0) inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, inactiveTheme), activeColor);

		//color buttons
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) trackTitle.setTextColor(activeColor);
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) currentTime.setTextColor(activeColor);
		ImageView previous = (ImageView)findViewById(R.id.prev);
		if (previous != null) previous.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		ImageView loop = (ImageView)findViewById(R.id.indicator_repeat);
		if (loop != null) loop.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) totalTime.setTextColor(activeColor);
	}

	/**
	 * Builds "title (artist, album, year)" from the non-empty parts. For example, title A with
	 * only album C gives "A (C)". Remote items get their URI appended. With no title, the bare URI
	 * is used. The result is wrapped in the listening_to string; a null item gives that string
	 * around an empty description.
	 */
	private String describeTrack(AudioItem item) {
		String trackDesc = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				boolean haveArtist = (artist != null && artist.length() > 0);
				String album = item.album;
				boolean haveAlbum = (album != null && album.length() > 0);
				String year = item.year;
				boolean haveYear = (year != null && year.length() > 0);
				if (haveArtist || haveAlbum || haveYear) {
					trackDesc = title + " (";
					if (haveArtist) {
						trackDesc += artist;
						if (haveAlbum) trackDesc += ", " + album;
						if (haveYear) trackDesc += ", " + year;
					} else if (haveAlbum) {
						trackDesc += album;
						if (haveYear) trackDesc += ", " + year;
					} else if (haveYear) trackDesc += year;
					trackDesc += ")";
				} else trackDesc = title;
				// A space separates the URI from the description only when there is text before
				// it.
				if (item.isRemote()) {
					if (trackDesc.length() > 0) trackDesc += " ";
					trackDesc += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) trackDesc = item.uri;
			}
		}
		return getString(R.string.listening_to, trackDesc);
	}

	/**
	 * Stores the request first, so the permission callbacks can find the row later. Without the
	 * storage permission, it shows either a rationale dialog or the system request and returns;
	 * the sound is then set in onRequestPermissionsResult. With the permission, it sets the sound
	 * at once and clears the pending state.
	 */
	private void requestStoragePermissionAndSet(int what, int index) {
		pendingRequestCode = what;
		pendingPermissionType = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The rationale's OK button sends the system request with the stored code. Its cancel
			// button, back, or a touch outside the dialog clears the pending state, so nothing
			// acts on that row later.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio293001.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;
						default:
							pendingRequestCode = -1;
							pendingPermissionType = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingPermissionType = -1;
				}
			});
			else ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, what); return;
		}
		// Reached only when the permission is already granted. Codes 1, 2 and 3 map to ringtone,
		// notification and alarm; any other code sets nothing and only clears the pending state.
		switch (what) {
			case PERMISSION_INITIAL:
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST:
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingRequestCode = -1;
		pendingPermissionType = -1;
	}

	/**
	 * Clears the fetch state at once, then posts the dialog work to the handler, where the
	 * progress dialog is removed and the track-info dialog is shown. The artist, album and year
	 * fields are always blank on this path, so onPrepareDialog hides those rows.
	 */
	void showTrackInfo(final AudioItem ai, final StreamMetadata sm) {
		infoFetcher = null;
		pendingItem = null;
		if (handler != null) handler.post(new Runnable() {
			@Override
			public final void run() {
				removeDialog(DIALOG_PROGRESS);
				String shoutcastInfo = null;
				// Metadata other than the shared empty instance puts the stream's current song
				// under the title, separated by two line breaks, and builds a block of status,
				// listener and bitrate lines. Otherwise the stream section is empty and
				// onPrepareDialog hides it.
				if (sm != null && sm != StreamMetadata.empty()) {
					String kl = System.getProperty("line.separator");
					String desc = sm.getSongTitle();
					if (desc.length() > 0) trackInfoTitle = ai.title + kl + kl + sm.getSongTitle();
					else trackInfoTitle = ai.title;
					StringBuilder sb = new StringBuilder();
					shoutcastInfo = sb.append(getString(sm.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(kl).append(getString(R.string.metadata_current_listeners, sm.currentListeners, sm.uniqueListeners)).append(kl).append(getString(R.string.metadata_peak_listeners, sm.peakListeners)).append(kl).append(getString(R.string.metadata_max_listeners, sm.maxListeners)).append(kl).append(getString(R.string.metadata_bitrate, sm.bitrate)).toString();
				} else {
					shoutcastInfo = "";
					trackInfoTitle = ai.title;
				}

				trackInfoShoutcast = shoutcastInfo;
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = ai.description;
				// A newly shown dialog starts at the top of the description rather than at an old
				// scroll offset.
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				Audio293001.this.showDialog(DIALOG_TRACK_INFO);
				isNewErrorHtml(ai.uri);
			}
		});
	}

	/**
	 * The stored preference decides. valueOf never returns null, so the fallbacks to playlist,
	 * service and SEQUENTIAL are reached only when getPrefs returns null. A stored name that is
	 * not a ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = (prefs != null) ? (Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))) : null;
		if (mode == null) {
			if (playlist != null) mode = playlist.shuffleMode;
			else if (service != null) mode = service.getShuffleMode();
			else mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Applies the mode to both the local playlist and the one held by the service. The service's
	 * playlist is shuffled separately only when it does not have the local one's order, which was
	 * just shuffled. The mode is committed synchronously so getShuffleMode sees it at once.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		Playlist nowPlaying = (service != null) ? service.getPlaylist() : null;
		if (nowPlaying != null) {
			nowPlaying.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && ((playlist != null) ? !nowPlaying.hasSameOrder(playlist) : true)) nowPlaying.shuffle();
		}

		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) showToast(msg);
	}

	/**
	 * A missing indicator view does nothing. SHUFFLE only tints the icon active; the other modes
	 * also reset the drawable and tint it inactive.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator == null) return;
		switch (mode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * Works like getShuffleMode. The stored name decides whenever preferences exist, and the
	 * fallback chain ends at OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = (prefs != null) ? (Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))) : null;
		if (mode == null) {
			if (playlist != null) mode = playlist.repeatMode;
			else if (service != null) mode = service.getRepeatMode();
			else mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Unlike shuffle, the service's mode is set through the service, not on its playlist. The
	 * choice is committed at once, so getRepeatMode, which onClick uses to cycle modes, reads it
	 * back right away.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (service != null) service.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) showToast(msg);
	}

	/**
	 * OFF shows the plain repeat icon in the inactive color, ONE_TRACK shows the repeat-one icon
	 * in the active color, and ALL_TRACKS shows the plain icon in the active color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator == null) return;
		switch (mode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				int iconColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
				indicator.setColorFilter(iconColor);
				indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * Both buttons use one listener, which tells them apart by its which argument. The back key or
	 * a touch outside the dialog goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Pause is visible only while the service plays this screen's playlist; in every other case
	 * play is visible. The button fields are looked up lazily in case onCreate found none.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playingThisPlaylist = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) if (playingThisPlaylist) playButton.setVisibility(View.GONE);
		else playButton.setVisibility(View.VISIBLE);

		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) if (playingThisPlaylist) pauseButton.setVisibility(View.VISIBLE);
		else pauseButton.setVisibility(View.GONE);
	}

	/**
	 * True only with a bound cache service and a non-empty URL whose cache path exists as a file.
	 */
	private boolean cachedFileExists(String url) {
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getPath(url)).exists();
	}

	/**
	 * Compares the given string, a stream URI at both call sites, with lastBadHtml. Null always
	 * returns false.
	 */
	private boolean isNewErrorHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Stores the pending request, then asks for confirmation. OK opens the system screen that
	 * grants this package write-settings access; onActivityResult continues with the storage step
	 * when access was granted.
	 */
	private void requestWriteSettingsPermission(int what, int id) {
		this.pendingRequestCode = what;
		pendingPermissionType = id;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.rendario.tyjfjy"));
						startActivityForResult(intent, PERMISSION_WRITE_SETTINGS);
						break;
					default:
						pendingRequestCode = -1;
						pendingPermissionType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingPermissionType = -1;
			}
		});
	}

	/**
	 * Hands a loaded playlist to the service while keeping its place. With no service playlist,
	 * the loaded one is handed over directly. If the service playlist does not match this screen's
	 * list but is the same list as loaded, the current index is copied over. If the service
	 * playlist is a different list, the method returns and the service is left as it was.
	 * Otherwise the service's player state is copied across before the swap.
	 */
	private void syncServicePlaylist(Playlist loaded) {
		if (service == null || loaded == null) return;
		Playlist servicePlaylist = service.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.syncState();
			if (!servicePlaylist.matches(playlist)) {
				if (!servicePlaylist.isSameAs(loaded)) return;
				int position = servicePlaylist.getCurrentIndex();
				// The service index is trusted only if its row is the playing item. Otherwise the
				// playing item is looked up in the loaded list by identity and then by URI. For
				// example, if the playing item sits at index 7 of the loaded list, 7 becomes
				// current.
				if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), service.getCurrentItem())) {
					AudioItem ai = service.getCurrentItem();
					if (ai != null) {
						position = loaded.indexOf(ai);
						if (position == -1) position = loaded.indexOfUri(ai.uri);
					} else position = -1;
				}
				// -1 fails isValidIndex, so the loaded list keeps its own current index.
				if (loaded.isValidIndex(position)) loaded.setCurrentIndex(position);
			}
			loaded.playerState = service.getState();
		}
		service.setPlaylist(loaded);
		service.startPosition = 0;
	}

	/**
	 * Uses one Toast, created on first use, for every message: each call replaces its text and
	 * shows it again. Null or empty text shows nothing.
	 */
	private void showToast(String txt) {
		if (txt != null && txt.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(txt);
				toast.show();
			}
		}
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return android.provider.Settings.System.canWrite(this);
		return true;
	}

	/**
	 * Checks, in order: mounted external storage, a playlist, a valid index, not a live stream,
	 * and telephony for ringtones. The first check that fails shows a toast and stops. The work
	 * goes to SetRingtoneService through an intent carrying the item, the playlist folder and the
	 * RingtoneManager type; that service reports back by broadcast.
	 */
	private void setAsSound(int index, int what) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(what)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(what)), Toast.LENGTH_LONG).show();
			return;
		}
		// A device without telephony can still set notification and alarm sounds; only the
		// ringtone is refused.
		if (!hasTelephony() && what == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Context context = this;
		Intent intent = new Intent(context, SetRingtoneService.class);
		intent.putExtra("com.rendario.tyjfjy.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.rendario.tyjfjy.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.rendario.tyjfjy.SetRingtoneService.RINGTONE_TYPE", what);
		context.startService(intent);
	}

	/**
	 * Looks the label up lazily. onStop does not clear this cached view, unlike the title view and
	 * the seek bar.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Finds the seek bar again on each call and disables it unless this screen's playlist is the
	 * one playing. For a prepared player, it sets the range to the duration, copies the position
	 * and time labels, and starts the progress loop while playing. Dragging seeks only for this
	 * playlist, but always updates the label.
	 */
	private void bindSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) return;
		if (service == null || !isPlayingThisPlaylist()) {
			seekBar.setEnabled(false);
			return;
		}
		seekBar.setEnabled(true);
		if (service.isPrepared()) {
			seekBar.setMax(service.getDuration());
			// The title is filled from the service only when no title view is cached. playTrackAt
			// and onStop clear that cache to force a fresh title.
			if (trackTitleView == null) setTrackTitle(service.getNowPlayingText());
			int nowPlaying = service.getCurrentPosition();
			if (nowPlaying != -1) seekBar.setProgress(nowPlaying);
			else seekBar.setProgress(0);
			setCurrentTimeText((nowPlaying != -1) ? TimeFormatter.format(nowPlaying) : "0:00");
			int duration = service.getDuration();
			setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
			// The progress loop starts only while playing, and it stops posting itself once
			// playback stops.
			if (service.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
		} else seekBar.setProgress(0);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && service != null) {
					if (isPlayingThisPlaylist()) service.seekTo(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) {

			}
		});
		updatePlayPauseButtons(service.isPlaying());
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView == null) return;
		totalTimeView.setText(text);
	}

	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView == null) return;
		trackTitleView.setText(text);
	}

	/**
	 * Maps a RingtoneManager type to its display name for the toasts in setAsSound. Any other
	 * value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int what) {
		switch (what) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + what);
		}
	}

	/**
	 * Marks the position as current, then hands the playlist to the service and sends the play
	 * intent with that track index. If the service is not bound yet, it binds with the same
	 * intent; otherwise it refreshes the seek bar.
	 */
	private void playTrackAt(int position) {
		PlaylistAdapter adapter;
		if (playlist != null) playlist.setCurrentIndex(position);
		adapter = (PlaylistAdapter)recycler.getAdapter();
		// The item is read through the adapter. A position the adapter cannot resolve, or a
		// missing service, returns after only the local index has changed.
		AudioItem audioItem = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
		if (audioItem == null || service == null) return;
		service.setPlaylist(playlist);
		service.startPosition = 0;
		service.setAutoPlay(false);
		Intent intent = new Intent(service.getPlayAction(), null, Audio293001.this, service.getClass());
		intent.putExtra("com.rendario.tyjfjy.extra.TRACK_INDEX", position);
		startService(intent);
		// Clearing the cached title view makes bindSeekBar fetch the new now-playing text.
		trackTitleView = null;
		if (!serviceBound) {
			serviceStarted = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else bindSeekBar();
	}

	/**
	 * Builds an empty playlist shell with the current modes and path, stores it in the manager's
	 * static slot, and asks the manager service to expand it from the four resource arrays and
	 * save it to the JSON file. The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
	 * The refresh progress is shown now, or deferred until the menu exists.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.rendario.tyjfjy.Audio293001.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio293001_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio293001/playlist_775145_703316_293001";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		// The shell must be stored in the static slot before startService, because the intent
		// carries only resource ids and the file name.
		Audio293001_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILES_RES_ID", R.array.Audio293001_track_files);
		intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio293001_track_titles);
		intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio293001_track_descriptions);
		intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio293001_track_types);
		intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", "Audio293001_playlist.json");
		intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshMenu();
	}

	/**
	 * Asks the manager to load the saved JSON, with age as the maximum file age in milliseconds.
	 * onCreate passes 0 while track info is showing or pending and one day otherwise. The outcome
	 * comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
	 */
	private void loadPlaylist(long age) {
		Intent intent = new Intent("com.rendario.tyjfjy.Audio293001.PlaylistManager.action.LOAD", null, this, Audio293001_PlaylistManager.class);
		intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", "Audio293001_playlist.json");
		intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.rendario.tyjfjy.Audio293001.PlaylistManager.action.SAVE", null, this, Audio293001_PlaylistManager.class);
		intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", "Audio293001_playlist.json");
		// The playlist reaches the manager through its static current-playlist slot, not through
		// the intent, so it is set before startService.
		Audio293001_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stores the first fully visible row, and the playlist's player state and current index, in
	 * this activity's private preferences. refreshList scrolls back to listIndex.
	 */
	private void savePlaybackState() {
		if (layoutManager == null) return;
		int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
		// -1 means no row is fully visible, for example in an empty list, and is saved as row 0.
		if (firstVisible == -1) firstVisible = 0;
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putInt("listIndex", firstVisible);
		if (playlist != null) {
			editor.putString("playerState", playlist.playerState.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		}
		editor.commit();
	}

	/**
	 * On the first call it creates the adapter; after that it swaps in the current playlist. It
	 * then resyncs the cache if the cache service is bound and restores the saved scroll row.
	 */
	private void refreshList() {
		if (recycler == null) return;
		if (recycler.getAdapter() == null) recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio293001));
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		// A new list brings the cache in line with it once the cache service is bound.
		if (cacheService != null) {
			// A new task object is created each time, because an AsyncTask can be executed only
			// once.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}

		// Starts track 0 when the service is stopped, or paused on another list, then clears the
		// flag so this happens once.
		if (needsRefresh && playlist != null && service != null) {
			boolean herePlaylist = playlist.isSameAs(service.getPlaylist());
			if (service.isStopped() || (service.isPaused() && !herePlaylist)) playTrackAt(0);
			needsRefresh = false;
		}
	}

	/**
	 * False without a service or a playlist; otherwise whether the service's playlist is the same
	 * list as this screen's. Most controls and the player receiver decide their behavior with
	 * this.
	 */
	private boolean isPlayingThisPlaylist() {
		if (service == null || playlist == null) return false;
		return playlist.isSameAs(service.getPlaylist());
	}

	/**
	 * With a menu item, expands its action view to show progress now. Without one, it sets
	 * startProgressWhenReady so onCreateOptionsMenu does this once the item exists.
	 */
	private void updateRefreshMenu() {
		boolean expanding;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			expanding = false;
		} else expanding = true;
		startProgressWhenReady = expanding;
	}

	private void hideRefreshProgress() {
		if (refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);
		startProgressWhenReady = false;
	}

	/**
	 * Opened by name, so the shuffle and repeat choices stored here are seen by any code that
	 * opens the same preferences file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.rendario.tyjfjy.AudioActivity", Context.MODE_PRIVATE);
	}

	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE counts as no
	 * phone, which hides the ringtone entry and blocks setting ringtones.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION during a layout change, are
		// ignored.
		if (position < 0) return;
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id selects the action in onContextItemSelected, and its item id carries
	 * the playlist position. Invalid positions add no entries.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) return;
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Track info is offered only when the row has an item. Ringtone also needs telephony,
			// and each sound or share entry follows its enabled flag.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (ringtoneMenuEnabled && hasTelephony()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationMenuEnabled) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmMenuEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareMenuEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio293001_activity_title);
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * When the write-settings screen returns and access now exists, the stored request continues
	 * with the storage-permission step. Without access, the request is dropped. Every request code
	 * still reaches super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case PERMISSION_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingPermissionType != -1) requestStoragePermissionAndSet(pendingRequestCode, pendingPermissionType);
				} else {
					pendingRequestCode = -1;
					pendingPermissionType = -1;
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
	 * Dispatches on the view id. Play, pause and stop go to the service as intents. Previous and
	 * next drive the service when it plays this list, and otherwise only move the local index and
	 * redraw. Shuffle toggles between two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) return;
		int viewId = view.getId();
		Intent intent;

		if (viewId == R.id.play) {
			if (service == null) return;
			// Play first hands this playlist to the service, so the index in the intent refers to
			// it.
			service.setPlaylist(playlist);
			service.startPosition = 0;
			intent = new Intent(service.getPlayAction(), null, this, service.getClass());
			// With no playlist, index 0 is sent.
			intent.putExtra("com.rendario.tyjfjy.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
			intent.putExtra("com.rendario.tyjfjy.extra.PLAYER_TYPE", 0);
			startService(intent);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return;
		}

		if (viewId == R.id.pause) {
			if (service == null) return;
			intent = new Intent(service.getPauseAction(), null, this, service.getClass());
			startService(intent);
			return;
		}

		if (viewId == R.id.stop) {
			if (service == null) return;
			intent = new Intent(service.getStopAction(), null, this, service.getClass());
			startService(intent);
			return;
		}

		if (viewId == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				intent = new Intent(service.getPreviousAction(), null, this, service.getClass());
				startService(intent);
			} else if (playlist != null) {
				// Only the local current index moves here; nothing plays until play is pressed.
				playlist.previous();
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				intent = new Intent(service.getNextAction(), null, this, service.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		// Any mode other than SEQUENTIAL is treated as on, so a tap turns it back to SEQUENTIAL.
		if (viewId == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				return;
			}
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			return;
		}

		if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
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
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist position from onCreateContextMenu, and the group id picks
		// the action.
		int range = item.getItemId();
		// An id of -1 carries no position and is passed to super.
		if (range == -1) return super.onContextItemSelected(item);

		AudioItem audioItem;
		Intent intent;
		switch (item.getGroupId()) {
			case 1:
				if (ringtoneMenuEnabled) {
					// Write-settings access is checked first. Without it, the storage step runs
					// only after the settings screen returns, and onActivityResult reuses the
					// stored code and row.
					if (canWriteSettings()) requestStoragePermissionAndSet(PERMISSION_INITIAL, range);
					else requestWriteSettingsPermission(PERMISSION_INITIAL, range);
					return true;
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) requestStoragePermissionAndSet(PERMISSION_REQUEST, range);
					else requestWriteSettingsPermission(PERMISSION_REQUEST, range);
					return true;
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) requestStoragePermissionAndSet(3, range);
					else requestWriteSettingsPermission(3, range);
					return true;
				}
				break;
			case 4:
				if (!shareMenuEnabled) break;
				// The share text falls back to the app label when describeTrack returns empty. A
				// missing playlist or item only shows a toast, and the code falls through to
				// break.
				String shareInfo = "";
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem ai = playlist.getItem(range);
					if (ai != null) {
						shareInfo = describeTrack(ai);
						if (shareInfo.length() == 0) shareInfo = getString(R.string.listening_to, ColorUtils.getAppLabel(this, appLabelId));
						shareIntent = new Intent("android.intent.action.SEND");
						shareIntent.setType("text/plain");
						shareIntent.putExtra("android.intent.extra.TEXT", shareInfo);
					} else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
					return true;
				}
				break;
			case 6:
				// Stores the item and opens the progress dialog. onPrepareDialog then starts the
				// fetch, and its result replaces the dialog through showTrackInfo.
				if (playlist != null && (audioItem = playlist.getItem(range)) != null) {
					audioItem.type.isLiveStream();
					pendingItem = audioItem;
					showDialog(DIALOG_PROGRESS);
				}
				return true;
			case 11:
				if (playlist != null) {
					audioItem = playlist.getItem(range);
					// Only cacheable, non-live items are downloaded. Without a bound cache
					// service, the request goes to AudioCacheService as an intent with AUTOPLAY
					// set to true.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) cacheService.startDownload(audioItem.uri, false, true);
						else {
							Intent syntheticIntent = new Intent("com.rendario.tyjfjy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							syntheticIntent.putExtra("com.rendario.tyjfjy.extra.FROM_URI", audioItem.uri);
							syntheticIntent.putExtra("com.rendario.tyjfjy.extra.AUTOPLAY", true);
							startService(syntheticIntent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;
			case 12:
				if (playlist != null) {
					AudioItem audioItem1 = playlist.getItem(range);
					if (audioItem1 != null && audioItem1.isCacheable() && !audioItem1.type.isLiveStream()) {
						// Same as group 11, but the fallback intent carries AUTOPLAY false.
						if (cacheService != null) cacheService.startDownload(audioItem1.uri, false, false);
						else {
							Intent downloadIntent = new Intent("com.rendario.tyjfjy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.rendario.tyjfjy.extra.FROM_URI", audioItem1.uri);
							downloadIntent.putExtra("com.rendario.tyjfjy.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				return true;
			case 13:
				// Cancelling needs the bound cache service; without it nothing happens.
				if (playlist != null && cacheService != null) {
					audioItem = playlist.getItem(range);
					if (audioItem != null) cacheService.cancelDownload(audioItem.uri);
				}
				return true;
			// Groups 14 and 15 both play the chosen track.
			case 14:
			case 15:
				playTrackAt(range);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			case 16:
				boolean herePlaylist = false;
				if (service != null && playlist != null) {
					herePlaylist = playlist.isSameAs(service.getPlaylist());
					// Pause, stop and restart act on the player only when this list is playing and
					// the chosen row is its current track. The service's start position and
					// autoplay are reset first.
					if (herePlaylist && playlist.isCurrentIndex(range)) {
						service.startPosition = 0;
						service.setAutoPlay(false);
						intent = new Intent(service.getPauseAction(), null, this, service.getClass());
						startService(intent);
					}
				}
				return true;
			case 17:
				herePlaylist = false;
				if (service != null && playlist != null) {
					herePlaylist = playlist.isSameAs(service.getPlaylist());
					if (herePlaylist && playlist.isCurrentIndex(range)) {
						service.startPosition = 0;
						service.setAutoPlay(false);
						intent = new Intent(service.getStopAction(), null, this, service.getClass());
						startService(intent);
					}
				}
				return true;
			case 18:
				herePlaylist = false;
				if (service != null && playlist != null) {
					boolean changed = false;
					herePlaylist = playlist.isSameAs(service.getPlaylist());
					// For another row, only its saved cache position is reset, and only with a
					// bound cache service. A redraw happens only if something changed.
					if (herePlaylist && playlist.isCurrentIndex(range)) {
						service.startPosition = 0;
						service.setAutoPlay(false);
						// Restarts the track from position 0 and resets its saved position in the
						// cache. If another playlist is playing, only the saved position changes.
						service.seekTo(0);
						if (cacheService != null) cacheService.setProgress(playlist.getUri(range), 0);
						changed = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(range), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				return true;
			case 19:
				// Delete goes through the bound cache service or, without one, through an intent
				// to AudioCacheService.
				if (playlist != null) {
					audioItem = playlist.getItem(range);
					if (audioItem != null) {
						if (cacheService != null) cacheService.deleteItem(audioItem.uri);
						else {
							Intent deleteIntent = new Intent("com.rendario.tyjfjy.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.rendario.tyjfjy.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		// Reached when an entry in groups 1 to 4 is disabled, or when sharing built no intent.
		return true;
	}

	/**
	 * Inflates the controls stub, wires the listeners, and restores the track-info and menu state.
	 * It then obtains the playlist: through the manager service when the track list is expandable
	 * and the manager is idle, or built synchronously from resources. If the manager is already
	 * busy, only the menu flags are set, and the playlist arrives by broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean trackInfoPending;

		setToolbarTitle(R.string.Audio293001_activity_title);
		// inflate the controls
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id from its own layout;
			// onToolbarSwatchReady looks it up by that id.
			controlsStub.setInflatedId(-1);
			if (controlsStub.inflate() == null) controlsStub.setVisibility(View.GONE);
		}

		// add listeners to the inflated controls
		playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);

		recycler = (RecyclerView)findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		// Resolved once per instance; describeTrack callers use it for the app-label fallback in
		// share text.
		if (appLabelId == -1) appLabelId = ColorUtils.getAppLabelId(this);

		if (savedInstanceState != null) { // restore saved state
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A restored pendingItem means a fetch was under way. It counts as pending track info,
			// which makes onCreate pass age 0 to the load.
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else trackInfoPending = false;
		// Reset on every creation, so no refresh carries over from the saved state.
		needsRefresh = false;

		if (!Audio293001_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio293001_track_types, R.array.Audio293001_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long age = (showingTrackInfo || trackInfoPending) ? 0 : DateUtils.DAY_IN_MILLIS;
				loadPlaylist(age);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio293001/playlist_775145_703316_293001";
				// fromResources returns an expander filled from the four parallel resource arrays.
				// The load mode, stored modes and owner are set on it before build.
				Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio293001_track_files, R.array.Audio293001_track_titles, R.array.Audio293001_track_descriptions, R.array.Audio293001_track_types);
				loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				refreshList();
			}
		} else {
			// Without saved state, both flags are recomputed from resources; with saved state, the
			// restored values stand.
			if (savedInstanceState == null) needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio293001_track_types, R.array.Audio293001_track_files);
			// An expansion already running shows the refresh progress, or defers it until the menu
			// exists.
			if (Audio293001_PlaylistManager.isExpanding(this)) updateRefreshMenu();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC); // enable volume keys to control stream volume

		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout)); // show the ad

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) displayRotation = display.getRotation(); // initialize display rotation check
		applyToolbarColors(-1); // paint the UI in the theme colors
	}

	/**
	 * Track info becomes an alert dialog around the inflated info view, whose OK and cancel clear
	 * showingTrackInfo. Progress becomes an indeterminate dialog whose cancel stops the fetch and
	 * removes the dialog, so the next showDialog builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
			case DIALOG_PROGRESS:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancel acts only while a fetch exists; with no fetch, the dialog just
						// closes.
						if (infoFetcher != null) {
							infoFetcher.cancel(true);
							infoFetcher = null;
							pendingItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				return dialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Share is kept as an always-shown action with its icon when enabled, and removed otherwise.
	 * The refresh item is kept only for an expandable playlist, and a deferred progress request is
	 * carried out now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else menu.removeItem(R.id.share);
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) updateRefreshMenu();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running info fetch and drops the references to the pending item and the service.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (infoFetcher != null) {
			infoFetcher.cancel(true);
			infoFetcher = null;
		}
		pendingItem = null;
		service = null;
	}

	/**
	 * Shuffle choices leave ret false, so those items also reach super. Repeat choices take effect
	 * only when a playlist exists. Stop, go-to-current, share and refresh are always reported as
	 * handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) { // set repeat mode
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					ret = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) { // set repeat mode
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					ret = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) { // set repeat mode
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					ret = true;
				}
				break;
			case R.id.stop:
				if (service != null) {
					Intent stopIntent = new Intent(service.getStopAction(), null, this, service.getClass());
					startService(stopIntent);
				}
				ret = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				ret = true;
				break;
			case R.id.share:
				String current = "";
				// Share uses the service's now-playing text first, adding the URI for remote
				// items. Next comes the playlist's current item, and last the app label.
				if (service != null && service.isPrepared()) {
					String msg = service.getNowPlayingText();
					// The no_track placeholder text is not shared.
					if (msg != null && msg.length() > 0 && !msg.equals(getString(R.string.no_track))) current = getString(R.string.listening_to, msg);
					AudioItem ai = service.getCurrentItem();
					if (ai != null && ai.isRemote()) {
						if (current.length() > 0) current += " ";
						current += ai.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) current = describeTrack(playlist.getCurrentItem());
				String shareText = "";
				if (current.length() == 0) shareText = getString(R.string.listening_to, ColorUtils.getAppLabel(this, appLabelId));
				else shareText = current;
				final Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				ret = true;
				break;
			// Scroll state is saved before expanding, so refreshList can return to the same row
			// when the expanded list arrives.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				ret = true;
				break;
		}
		if (!ret) {
			if (super.onOptionsItemSelected(item)) return true;
			return false;
		}
		return ret;
	}

	/**
	 * Saves the scroll row and player state each time the activity leaves the foreground, and
	 * clears configRetained.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		configRetained = false;
	}

	/**
	 * Runs before each display of a managed dialog. For track info, it fills the title and shows
	 * or hides each heading, divider and text by whether the cached string is non-empty. For
	 * progress, it starts the fetch that fits the pending item: stream metadata for a live stream,
	 * or tag reading from an asset or file.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
			TextView lastView;
			View lastLine, headingView;

			// init title
			TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
			// An empty or missing title falls back to the track_has_no_title string.
			if (titleView != null) titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

			// init artist
			headingView = trackInfoView.findViewById(R.id.artist_heading);
			lastLine = trackInfoView.findViewById(R.id.artist_line);
			lastView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			// Each section is shown or hidden as a group of heading, line and text, so no section
			// shows a heading without text.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lastLine != null) lastLine.setVisibility(View.VISIBLE);
				if (lastView != null) {
					lastView.setText(trackInfoArtist);
					lastView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lastLine != null) lastLine.setVisibility(View.GONE);
				if (lastView != null) lastView.setVisibility(View.GONE);
			}
			// init album
			headingView = trackInfoView.findViewById(R.id.album_heading);
			lastLine = trackInfoView.findViewById(R.id.album_line);
			lastView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lastLine != null) lastLine.setVisibility(View.VISIBLE);
				if (lastView != null) {
					lastView.setText(trackInfoAlbum);
					lastView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lastLine != null) lastLine.setVisibility(View.GONE);
				if (lastView != null) lastView.setVisibility(View.GONE);
			}
			// init year
			headingView = trackInfoView.findViewById(R.id.year_heading);
			lastLine = trackInfoView.findViewById(R.id.year_line);
			lastView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lastLine != null) lastLine.setVisibility(View.VISIBLE);
				if (lastView != null) {
					lastView.setText(trackInfoYear);
					lastView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lastLine != null) lastLine.setVisibility(View.GONE);
				if (lastView != null) lastView.setVisibility(View.GONE);
			}
			// init shoutcast
			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			lastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lastLine != null) lastLine.setVisibility(View.VISIBLE);
				if (lastView != null) {
					lastView.setText(trackInfoShoutcast);
					lastView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lastLine != null) lastLine.setVisibility(View.GONE);
				if (lastView != null) lastView.setVisibility(View.GONE);
			}
			// init description
			headingView = trackInfoView.findViewById(R.id.description_heading);
			lastLine = trackInfoView.findViewById(R.id.description_line);
			lastView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lastLine != null) lastLine.setVisibility(View.VISIBLE);
				if (lastView != null) {
					lastView.setText(trackInfoDescription);
					lastView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so the scroll happens after the new text is laid out; scrolling
						// at once would measure against the old content.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lastLine != null) lastLine.setVisibility(View.GONE);
				if (lastView != null) lastView.setVisibility(View.GONE);
			}
		} else if (id == DIALOG_PROGRESS) {
			// The fetch writes its task into infoFetcher, so the progress dialog's cancel and
			// onDestroy can stop it.
			final AudioItem audioItem = pendingItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// A URI equal to lastBadHtml skips the network fetch and shows the dialog with
					// empty metadata.
					if (isNewErrorHtml(audioItem.uri)) {
						pendingItem = audioItem;
						TrackChoiceListener listener = new TrackChoiceListener(this, audioItem);
						StreamInfoTask infoTask = new StreamInfoTask(listener);
						infoFetcher = infoTask;
						infoTask.execute(new String[]{audioItem.uri});
					} else showTrackInfo(audioItem, StreamMetadata.empty());
				} else {
					pendingItem = audioItem;
					TrackInfoLoadedListener listener = new TrackInfoLoadedListener(this, audioItem);
					if (audioItem.isAsset()) {
						AssetInfoTask infoTask = new AssetInfoTask(listener);
						infoFetcher = infoTask;
						try {
							AssetFileDescriptor afd = null;
							// Assets sit under the playlist folder when one is set; for example,
							// folder f and URI a.mp3 give f/a.mp3.
							String assetPath = audioItem.uri, folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) assetPath = folder + "/" + assetPath;
							afd = getAssets().openFd(assetPath);
							infoTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException ex) {
							// If the asset cannot be opened, the fetch state is cleared and
							// ShowTrackInfoTask is posted with the item.
							ex.printStackTrace();
							infoFetcher = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new ShowTrackInfoTask(this, audioItem));
							}
						}
					} else {
						FileInfoTask infoTask = new FileInfoTask(listener);
						infoFetcher = infoTask;
						infoTask.execute(new String[]{audioItem.uri});
					}
				}
			} else if (handler != null) {
				// Without a pending item, the failure task is posted instead of starting a fetch.
				handler.post(new TrackInfoFailedTask(this));
			}
		}
	}

	/**
	 * Each time the menu opens, checks the submenu entries that match the stored modes. Any repeat
	 * mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// update checked status of play list modes
		MenuItem subItem;
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				subItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subItem != null) subItem.setChecked(true);
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				final Playlist.RepeatMode nowRepeatMode = getRepeatMode();
				// Off is the default entry; the switch overrides it only for the two active modes.
				int itemId = R.id.repeat_mode_off;
				switch (nowRepeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}
				subItem = subMenu.findItem(itemId);
				if (subItem != null) subItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Sets the sound for the stored row only when the first grant result succeeded. An empty
	 * result array, which is a cancelled request, sets nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_INITIAL:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending state is cleared for every code, including codes handed to super.
		pendingRequestCode = -1;
		pendingPermissionType = -1;
	}

	/**
	 * For expandable lists, an EXPANDED status expands again and a SAVED status reloads a file up
	 * to a day old. Other statuses, and lists that are not expandable, do nothing here.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus songListStatus = Audio293001_PlaylistManager.getStatus(this);
			if (songListStatus == PlaylistStatus.EXPANDED) expandPlaylist();
			else if (songListStatus == PlaylistStatus.SAVED) loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
	 * Marks that the activity is kept across a configuration change; onPause clears the flag
	 * again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track-info cache, the pending fetch item and the menu flags, so onCreate can
	 * rebuild the dialog and the menu after rotation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// remember where the user scrolled to within the track info dialog
		if (showingTrackInfo && trackInfoView != null) {
			View scrollViewer = trackInfoView.findViewById(R.id.scrollview);
			if (scrollViewer != null) {
				trackInfoScrollY = scrollViewer.getScrollY();
				// The offset is taken from the live view and written only while the dialog is
				// showing; otherwise no key is written and onCreate restores 0.
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service with a START intent unless a bind is live or requested, then binds
	 * the cache service. It registers receivers for player, ringtone and playlist-manager
	 * broadcasts, and refreshes the seek bar. Each receiver is created only when its field is
	 * null, and onStop clears those same fields after unregistering.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent intent = new Intent("com.rendario.tyjfjy.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.rendario.tyjfjy.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// bindService returning false leaves cacheBound false, so the next onStart tries again.
		if (!cacheBound) cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.rendario.tyjfjy.broadcast.STATE_CHANGED");
			filter.addAction("com.rendario.tyjfjy.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.rendario.tyjfjy.broadcast.POSITION_CHANGED");
			filter.addAction("com.rendario.tyjfjy.broadcast.TRACK_CHANGED");
			filter.addAction("com.rendario.tyjfjy.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.rendario.tyjfjy.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.rendario.tyjfjy.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.rendario.tyjfjy.Audio293001.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.rendario.tyjfjy.Audio293001.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.rendario.tyjfjy.Audio293001.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.rendario.tyjfjy.Audio293001.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.rendario.tyjfjy.Audio293001.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) registerReceiver(playlistReceiver, filter);
		}
		bindSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
	 * the cache sync, unbinds both services, unregisters the three receivers, and drops cached
	 * views so onStart and bindSeekBar find fresh ones.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// The blinker is stopped here and started again by onServiceConnected after the next bind.
		if (progressBlinker != null && currentTimeView != null) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
		if (playlistExpandable) { // update the saved playlist
			if (!Audio293001_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// serviceStarted covers a bind whose connection has not arrived yet; that bind must still
		// be unbound.
		if (serviceBound || serviceStarted) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarted = false;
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

		// Clearing these makes the next bindSeekBar look the views up again and fetch a new title.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * A swatch background of -1 leaves the controls' background as it is. A text color of -1 makes
	 * applyToolbarColors fall back to theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchBackground, int swatchText) {
		// apply the ColorSwatch colors to the background color of the music controls area
		if (swatchBackground != -1) {
			toolbarColor = swatchBackground;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) controls.setBackgroundColor(toolbarColor);
		}

		applyToolbarColors(swatchText); // paint the UI in the theme colors
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Ignores every broadcast while this screen's playlist is not the one playing. State changes
	 * update buttons, blinker, seek bar and title, then redraw the rows. Position changes move the
	 * seek bar; text changes set the title; errors show their message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) return;
			if ("com.rendario.tyjfjy.broadcast.STATE_CHANGED".equals(action)) { // update the player controls
				String state = intent.getStringExtra("com.rendario.tyjfjy.extra.STATE");
				intent.getIntExtra("com.rendario.tyjfjy.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlayerState constant, or valueOf throws.
				switch (AudioService.PlayerState.valueOf(state)) {
					case Preparing:
						if (service != null) setTrackTitle(service.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (progressBlinker != null && currentTimeView != null) {
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (progressBlinker != null && currentTimeView != null) {
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// Stopping clears the title unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
						break;
					case Playing:
						bindSeekBar();
						updatePlayPauseButtons(true);
						if (progressBlinker != null && currentTimeView != null) {
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// A paused player blinks the time label until a Preparing, Playing or Stopped
					// state stops the blinker.
					case Paused:
						updatePlayPauseButtons(false);
						if (progressBlinker != null) progressBlinker.start();
						break;
				}
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
				return;
			}
			if ("com.rendario.tyjfjy.broadcast.POSITION_CHANGED".equals(action)) { // set the current playback position
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.rendario.tyjfjy.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				return;
			}
			if ("com.rendario.tyjfjy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) { // set the 'now playing text'
				String playingText = intent.getStringExtra("com.rendario.tyjfjy.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. When the player is stopped and a
				// real title is showing, new text clears the title instead.
				if (playingText == null || playingText.length() == 0) playingText = getString(R.string.no_track);
				else if (service != null && service.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) playingText = "";
				setTrackTitle(playingText);
				return;
			}
			if ("com.rendario.tyjfjy.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}
			if ("com.rendario.tyjfjy.broadcast.ERROR".equals(action)) { // show the error as the 'now playing text'
				String errorMsg = intent.getStringExtra("com.rendario.tyjfjy.extra.ERROR_MESSAGE");
				if (errorMsg != null) setTrackTitle(errorMsg);
				return;
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles the manager's results. LOADED and EXPANDED replace the playlist, reapply the stored
	 * modes, sync it into the service and redraw. A failed load falls back to expanding. An
	 * expansion error only hides the progress, and save or load errors are ignored.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.rendario.tyjfjy.Audio293001.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playing is decided before the field is replaced. It is true when the service has
				// no playlist or holds the old list, and then the service is pointed at the new
				// object.
				boolean playing = (service != null) ? (service.getPlaylist() == null || service.getPlaylist().isSameAs(playlist)) : false;
				Playlist.RepeatMode nowRepeatMode = getRepeatMode();
				Playlist.ShuffleMode nowShuffleMode = getShuffleMode();
				Playlist loaded = Audio293001_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = nowRepeatMode;
					playlist.shuffleMode = nowShuffleMode;
					// Syncing before refreshList lets the adapter show the index copied from the
					// service.
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded list is saved again right away; the expanded branch needs no save,
					// since expandPlaylist asks the manager to save after expanding.
					savePlaylist();
					if (playing) {
						service.setPlaylist(playlist);
						service.startPosition = 0;
					}
					bindSeekBar();
					if (service != null) {
						if (isPlayingThisPlaylist()) {
							if (service.getState() == AudioService.PlayerState.Paused && progressBlinker != null) progressBlinker.start();
						}
					}
				}
				return;
			} else if ("com.rendario.tyjfjy.Audio293001.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			} else if ("com.rendario.tyjfjy.Audio293001.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playing = (service != null) ? (service.getPlaylist() == null || service.getPlaylist().isSameAs(playlist)) : false;
				Playlist.RepeatMode nowRepeatMode = getRepeatMode();
				Playlist.ShuffleMode nowShuffleMode = getShuffleMode();
				Playlist loaded = Audio293001_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = nowRepeatMode;
					playlist.shuffleMode = nowShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playing) {
						service.setPlaylist(playlist);
						service.startPosition = 0;
					}
				}
				hideRefreshProgress();
				return;
			} else if ("com.rendario.tyjfjy.Audio293001.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			} else if ("com.rendario.tyjfjy.Audio293001.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.rendario.tyjfjy.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The status extra must name a PlaylistStatus constant, or valueOf throws.
					PlaylistStatus plistStatus = PlaylistStatus.valueOf(statusString);
					switch (plistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							return;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							return;
					}
				}
				return;
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.rendario.tyjfjy.SetRingtoneService.RINGTONE_SET".equals(action)) {
				return;
			} else if ("com.rendario.tyjfjy.SetRingtoneService.ERROR".equals(action)) {
				return;
			}
		}
	}

	/**
	 * Goes through every playlist item off the main thread. It unmarks cached entries whose file
	 * is gone or not allowed, starts queued downloads when allowed, resets a stale playing state,
	 * and sets the now-playing entry's state from the service. It returns whether anything changed
	 * so onPostExecute can redraw.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio293001 activity;

		@Override
		protected final Object doInBackground(Object[] task) {
			// Fields are read once at the start; a playlist swapped in later is covered by the new
			// task that refreshList starts.
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.service;
			boolean changed = false;
			if (playlist != null && activity.cacheService != null) {
				// Both network policy flags are read once per run.
				boolean userManagedCache = NetworkUtils.isCachingAllowed();
				boolean autoQueue = NetworkUtils.isDownloadingAllowed();
				if (audioService != null) {
					// update the cache state for all cached items
					boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// When another list is playing, an empty item is used as the playing item, so
					// the row matching is done against it.
					AudioItem playingItem = (playingThisPlaylist) ? audioService.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();
					for (int position = 0; position < size; position++) {
						if (isCancelled()) break;
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem == null) continue;
						final String url = audioItem.uri;
						boolean justPlaying = audioItem.matches(playingItem);
						if (activity.cacheService.contains(url)) {
							CacheItem cacheItem = activity.cacheService.getItem(url);
							// A cached entry is unmarked unless caching is allowed and its file
							// exists; for example, with caching not allowed, every cached entry is
							// unmarked.
							if (cacheItem.cached && !(userManagedCache && activity.cachedFileExists(url))) {
								activity.cacheService.setSaved(url, false);
								changed = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued entries start downloading only with auto download allowed and
							// a cacheable, non-live item. A PLAYING or STREAMING entry that is not
							// the current track of this list is set back to STOPPED.
							if (autoQueue && state == CacheItem.CacheState.QUEUED) {
								if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) activity.cacheService.startDownload(audioItem.uri, false, false);
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && !(playingThisPlaylist && justPlaying)) {
								// reset stuck 'playing' state
								activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// update now-playing cache state
						if (playingThisPlaylist && justPlaying) {
							// The playing row is marked STREAMING or PLAYING by the service's
							// mode, or PAUSED when paused.
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
								else activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
							} else {
								// A player that is neither playing nor paused leaves the entry
								// alone and does not set the changed flag.
								if (!audioService.isPaused()) continue;
								activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
							}
							changed = true;
						}
					}
				} else {
					// update the cache state for all cached items
					int size = playlist.size();
					for (int position = 0; position < size; position++) {
						if (isCancelled()) break;
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem == null) continue;
						final String url = audioItem.uri;
						// Without a service, only the saved flag is checked, using the same rule
						// as above.
						if (activity.cacheService.contains(url) && activity.cacheService.getItem(url).cached && !(userManagedCache && activity.cachedFileExists(url))) {
							activity.cacheService.setSaved(url, false);
							changed = true;
						}
					}
				}
			}
			// Boxed as Boolean because the untyped AsyncTask passes its result as Object.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object data) {
			Boolean notify = (Boolean)data;
			// Redraws only when the task finished without being cancelled, something changed, and
			// the list view still exists.
			if (!isCancelled() && notify && activity.recycler != null) {
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}
}
