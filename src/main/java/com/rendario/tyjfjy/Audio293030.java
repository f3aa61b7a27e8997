/*
 * Runs one audio playlist screen whose tracks are played by a bound AudioService, while a bound
 * AudioCacheService tracks downloads and cached files. onCreate either builds the Playlist
 * straight from resource arrays or, when the list is expandable, asks the
 * Audio293030_PlaylistManager service to load or expand it; the result comes back as a broadcast
 * to PlaylistManagerReceiver, which installs the list, hands it to the audio service and syncs the
 * cache. Buttons and menus send action intents to the audio service, and the service reports back
 * through AudioServiceReceiver broadcasts and a one-second progress poll. onStart binds both
 * services and registers three receivers, and onStop undoes each of these in turn and saves the
 * playlist. Track info and "set as ringtone" requests pass through managed dialogs, background
 * info tasks and the write-settings and storage permission round trips, with the pending state
 * kept in fields between those steps.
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

public class Audio293030 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// Constants
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog builds the dialog
	 * for each id and onPrepareDialog fills it or starts the info fetch every time it is shown.
	 */
	private static final int DIALOG_WAIT_FOR_TRACK_INFO = 3;

	/**
	 * Runtime permission request codes for writing a sound to external storage; each one maps to
	 * one RingtoneManager type in runWithStoragePermission and onRequestPermissionsResult.
	 */
	private static final int REQUEST_RINGTONE_PERMISSION = 1;
	private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
	private static final int REQUEST_ALARM_PERMISSION = 3;
	/**
	 * Activity result code for the system write-settings screen, kept apart from the permission
	 * codes 1 to 3 so that onActivityResult can recognize the return.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Context menu groups
	private static final int GROUP_RINGTONE = 1;
	/**
	 * Context menu group ids; onContextItemSelected dispatches on the group while the item id
	 * carries the playlist position, so every group shares one id space for positions.
	 */
	private static final int GROUP_NOTIFICATION_SOUND = 2;
	private static final int GROUP_ALARM_SOUND = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_REMOVE_CACHE_ENTRY = 13;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_PLAY_TRACK = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_RESET_POSITION = 18;
	private static final int GROUP_DELETE_CACHE_FILE = 19;

	// Member variables
	private static boolean firstRun = true;
	/**
	 * Shared by all instances of this activity and queried only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so that it can
	 * be saved in the bundle and compared against the no_track string by the broadcast receiver.
	 */
	private String statusText;

	// Services
	private AudioService audioService;
	/**
	 * audioService is set by audioConnection once the bind completes and is cleared in onDestroy,
	 * so code that runs before binding must allow for null, as most methods here do.
	 */
	private AudioServiceReceiver audioReceiver;
	/**
	 * cacheBinding holds the return value of bindService, so onStop unbinds a connection that was
	 * requested but has not reported in yet.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Latest cache synchronization task; a new one is started on each cache connect and list
	 * refresh, and the last one is cancelled in onStop.
	 */
	private CacheSyncTask cacheTask;

	// User interface
	// Packs and unpacks the track info dialog state between the dialog fields and instance state bundle, including the scroll position.
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info text, read from the live view in onSaveInstanceState,
	 * restored in onCreate, applied by a posted scroll in onPrepareDialog, and reset to 0 whenever
	 * fresh info is shown.
	 */
	int trackInfoScrollY;
	/*  The following fields retain the values displayed by the track info dialog box in a configuration change. */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; it is set before the wait dialog opens, read by
	 * onPrepareDialog, cleared by showTrackInfo or by cancelling, and saved as a parcelable so the
	 * fetch restarts after a configuration change.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task, cancelled when the wait dialog is cancelled and in onDestroy.
	 */
	PendingTask infoTask;
	/**
	 * URI that isDifferentFromLastBad compares against; a live stream with this URI skips the
	 * metadata request. It is volatile, so a write from another thread becomes visible here, and
	 * it is kept across configuration changes through the bundle.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the list is loaded, expanded and saved through the playlist manager service
	 * instead of being built in place from resources.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track is started by whichever of onServiceConnected or refreshList
	 * first finds both the list and the service ready, and then the flag is cleared.
	 */
	private boolean pendingRefresh;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean configRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when refresh progress is requested before the options menu exists; onCreateOptionsMenu
	 * replays it, and it is saved in the bundle so a rotation mid-expansion keeps the spinner.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be open; onPrepareDialog fills the fields only
	 * when it is set, and the OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's own list; it can be replaced by the service's equal instance in
	 * onServiceConnected or by a newly loaded one from the playlist manager.
	 */
	private Playlist playlist;
	private AudioLoadTask infoLoader;

	// Widgets
	private SeekBar seekBar;
	/**
	 * Views are looked up lazily and cached; onStop and playTrack null some of them so the next
	 * lookup runs against the current layout.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means the label id has not been looked up yet; onCreate fills it once.
	 */
	int appLabelId = -1;
	/**
	 * A pending set-as-sound request: the code picks ringtone, notification or alarm, and the type
	 * holds the playlist position. -1 in both means nothing is pending. The values are held only
	 * in memory across the permission dialogs and the write-settings screen.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;
	/**
	 * Read from preferences on every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * A single Toast is reused so that a new message replaces the visible one instead of queueing
	 * behind it.
	 */
	private Toast toast = null;
	/**
	 * Starting tints only; applyToolbarColors replaces both once the theme or the toolbar swatch
	 * is known.
	 */
	private int enabledColor = 0xDFFFFFFF;
	private int disabledColor = 0xDFFFFFFF;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Each flag controls both whether the context menu item is added and whether its selection is
	 * acted on.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private boolean blinkVisible = false;
	/**
	 * Created when the activity is constructed, so posted runnables run on the main thread and can
	 * touch dialogs and views.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate; -1 means it could not be read.
	 */
	private int rotation = -1;

	/* Manages service bindings. */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// Runs on the main thread once binding succeeds; it configures the controls and reconciles
		// the activity's list with the one the service holds.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			/* Called when the connection with the service has been established,
				giving us the object we can use to interact with the service. */
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			// The seek bar needs the service for duration and position, so it is set up only now;
			// a paused player starts the blinking time display at once.
			setupSeekBar();
			if (audioService.getState() == AudioService.PlayerState.Paused)
			{
				startBlinking();
			}
			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					// If the service already holds an equal nonempty list, the activity adopts the
					// service's instance so both share one current index, and the adapter is
					// pointed at it. If the service list is empty or null, it receives ours
					// instead. A different nonempty list is left in place.
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						// Start position 0 and autoplay off make the hand-over itself not begin
						// playback.
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// Consumes a refresh that was waiting for the service: track 0 starts and the flag
				// is cleared so that refreshList does not start it again.
				if (pendingRefresh)
				{
					playTrack(0);
					pendingRefresh = false;
				}
			}
			// Indicators come from the stored preferences, which fall back to the list or the
			// service.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService still points at the old object until
			// onDestroy.
			serviceBound = false;
		}
	};

	/* Manages service bindings. */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Once bound, the cache service is told the cache file name and a CacheSyncTask
			// reconciles cache states with the current list straight away.
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			cacheService.requestItem("Audio293030_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio293030.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// The loader is dropped with the cache connection.
			infoLoader = null;
		}
	};

	// Blinks the current time while playback is paused.
	private Blinker blinker = new Blinker(new Runnable() {
			// Each tick flips the current-time label between visible and invisible; stopBlinking
			// and onStop force it back to visible.
			@Override
			public final void run()
			{
				if (currentTimeView != null)
				{
					currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});

	/**
	 * Polls the service every second while it is playing. Each run reschedules itself only if
	 * isPlaying is still true, so the chain ends on its own after a pause or stop and setupSeekBar
	 * restarts it.
	 */
	private Runnable progressUpdater = new Runnable() {
			@Override
			public final void run()
			{
				if (audioService != null)
				{
					if (seekBar != null)
					{
						int currentPosition = audioService.getCurrentPosition();
						// A position of -1 means none is available: the bar receives -1 and the
						// label shows 0:00.
						if (currentPosition != -1)
						{
							seekBar.setProgress(currentPosition);
							setCurrentTime(TimeFormatter.format(currentPosition));
						}
						else
						{
							seekBar.setProgress(currentPosition);
							setCurrentTime("0:00");
						}
						if (audioService.isPlaying())
						{
							// Posted on the seek bar so the update runs on the UI thread; if
							// seekBar is null the chain stops.
							seekBar.postDelayed(progressUpdater, 1000L);
						}
					}
				}
			}
		};

	/**
	 * Builds "title (album, artist, year)" with only the parts present, appends the URI for remote
	 * items, and falls back to the URI when there is no title. Example: title "Song", no album,
	 * artist "Band", year "1999" gives "Song (Band, 1999)". The result is wrapped in the
	 * listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlayingText = "";
		if (item != null)
		{
			if ((item.title != null) && (item.title.length() > 0))
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveYear = (year != null) && (year.length() > 0);
				nowPlayingText = item.title;
				if (haveAlbum || haveArtist || haveYear)
				{
					nowPlayingText += " (";
					if (haveAlbum)
					{
						nowPlayingText += album;
						if (haveArtist)
						{
							nowPlayingText += ", " + artist;
						}
						if (haveYear)
						{
							nowPlayingText += ", " + year;
						}
					}
					else if (haveArtist)
					{
						nowPlayingText += artist;
						if (haveYear)
						{
							nowPlayingText += ", " + year;
						}
					}
					else if (haveYear)
					{
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}
				// The URI is added only in the titled branch; an untitled item already uses the
				// URI as its whole text.
				if (item.isRemote())
					{
						nowPlayingText = (nowPlayingText.length() > 0) ? (nowPlayingText + " ") : nowPlayingText;
						nowPlayingText += item.uri;
					}
			}
			else
			{
				if ((item.uri != null) && (item.uri.length() > 0))
				{
					nowPlayingText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Runs a set-as-sound request once WRITE_EXTERNAL_STORAGE is granted. The request is stored
	 * first, because a denied permission leads either to a rationale dialog or straight to the
	 * system prompt, and the answer arrives later in onRequestPermissionsResult under the same
	 * code. If the permission is already granted, it dispatches at once and clears the pending
	 * values.
	 */
	private void runWithStoragePermission(int requestCode, int requestType)
	{
		pendingRequestCode = requestCode;
		pendingRequestType = requestType;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						// Only the positive button keeps the pending values, so
						// onRequestPermissionsResult can still find the position; the negative
						// button and any other choice drop the request.
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingRequestType = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode equals the requestCode stored above, so the
								// permission callback gets the same code.
								ActivityCompat.requestPermissions(Audio293030.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								return;
							default:
								pendingRequestCode = -1;
								pendingRequestType = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}
		switch (requestCode)
		{
			case REQUEST_RINGTONE_PERMISSION:
				setAsSound(requestType, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_NOTIFICATION_PERMISSION:
				setAsSound(requestType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_ALARM_PERMISSION:
				setAsSound(requestType, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	private void loadPlaylist(long maxAge)
	{
		// Asks the playlist manager service to load the saved JSON list. maxAge is in
		// milliseconds, so 24 * 60 * 60 * 1000 is 86,400,000 for one day. The outcome arrives as a
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		Intent intent = new Intent("com.rendario.tyjfjy.Audio293030.PlaylistManager.action.LOAD", null, this, Audio293030_PlaylistManager.class);
		intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", "Audio293030_playlist.json");
		intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	// Collects the description materials in the member fields before the dialog box is displayed.
	private void collectTrackInfo(AudioItem item, StreamMetadata metadata)
	{
		// Stream statistics are built only when metadata is present and not the empty() value. In
		// that case the current song is added under the title after two line separators, for
		// example "Radio" and "Tune" give "Radio", a blank line, then "Tune".
		String shoutcastText;
		if ((metadata != null) && (metadata != StreamMetadata.empty()))
		{
			String n = System.getProperty("line.separator");
			trackInfoTitle = (metadata.getSongTitle().length() > 0) ? (item.title + n + n + metadata.getSongTitle()) : item.title;
			// A nonzero status reads as online; each statistic line ends with a line separator
			// except the final bitrate line.
			shoutcastText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + n;
			shoutcastText += getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + n;
			shoutcastText += getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + n;
			shoutcastText += getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + n;
			shoutcastText += getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are always blank here, so onPrepareDialog hides those three rows
		// and shows only the title, the stream statistics and the description.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the task and the pending item at once, so a configuration change after this point
	 * does not restart the fetch. The dialog work is posted to the main-thread handler, so it also
	 * runs correctly when this is called from another thread.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		infoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable() {
					@Override
					public final void run()
					{
						// The wait dialog is removed before the info dialog is shown, and the
						// scroll offset is reset so that new info starts at the top.
						removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
						collectTrackInfo(item, metadata);
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
						isDifferentFromLastBad(item.uri);
					}
				});
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and uses enabledColor, SEQUENTIAL resets the drawable and
	 * uses disabledColor, and any other value is tinted disabled and returns before the shared
	 * tint line.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			int color;
			switch (mode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = disabledColor;
					break;

				case SHUFFLE:
					color = enabledColor;
					break;

				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(disabledColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity list, the service list and the stored preferences, then
	 * shows the message if one is given. The options menu passes null, so no toast appears there.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			// Shuffle the playlist immediately when shuffle mode is turned on.
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Reshuffled at once so the next track follows the new order.
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			// The service list is reshuffled only if its order differs from the activity list.
			// When both are the same instance, as after onServiceConnected, hasSameOrder holds and
			// the list is not shuffled a second time.
			if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true))
			{
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				// Stored under PLAYLIST_MODE, which getShuffleMode reads back and valueOf parses,
				// so the stored value must be an enum name.
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * Picks the icon and tint for the repeat mode: ONE_TRACK uses the repeat-one icon, and OFF and
	 * any unknown value are tinted with disabledColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			int color;
			switch (mode)
			{
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = disabledColor;
					break;

				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = enabledColor;
					break;

				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = enabledColor;
					break;

				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(disabledColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The mode goes to the service and the activity list, repaints the indicator, and is stored
	 * under REPEAT_MODE for getRepeatMode; a null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	// Displays a confirmation dialog. The confirmClickListener is used both to confirm the operation and to cancel it.
	private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmClickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// Back or touching outside the dialog reaches the cancel listener, which is not the click
		// listener.
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, confirmClickListener).setNegativeButton(android.R.string.cancel, confirmClickListener).setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Pause is visible only when the service is playing and holds this activity's list; otherwise
	 * play is shown, so playback of another list leaves this screen offering play.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean playlistShowing = isPlaying && isPlaylistPlaying();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playlistShowing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playlistShowing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isCachedFileAvailable(String uri)
	{
		// A file counts as cached only if the cache service is bound, the URI is nonempty and the
		// path the service maps it to exists on disk.
		return (cacheService != null) && (uri != null) && (uri.length() > 0) && new File(cacheService.getPath(uri)).exists();
	}

	private boolean isDifferentFromLastBad(String path)
	{
		// A null path returns false, so a live stream without a URI goes to the title-only branch
		// in onPrepareDialog.
		return (path != null) && !path.equals(lastBadHtml);
	}

	private void requestWriteSettingsFor(int requestCode, int requestType)
	{
		// The request is stored before the system write-settings screen opens; onActivityResult
		// checks the grant again and then continues into runWithStoragePermission with these
		// values.
		pendingRequestCode = requestCode;
		pendingRequestType = requestType;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingRequestType = -1;
						return;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The data URI names this package so that the settings screen opens on
						// this app's toggle.
						intent.setData(Uri.parse("package:com.rendario.tyjfjy"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						return;
					default:
						pendingRequestCode = -1;
						pendingRequestType = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		});
	}

	// Hands the newly loaded playlist to the audio service, keeping the current track if the service already plays this list.
	private void attachPlaylist(Playlist newPlaylist)
	{
		// Does nothing until both the service and a new list exist. If the service list does not
		// match the activity list and is not the same list as the new one, the method returns and
		// the service keeps what it plays.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.syncState();
				if (!servicePlaylist.matches((Object)playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					// The service index is trusted only if its item equals what the service is
					// playing; otherwise the playing item is looked up in the new list, first as
					// an item and then by URI. Example: the item moved from 3 to 5 after
					// expansion, so indexOf returns 5.
					int newPosition = servicePlaylist.getCurrentIndex();
					if ((newPosition == -1) || !AudioItem.areSame(servicePlaylist.getItem(newPosition), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							newPosition = newPlaylist.indexOf(currentItem);
							if (newPosition == -1)
							{
								newPosition = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							newPosition = -1;
						}
					}
					// An index of -1 or one out of range leaves the new list's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(newPosition))
					{
						newPlaylist.setCurrentIndex(newPosition);
					}
				}
				// The player state is copied so that the list shown reflects playing or paused
				// even though it is a new object.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void showToast(String message)
	{
		// Empty or null messages are ignored; the Toast is created once with empty text and
		// reused.
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyToolbarColors(int targetToolbarColor)
	{
		// -1 asks for the contrast color of the toolbar theme; any other value is taken as the
		// overlay color. With -1 and no toolbar theme, enabledColor keeps its previous value.
		if (targetToolbarColor == -1)
		{
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				targetToolbarColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, toolbarTheme));
				enabledColor = targetToolbarColor;
			}
		}
		else
		{
			// enabledColor is also the color of the main text label in the Now Playing part of the control panel.
			enabledColor = targetToolbarColor;
		}
		// disabledColor equals enabledColor unless a toolbar theme exists, in which case it
		// becomes an inactive variant computed from the theme color and enabledColor.
		disabledColor = enabledColor;

		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			disabledColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, toolbarTheme), enabledColor);
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(enabledColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(enabledColor, PorterDuff.Mode.SRC_IN);
		}
		TextView track_title = (TextView)findViewById(R.id.track_title);
		if (track_title != null)
		{
			track_title.setTextColor(enabledColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(enabledColor);
		}
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setColorFilter(enabledColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setColorFilter(enabledColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			// Shuffle and repeat start in the disabled tint; updateModeIndicators repaints them in
			// the enabled tint when their mode is on.
			shuffleButton.setColorFilter(disabledColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setColorFilter(disabledColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(enabledColor);
		}
	}

	private void setAsSound(int index, int type)
	{
		// Checks run in order: external storage mounted, a playlist present, a valid position, not
		// a live stream, and telephony for ringtones. Only when all pass does SetRingtoneService
		// start with the item, its folder and the RingtoneManager type.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			AudioItem item = null;
			if (playlist != null)
			{
				// An invalid index leaves item null, which shows the could-not-get-item error
				// instead of throwing.
				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// getSoundTypeName only accepts the three RingtoneManager types, which are
						// the only ones passed in from this class.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent setRingtoneService = new Intent(this, SetRingtoneService.class);
						setRingtoneService.putExtra("com.rendario.tyjfjy.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneService.putExtra("com.rendario.tyjfjy.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneService.putExtra("com.rendario.tyjfjy.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setRingtoneService);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String s)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(s);
		}
	}

	private void playTrack(int position)
	{
		// The index is set before the service gets the list, so the service starts at the chosen
		// track; the adapter item only confirms the position exists.
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem selectedItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		if ((selectedItem != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent doAudioPlay = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// TRACK_INDEX names the track the service's play action should start on.
			doAudioPlay.putExtra("com.rendario.tyjfjy.extra.TRACK_INDEX", position);
			startService(doAudioPlay);
			// Clearing titleView makes the next setupSeekBar fetch the new now-playing text.
			titleView = null;
			// After a disconnect the reference is still set while serviceBound is false, so the
			// service is bound again with the same intent and setupSeekBar waits for
			// onServiceConnected.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(doAudioPlay, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			setupSeekBar();
		}
	}

	private void setCurrentTime(String s)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(s);
		}
	}

	private static String getAnalyticsEventName()
	{
		// Yields "audio_event".
		String eventName = "Audio".toLowerCase() + "_event";
		return eventName;
	}

	private String getSoundTypeName(int type)
	{
		// Maps a RingtoneManager type to its display name; any other value throws
		// IllegalArgumentException.
		int nameId;
		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameId);
	}

	private void setTrackTitle(String s)
	{
		// statusText is recorded before the view lookup so that the saved state holds the text
		// even when the controls are not inflated.
		statusText = s;
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(s);
		}
	}

	private void expandPlaylist()
	{
		// Seeds the manager with an empty list template that carries the current modes and owner,
		// then requests EXPAND from the four resource arrays, saving afterwards. The spinner
		// starts at once and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
		Intent intent = new Intent("com.rendario.tyjfjy.Audio293030.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio293030_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio293030/playlist_775145_703316_293030";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		// The template is passed through a static setter, so it must be set before startService
		// runs the expansion.
		Audio293030_PlaylistManager.setPlaylist(expander.build());
		intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILES_RES_ID", R.array.Audio293030_track_files);
		intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio293030_track_titles);
		intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio293030_track_descriptions);
		intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio293030_track_types);
		intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", "Audio293030_playlist.json");
		intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshMenu();
	}

	private void refreshList()
	{
		// Without the recycler there is nothing to show, so the cache sync and scroll restore are
		// skipped too.
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			// The adapter is created once; later refreshes only swap its list so the adapter keeps
			// its listeners.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio293030));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		// A new list brings the cache in line with it once the cache service is bound.
		if (cacheService != null)
		{
			// A new list brings the cache in line with it only while the cache service is bound;
			// otherwise the connection callback runs the sync.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
		// The scroll position lives in the activity-private preferences written by
		// savePlaybackState, which is not the named file used by getPrefs.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (pendingRefresh && (playlist != null) && (audioService != null))
		{
			boolean serviceHasOurPlaylist = playlist.isSameAs(audioService.getPlaylist());
			// Track 0 starts only if the service is stopped, or paused on another list; a paused
			// track of this same list is left alone.
			if (audioService.isStopped() || (audioService.isPaused() && !serviceHasOurPlaylist))
			{
				playTrack(0);
			}
			pendingRefresh = false;
		}
	}

	private SharedPreferences getPrefs()
	{
		// Named file holding REPEAT_MODE and PLAYLIST_MODE.
		SharedPreferences prefs = getSharedPreferences("com.rendario.tyjfjy.AudioActivity", MODE_PRIVATE);
		return prefs;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// The stored name defaults to OFF; an unknown stored name makes valueOf throw. The list,
		// then the service, then OFF are used only when no preferences are available.
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeString);
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Same lookup order as getRepeatMode, with SEQUENTIAL as the default.
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeString);
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void savePlaybackState()
	{
		if (layoutManager == null)
		{
			return;
		}

		// The first fully visible row is saved, or 0 when none is fully visible; refreshList
		// scrolls back to it. Player state and current track are saved with it when a list exists.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		listIndex = listIndex != RecyclerView.NO_POSITION ? listIndex : 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putInt("listIndex", listIndex);
				if (playlist != null)
				{
					prefsEditor.putString("playerState", playlist.playerState.name());
					prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				prefsEditor.commit();
			}
		}
	}

	private boolean isPlaylistPlaying()
	{
		// True when the service holds this activity's list, whether it is playing, paused or
		// stopped; broadcasts, the seek bar and prev/next depend on it.
		boolean playlistPlaying = false;
		if (audioService != null)
		{
			if (playlist != null)
			{
				playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
			}
		}
		return playlistPlaying;
	}

	private void stopBlinking()
	{
		// The label is forced visible so that a stop mid-blink does not leave the time hidden.
		if ((blinker != null) && (currentTimeView != null))
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean canWriteSettings()
	{
		// Before API 23 writing system settings needs no runtime grant, so true is returned.
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	private boolean hasTelephony()
	{
		// If no TelephonyManager is returned, the device is assumed to have telephony;
		// PHONE_TYPE_NONE marks devices without a phone radio.
		boolean hasTelephony = true;
		TelephonyManager telephonyService = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyService != null)
		{
			hasTelephony = telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasTelephony;
	}

	// Shows the refresh progress on the menu item, or remembers to do so once the menu exists.
	private void updateRefreshMenu()
	{
		// With the menu item present, expanding its action view shows the progress; otherwise
		// progressPending remembers the request for onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			// Looked up again when onStop has dropped the cached view.
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void stopRefreshAnimation()
	{
		// Clears progressPending as well, so a later menu creation does not restart the spinner.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	private void setupSeekBar()
	{
		// Looked up fresh on each call because onStop drops the cached view. The bar is enabled
		// only when the service holds this list; otherwise it is disabled and left as it is.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && isPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				// Duration and position are read only from a prepared player; before that,
				// progress stays at 0 until the Playing broadcast calls this again.
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is refreshed only when the cached view was dropped by onStop or
					// playTrack, which avoids overwriting newer status text.
					if (titleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalPosition = audioService.getDuration();
					setTotalTime(totalPosition != -1 ? TimeFormatter.format(totalPosition) : "0:00");
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L); // Tick every 1 second
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only while this list is in the service; the
						// label follows the thumb in both cases.
						if (fromUser && (audioService != null))
						{
							if (isPlaylistPlaying())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
		}
	}

	private void savePlaylist()
	{
		// The list is handed over through the static setter before the SAVE intent, because the
		// intent carries only the file name.
		Intent intent = new Intent("com.rendario.tyjfjy.Audio293030.PlaylistManager.action.SAVE", null, this, Audio293030_PlaylistManager.class);
		intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", "Audio293030_playlist.json");
		Audio293030_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}

	private void updateModeIndicators()
	{
		// Both indicators follow the stored preferences, not the live list fields.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
		{
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		// The item id of every entry is the playlist position, which onContextItemSelected reads
		// back; track info is offered only when an item exists at that position.
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone radio, matching the check in setAsSound.
			if (ringtoneMenuEnabled && hasTelephony())
			{
				menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				menu.add(GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				menu.add(GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio293030_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The grant is checked again because the settings screen returns without a usable result;
		// if writing is allowed the stored request continues into the storage permission step.
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if ((pendingRequestCode != -1) && (pendingRequestType != -1))
				{
					runWithStoragePermission(pendingRequestCode, pendingRequestType);
				}
			}
			else
			{
				// Clear pending actions.
				pendingRequestCode = -1;
				// Denial drops the stored request so that a later permission result cannot act on
				// it.
				pendingRequestType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/* Responds to button clicks. */
	@Override
	public void onClick(View view)
	{
		// Play hands this list to the service and starts at its current index, or 0 without a
		// list. Prev and next go to the service only while it holds this list; otherwise they only
		// move the list's own current index and redraw.
		if (view == null)
		{
			return;
		}
		int viewId = view.getId();
		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent doAudioPlay = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				doAudioPlay.putExtra("com.rendario.tyjfjy.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				doAudioPlay.putExtra("com.rendario.tyjfjy.extra.PLAYER_TYPE", 0);
				startService(doAudioPlay);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				Intent doAudioPause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(doAudioPause);
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
				{
					Intent doAudioStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(doAudioStop);
				}
		}
		else if (viewId == R.id.prev)
		{
			if (isPlaylistPlaying())
			{
				Intent doAudioPrevious = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(doAudioPrevious);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.next)
		{
			if (isPlaylistPlaying())
			{
				Intent doAudioNext = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(doAudioNext);
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			// Shuffle toggles between the two modes with a toast; repeat cycles OFF, ONE_TRACK,
			// ALL_TRACKS and back to OFF.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat)
		{
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode)
			{
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// An item id of -1 carries no position, so the base class handles it.
		int itemNumber = item.getItemId();
		if (itemNumber == -1)
		{
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		if (groupId == GROUP_TRACK_INFO)
		{
			// The track info is retrieved when the wait dialog is prepared.
			if (playlist != null)
			{
				// The fetch itself starts in onPrepareDialog for the wait dialog, which reads
				// pendingItem.
				AudioItem selectedItem = playlist.getItem(itemNumber);
				if (selectedItem != null)
				{
					selectedItem.type.isLiveStream();
					pendingItem = selectedItem;
					showDialog(DIALOG_WAIT_FOR_TRACK_INFO);
				}
			}
			return true;
		}
		switch (groupId)
		{
			case GROUP_RINGTONE:
				if (ringtoneMenuEnabled)
				{
					// Writing system settings is granted first and storage second; without the
					// settings grant the user is sent to the settings screen, and the position
					// travels in pendingRequestType.
					if (canWriteSettings())
					{
						runWithStoragePermission(REQUEST_RINGTONE_PERMISSION, itemNumber);
						return true;
					}
					requestWriteSettingsFor(REQUEST_RINGTONE_PERMISSION, itemNumber);
					return true;
				}
				break;

			case GROUP_NOTIFICATION_SOUND:
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						runWithStoragePermission(REQUEST_NOTIFICATION_PERMISSION, itemNumber);
						return true;
					}
					requestWriteSettingsFor(REQUEST_NOTIFICATION_PERMISSION, itemNumber);
					return true;
				}
				break;

			case GROUP_ALARM_SOUND:
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						runWithStoragePermission(REQUEST_ALARM_PERMISSION, itemNumber);
						return true;
					}
					requestWriteSettingsFor(REQUEST_ALARM_PERMISSION, itemNumber);
					return true;
				}
				break;

			case GROUP_SHARE:
				if (shareMenuEnabled)
				{
					String sharedText;
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem selected = playlist.getItem(itemNumber);
						if (selected != null)
						{
							String nowPlayingText = buildNowPlayingText(selected);
							// An item with no text falls back to the app label in the listening_to
							// string.
							sharedText = nowPlayingText.length() == 0 ? getString(R.string.listening_to, ColorUtils.getAppLabel(this, appLabelId)) : nowPlayingText;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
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
					if (shareIntent != null)
					{
						startActivity(shareIntent);
						return true;
					}
				}
				break;

			default:
				switch (groupId)
				{
					case GROUP_DOWNLOAD_AND_PLAY:
						if (playlist != null)
						{
							AudioItem selectedItem = playlist.getItem(itemNumber);
							if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
							{
								if (cacheService != null)
								{
									// The third argument matches the AUTOPLAY extra sent when the
									// service is unbound: true here to play after the download,
									// false for a plain download.
									cacheService.startDownload(selectedItem.uri, false, true);
								}
								else
								{
									// When unbound, the same request goes to the cache service as
									// an intent carrying the URI.
									Intent intent = new Intent("com.rendario.tyjfjy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.rendario.tyjfjy.extra.FROM_URI", selectedItem.uri);
									intent.putExtra("com.rendario.tyjfjy.extra.AUTOPLAY", true);
									startService(intent);
								}
								// This break leads to the analytics calls after the inner switch;
								// every other path here returns true.
								break;
							}
						}
						return true;

					case GROUP_DOWNLOAD:
						if (playlist != null)
						{
							AudioItem selectedItem = playlist.getItem(itemNumber);
							if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
							{
								if (cacheService != null)
								{
									cacheService.startDownload(selectedItem.uri, false, false);
									return true;
								}
								Intent intent = new Intent("com.rendario.tyjfjy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.rendario.tyjfjy.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.rendario.tyjfjy.extra.AUTOPLAY", false);
								startService(intent);
								return true;
							}
						}
						return true;

					case GROUP_REMOVE_CACHE_ENTRY:
						if ((playlist != null) && (cacheService != null))
						{
							AudioItem selectedItem = playlist.getItem(itemNumber);
							if (selectedItem != null)
							{
								cacheService.cancelDownload(selectedItem.uri);
								return true;
							}
						}
						return true;

					case GROUP_PLAY:
					case GROUP_PLAY_TRACK:
						playTrack(itemNumber);
						break;

					case GROUP_PAUSE:
						// Pause and stop act only when the position is the current track of the
						// list the service holds, so a menu on another row does nothing.
						if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemNumber))
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent doAudioPause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(doAudioPause);
							return true;
						}
						return true;

					case GROUP_STOP:
						if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemNumber))
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent doAudioStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(doAudioStop);
							return true;
						}
						return true;

					case GROUP_RESET_POSITION:
						if ((audioService != null) && (playlist != null))
						{
							boolean modified = false;
							// The current track also seeks to 0 so that playback restarts; any
							// other track only has its saved cache progress cleared. The list is
							// redrawn only if something changed.
							if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemNumber))
							{
								// The track is playing, so its play position is reset too.
								audioService.startPosition = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								if (cacheService != null)
								{
									cacheService.setProgress(playlist.getUri(itemNumber), 0);
								}
								modified = true;
							}
							else if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(itemNumber), 0);
								modified = true;
							}
							if (modified)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						return true;

					case GROUP_DELETE_CACHE_FILE:
						if (playlist != null)
						{
							AudioItem selectedItem = playlist.getItem(itemNumber);
							if (selectedItem != null)
							{
								// When the cache service is unbound, deletion is requested by
								// intent instead.
								if (cacheService != null)
								{
									cacheService.deleteItem(selectedItem.uri);
									return true;
								}
								Intent intent = new Intent("com.rendario.tyjfjy.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.rendario.tyjfjy.extra.FROM_URI", selectedItem.uri);
								startService(intent);
								return true;
							}
						}
						return true;

					default:
						return super.onContextItemSelected(item);
				}
				// Only play, play-track and download-and-play reach these calls.
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio293030_activity_title);

		// These controls are kept in a different layout file from the rest, so that they can be hidden if desired.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The stub is inflated with NO_ID, so the controls keep the ids from their own layout and
		// findViewById below finds them.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View musicControls = stub.inflate();
			if (musicControls == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// Set up playlist recycler view.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The recycler is assumed to exist in the layout; unlike the buttons, it has no null
		// check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appLabelId == -1)
		{
			appLabelId = ColorUtils.getAppLabelId(this);
		}

		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			// Set instance fields from the bundle values.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A saved pendingItem means a fetch was under way, so it is treated like a dialog
			// being restored for the load decision below.
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			// The scroll position is restored in onPrepareDialog().
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The saved title is shown at once, before any service broadcast arrives.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		// Playlist work is started only when the manager is idle, so a rotation does not queue a
		// second load or expansion.
		pendingRefresh = false;
		if (!Audio293030_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio293030_track_types, R.array.Audio293030_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// A normal start accepts a saved list up to one day old (86,400,000 ms); when
				// track info is being restored, 0 is passed instead.
				long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? 24 * 60 * 60 * 1000L : 0L;
				loadPlaylist(maxAge);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio293030/playlist_775145_703316_293030";
				// Non-expandable lists are built in place from the resource arrays and shown at
				// once, without the manager service.
				expander = expander.fromResources(this, R.array.Audio293030_track_files, R.array.Audio293030_track_titles, R.array.Audio293030_track_descriptions, R.array.Audio293030_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// A fresh start while the manager is busy still works out whether the refresh
				// action is needed; after a rotation the bundle already holds it.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio293030_track_types, R.array.Audio293030_track_files);
				needRefreshAction = playlistExpandable;
			}
			// If there is a pending playlist operation, go into waiting state.
			if (Audio293030_PlaylistManager.isExpanding(this))
			{
				updateRefreshMenu();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);

		// Record the display's rotation.
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		// getRotation returns one of the Surface rotation constants.
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		// Needed to set the text color of the Now Playing part of the control panel.
		applyToolbarColors(-1);
	}

	/**
	 * The wait dialog's cancel stops and forgets the info task; the info dialog's view is inflated
	 * once here and filled in onPrepareDialog each time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_WAIT_FOR_TRACK_INFO:
			{
			ProgressDialog wait = new ProgressDialog(this);
			wait.setMessage(getString(R.string.getting_track_info));
			wait.setIndeterminate(true);
			wait.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					// Cancel the track info task first.
					if (infoTask != null)
					{
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
					}
				}
			});
			return wait;
			}

			case DIALOG_TRACK_INFO:
				LayoutInflater infoInflater = LayoutInflater.from(this);
				// The view is kept in a field so that onPrepareDialog and onSaveInstanceState can
				// reach its children.
				trackInfoView = infoInflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder infoBuilder = new AlertDialog.Builder(this);
				infoBuilder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int id)
					{
						// OK and cancel both clear the flag so the dialog is not shown again after
						// a rotation.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});
				return infoBuilder.create();

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Sharing is shown as an always-visible action with its icon, otherwise it is removed from
		// the menu.
		if (shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction)
		{
			// The refresh item is kept only for expandable lists, and a spinner requested before
			// the menu existed starts now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				updateRefreshMenu();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// A running info task is cancelled so that it does not post to a destroyed activity.
		if (infoTask != null)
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
		// Repeat items act only with a list present; items left unhandled fall through to the base
		// class.
		boolean handled = false;
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;

		switch (item.getItemId())
		{
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before the refresh so that refreshList can restore
				// it.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent doAudioStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(doAudioStop);
				}
				handled = true;
				break;
			case R.id.share:
			{
				String text = "";
				// A prepared service gives the sharing text, unless it shows no_track; otherwise
				// the current item of this list is used, and the app label is the last fallback.
				if ((audioService != null) && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && (currentItem.isRemote()))
					{
						text = (text.length() > 0) ? (text + " ") : text;
						text += currentItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				String nowPlayingText = text.length() == 0 ? getString(R.string.listening_to, ColorUtils.getAppLabel(this, appLabelId)) : text;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			default:
				break;
		}
		if (!handled)
		{
			boolean superHandled = super.onOptionsItemSelected(item);
			return superHandled;
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saving on every pause keeps the scroll position and track for the next start.
		savePlaybackState();
		configRetained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// Each of the five sections is shown only when its text is nonempty; an empty
				// title shows track_has_no_title instead.
				if (showingTrackInfo && (trackInfoView != null))
				{
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
								{
									// The scroll is posted so that it runs after the view has been laid out.
									scrollView.post(new Runnable() {
										@Override
										public final void run()
										{
											// The scroll is posted because the view has no height
											// until it is laid out.
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_WAIT_FOR_TRACK_INFO:
			{
				// Three fetch paths: live streams ask the metadata server unless the URI is the
				// last bad one, assets open a file descriptor under the playlist folder, and other
				// items are read by URI.
				final AudioItem requestedItem = pendingItem;
				if (requestedItem != null)
				{
					if (requestedItem.type.isLiveStream())
					{
						if (isDifferentFromLastBad(requestedItem.uri))
						{
							// Get the info from the stream's metadata server.
							pendingItem = requestedItem;
							// The URI that onPrepareDialog compares is written to lastBadHtml; the
							// listener receives the activity and the item for that.
							StreamInfoTask streamTask = new StreamInfoTask(new Audio293030BadHtmlListener(this, requestedItem));
							infoTask = streamTask;
							streamTask.execute(new String[] {requestedItem.uri});
						}
						else
						{
							// Bad stream - show info dialog with just the track title.
							showTrackInfo(requestedItem, StreamMetadata.empty());
						}
						break;
					}
					pendingItem = requestedItem;
					TrackInfoResultCallback fileListener = new TrackInfoResultCallback(this, requestedItem);
					if (requestedItem.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(fileListener);
						infoTask = assetTask;
						try
						{
							String pathname = requestedItem.uri;
							String assetFolder = (playlist != null) ? playlist.folder : null;
							// A nonempty folder is joined with a slash: folder "music" and URI
							// "a.mp3" give "music/a.mp3", and an empty or null folder leaves
							// "a.mp3".
							String assetPath = ((assetFolder != null) && (!"".equals(assetFolder))) ? (assetFolder + "/" + pathname) : pathname;
							assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
						}
						catch (IOException x)
						{
							// If the asset cannot be opened, the fetch is dropped and a fallback
							// runnable posted on the handler shows what the item itself holds.
							x.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new TrackInfoFallbackRunnable(this, requestedItem));
							}
						}
						break;
					}
					FileInfoTask fileTask = new FileInfoTask(fileListener);
					infoTask = fileTask;
					fileTask.execute(new String[] {requestedItem.uri});
				}
				else if (handler != null)
				{
					// With no pending item, such as a reshown dialog after its fetch was cleared,
					// an error task is posted instead.
					handler.post(new Audio293030InfoErrorTask(this));
				}
				break;
			}
			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item;

		item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				// The radio item matching the stored shuffle mode is checked; repeat falls back to
				// the off item for any unmatched mode.
				Playlist.ShuffleMode mode = getShuffleMode();
				int modeItemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = subMenu.findItem(modeItemId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int modeItemId = R.id.repeat_mode_off;
				switch (mode)
				{
					case ONE_TRACK:
						modeItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item = subMenu.findItem(modeItemId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_RINGTONE_PERMISSION:
				// pendingRequestType holds the playlist position stored before the prompt; an
				// empty result array, which a cancelled prompt returns, counts as denied.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_NOTIFICATION_PERMISSION:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_ALARM_PERMISSION:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared whatever the result, so a later grant cannot act on an
		// old position.
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable lists are refreshed on return: an EXPANDED status expands again, and a
		// SAVED status reloads with the one-day limit.
		if (playlistExpandable)
		{
			AdHelper.reset();
			PlaylistStatus status = Audio293030_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// A pending item restarts its fetch after recreation, because onCreate treats it as
		// restoring the dialog.
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		// These are used to display the track info dialog during config changes.
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is open; otherwise
		// the last stored offset is kept.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View anchor = trackInfoView.findViewById(R.id.scrollview);
			if (anchor != null)
			{
				trackInfoScrollY = anchor.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Player type is reread on every start so a preference change is picked up.
		playbackMode = PodcastPreferences.getPlayerType(this);
		// Both flags guard the bind so that onStart after a bind still pending does not bind
		// twice.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			// The START action is given in the bind intent, and the PLAYER_TYPE extra is 0, as in
			// the play button.
			Intent doAudioStart = new Intent("com.rendario.tyjfjy.audio.action.START", null, this, AudioService.class);
			doAudioStart.putExtra("com.rendario.tyjfjy.extra.PLAYER_TYPE", 0);
			bindService(doAudioStart, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBinding)
		{
			cacheBinding = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered once per start and set back to null in onStop, so their null
		// checks mark registration.
		if (audioReceiver == null)
		{
			IntentFilter audioIntentFilter = new IntentFilter("com.rendario.tyjfjy.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.rendario.tyjfjy.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.rendario.tyjfjy.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.rendario.tyjfjy.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.rendario.tyjfjy.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				registerReceiver(audioReceiver, audioIntentFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter setRingtoneIntentFilter = new IntentFilter("com.rendario.tyjfjy.SetRingtoneService.RINGTONE_SET");
			setRingtoneIntentFilter.addAction("com.rendario.tyjfjy.SetRingtoneService.ERROR");
			setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, setRingtoneIntentFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter playlistIntentFilter = new IntentFilter("com.rendario.tyjfjy.Audio293030.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.rendario.tyjfjy.Audio293030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.rendario.tyjfjy.Audio293030.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.rendario.tyjfjy.Audio293030.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.rendario.tyjfjy.Audio293030.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, playlistIntentFilter);
			}
		}

		// The seek bar stays disabled here until the bind completes and onServiceConnected calls
		// this again.
		setupSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Expandable lists are saved on stop unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio293030_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// The bind is undone while only pending too, which stops a late connection from arriving
		// after stop.
		if (serviceBound || serviceBinding)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound || cacheBinding)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
		}
		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (blinker != null)
		{
			blinker.stop();
		}
		if (currentTimeView != null)
		{
			currentTimeView.setVisibility(View.VISIBLE);
		}
		// The cached views are dropped so the next start looks them up again and refreshes the
		// title.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int targetToolbarColor, int overlayColor)
	{
		// -1 leaves the controls' background unchanged; the overlay color always goes to
		// applyToolbarColors, where -1 means the theme's contrast color.
		if (targetToolbarColor != -1)
		{
			toolbarColor = targetToolbarColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(overlayColor);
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

	/* Receives broadcast messages from the ringtone service. */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		/**
		 * Registered in onStart for the RINGTONE_SET and ERROR actions.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.rendario.tyjfjy.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.rendario.tyjfjy.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/* Receives broadcast messages from the playlist manager service. */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// The replace decision is taken before the list is swapped: the service gets the new
			// list only if it was empty or held the old one.
			if ("com.rendario.tyjfjy.Audio293030.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean replaceList = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio293030_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null)
				{
					// The loaded list takes the stored modes, is handed to the service through
					// attachPlaylist, then shown, saved back and set up in the controls.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylist(playlist);
					refreshList();
					updateModeIndicators();
					savePlaylist();
					if (replaceList)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					setupSeekBar();
					// A paused track of this list blinks once the new list is attached.
					if ((audioService != null) && isPlaylistPlaying() && (audioService.getState() == AudioService.PlayerState.Paused))
					{
						startBlinking();
					}
				}
			}
			else if ("com.rendario.tyjfjy.Audio293030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// If the playlist could not be loaded, expand the playlist instead.
				expandPlaylist();
			}
			else if ("com.rendario.tyjfjy.Audio293030.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as a load, without saving back, since the expansion was requested
				// with SAVE_AFTER_EXPANDING, and with the spinner stopped either way.
				boolean replaceList = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio293030_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (replaceList)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.rendario.tyjfjy.Audio293030.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.rendario.tyjfjy.Audio293030.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.rendario.tyjfjy.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// The status name is parsed with valueOf, so it must match a PlaylistStatus
					// constant; only expansion errors stop the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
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

	/* Receives broadcast messages from the audio cache service. */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/* Receives broadcast messages from the audio playback service. */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored while the service holds another list, so playback started
			// elsewhere does not change these controls.
			if (!isPlaylistPlaying())
			{
				return;
			}
			if ("com.rendario.tyjfjy.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.rendario.tyjfjy.extra.STATE");
				intent.getIntExtra("com.rendario.tyjfjy.extra.PLAYER_TYPE", 0);
				// The state string must match a PlayerState name, since valueOf throws otherwise.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
				switch (state)
				{
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						// Stopping clears the title unless it already shows no_track.
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
						{
							setTrackTitle("");
						}
						break;
					case Playing:
						setupSeekBar();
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
				// Rows are redrawn on every state change so that the playing marker follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.rendario.tyjfjy.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position is taken from the SEEK_POSITION extra, and 0 is used when it is
					// missing.
					int currentPosition = intent.getIntExtra("com.rendario.tyjfjy.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				}
			}
			else if ("com.rendario.tyjfjy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.rendario.tyjfjy.extra.NOW_PLAYING_TEXT");
				// A nonempty text while the service is stopped blanks the title unless it shows
				// no_track; an empty or missing text shows no_track.
				if ((text != null) && (text.length() != 0))
				{
					if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped))
					{
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
						{
							text = "";
						}
					}
				}
				else
				{
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			}
			else if ("com.rendario.tyjfjy.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.rendario.tyjfjy.broadcast.ERROR".equals(action))
			{
				// Errors replace the track title with their message.
				String errorMessage = intent.getStringExtra("com.rendario.tyjfjy.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/* AsyncTask to synchronize the audio cache with the playlist. */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by the creator before execute(); doInBackground reads the activity's fields through
		 * it off the main thread.
		 */
		Audio293030 activity;

		@Override
		protected final Object doInBackground(Object[] ignored)
		{
			// With a service bound, every item is checked for stale cached flags, queued downloads
			// and leftover playing states, and the current item gets its live state. Without a
			// service, only the stale cached flags are cleared. The loop stops early when
			// cancelled.
			Playlist currentPlaylist = activity.playlist;
			boolean modified = false;
			if ((currentPlaylist != null) && (activity.cacheService != null))
			{
				boolean cacheEnabled = NetworkUtils.isCachingAllowed();
				boolean downloadEnabled = NetworkUtils.isDownloadingAllowed();
				if (activity.audioService != null)
				{
					boolean servicePlaysPlaylist = currentPlaylist.isSameAs(activity.audioService.getPlaylist());
					// When the service holds another list, the empty item is used as the
					// comparison item, and isCurrent is false for each row.
					AudioItem currentItem = servicePlaysPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = currentPlaylist.size();
					for (int i = 0; (i < playlistSize) && !isCancelled(); i++)
					{
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrent = item.matches(currentItem);
							if (activity.cacheService.contains(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// Drop cache entries whose files are no longer available.
								if (cacheItem.cached && !(cacheEnabled && activity.isCachedFileAvailable(uri)))
								{
									// An entry counts as saved only if caching is allowed and its
									// file still exists; otherwise the flag is cleared.
									activity.cacheService.setSaved(uri, false);
									modified = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (downloadEnabled && (state == CacheItem.CacheState.QUEUED))
								{
									if (item.isCacheable() && !item.type.isLiveStream())
									{
										// Start downloading if it has been queued but not started.
										activity.cacheService.startDownload(item.uri, false, false);
									}
								}
								else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!servicePlaysPlaylist || !isCurrent))
								{
									// A row still marked PLAYING or STREAMING that is not the
									// service's current track is reset to STOPPED.
									activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}
							if (servicePlaysPlaylist && isCurrent)
							{
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying())
								{
									// The current track gets STREAMING or PLAYING from the
									// service, or PAUSED.
									newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								}
								else
								{
									if (!activity.audioService.isPaused())
									{
										// A stopped player leaves the current row's state
										// unchanged.
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setState(uri, newState);
								modified = true;
							}
						}
					}
				}
				else
				{
					int playlistSize = currentPlaylist.size();
					for (int i = 0; (i < playlistSize) && !isCancelled(); i++)
					{
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).cached && !(cacheEnabled && activity.isCachedFileAvailable(uri)))
							{
								activity.cacheService.setSaved(uri, false);
								modified = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.cacheService;
			}
			// The result tells onPostExecute whether any entry changed.
			return new Boolean(modified);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean modified = (Boolean)result;
			// The list is redrawn only when something changed and the task was not cancelled;
			// onPostExecute runs on the main thread.
			if (!isCancelled() && modified && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
