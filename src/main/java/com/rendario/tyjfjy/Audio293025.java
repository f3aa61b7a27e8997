/*
 * Shows a playlist in a RecyclerView and controls its playback by binding to AudioService and
 * sending it start commands, while a second binding to AudioCacheService lets a background
 * CacheSyncTask bring each row's cache state in line with the player. The playlist is either built
 * at once from resource arrays in onCreate or requested from Audio293025_PlaylistManager, whose
 * load, expand and error broadcasts PlaylistManagerReceiver turns into a new list for the adapter
 * and the service. Player changes reach the screen through AudioServiceReceiver broadcasts plus a
 * one-second poll of the playback position. Bindings and receivers are set up in onStart and
 * released in onStop, so the service references can be null until the first connection arrives.
 * Shuffle and repeat modes persist in SharedPreferences, and setting a track as a sound passes two
 * permission steps before SetRingtoneService is started.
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
 * Activity that shows a playlist of audio tracks and controls their playback through
 * {@link AudioService}.  Long-pressing a track opens a context menu to show track information,
 * set the track as ringtone, notification sound or alarm sound, or share it.
 */
@SuppressWarnings({"Convert2Diamond", "CanBeFinal"})
public class Audio293025 extends AndromoActivity
						implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
									PlaylistAdapter.ContextMenuListener
{
	// Static, so the value is shared by every instance of this activity in the process instead of
	// being reset when the activity is recreated.
	private static boolean firstLaunch = true;

	// Static and shared across instances; isParentReachable asks it whether a parent activity can
	// be reached, passing this activity and a fixed key.
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Stays -1 until onCreate looks it up through ColorUtils; the share actions pass it to
	// ColorUtils.getAppLabel when they need the app name as fallback text.
	int appLabelId = -1; 														// The app label
	// Set true by onRetainCustomNonConfigurationInstance and back to false in onPause.
	private boolean retainingInstance = false; 									// True while the instance is
																				// retained across a
																				// configuration change
	private boolean alarmEnabled = true; 										// True to allow alarm sounds
	// These four flags start true and gate both the context menu entries added in
	// onCreateContextMenu and the matching groups handled in onContextItemSelected, so turning one
	// off removes the entry and also makes a selection of that group do nothing.
	private boolean ringtoneEnabled = true; 									// True to allow ringtones
	private boolean notificationEnabled = true; 								// True to allow notification sounds
	private boolean shareEnabled = true; 										// True to allow sharing sound items
	// When false, onCreateOptionsMenu removes the share item; when true, the item is forced onto
	// the toolbar with the share icon.
	private boolean shareMenuEnabled = true; 									// True to activate share menu item
	// Read from the default display in onCreate; stays -1 if the display can't be obtained.
	private int lastRotation = -1; 												// Display rotation when the
																				// activity was created
	private int pendingType = -1; // ringtone/notification sound/alarm sound the item is to be set as once
                  // the user grants the permission
	private int pendingRequest = -1; 											// Index of the item for the
																				// pending request
	private Toast toast = null; 												// Allocated when needed
	// colorOn tints the active controls and colorOff the inactive shuffle and repeat indicators;
	// both start with the same value and are replaced by applyThemeColors, which onCreate calls
	// once the views exist.
	private int colorOn = 0xdfffffff; 											// Colored controls shades
	private int colorOff = 0xdfffffff; 											// Uncolored controls shades
	// Set by onToolbarSwatchReady only when a real primary color arrives, and used there as the
	// background of the control strip.
	private int toolbarColor; 													// Last primary color passed to
																				// onToolbarSwatchReady()
	private Blinker blinkTimer = new Blinker(new Runnable()				// Current time text blinks
	{
		@Override
		public void run()
		{
			// The time view is found lazily by setCurrentTime, so a tick that arrives before that
			// lookup does nothing.
			if (currentTimeView == null)
				return;
			// Each tick shows or hides the view and then flips the flag, so two ticks make one
			// full blink; starting from false, the first tick hides the time.
			currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
			blinkVisible = !blinkVisible;
		}
	});
	private boolean blinkVisible = false; 										// True to show the current time on the next tick
	// Created while the activity is constructed on the main thread, so runnables posted to it from
	// task callbacks run on the UI thread, where dialogs may be shown and removed.
	private final Handler handler = new Handler(); 								// Used to post work to the UI thread

	// The trackInfo fields hold what the track info dialog (id 2) shows; setTrackInfo fills them,
	// onSaveInstanceState stores them and onCreate restores them so onPrepareDialog can refill the
	// dialog after the activity is recreated.
	int trackInfoScrollY; 														// Current scroll position
	String trackInfoTitle; 														// Title text
	String trackInfoAlbum; 														// Album text
	String trackInfoArtist; 													// Artist text
	String trackInfoYear; 														// Year text
	String trackInfoShoutcast; 													// Shoutcast metadata
	String trackInfoDescription; 												// Description text
	private String statusText; 													// Text set on now playing status
	// Set before showDialog(3) so onPrepareDialog knows which item to fetch; it is saved as a
	// parcelable so a fetch cut off by recreation starts again, and it is cleared when the fetch
	// finishes, fails or is cancelled.
	AudioItem pendingItem; // Item for which metadata is being obtained, if any
	// Kept so the progress dialog's cancel listener and onDestroy can stop the running fetch with
	// cancel(true).
	PendingTask infoTask; 															// Task that gets the track information
	// Compared by isNewHtml, so onPrepareDialog makes no new metadata request for this stream URL
	// and opens the dialog with empty metadata instead; volatile makes a write from another thread
	// visible to the UI thread.
	volatile String lastBadHtml; // The URL of the last stream for which the metadata could not be retrieved
	// True from showTrackInfo until the dialog's OK button or cancel; onPrepareDialog fills the
	// dialog only while it is true, and onCreate uses it to load the playlist without an age
	// limit.
	boolean showingTrackInfo; 													// True if track info dialog is showing
	// Set by updateRefreshItem when the refresh menu item doesn't exist yet; onCreateOptionsMenu
	// checks it and replays updateRefreshItem once the item has been created.
	private boolean progressWhenReady; 											// True to display indeterminate
																				// progress in the refresh item when
																				// it's created
	private AudioCacheService audioCacheService; 								// Audio cache service
	// Connecting to the cache service starts the first cache synchronization; refreshList starts
	// later ones once audioCacheService is set.
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName name, IBinder bbinder)
		{
			// The binder returned by the service must be a ServiceBinder, otherwise this cast
			// throws ClassCastException.
			ServiceBinder binder = (ServiceBinder) bbinder;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			// Requests the item named by this activity's cache file before the sync task starts
			// reading the service's entries.
			audioCacheService.requestItem("Audio293025_cache.dat");
			// A new task object is made for each run because an AsyncTask can be executed only
			// once.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio293025.this;
			cacheSyncTask.execute();
		}

		public void onServiceDisconnected(ComponentName name)
		{
			// Clearing cacheBound lets the next onStart bind again; audioCacheService keeps its
			// last value.
			cacheBound = false;
			infoLoader = null;
		}
	};
	private boolean cacheBound; 												// True once the cache service
																				// is bound
	private AudioLoadTask infoLoader; 										// Task used with the cache service
	private CacheSyncTask cacheSyncTask; 										// Cache synchronization task
	private AudioServiceReceiver audioReceiver; 								// Receives player service notifications
	private SetRingtoneReceiver ringtoneReceiver; 								// Receives ringtone service notifications
	private PlaylistManagerReceiver playlistReceiver; 							// Receives playlist manager notifications
	private AudioService audioService; 											// Audio service that plays the tracks
	private boolean serviceBound = false; 										// True when audio service
																				// has been bound
	private boolean bindingInProgress = false; 									// True during service binding
	private SeekBar seekBar; 													// Currently displayed seek bar
	private TextView currentTimeView; 											// Time view for current track
	private TextView totalTimeView; 											// Time view for current total time
	private TextView titleView; 												// Title of the track being played
	private ImageButton playButton; 											// Play button in music controls
	private ImageButton pauseButton; 											// Pause button in music controls
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName name, IBinder bbinder)
		{
			ServiceBinder binder = (ServiceBinder) bbinder;
			// The service is stored before updateSeekBar runs, because updateSeekBar returns early
			// while audioService is null.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updateSeekBar();

			AudioService.PlayerState state = audioService.getState();
			if (state == AudioService.PlayerState.Paused)
			{
				// The time blinks only while Paused; the Preparing, Playing and Stopped states stop
				// it.
				if (blinkTimer != null)
					blinkTimer.start();
			}

			// The playlist can still be null here while the playlist manager is loading it;
			// PlaylistManagerReceiver then hands the list to the service once it arrives.
			if (playlist != null && audioService != null)
			{
				Playlist alist = audioService.getPlaylist();
				// A service with no tracks adopts this playlist with auto play off, so binding
				// alone doesn't start playback.
				if (alist == null || alist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(alist))
				{
					// When the service already holds the same playlist, the activity switches to
					// the service's object so both share one current index and player state, and
					// the adapter redraws from it.
					playlist = alist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					// Redisplay the playlist from the service
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(alist);
				}
				// Plays the first track once and then clears the flag, so a later reconnection
				// doesn't restart playback.
				if (refreshPending)
				{
					playTrackAt(0);
					refreshPending = false;
				}
			}

			// The indicators follow the saved preferences, which setShuffleMode and setRepeatMode
			// write whenever they change the service's mode.
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; playTrackAt checks it to decide whether to bind again.
			serviceBound = false;
		}
	};
	// Cleared in onCreate, and cleared after use in refreshList and onServiceConnected.
	private boolean refreshPending; 	// True to start playing the first item once the playlist is ready
 	protected LinearLayoutManager layoutManager; // Layout manager used with recycler;  allocated in onCreate()
	protected RecyclerView recyclerView; 	// List UI that displays the current playlist
	// Refreshed from PodcastPreferences each time onStart runs.
	private PlayerType streamType = PlayerType.STREAM;
											// Player type set in the preferences
	private boolean needRefresh; 			// True to display a Refresh button
											// in the options menu
	private boolean playlistExpandable; 	// True if refreshing the playlist is supported
											// and enabled
	private MenuItem refreshMenuItem; 		// Option menu item used to
											// refresh the list
	private Playlist playlist; 				// Current playlist for this activity
	// Inflated in onCreateDialog(2) and searched by onPrepareDialog and onSaveInstanceState; null
	// until that dialog has been created once.
	private View trackInfoView; 			// Content view of the track info dialog

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Updates the seek bar and current time view while the service is playing.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Runs on the UI thread through seekBar.postDelayed and posts itself again every 1000
			// ms while the service reports playing, so the chain ends on pause or stop, or when
			// the service or seek bar is gone; the field is read once into a local for the checks
			// below.
			AudioService audioService = Audio293025.this.audioService;
			if (audioService == null)
				return;
			if (seekBar == null)
				return;

			int progress = audioService.getCurrentPosition();
			// A position of -1 means the service can't report one; the bar is given -1, which
			// SeekBar clamps to its minimum of 0, and the text shows 0:00.
			if (progress != -1)
			{
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.format(progress));
			}
			else
			{
				seekBar.setProgress(progress);
				setCurrentTime("0:00");
			}

			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
	};

	/**
	 * Returns the activity title used for analytics.
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio293025_activity_title);
	}

	/**
	 * Returns the activity type used for analytics.
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Returns the analytics event name for this activity type.
	 */
	private static String getAnalyticsEventName()
	{
		// Lowercasing the fixed name gives "audio", so the result is "audio_event".
		String method = "Audio";
		method = method.toLowerCase();

		return method + "_event";
	}

	/**
	 * Returns true if the application can write system settings.  Before Marshmallow this
	 * is always true; on Marshmallow and later, calls Settings.System.canWrite().
	 */
	@SuppressWarnings("RedundantIfStatement")
	private boolean canWriteSettings()
	{
		// Settings.System.canWrite exists from API 23; below that there is no runtime grant for
		// writing settings, so no check is made.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
			return true;
	}

	/**
	 * Returns true if the device has a phone service, or if that can't be determined.
	 */
	private boolean hasPhoneService()
	{
		// A missing TelephonyManager counts as having a phone, so only a device that reports
		// PHONE_TYPE_NONE loses the ringtone option.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Returns the saved shuffle mode, falling back to the playlist's or service's mode.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		// Enum.valueOf never returns null, so the fallbacks below run only when getPrefs returns
		// null; a missing key gives SEQUENTIAL, and a stored name that isn't a ShuffleMode
		// constant makes valueOf throw IllegalArgumentException.
		if (prefs != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (shuffleMode == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;
			else if (audioService != null)
				return audioService.getShuffleMode();
			else
				return Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Returns the saved repeat mode, falling back to the playlist's or service's mode.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		// As with the shuffle mode, a missing REPEAT_MODE key gives OFF, an unknown stored name
		// throws IllegalArgumentException, and the fallbacks below run only when getPrefs returns
		// null.
		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (repeatMode == null)
		{
			if (playlist != null)
				return playlist.repeatMode;
			else if (audioService != null)
				return audioService.getRepeatMode();
			else
				return Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Returns the shared preferences for the activity.
	 */
	private SharedPreferences getPrefs()
	{
		// This named file holds PLAYLIST_MODE and REPEAT_MODE; the list position and player state
		// go to the activity's own getPreferences file instead.
		return getSharedPreferences("com.rendario.tyjfjy.AudioActivity",
									Context.MODE_PRIVATE);
	}

	/**
	 * Fills the context menu for a playlist entry.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int id)
	{
		// id is the playlist index of the pressed row; each entry below uses it as its item ID and
		// a group number as the action, which onContextItemSelected decodes.
		if (playlist == null || !playlist.isValidIndex(id))
			return;

		AudioItem item = playlist.getItem(id);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			// Group 6 opens track info; it is added only when the item exists, while the sound and
			// share entries are added even when it doesn't.
			menu.add(6, id, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		// The ringtone item only appears when the device has a phone service
		if (ringtoneEnabled && hasPhoneService())
		{
				menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
		}
		// Groups 1 to 3 double as the sound type codes that checkPermissionAndSet and
		// onRequestPermissionsResult turn into RingtoneManager types; group 4 shares the track.
		if (notificationEnabled)
		{
			menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled)
		{
			menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled)
		{
			menu.add(4, id, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Updates the repeat mode in the service and the current playlist, updates the indicator
	 * in the music control strip and saves the new mode to the shared preferences.  message
	 * is shown in a Toast unless it is null or empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// The service, the activity's playlist object and the indicator are updated separately, so
		// a null service or playlist only skips that part.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);

		// Save the new setting
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// commit writes synchronously, so getSavedRepeatMode reads the new name as soon as
				// this returns; repeatMode must be non-null because name() is called on it.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Requests permission to write external storage if needed, otherwise sets the sound.
	 */
	private void checkPermissionAndSet(int type, int id)
	{
		// The request is stored in pendingType and pendingRequest before any prompt so the dialog
		// callbacks, onRequestPermissionsResult and onActivityResult can resume it; each way out
		// sets both back to -1.
		pendingType = type;
		pendingRequest = id;
		// The type (1 ringtone, 2 notification, 3 alarm) doubles as the permission request code,
		// which onRequestPermissionsResult maps back to a RingtoneManager type.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// True when the user has denied the permission before, so the reason is shown first
			// and the request follows only the OK button.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener()
                  {
                      @Override
                      public void onClick(DialogInterface dialog, int which)
                      {
                          switch(which)
                          {
                              // OK requests the permission with pendingType as the request code;
                              // the answer arrives in onRequestPermissionsResult.
                              case DialogInterface.BUTTON_POSITIVE:
                                  // Yes button clicked
                                  ActivityCompat.requestPermissions(Audio293025.this,
                      new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                  break;

                              // Cancel falls through to default, so declining and any other button
                              // both drop the pending request.
                              case DialogInterface.BUTTON_NEGATIVE:
                                  // No button clicked
                              default:
                                  pendingType = -1;
								  pendingRequest = -1;
                          }
                      }
                  },
              new DialogInterface.OnCancelListener()
              {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                  	pendingType = -1;
					pendingRequest = -1;
                  }
              });
			}
			else
			{
				// Without a rationale to show, the system permission dialog opens directly, again
				// with the type as request code.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		else
		{
			// Permission already granted: the type becomes a RingtoneManager type at once, e.g. 2
			// gives TYPE_NOTIFICATION; a type outside 1 to 3 sets nothing but still clears the
			// pending state.
			switch (type)
			{
				case 3:
					setAsSound(id, RingtoneManager.TYPE_ALARM);
					break;
				case 2:
					setAsSound(id, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 1:
					setAsSound(id, RingtoneManager.TYPE_RINGTONE);
					break;
      		}
			pendingType = -1;
			pendingRequest = -1;
		}
	}

	/**
	 * Shows a dialog asking for the write settings permission and opens the system settings
	 * screen for it when confirmed.
	 */
	private void requestWriteSettingsPermission(final int type, final int id)
	{
		// Stored before the dialog so onActivityResult, reached when the settings screen closes,
		// can go on to the storage permission step.
		pendingType = type;
		pendingRequest = id;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
             new DialogInterface.OnClickListener()
             {
                 @Override
                 public void onClick(DialogInterface dialog, int which)
                 {
                     switch(which)
                     {
                         case DialogInterface.BUTTON_POSITIVE:
                             // Yes button clicked
						 	 Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							 // Request code 50 is the one onActivityResult checks; the package URI
							 // opens the settings screen on this app's own entry.
							 intent.setData(Uri.parse("package:com.rendario.tyjfjy"));
							 startActivityForResult(intent, 50);
                             break;

                         case DialogInterface.BUTTON_NEGATIVE:
                             // No button clicked
					     default:
							 pendingType = -1;
							 pendingRequest = -1;
                     }
                 }
             },
             new DialogInterface.OnCancelListener()
             {
                 @Override
                 public void onCancel(DialogInterface dialog)
                 {
						 pendingType = -1;
						 pendingRequest = -1;
                 }
             });
	}

	/**
	 * Displays a dialog with the given text whose two buttons call the same callback.
	 *
	 * @param text           Text for the dialog
	 * @param callback       Callback for both buttons
	 * @param cancelListener Called when the dialog is cancelled
	 */
	private void showConfirmDialog(String text,
			DialogInterface.OnClickListener callback,
			DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons get the same listener, which tells them apart by its which argument; a back
		// press or a touch outside goes to cancelListener instead.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(text)
			.setPositiveButton(android.R.string.ok, callback)
		   .setNegativeButton(android.R.string.cancel, callback)
		   .setOnCancelListener(cancelListener)
		   .create()
		   .show();
	}

	/**
	 * Sets the item at the given index as ringtone, notification sound or alarm sound,
	 * depending on type (a RingtoneManager type), by starting the SetRingtoneService.
	 */
	private void setAsSound(int id, int type)
	{
		// The checks run in order and each failure shows a long toast and returns: storage not
		// mounted, no playlist, bad index or null item, live stream, then a ringtone on a device
		// without phone service.
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (playlist.isValidIndex(id))
		{
			item = playlist.getItem(id);
		}
		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
					getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		// Repeated here because the permission callbacks reach this method without passing the
		// context menu's phone check.
		if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// The item, the playlist folder and the RingtoneManager type go as extras to
		// SetRingtoneService, whose result broadcasts SetRingtoneReceiver is registered for.
		Intent svi = new Intent(this, SetRingtoneService.class);
		svi.putExtra("com.rendario.tyjfjy.SetRingtoneService.AUDIO_ITEM", item);
		svi.putExtra("com.rendario.tyjfjy.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		svi.putExtra("com.rendario.tyjfjy.SetRingtoneService.RINGTONE_TYPE", type);
		startService(svi);
	}

	/**
	 * Gets the display name for a sound type:  ringtone, notification sound or alarm sound.
	 */
	private String getSoundTypeName(int type)
	{
		int strid;
		// Only the three RingtoneManager constants are accepted and anything else throws
		// IllegalArgumentException, so callers must pass those constants rather than the menu
		// codes 1 to 3.
		switch (type)
		{
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
			case RingtoneManager.TYPE_RINGTONE:
				strid = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				strid = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				strid = R.string.alarm_sound;
				break;
		}
		return getString(strid);
	}

	/**
	 * Broadcast receiver for cache service notifications;  it does nothing.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{

		}

	}

	/**
	 * Shows the current time.
	 */
	private void setCurrentTime(String time)
	{
		// The view is looked up once and then cached; unlike the title view and seek bar, onStop
		// doesn't clear this one.
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * Shows the total time.
	 */
	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * Shows text in the current track's title item.
	 *
	 * @param text Text to show
	 */
	private void setTrackTitle(String text)
	{
		// statusText is stored even when the view isn't found, so onSaveInstanceState still keeps
		// the text for onCreate to restore.
		statusText = text;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}

	/**
	 * Returns true if the cache service has a file for the given URL.
	 */
	private boolean cachedFileExists(String url)
	{
		// The checks short-circuit, so getPath is called only with a bound service and a non-empty
		// URL.
		return audioCacheService != null && url != null && url.length() > 0
				&& new File(audioCacheService.getPath(url)).exists();
	}

	/**
	 * Populates or refreshes the list with the current playlist.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;
		// The adapter is created once, with this activity as its item click and context menu
		// listener; later calls only swap its playlist.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this, playlist, R.layout.audio_list_row_audio293025));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		// A new list brings the cache in line with it once the cache service is bound.
		if (audioCacheService != null)
		{
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}

		// Restore the last list view pos
		SharedPreferences lastReadFile = getPreferences(MODE_PRIVATE);
		if (lastReadFile != null)
		{
			// Reads the position stored by savePlaybackState, with 0 on a first launch.
			int autoScrollPos = lastReadFile.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(autoScrollPos);
		}

		if (refreshPending && playlist != null && audioService != null)
		{
			boolean playingList = playlist.isSameAs(audioService.getPlaylist());
			// && binds tighter than ||, so the first track starts when the service is Preparing,
			// or when it is paused on a different list; in every case the flag is cleared so this
			// runs once.
			if (audioService.getState() == AudioService.PlayerState.Preparing || audioService.isPaused() && !playingList)
				playTrackAt(0);
			refreshPending = false;
		}
	}

	/**
	 * Saves the list position and playback state to the activity preferences.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, which is stored as 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1)
				position = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);
					if (playlist != null)
					{
						// The player state is stored by enum name and the current index as an int,
						// next to the list position.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Synchronizes the cache states of the playlist items with the audio service.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by the caller before execute; doInBackground reads the activity's fields directly
		 * from its worker thread.
		 */
		Audio293025 activity;

		@Override
		protected final void onCancelled()
		{

		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// The playlist reference is read once, so a new list assigned to the activity during
			// the walk doesn't change which list is walked.
			Playlist playlist = activity.playlist;
			boolean modified = false;
			if (playlist != null && activity.audioCacheService != null)
			{
				// A cached entry survives only when caching is allowed and its file is still on
				// disk; downloads left QUEUED resume only when downloading is allowed.
				boolean autoCleanup = NetworkUtils.isCachingAllowed();
				boolean queueEnabled = NetworkUtils.isDownloadingAllowed();

				if (activity.audioService != null)
				{
					boolean playingSong = playlist.isSameAs(
							activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() stands in for a real
					// item and playingSong is false, so no row is marked as the playing one.
					AudioItem item = playingSong ? activity.audioService.getCurrentItem() :
						AudioItem.empty();

					int len = playlist.size();
					// Checking isCancelled on each pass lets the cancel(true) in onStop end the
					// walk early.
					for (int i = 0; i < len && !isCancelled(); ++i)
					{
						AudioItem acti = playlist.getItem(i);
						if (acti == null)
							continue;
						String url = acti.uri;
						boolean songMatches = acti.matches(item);

						if (activity.audioCacheService.contains(url))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(url);

							// A cached item is removed unless auto cleanup is on and its file exists
							if (cacheItem.cached && !(autoCleanup && activity.cachedFileExists(url)))
							{
								// For example, a cached entry whose file was deleted is removed
								// even with caching allowed, and every cached entry in the list is
								// removed when caching isn't allowed.
								activity.audioCacheService.deleteItem(url);
								modified = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// Only QUEUED entries for cacheable, non-live items are restarted,
							// with both startDownload flags false.
							if (queueEnabled && state == CacheItem.CacheState.QUEUED)
							{
								if (acti.isCacheable() && !acti.type.isLiveStream())
									activity.audioCacheService.startDownload(acti.uri, false, false);
							}
							else if ((state == CacheItem.CacheState.PLAYING || state ==
										CacheItem.CacheState.STREAMING) && (!playingSong || !songMatches))
							{
								// A row still marked PLAYING or STREAMING for a track the service
								// isn't playing is reset to STOPPED so the list no longer shows it
								// as active.
								activity.audioCacheService.setState(url,
										CacheItem.CacheState.STOPPED);
								modified = true;
							}
						}

						// Mark the item being played with the service's state
						if (playingSong && songMatches)
						{
							// Playing becomes STREAMING or PLAYING depending on the service, and
							// Paused becomes PAUSED; other player states leave the cache state as
							// it was.
							if (activity.audioService.isPlaying())
							{
								CacheItem.CacheState state2 = activity.audioService.isStreaming() ?
										CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								activity.audioCacheService.setState(url, state2);
								modified = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
								modified = true;
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the cleanup rule runs, and no playback
					// states are changed.
					int len = playlist.size();
					for (int i = 0; i < len && !isCancelled(); ++i)
					{
						AudioItem acti = playlist.getItem(i);
						if (acti == null)
							continue;
						String url = acti.uri;
						if (activity.audioCacheService.contains(url)
								&& activity.audioCacheService.getItem(url).cached
								&& !(autoCleanup && activity.cachedFileExists(url)))
						{
							activity.audioCacheService.deleteItem(url);
							modified = true;
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			// The Boolean tells onPostExecute whether any entry changed.
			return new Boolean(modified);
		}

		@Override
		protected final void onPostExecute(Object param)
		{
			Boolean flag = (Boolean) param;
			// Runs on the UI thread; the list is redrawn only when something changed and the task
			// wasn't cancelled in the meantime.
			if (!isCancelled() && flag.booleanValue() && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Receives notifications when the state of the playing audio service changes
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every broadcast is ignored unless the service's playlist is the same as this
			// activity's, so another list playing leaves this screen untouched.
			if (!isServiceTrackPlaying())
				return;

			if ("com.rendario.tyjfjy.broadcast.STATE_CHANGED".equals(action))
			{
				// The STATE extra arrives as text and is mapped onto PlayerState below.
				String stateText = intent.getStringExtra("com.rendario.tyjfjy.extra.STATE");
				intent.getIntExtra("com.rendario.tyjfjy.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlayerState constant name. Enum.valueOf() throws
				// IllegalArgumentException for any other name and NullPointerException for null.
				AudioService.PlayerState newState = AudioService.PlayerState.valueOf(stateText);
				switch (newState)
				{
					case Preparing:
					{
						// Preparing shows the pause button and resets the bar and time to zero
						// before the new position arrives.
						AudioService audioService = Audio293025.this.audioService;
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					}
					case Paused:
					{
						// Paused shows the play button and starts the time blinking.
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;
					}
					case Playing:
					{
						// Playing calls updateSeekBar, which sets the duration and starts the
						// one-second progress polling again.
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}
					case Stopped:
					{
						// The seek bar may have been cleared, so it is looked up again before
						// being reset.
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is blanked unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(
								R.string.no_track)))
								setTrackTitle("");
						break;
					}
					default:
						break;
				}
				// Any state change redraws every row so the playing marker moves; recyclerView is
				// set in onCreate, before onStart registers this receiver.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.rendario.tyjfjy.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position from the extra is applied directly, with 0 when the extra is
					// missing.
					int progress = intent.getIntExtra("com.rendario.tyjfjy.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			}
			else if ("com.rendario.tyjfjy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.rendario.tyjfjy.extra.NOW_PLAYING_TEXT");
				// Example: an empty text shows no_track, while a non-empty text that arrives when
				// the player is Stopped and the title shows something other than no_track leaves
				// an empty title.
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else
				{
					AudioService audioService = Audio293025.this.audioService;
					if (audioService != null)
					{
						AudioService.PlayerState state = audioService.getState();
						if (state == AudioService.PlayerState.Stopped &&
								statusText != null && !statusText.equals(getString(R.string.no_track)))
							text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.rendario.tyjfjy.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.rendario.tyjfjy.broadcast.ERROR".equals(action))
			{
				// The error message replaces the title; a broadcast without a message changes
				// nothing.
				String text = intent.getStringExtra("com.rendario.tyjfjy.extra.ERROR_MESSAGE");
				if (text != null)
					setTrackTitle(text);
			}
		}
	}

	/**
	 * Updates the seek bar and time views for the audio service
	 */
	private void updateSeekBar()
	{
		// Looked up on every call because onStop sets seekBar to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
			return;

		// The bar is disabled while the service is missing or holds a different list, so a drag
		// can't seek a track from another list.
		if (audioService == null || !isServiceTrackPlaying())
		{
			seekBar.setEnabled(false);
			return;
		}
		seekBar.setEnabled(true);
		if (audioService.isPrepared())
		{
			seekBar.setMax(audioService.getDuration());
			// titleView is null until first looked up and again after playTrackAt and onStop clear
			// it, so only then is the title filled from the service's now playing text.
			if (titleView == null)
				setTrackTitle(audioService.getNowPlayingText());
			int progress = audioService.getCurrentPosition();
			String text;
			if (progress != -1)
			{
				seekBar.setProgress(progress);
				text = TimeFormatter.format(progress);
			}
			else
			{
				seekBar.setProgress(0);
				text = "0:00";
			}
			setCurrentTime(text);

			// Set the total time
			int duration = audioService.getDuration();
			// A duration of -1 is shown as 0:00 instead of being formatted.
			String durationString = duration != -1? TimeFormatter.format(duration) : "0:00";
			setTotalTime(durationString);

			// Starts the progressUpdater chain only while the service is playing.
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
		else
			seekBar.setProgress(0);
		// The listener is replaced on every call; it seeks only on changes made by the user, since
		// the setProgress calls from the updater and receivers report fromUser as false.
		SeekBar.OnSeekBarChangeListener progressChangedListener = new SeekBar.OnSeekBarChangeListener()
		{
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (!fromUser)
					return;
				AudioService audioService = Audio293025.this.audioService;
				if (audioService == null)
					return;
				if (isServiceTrackPlaying())
					audioService.seekTo(progress);
				setCurrentTime(TimeFormatter.format(progress));
			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		};
		seekBar.setOnSeekBarChangeListener(progressChangedListener);
		// audioService is non-null here because the null case returned above.
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Applies the given control color, or the toolbar theme's color if it is -1, to the
	 * music controls.
	 */
	private void applyThemeColors(int colorOn)
	{
		// -1 asks for the toolbar theme's contrast color; as an int, opaque white 0xFFFFFFFF is
		// also -1 and takes this branch too. If the theme attribute is missing, colorOn keeps its
		// previous value.
		if (colorOn == -1)
		{
			int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (resId != 0)
			{
   				colorOn = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, resId));
				this.colorOn = colorOn;
			}
		}
		else
			this.colorOn = colorOn;
		// The off color starts equal to the on color and is blended from the theme's color only
		// when the toolbar theme attribute exists.
		colorOff = this.colorOn;

		// If the toolbar theme is set, blend the off color from it
		int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (resId != 0)
		{
			colorOff = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, resId), this.colorOn);
		}

		// Play, pause, previous, next, the title and both times get the on color; the shuffle and
		// repeat indicators get the off color here, and updateShuffleIndicator and
		// updateRepeatIndicator may tint them again.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(this.colorOn, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(this.colorOn, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(this.colorOn);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(this.colorOn);

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(this.colorOn, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(this.colorOn, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(this.colorOn);
	}

	/**
	 * Returns true if the current audio service is playing the current playlist
	 */
	private boolean isServiceTrackPlaying()
	{
		// The result depends only on whether the service's list is the same as this playlist, not
		// on whether anything is playing; callers check the player state separately.
		if (audioService == null)
			return false;
		if (playlist == null)
			return false;
		return playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Updates the play and pause buttons in the control strip.
	 *
	 * @param playing  True if the service is playing, or false otherwise
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// Example: a playing service holding another list gives false, so the play button stays
		// visible on this screen.
		boolean playingSong = playing && isServiceTrackPlaying();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (playingSong)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playingSong)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Starts playing the track at the specified index in the current playlist.
	 */
	private void playTrackAt(int id)
	{
		// The index is set on the activity's playlist first, so the setPlaylist call below gives
		// the service a list whose current track is the chosen one.
		if (playlist != null)
			playlist.setCurrentIndex(id);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// Nothing happens unless the adapter has an item at id and the service has connected.
		AudioItem albumItem = adapter != null ? (AudioItem) adapter.getItem(id) : null;
		if (albumItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			// The track index travels with the service's play action; a started service keeps
			// running after this activity unbinds in onStop.
			Intent startIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			startIntent.putExtra("com.rendario.tyjfjy.extra.TRACK_INDEX", id);
			startService(startIntent);
			// Clearing titleView makes updateSeekBar fill the title from the service's now playing
			// text.
			titleView = null;
			// If the connection was lost, binding again lets onServiceConnected refresh the
			// controls; otherwise they are refreshed at once.
			if (!serviceBound)
			{
				bindingInProgress = true;
				bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateSeekBar();
		}
	}

	/**
	 * Displays a toast notification with the given text.
	 *
	 * @param text Text to show in the toast
	 */
	private void showToast(String text)
	{
		if (text == null || text.length() == 0)
			return;
		// One Toast is reused, so a new message replaces the text of one still on screen instead
		// of queueing behind it.
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null)
		{
			toast.setText(text);
			toast.show();
		}
	}

	/**
	 * Shows the refresh progress on the refresh menu item, or remembers to do so once
	 * the item is created.
	 */
	private void updateRefreshItem()
	{
		// When the item exists its action view is expanded and the flag cleared; otherwise only
		// the flag is set, so the progress appears once the menu is created.
		boolean disable = refreshMenuItem != null;
		if (disable)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		progressWhenReady = !disable;
	}

	/**
	 * Stops the refresh progress on the refresh menu item.
	 */
	private void hideRefreshItem()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		progressWhenReady = false;
	}

	/**
	 * Asks the playlist manager to save the current playlist.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.rendario.tyjfjy.Audio293025.PlaylistManager.action.SAVE",
				null, this, Audio293025_PlaylistManager.class);
		intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME",
				"Audio293025" + "_playlist.json");
		// The playlist object is handed over through a static setter and only the file name
		// travels in the intent, so the setter has to run before startService.
		Audio293025_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio293025_activity_title);

 		// Get player controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is replaced by the music controls layout; with NO_ID the inflated views keep
		// their own IDs, so the findViewById calls below find the buttons.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View temp = stub.inflate();
			if (temp == null)
				stub.setVisibility(View.GONE);
		}
		// The six control buttons, both mode indicators included, all report to onClick, which
		// dispatches on the view ID.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton otherButton = (ImageButton) findViewById(R.id.prev);
		if (otherButton != null)
			otherButton.setOnClickListener(this);
		otherButton = (ImageButton) findViewById(R.id.next);
		if (otherButton != null)
			otherButton.setOnClickListener(this);
		otherButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (otherButton != null)
			otherButton.setOnClickListener(this);
		otherButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (otherButton != null)
			otherButton.setOnClickListener(this);

		// Get the recyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Later code calls getAdapter on recyclerView without a null check, so the layout must
		// contain this view.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelId == -1)
			appLabelId = ColorUtils.getAppLabelId(this);

		// Restore instance state
		boolean refreshPluginInfo;
		// refreshPluginInfo ends up true when the track info dialog was showing or a fetch was
		// under way, shown by pendingItem coming back from the bundle.
		if (savedInstanceState != null)
		{
			refreshPluginInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = refreshPluginInfo;
			// The key strings here must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				refreshPluginInfo = true;

			// Restore track information in case we're showing the
			// track info dialog again
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			refreshPluginInfo = false;

		refreshPending = false;
		// While the manager is already loading, no new request is made; its broadcast will deliver
		// the playlist.
		if (!Audio293025_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio293025_track_types,
					R.array.Audio293025_track_files);

			// Load the playlist anew if track info is being shown or fetched, otherwise accept a day-old one
			if (playlistExpandable)
			{
				needRefresh = true;
				// PlaylistManagerReceiver takes the loaded list from PLAYLIST_LOADED, and on
				// PLAYLIST_NOT_LOADED it calls expandPlaylist.
				loadPlaylist(!showingTrackInfo && !refreshPluginInfo ? 86400000L : 0L);
			}
			else
			{
				// A playlist that can't be expanded is built right here from the resource arrays
				// with the saved modes and shown at once, without the playlist manager.
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.path = "Audio293025/playlist_775145_703316_293025";
				Playlist.PlaylistExpander pe2 = pe.fromResources(this, R.array.Audio293025_track_files,
								R.array.Audio293025_track_titles,
								R.array.Audio293025_track_descriptions,
								R.array.Audio293025_track_types);
				pe2.loadMode = Playlist.LoadMode.AUTOMATIC;
				pe2.shuffleMode = getSavedShuffleMode();
				pe2.repeatMode = getSavedRepeatMode();
				pe2.ownerClassName = getClass().getName();
				playlist = pe2.build();
				refreshList();
			}
		}
		else
		{
			// On a fresh start the flags are computed here; after recreation they already came
			// back from the bundle.
			if (savedInstanceState == null)
				playlistExpandable = needRefresh = Playlist.isExpandable(this,
						R.array.Audio293025_track_types,
						R.array.Audio293025_track_files);
			// An expansion still running gets its refresh progress shown again.
			if (Audio293025_PlaylistManager.isExpanding(this))
				updateRefreshItem();
		}

		// Make the volume control adjust music only.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// Use the default theme colors until the palette is ready
		applyThemeColors(-1);
	}

 	/**
	 * Creates the track info dialog and the progress dialog shown while track information
	 * is retrieved.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// These are managed dialogs: this runs the first time an id is shown and again only after
		// removeDialog, while onPrepareDialog runs before every showing.
		Dialog dialog;
		switch (id)
		{
			case 2:
			{
				// Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
				// fields.
				trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder =
				    new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
				    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				    {
				        public void onClick(DialogInterface dialog, int whichButton)
				        {
				            showingTrackInfo = false;
				        }
				    })
				    .setOnCancelListener(new DialogInterface.OnCancelListener()
				    {
				    	public void onCancel (DialogInterface dialog)
				    	{
				    		showingTrackInfo = false;
				    	}
				    });
				dialog = builder.create();
				break;
			}
			case 3:
			{
				ProgressDialog loadingDialog = new ProgressDialog(this);
	            loadingDialog.setMessage(getString(R.string.getting_track_info));
	            loadingDialog.setIndeterminate(true);
	            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
	            {
					public void onCancel(DialogInterface dialog)
					{
				   		// Cancelling the progress dialog stops the fetch and removes the dialog so
				   		// the next request builds a fresh one; with no task running nothing is
				   		// cleared.
				   		if (infoTask != null)
				   		{
				   			infoTask.cancel(true);
				   			infoTask = null;
				   			pendingItem = null;
				   			removeDialog(3);
				   		}
					}
	            });
				dialog = loadingDialog;
				break;
			}
			default:
			{
				dialog =  super.onCreateDialog(id);
			}
		}
		return dialog;
	}

	/**
	 * Fills the track info dialog with the retrieved data, or starts retrieving the track
	 * information when the progress dialog is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Case 2 copies the stored trackInfo strings into the views; case 3 starts the fetch whose
		// result later replaces this dialog through showTrackInfo.
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
		case 2:
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleView;
				titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					// An empty or missing title shows the track_has_no_title text instead.
					String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title);
					titleView.setText(title);
				}

				// Artist line and text
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				titleView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional section below (artist, album, year, stream data, description)
				// shows its heading, divider and text only when its text is non-empty, and hides
				// all three otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (titleView != null)
					{
						titleView.setText(trackInfoArtist);
						titleView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (titleView != null)
						titleView.setVisibility(View.GONE);
				}

				// Album line and text
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				titleView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (titleView != null)
					{
						titleView.setText(trackInfoAlbum);
						titleView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (titleView != null)
						titleView.setVisibility(View.GONE);
				}

				// Year line and text
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				titleView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (titleView != null)
					{
						titleView.setText(trackInfoYear);
						titleView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (titleView != null)
						titleView.setVisibility(View.GONE);
				}

				// Shoutcast line and text
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				titleView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (titleView != null)
					{
						titleView.setText(trackInfoShoutcast);
						titleView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (titleView != null)
						titleView.setVisibility(View.GONE);
				}

				// Description line and text
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				titleView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (titleView != null)
					{
						titleView.setText(trackInfoDescription);
						titleView.setVisibility(View.VISIBLE);

						// Restore the saved scroll position
						final ScrollView scrollView = (ScrollView)
								trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll runs after the text has been laid out;
							// trackInfoScrollY is 0 for a new dialog and the saved value after
							// recreation.
							scrollView.post(new Runnable()
							{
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
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (titleView != null)
						titleView.setVisibility(View.GONE);
				}
			}
			break;
		case 3:
		{
			final AudioItem item0 = pendingItem;
			// With no item to fetch, a failure runnable is posted instead of starting a task.
			if (item0 == null)
			{
				if (handler != null)
				{
					handler.post(new TrackInfoFailedRunnable(this));
				}
				break;
			}

			// Live streams get stream metadata; when a fetch already failed for this URL, the
			// dialog opens at once with empty metadata.
			if (item0.type.isLiveStream())
			{
				// Stream metadata is fetched only if it didn't fail for this stream before
				if (isNewHtml(item0.uri))
				{
					pendingItem = item0;
					StreamInfoTask task = new StreamInfoTask(new TrackInfoFetchListener(this, item0));
					infoTask = task;
					task.execute(item0.uri);
					break;
				}
				showTrackInfo(item0, StreamMetadata.empty());
				break;
			}

			pendingItem = item0;
			TrackInfoCallbackImpl listener = new TrackInfoCallbackImpl(this, item0);
			if (item0.isAsset())
			{
				AssetInfoTask task = new AssetInfoTask(listener);
				infoTask = task;
				try
				{
					String url = item0.uri;
					String folder = playlist != null ? playlist.folder : null;
					// Assets are opened relative to the playlist folder, e.g. folder "songs" and
					// uri "a.mp3" give "songs/a.mp3"; with a null or empty folder the uri is used
					// as it is.
					String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
					task.execute(getAssets().openFd(path));
					break;
				}
				catch (IOException e1)
				{
					// If the asset can't be opened, the item is still passed to a
					// TrackInfoRunnable on the handler, with the fetch state cleared first.
					e1.printStackTrace();
					infoTask = null;
					pendingItem = null;
					if (handler != null)
					{
						handler.post(new TrackInfoRunnable(this, item0));
					}
					break;
				}
			}
			// Any other item is handed to FileInfoTask by its uri.
			FileInfoTask task = new FileInfoTask(listener);
			infoTask = task;
			task.execute(item0.uri);
			break;
		}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is forced onto the toolbar with its icon when sharing is on, and removed
		// otherwise.
		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		// The refresh item is kept only when needRefresh is set; its reference lets
		// updateRefreshItem and hideRefreshItem toggle the progress view.
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				updateRefreshItem();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Checks the items in the shuffle and repeat mode submenus that match the saved modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem temp;
		SubMenu submenu;
		temp = menu.findItem(R.id.shuffle_mode);
		if (temp != null)
		{
			submenu = temp.getSubMenu();
			if (submenu != null)
			{
				Playlist.ShuffleMode mode = getSavedShuffleMode();
				MenuItem item;
				// Any mode other than SEQUENTIAL checks the shuffle-on item.
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					item = submenu.findItem(R.id.shuffle_mode_off);
				else
					item = submenu.findItem(R.id.shuffle_mode_on);
				if (item != null)
					item.setChecked(true);
			}
		}
		temp = menu.findItem(R.id.repeat_mode);
		if (temp != null)
		{
			submenu = temp.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode mode = getSavedRepeatMode();
				int id = R.id.repeat_mode_off;
				// ONE_TRACK and ALL_TRACKS pick their own items; OFF and any other value check
				// repeat off.
				switch (mode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem item = submenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the options menu items.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret;
		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			// This item only shows a toast, whatever is playing.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			ret = true;
			break;

		case R.id.refresh:
		{
			// The list position is saved before the manager replaces the playlist, and refreshList
			// scrolls back to it.
			savePlaybackState();
			expandPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			ret = true;
			break;
		}

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				// While no playlist is loaded, the repeat items change nothing and go on to the
				// base class.
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				ret = true;
			}
			else
				ret = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				ret = true;
			}
			else
				ret = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				ret = true;
			}
			else
				ret = false;
			break;

		case R.id.share:
		{
			String title = "";
			// Share text: the now playing text when the service is prepared, with the URI added
			// for a remote item; otherwise the label of the playlist's current item; the app label
			// as last resort.
			if (audioService != null && audioService.isPrepared())
			{
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 &&
					!trackTitle.equals(getString(R.string.no_track)))
						title = getString(R.string.listening_to, trackTitle);
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote())
				{
					if (title.length() > 0)
						title += " ";
					title += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				title = buildTrackLabel(playlist.getCurrentItem());
			}

			if (title.length() == 0)
				title = getString(R.string.listening_to,
								  ColorUtils.getAppLabel(this, appLabelId));
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, title);
			startActivity(intent);
			ret = true;
			break;
		}

		// Shuffle changes are also passed on to the parent class
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			// Returning false hands the item on to the base class after the mode has changed.
			ret = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			ret = false;
			break;

		case R.id.stop:
			if (audioService != null)
			{
				// The stop request reaches the service as a start command carrying its stop
				// action.
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
			ret = true;
			break;

		default:
			ret = false;
		}
		if (!ret)
			return super.onOptionsItemSelected(item);
		return true;
	}

	/**
	 * Updates the shuffle mode in the current playlist and the service's playlist, updates
	 * the indicator on the control strip and saves the new mode to the shared preferences.
	 * message is shown in a Toast unless it is null or empty.
	 */
	@SuppressWarnings("SameParameterValue")
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			// The activity's list is shuffled in place each time SHUFFLE is chosen; choosing
			// SEQUENTIAL only changes the mode field.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		// The service's list is shuffled only when it doesn't hold the same tracks in the same order
		// as this playlist, or when there is no playlist.
		Playlist albumList = audioService != null ? audioService.getPlaylist() : null;
		if (albumList != null)
		{
			albumList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				if (playlist != null ? !albumList.hasSameOrder(playlist) : true)
					albumList.shuffle();
		}

		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Stored by enum name so getSavedShuffleMode can read it back with valueOf.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Sets the shuffle mode indicator in the control strip to reflect the specified
	 * state.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			int color;
			// SHUFFLE keeps the current drawable and tints it with the on color; SEQUENTIAL
			// restores the shuffle icon in the off color.
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
      				color = colorOff;
					break;
				case SHUFFLE:
					color = colorOn;
					break;
				default:
					indicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the repeat mode indicator in the control strip to reflect the specified
	 * state.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			int color;
			// OFF shows the repeat icon in the off color, ONE_TRACK the repeat-one icon in the on
			// color and ALL_TRACKS the repeat icon in the on color.
			switch (repeatMode)
			{
				case OFF:
					indicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					color = colorOff;
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = colorOn;
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					// The SRC_IN filter set after the switch replaces this one, so the on color is
					// what remains.
					indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = colorOn;
					break;
				default:
					indicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Called when a View has been clicked.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				// Play hands the activity's playlist to the service and asks it to play the
				// current index, or index 0 when there is no playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent startIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					startIntent.putExtra("com.rendario.tyjfjy.extra.TRACK_INDEX", playlist != null ?
								playlist.getCurrentIndex() : 0);
					startIntent.putExtra("com.rendario.tyjfjy.extra.PLAYER_TYPE", 0);
					startService(startIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					// Pause and stop reach the service as start commands carrying its pause and
					// stop actions.
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// While the service holds this list, previous and next go to the service;
				// otherwise only the activity's playlist cursor moves and the rows are redrawn,
				// without starting playback.
				if (isServiceTrackPlaying())
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(prevIntent);
				}
				else
				{
		            if (playlist != null)
		            {
		                    playlist.previous();
		                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
		                    if (adapter != null)
		                            adapter.notifyDataSetChanged();
		            }
		            else
		                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isServiceTrackPlaying())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(nextIntent);
				}
				else
				{
		            if (playlist != null)
		            {
		                    playlist.advance(Playlist.AdvanceReason.MANUAL);
		                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
		                    if (adapter != null)
		                            adapter.notifyDataSetChanged();
		            }
		            else
		                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The mode read back from preferences decides the toggle: SEQUENTIAL turns shuffle
				// on, anything else turns it off.
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				String message;
				// Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and
				// shows the matching message.
				switch (repeatMode)
				{
					case OFF:
					{
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						message = getString(R.string.repeating_current_song);
						break;
					}
					case ONE_TRACK:
					{
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						message = getString(R.string.repeating_all_songs);
						break;
					}
					case ALL_TRACKS:
					{
						repeatMode = Playlist.RepeatMode.OFF;
						message = getString(R.string.repeat_is_off);
						break;
					}
					default:
					{
						return;
					}
				}
				setRepeatMode(repeatMode, message);
			}
		}
	}

	/**
	 * Called when an item in the context menu is selected.  The menu group selects the action
	 * and the item ID is the index of the playlist entry.
	 *
	 * @param item  The MenuItem that was selected.
	 * @return boolean True if the selection was handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		// Items without a playlist index go to the base class.
		if (index == -1)
			return super.onContextItemSelected(item);

		Intent intent = null;
		int menuGroup = item.getGroupId();
		boolean ret = true;
		switch (menuGroup)
		{
			// Set as ringtone
			case 1:
			{
				// Setting a sound takes two grants: write settings first (checked here, request
				// code 50), then storage in checkPermissionAndSet; each step resumes the request
				// stored in pendingType and pendingRequest.
				if (ringtoneEnabled)
				{
					if (!canWriteSettings())
					{
						requestWriteSettingsPermission(1, index);
						break;
					}
					checkPermissionAndSet(1, index);
				}
				break;
			}

			// Set as notification sound
			case 2:
			{
				if (notificationEnabled)
				{
					if (!canWriteSettings())
					{
						requestWriteSettingsPermission(2, index);
						break;
					}
					checkPermissionAndSet(2, index);
				}
				break;
			}

			// Set as alarm sound
			case 3:
			{
				if (alarmEnabled)
				{
					if (!canWriteSettings())
					{
						requestWriteSettingsPermission(3, index);
						break;
					}
					checkPermissionAndSet(3, index);
				}
				break;
			}

			// Share
			case 4:
			{
				if (shareEnabled)
				{
					if (playlist == null)
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					else
					{
						AudioItem album = playlist.getItem(index);
						if (album != null)
						{
							// The label already carries the listening_to wording; the app label is
							// used only if it comes out empty.
							String title = buildTrackLabel(album);

							if (title.length() == 0)
								title = getString(R.string.listening_to, ColorUtils.getAppLabel(Audio293025.this, appLabelId));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, title);
							startActivity(intent);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
										   Toast.LENGTH_LONG).show();
					}
				}
				break;
			}

			// Track info
			case 6:
			{
				if (playlist == null)
					break;
				AudioItem album = playlist.getItem(index);
				if (album == null)
					break;
				album.type.isLiveStream();
				// pendingItem must be set before showDialog(3), because onPrepareDialog reads it
				// to start the fetch.
				pendingItem = album;
				showDialog(3);
				break;
			}

			case 11:
			{
				if (playlist == null)
					break;
				AudioItem album = playlist.getItem(index);
				if (album == null)
					break;
				if (!album.isCacheable() || album.type.isLiveStream())
					break;
				// Groups 11 and 12 download a cacheable, non-live item, directly through the bound
				// cache service or else by an intent to it; 11 asks for autoplay and 12 doesn't.
				if (audioCacheService != null)
					audioCacheService.startDownload(album.uri, false, true);
				else
				{
					intent = new Intent("com.rendario.tyjfjy.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.rendario.tyjfjy.extra.FROM_URI", album.uri);
					intent.putExtra("com.rendario.tyjfjy.extra.AUTOPLAY", true);
					startService(intent);
				}
		        getAnalyticsEventName();
		        getActivityTitleForAnalytics();
				break;
			}

			case 12:
			{
				if (playlist == null)
					break;
				AudioItem album = playlist.getItem(index);
				if (album == null)
					break;
				if (!album.isCacheable() || album.type.isLiveStream())
					break;
				if (audioCacheService != null)
					audioCacheService.startDownload(album.uri, false, false);
				else
				{
					intent = new Intent("com.rendario.tyjfjy.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.rendario.tyjfjy.extra.FROM_URI", album.uri);
					intent.putExtra("com.rendario.tyjfjy.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			}

			case 13:
			{
				// Cancelling a download needs the bound cache service; without it the selection
				// does nothing.
				if (playlist == null || audioCacheService == null)
					break;
				AudioItem album = playlist.getItem(index);
				if (album == null)
					break;
				audioCacheService.cancelDownload(album.uri);
				break;
			}

			case 14:
			case 15:
			{
				// Groups 14 and 15 both play the chosen row.
				playTrackAt(index);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				break;
			}
			// Groups 16 and 17 act only on the current item of the playlist the service is playing.
			case 16:
			{
				if (audioService == null || playlist == null
					|| !playlist.isSameAs(audioService.getPlaylist())
					|| !playlist.isCurrentIndex(index))
				{
					break;
				}
				// Auto play is turned off before the pause or stop action is sent.
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass());
				startService(intent);
				break;
			}
			case 17:
			{
				if (audioService == null || playlist == null
					|| !playlist.isSameAs(audioService.getPlaylist())
					|| !playlist.isCurrentIndex(index))
				{
					break;
				}
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
				startService(intent);
				break;
			}
			case 18:
			{
				if (audioService == null || playlist == null)
					break;
				// For the current track of the playing list the service seeks to 0 and the cached
				// progress is reset; for any other track only the cached progress is reset, which
				// needs the cache service. Rows are redrawn only if something was reset.
				boolean restart = false;
				if (playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null)
						audioCacheService.setProgress(playlist.getUri(index), 0);
					restart = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setProgress(playlist.getUri(index), 0);
					restart = true;
				}
				if (restart)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
	   				if (adapter != null)
	   					adapter.notifyDataSetChanged();
				}
				break;
			}
			case 19:
			{
				if (playlist == null)
					break;
				AudioItem album = playlist.getItem(index);
				if (album == null)
					break;
				// Group 19 deletes the cached copy, directly or through a DELETE intent when the
				// cache service isn't bound.
				if (audioCacheService != null)
					audioCacheService.deleteItem(album.uri);
				else
				{
					Intent deleteIntent = new Intent("com.rendario.tyjfjy.AudioCache.action.DELETE",
						null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.rendario.tyjfjy.extra.FROM_URI", album.uri);
					startService(deleteIntent);
				}
				break;
			}

			default:
			{
				// Unknown groups return the base class's result; the groups handled above return
				// true even when nothing was done.
				ret = super.onContextItemSelected(item);
			}
		}
		return ret;
	}

	/**
	 * Builds the "listening to" text for an item from its title, artist, album, year and,
	 * for streams, its URL.
	 */
	private String buildTrackLabel(AudioItem item)
	{
		String trackLabel = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Example: title "Song", artist "A", album "B" and no year give "Song (A, B)"; a
				// remote item then gets a space and its URI added.
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
							title += ", " + album;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}
				if (item.isRemote())
				{
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
				trackLabel = title;
			}
			else
			{
				// Without a title the URI alone is used, and with neither the label is empty.
				String url = item.uri;
				if (url != null && url.length() > 0)
					trackLabel = item.uri;
			}
		}
		// Whatever the label, the result is the listening_to string formatted with it.
		return getString(R.string.listening_to, trackLabel);
	}

	/**
	 * Called to signal the user has clicked an item in the playlist
	 */
	@Override
	public void onItemClick(int id)
	{
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (id < 0)
			return;
		playTrackAt(id);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Stores the information to show in the track info dialog.
	 */
	private void setTrackInfo(AudioItem item, StreamMetadata info)
	{
		// info is compared with StreamMetadata.empty() by reference, so only that object counts as
		// no data.
		String shoutcast;
		if (info != null && info != StreamMetadata.empty())
		{
			// The song title from the metadata goes below the item title after a blank line, e.g.
			// "Station", two line separators, then "Song".
			String delim = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ?
					item.title + delim + delim + info.getSongTitle() :
					item.title;
			// A non-zero status value selects the online status string.
			shoutcast = getString(info.status != 0 ?
									   R.string.metadata_status_online :
									   R.string.metadata_status_offline) + delim
					+ getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners) + delim
					+ getString(R.string.metadata_peak_listeners,
							info.peakListeners) + delim
					+ getString(R.string.metadata_max_listeners,
							info.maxListeners) + delim
					+ getString(R.string.metadata_bitrate, info.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are set empty in both branches, so onPrepareDialog hides those
		// sections; the description comes from the item itself.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Replaces the progress dialog with the track info dialog for the given item.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata info)
	{
		// May be called from a task callback, so the fields are cleared at once and the dialog
		// swap is posted to the UI thread.
		infoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					// The progress dialog is removed first so the next request creates it anew,
					// then the info dialog opens with its scroll reset to the top.
					removeDialog(3);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Returns true if url is not the last stream for which metadata retrieval failed.
	 */
	private boolean isNewHtml(String url)
	{
		// A null URL counts as not new; while lastBadHtml is null every non-null URL is new.
		return url != null && !url.equals(this.lastBadHtml);
	}

	/**
	 * Continues a pending sound request after returning from the write settings screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the code used by requestWriteSettingsPermission; with the grant given the request
		// moves on to the storage permission step, otherwise it is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingType != -1 && pendingRequest != -1)
					checkPermissionAndSet(pendingType, pendingRequest);
			}
			else
			{
				pendingType = -1;
				pendingRequest = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request codes 1 to 3 are the sound type codes from checkPermissionAndSet; a grant
		// sets the stored row and a denial sets nothing.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingRequest, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingRequest, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingRequest, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared after every result, including codes handled by the base
		// class.
		pendingType = -1;
		pendingRequest = -1;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Cancels any running track info fetch and drops the item and service references.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// List position and player state are saved on every pause, so they are kept even if the
		// activity is never resumed.
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Reloads or expands the playlist when returning to the activity.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.reset();
			// Only expandable playlists are refreshed here: EXPANDED triggers another expansion,
			// SAVED a load that accepts a file up to 86400000 ms (24 hours) old, and any other
			// status does nothing.
			PlaylistStatus status = Audio293025_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saving pendingItem makes onCreate restore it, so onPrepareDialog starts the fetch again
		// for the recreated activity.
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog only while it is showing; otherwise no
		// scroll key is written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		// These key names must match the ones onCreate reads back.
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service and registers the broadcast receivers.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		// bindingInProgress keeps a second onStart, arriving before the connection, from binding
		// twice; onStop clears both flags.
		if (!serviceBound && !bindingInProgress)
		{
			bindingInProgress = true;
			Intent intent = new Intent("com.rendario.tyjfjy.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.rendario.tyjfjy.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBound takes the result of bindService, so a failed bind is tried again on the next
		// start.
		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
					Context.BIND_AUTO_CREATE);
		// Each receiver is registered here once and unregistered and nulled in onStop, so the null
		// checks keep registrations and unregistrations paired.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.rendario.tyjfjy.broadcast.STATE_CHANGED");
			filter.addAction("com.rendario.tyjfjy.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.rendario.tyjfjy.broadcast.POSITION_CHANGED");
			filter.addAction("com.rendario.tyjfjy.broadcast.TRACK_CHANGED");
			filter.addAction("com.rendario.tyjfjy.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				registerReceiver(audioReceiver, filter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.rendario.tyjfjy.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.rendario.tyjfjy.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.rendario.tyjfjy.Audio293025.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.rendario.tyjfjy.Audio293025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.rendario.tyjfjy.Audio293025.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.rendario.tyjfjy.Audio293025.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.rendario.tyjfjy.Audio293025.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}
		// Called at once so the seek bar stays disabled until the service connects;
		// onServiceConnected calls it again.
		updateSeekBar();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Saves the playlist if needed, cancels the cache task, unbinds the audio service
	 * and unregisters the receivers.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		// The blinker is stopped here and started again by onServiceConnected after the next bind.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// An expandable playlist is saved on every stop unless a save is already running.
		if (playlistExpandable && !Audio293025_PlaylistManager.isSaving(this))
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding is needed even while binding is in progress, because bindService registered
		// the connection before onServiceConnected ran.
		if (serviceBound || bindingInProgress)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindingInProgress = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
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
		// Cleared so the next updateSeekBar and setTrackTitle look the views up again.
		titleView = null;
		seekBar = null;

		// Hides any refresh progress and clears the flag, so a later options menu doesn't bring it
		// back.
		hideRefreshItem();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Asks the playlist manager to expand the playlist from the bundled track resources.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.rendario.tyjfjy.Audio293025.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio293025_PlaylistManager.class);
		// The manager is seeded through its static setter with a playlist carrying the path, load
		// mode, saved modes and owner class, and the resource array IDs go as extras;
		// SAVE_AFTER_EXPANDING asks for the result to be saved to the same JSON file loadPlaylist
		// reads.
		Playlist.PlaylistExpander pe2 = new Playlist.PlaylistExpander(this);
		pe2.path = "Audio293025/playlist_775145_703316_293025";
		pe2.loadMode = Playlist.LoadMode.AUTOMATIC;
		pe2.shuffleMode = getSavedShuffleMode();
		pe2.repeatMode = getSavedRepeatMode();
		pe2.ownerClassName = getClass().getName();
		Audio293025_PlaylistManager.setPlaylist(pe2.build());

		intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILES_RES_ID",
		R.array.Audio293025_track_files);
		intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio293025_track_titles);
		intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio293025_track_descriptions);
		intent.putExtra(
			"com.rendario.tyjfjy.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio293025_track_types);
		intent.putExtra(
		"com.rendario.tyjfjy.PlaylistManager.extra.FILENAME",
		"Audio293025" + "_playlist.json");
		intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The refresh progress stays until hideRefreshItem runs on PLAYLIST_EXPANDED, on an
		// ERROR_EXPANDING status, or in onStop.
		updateRefreshItem();
	}

	/**
	 * Asks the playlist manager to load the saved playlist if it isn't older than maxAgeMILLSecs.
	 */
	private void loadPlaylist(long maxAgeMILLSecs)
	{
		Intent loadintent = new Intent("com.rendario.tyjfjy.Audio293025.PlaylistManager.action.LOAD",
				null, this, Audio293025_PlaylistManager.class);
		loadintent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME",
			"Audio293025" + "_playlist.json");
		// The age limit is passed in milliseconds: 0 from onCreate when track info is pending,
		// otherwise 86400000 (24 hours).
		loadintent.putExtra(
				"com.rendario.tyjfjy.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMILLSecs);
		startService(loadintent);
	}

	/**
	 * Gives the new playlist to the audio service, carrying over the current track and
	 * player state when the service plays the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService == null || newPlaylist == null)
			return;
		Playlist serviceList = audioService.getPlaylist();
		if (serviceList != null)
		{
			Playlist.syncState();
			// When the service's list doesn't match the activity's current playlist but is the
			// same as the new one, the new list must point at the track the service is on.
			if (!serviceList.matches(playlist))
			{
				if (!serviceList.isSameAs(newPlaylist))
					return;
				int currentIndex = serviceList.getCurrentIndex();
				// The service list's own index is used when it still names the service's current
				// item; otherwise that item is searched in the new list, first as an item, then by
				// URI. Example: the service's track now sits at 5 in the new list, so 5 becomes
				// current; if it isn't found, -1 leaves the new list's index unchanged.
				if (currentIndex == -1 || !AudioItem.areSame(
						serviceList.getItem(currentIndex), audioService.getCurrentItem()))
				{
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						currentIndex = newPlaylist.indexOf(currentItem);
						if (currentIndex == -1)
							currentIndex = newPlaylist.indexOfUri(currentItem.uri);
					}
					else
						currentIndex = -1;
				}
				if (newPlaylist.isValidIndex(currentIndex))
					newPlaylist.setCurrentIndex(currentIndex);
			}
			// The player state is copied whenever the service has a list, so the rows show the
			// right playing state.
			newPlaylist.playerState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;
	}

	/**
	 * Receives notifications from the ringtone service
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.rendario.tyjfjy.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}
			else if ("com.rendario.tyjfjy.SetRingtoneService.ERROR".equals(action))
			{

			}
		}

	}

	/**
	 * Receives notifications from the playlist manager when the playlist has been loaded,
	 * expanded or saved, or when an error occurred.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.rendario.tyjfjy.Audio293025.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// True if the service has no playlist or plays the current one
				boolean hasServiceList = audioService != null
						&& (audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSameAs(playlist));

				// hasServiceList was worked out above before playlist is replaced, so it compares
				// the service's list against the old playlist.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist albumList = Audio293025_PlaylistManager.getPlaylist();
				if (albumList != null)
				{
					// The loaded list takes the saved repeat and shuffle modes, overriding
					// whatever it held.
					playlist = albumList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					// The loaded playlist is written back through savePlaylist right away.
					savePlaylist();

					if (hasServiceList)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					// A paused player holding this list gets the blinking time back.
					if (audioService != null && isServiceTrackPlaying()
							&& audioService.getState() == AudioService.PlayerState.Paused)
					{
						if (blinkTimer != null)
							 blinkTimer.start();
					}
				}
			}
			else if ("com.rendario.tyjfjy.Audio293025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When the saved list can't be loaded, the playlist is expanded from the resource
				// arrays instead.
				expandPlaylist();
			}
			else if ("com.rendario.tyjfjy.Audio293025.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// True if the service has no playlist or plays the current one
				boolean hasServiceList = audioService != null
						&& (audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist newPlaylist = Audio293025_PlaylistManager.getPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					if (hasServiceList)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The refresh progress is hidden whether or not a playlist arrived.
				hideRefreshItem();
			}
			else if ("com.rendario.tyjfjy.Audio293025.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
					action))
			{
			}
			else if ("com.rendario.tyjfjy.Audio293025.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String errorStatus = intent.getStringExtra(
						"com.rendario.tyjfjy.PlaylistManager.extra.STATUS");
				if (errorStatus != null)
				{
					// valueOf throws IllegalArgumentException if the STATUS extra isn't a
					// PlaylistStatus name; only ERROR_EXPANDING changes the screen, by hiding the
					// refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
						{
							break;
						}

						case ERROR_EXPANDING:
						{
							hideRefreshItem();
							break;
						}

						default:
							break;
					}
				}
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources()
				.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
    {
            return true;
    }

    @Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor)
	{
		// A primary color of -1 leaves the strip background unchanged; the accent color is passed
		// on in every case, and applyThemeColors treats -1 as a request for the theme's color.
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;
			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null)
				controlLayout.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(accentColor);
	}
}
