/*
 * Shows an audio playlist, drives playback through a bound audio service, and lets the user set a
 * track as ringtone, notification or alarm sound. A fixed playlist is built straight from resource
 * arrays in onCreate; an expandable one is loaded, expanded and saved by a separate playlist
 * manager service, whose results come back as broadcasts to PlaylistManagerReceiver. onStart binds
 * the audio and cache services and registers three receivers, and onStop unbinds and unregisters
 * them. Player state reaches the screen through AudioServiceReceiver broadcasts and a
 * self-reposting progress runnable, which feed the seek bar, time labels and play/pause buttons.
 * Shuffle and repeat modes live in app-wide shared preferences and are pushed into both the local
 * and the service playlist whenever they change.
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

public class Audio293011 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean sAllowed = true;
	
	/**
	 * Lower-cases the type name and appends a suffix, giving "audio_event".
	 */
	private static String getEventName() { return "Audio".toLowerCase() + "_event"; }
	
	/**
	 * Last text given to setTrackTitle. It is written to instance state and read back in onCreate.
	 * The Stopped and now-playing broadcast handlers compare it with the no_track string to decide
	 * whether to blank the title.
	 */
	private String statusText;
	
	/**
	 * Static, so one checker serves every instance; isParentReachable asks it with the key
	 * "material".
	 */
	private static AndromoActivity.ParentChecker parentNavigator = new AndromoActivity.ParentChecker();
	
	/**
	 * Set only by onToolbarSwatchReady when it gets a background other than -1, then painted onto
	 * the music controls layout.
	 */
	private int toolbarColor;
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio293011_activity_title);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		// The candidate parent activities come from a string-array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable()
	{
		// Reachability is delegated to the shared checker with the fixed key "material".
		return parentNavigator.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	/**
	 * -1 means not yet looked up. onCreate resolves it once per instance, and both share paths use
	 * it for the fallback "listening to <app label>" text.
	 */
	int appLabelId = -1;
	
	/**
	 * Codes 1, 2 and 3 serve twice: as permission request codes and as the context-menu group ids
	 * for ringtone, notification and alarm. Both onRequestPermissionsResult and
	 * setSoundWithPermission map them to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and
	 * TYPE_ALARM in that order. 50 marks the return from the system write-settings screen in
	 * onActivityResult.
	 */
	static final int REQUEST_READ_FILE = 1;
	static final int REQUEST_READ_CONTENTS = 2;
	static final int REQUEST_READ_PHONE_STATE = 3;
	static final int REQUEST_CHANGE_STORAGE = 50;
	
	/**
	 * Hold the sound type (1 to 3) and playlist index while a dialog, permission prompt or
	 * settings screen is open, because those continue in separate callbacks. -1 means nothing is
	 * pending, and every ending of the flow resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code alone picks the sound type. Only a non-empty result whose first entry
		// is PERMISSION_GRANTED goes on to startSetRingtone; a denial or an empty array, which the
		// system gives when the prompt is interrupted, ends the flow with no message.
		switch (requestCode)
		{
			case REQUEST_READ_FILE:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					startSetRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				
				break;
			}
			
			case REQUEST_READ_CONTENTS:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					startSetRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				
				break;
			}
			
			case REQUEST_READ_PHONE_STATE:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					startSetRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				
				break;
			}
			
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		
		// The reset runs after every outcome, including codes passed to the superclass, so a later
		// result cannot act on a stale position.
		pendingRequestCode = -1;
		pendingPosition = -1;
	}
	
	private boolean canWriteSettings()
	{
		// Before Android 6.0 (API 23), writing system settings needs no special grant, so older
		// devices report true.
		return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The result code of the settings screen is ignored. canWriteSettings is checked again
		// because only that reflects whether the user turned the grant on. If it is on and both
		// pending values survived, the flow moves on to the storage-permission step with the same
		// type and position.
		if (requestCode == REQUEST_CHANGE_STORAGE)
		{
			if (canWriteSettings())
			{
				// If either value is -1, for example after the activity was recreated while the
				// settings screen was open, the request is dropped because the fields are not in
				// instance state.
				if ((pendingRequestCode != -1) && (pendingPosition != -1))
				{
					setSoundWithPermission(pendingRequestCode, pendingPosition);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}
		
		// Runs for every request code, so the base activity still sees results it started itself.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void showConfirmDialog(String message, DialogInterface.OnClickListener action, DialogInterface.OnCancelListener cancelAction)
	{
		// OK and Cancel share one listener, which tells them apart by the "which" argument. The
		// cancel listener covers back-press or an outside tap, which fire neither button and would
		// otherwise leave the pending values set.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, action).setNegativeButton(android.R.string.cancel, action).setOnCancelListener(cancelAction).create().show();
	}
	
	private void requestWriteSettings(final int type, final int position)
	{
		// Stored before the dialog opens, because the positive path leaves the activity and
		// onActivityResult needs both values to resume.
		pendingRequestCode = type;
		pendingPosition = position;
		
		DialogInterface.OnClickListener buttonAction = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					// Positive opens the app's page of ACTION_MANAGE_WRITE_SETTINGS with request
					// code 50, and the result returns through onActivityResult.
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: URI makes the settings screen open directly on this
						// application's entry instead of the full list of apps.
						intent.setData(Uri.parse("package:com.rendario.tyjfjy"));
						startActivityForResult(intent, REQUEST_CHANGE_STORAGE);
						break;
					}
					
					// The negative button lands here and abandons the request.
					default:
					{
						pendingRequestCode = -1;
						pendingPosition = -1;
						break;
					}
				}
			}
		};
		
		// Dismissing without a button press also abandons the request.
		DialogInterface.OnCancelListener cancelAction = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		};
		
		showConfirmDialog(getString(R.string.write_settings_permission_request), buttonAction, cancelAction);
	}
	
	private void setSoundWithPermission(int type, int position)
	{
		// Set again here because this method is also entered straight from the context menu, not
		// only through onActivityResult.
		pendingRequestCode = type;
		pendingPosition = position;
		
		// Second gate after write-settings: WRITE_EXTERNAL_STORAGE. With the grant in hand, the
		// sound is started at once. Without it, the user either sees a rationale dialog first or
		// is prompted directly; in both cases the answer arrives in onRequestPermissionsResult
		// under the same request code.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// True only after the user has already denied once without choosing not to be asked
			// again, so the explanation appears before the second system prompt.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener buttonAction = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Prompt the user once explanation has been shown
								ActivityCompat.requestPermissions(Audio293011.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							}
							
							default:
							{
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
							}
						}
					}
				};
				
				DialogInterface.OnCancelListener cancelAction = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				};
				
				showConfirmDialog(getString(R.string.file_save_permission_request), buttonAction, cancelAction);
			}
			else
			{
				// Don't have permission, but don't need to explain why; just prompt the user.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			// We already have permission
			switch (type)
			{
				// Example: the notification entry passes type 2, which lands on this switch's
				// second case and starts RingtoneManager.TYPE_NOTIFICATION for the saved position.
				case REQUEST_READ_FILE:
				{
					startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				
				case REQUEST_READ_CONTENTS:
				{
					startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				
				case REQUEST_READ_PHONE_STATE:
				{
					startSetRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			
			// A type outside 1 to 3 starts nothing but still clears the pending values.
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio293011_activity_title);
		
		// The music controls are inflated first because every button lookup below depends on them.
		// If the layout has no stub, the lookups simply find nothing and the listeners are
		// skipped.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
			// taking the stub's.
			stub.setInflatedId(-1);
			
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		
		// The play and pause buttons are cached in fields so updatePlayControls can toggle them;
		// the other buttons only need a listener and stay local.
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
		
		// Cast without a null check, so the audio_main layout must contain a recycler with this
		// id. The recycler and layout manager are set up before any refreshList call, because
		// refreshList returns early without a recycler and scrolls through the layout manager.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// appLabelId stays -1 until resolved and is looked up once per instance.
		if (appLabelId == -1)
		{
			appLabelId = ColorUtils.getAppLabelId(this);
		}
		
		// True when a track-info request was in progress at save time. Together with
		// showingTrackInfo, it forces a zero max age when the playlist is reloaded below.
		boolean isGettingTrackInfo = false;
		if (savedInstanceState != null)
		{
			// Saved state is read before the playlist branch below because that branch depends on
			// showingTrackInfo. Every key must match the one written in onSaveInstanceState
			// exactly.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				isGettingTrackInfo = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// Restoring through setTrackTitle also writes statusText back, so the title survives
			// more than one rotation.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			
			// Restores a spinner request that was made before the menu existed;
			// onCreateOptionsMenu consumes it.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Cleared on every create. refreshList and onServiceConnected start track 0 only while
		// this is true.
		pendingRefresh = false;
		
		// Without a load in progress, the playlist is either fetched by the manager (expandable)
		// or built here synchronously from resources.
		if (!Audio293011_PlaylistManager.isLoading(this))
		{
			// Playlist manager is not loading the playlist
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio293011_track_types, R.array.Audio293011_track_files);
			// Example: normally the manager gets 86,400,000 ms (24 hours) as the max age of the
			// saved playlist file. While the info dialog is showing or info is being fetched, it
			// gets 0 instead.
			if (playlistExpandable)
			{
				needRefreshAction = true;
				long maxAge = (((showingTrackInfo || isGettingTrackInfo) ? 0L : 86400000L));
				loadPlaylist(maxAge);
			}
			else
			{
				// Playlist is not expandable; build it from the resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Folder path handed to the expander; expandPlaylist uses the same value.
				expander.path = "Audio293011/playlist_775145_703316_293011";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio293011_track_files, R.array.Audio293011_track_titles, R.array.Audio293011_track_descriptions, R.array.Audio293011_track_types);
				// Saved shuffle and repeat modes are applied before build, so the first list
				// already reflects the user's choice.
				resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceExpander.shuffleMode = getSavedShuffleMode();
				resourceExpander.repeatMode = getSavedRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				// Built synchronously, so refreshList can create the adapter immediately; no
				// manager broadcast is involved on this path.
				playlist = resourceExpander.build();
				refreshList();
			}
		}
		else
		{
			// Playlist manager is loading the playlist
			if (savedInstanceState == null)
			{
				// Only on a fresh create. After recreation these flags already came from saved
				// state, and recomputing them could hide a refresh action that was in use.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio293011_track_types, R.array.Audio293011_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			// While the manager is expanding, the spinner is requested. If the menu does not exist
			// yet, startRefreshProgress only records the request.
			if (Audio293011_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}
		
		// Volume keys adjust the music stream while this activity is in front, even when nothing
		// is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// The same container is loaded again by onDelayedAdLoad.
		AdHelper.loadContentAd(this, adLayout);
		
		// The display rotation at create time is kept in lastRotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to derive the icon colors from the theme instead of a toolbar
		// swatch.
		applyThemeColors(-1);
	}
	
	/**
	 * Maps a RingtoneManager type to the label shown in toasts. Any other value throws
	 * IllegalArgumentException, so callers may only pass the three types, as startSetRingtone does
	 * with values from the permission flow.
	 */
	private String getTypeLabel(int type)
	{
		int resourceId;
		
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				resourceId = R.string.ringtone;
				break;
			}
			
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				resourceId = R.string.notification_sound;
				break;
			}
			
			case RingtoneManager.TYPE_ALARM:
			{
				resourceId = R.string.alarm_sound;
				break;
			}
			
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		
		return getString(resourceId);
	}
	
	/**
	 * Reconciles the cache service's entries with the playlist on a worker thread. The activity
	 * field must be set before execute(), and every caller here does that first. doInBackground
	 * returns a Boolean "changed", and onPostExecute, on the UI thread, redraws the list only when
	 * something changed. onStop cancels the task, and the loop checks for that once per item.
	 */
	final class CacheRefreshTask extends AsyncTask
	{
		/**
		 * Back-reference through which the task reads playlist, cacheService and audioService, and
		 * through which it reaches the recycler.
		 */
		Audio293011 activity;
		
		@Override
		protected Object doInBackground(Object[] args)
		{
			// Stays false when there is no playlist or no cache service, so the list is not
			// redrawn in that case.
			boolean changed = false;
			
			Playlist playlist = activity.playlist;
			if ((playlist == null) || (activity.cacheService == null))
			{
				if (playlist != null)
				{
					AudioCacheService cacheService = activity.cacheService;
				}
			}
			else
			{
				// Caching-allowed decides whether a cached flag may stand; downloading-allowed
				// decides whether QUEUED items are handed to download again.
				boolean wifi = NetworkUtils.isCachingAllowed();
				boolean mobile = NetworkUtils.isDownloadingAllowed();
				
				// Without a bound audio service, only the cached-flag check runs; nothing is
				// queued and no playback state is changed.
				if (activity.audioService == null)
				{
					int count = playlist.size();
					for (int i = 0; i < count; i++)
					{
						// Checked for every item, so cancel(true) from onStop ends a long playlist
						// scan early.
						if (isCancelled()) break;
						
						AudioItem item = playlist.getItem(i);
						// Missing entries are skipped rather than ending the scan.
						if (item == null) continue;
						
						String uri = item.uri;
						
						// Clear the cached flag unless the cached file can be used
						if (activity.cacheService.contains(uri))
						{
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							// Only entries currently flagged cached are checked against the disk.
							if (cacheItem.cached)
							{
								// A cached file counts only while caching is allowed and only if the
								// file exists. Otherwise every cached flag is cleared, even for files
								// still on disk.
								boolean isCachedOnStorage = (wifi && ((activity.cacheService != null) && uri != null) && uri.length() > 0 && new File(activity.cacheService.getPath(uri)).exists());
								if (!isCachedOnStorage)
								{
									activity.cacheService.setSaved(uri, false);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// When the service is playing some other playlist, the empty item is used in
					// place of its current item, so no entry here is treated as current.
					boolean playingPlaylist = playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int count = playlist.size();
					for (int i = 0; i < count; i++)
					{
						if (isCancelled()) break;
						
						AudioItem item = playlist.getItem(i);
						if (item == null) continue;
						
						String uri = item.uri;
						// Decides whether this entry should show live playback state or be reset.
						boolean current = item.matches(currentItem);
						
						if (activity.cacheService.contains(uri))
						{
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							
							if (cacheItem.cached)
							{
								boolean isCachedOnStorage = (wifi && ((activity.cacheService != null) && uri != null) && uri.length() > 0 && new File(activity.cacheService.getPath(uri)).exists());
								
								if (!isCachedOnStorage)
								{
									activity.cacheService.setSaved(uri, false);
									changed = true;
								}
							}
							
							// Check if the item needs to be queued
							CacheItem.CacheState state = cacheItem.state;
							// With downloads allowed, QUEUED entries are handed to download again.
							// Live streams and non-cacheable items are never queued.
							if (mobile && (state == CacheItem.CacheState.QUEUED))
							{
								// Queue item
								if (item.isCacheable() && (! item.type.isLiveStream()))
								{
									// The two false arguments here differ from the context menu's
									// download-and-play path, which passes true as the third
									// argument.
									activity.cacheService.startDownload(item.uri, false, false);
								}
							}
							// Check if this is the current track and, if not, turn streaming and playing state off
							else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
							{
								// Example: when track 3 finished while track 4 now plays, track 3
								// still reads PLAYING, so it is set to STOPPED and the list
								// redraws.
								if (! (playingPlaylist && current))
								{
									activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						
						// For the current item of the playlist the service is playing, state is
						// copied from the service: playing and streaming gives STREAMING, playing
						// alone gives PLAYING, and paused gives PAUSED. A stopped service leaves
						// the entry as it is.
						if (playingPlaylist && current)
						{
							// Current track; update cache state for PLAYING, PAUSED, STREAMING
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
								}
								
								changed = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			}
			
			// Boxed because AsyncTask is used raw with Object results; onPostExecute casts it
			// back.
			return (new Boolean(changed));
		}
		
		@Override
		protected void onCancelled()
		{
			
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// The result is never null, since doInBackground returns a Boolean on every path.
			boolean changed = ((Boolean)result).booleanValue();
			
			if (! isCancelled())
			{
				if (changed)
				{
					// Nothing is redrawn before the recycler and its adapter exist.
					if ((activity.recyclerView != null))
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
		
	}
	
	/**
	 * Each receiver is created and registered in onStart only when null, and unregistered and set
	 * to null in onStop, so there is never more than one registration.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	
	private AudioServiceReceiver audioReceiver;
	
	private SetRingtoneReceiver ringtoneReceiver;
	
	private AudioService audioService;
	
	/**
	 * Holds bindService's return value, so onStop unbinds only a binding that actually succeeded.
	 */
	private boolean cacheBound;
	/**
	 * Set by cacheConnection. Many actions below work through it directly when it is set and
	 * otherwise start AudioCacheService with an intent.
	 */
	private AudioCacheService cacheService;
	
	private AudioLoadTask cacheLoadTask;
	/**
	 * The most recent refresh pass; onStop cancels it.
	 */
	private CacheRefreshTask cacheTask;
	
	/**
	 * Reads REPEAT_MODE from the app-wide preferences and defaults to OFF. Enum.valueOf throws
	 * IllegalArgumentException for a stored name that is not a constant and never returns null, so
	 * the fallback chain below runs only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(repeatModeName);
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
		
		return (mode);
	}
	
	/**
	 * Same scheme as getSavedRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the
	 * default.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			String playlistModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(playlistModeName);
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
		
		return (mode);
	}
	
	/**
	 * Stores the scroll position and playback cursor in this activity's own preferences file, not
	 * in the app-wide one. refreshList reads listIndex back to restore the scroll. Nothing is
	 * written before the layout manager exists.
	 */
	private void saveState()
	{
		if (layoutManager != null)
		{
			// NO_POSITION, for example with an empty list or one row taller than the screen, is
			// saved as 0 so the restore never scrolls to -1.
			int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstIndex == RecyclerView.NO_POSITION)
			{
				firstIndex = 0;
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Both are set in onCreate. Several click and broadcast paths use the recycler without a null
	 * check.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	private MenuItem refreshMenuItem;
	
	/**
	 * playlistExpandable means the manager service owns the playlist. needRefreshAction keeps the
	 * refresh menu item. pendingRefresh asks for an automatic start at track 0 once both playlist
	 * and service exist.
	 */
	private boolean playlistExpandable;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private boolean pendingRefresh;
	
	/**
	 * Set when a configuration-change instance is retained and cleared in onPause.
	 */
	private boolean configChanging;
	
	/**
	 * The playlist shown in the list. It may be replaced by the manager's playlist or by the
	 * service's own instance when the two are the same playlist.
	 */
	private Playlist playlist;
	
	/**
	 * Asks the manager to load the saved JSON playlist, accepting a file up to the given age in
	 * milliseconds. The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
	 * the second one triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeInMilliseconds)
	{
		Intent loadIntent = new Intent("com.rendario.tyjfjy.Audio293011.PlaylistManager.action.LOAD", null, this, Audio293011_PlaylistManager.class);
		loadIntent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", "Audio293011_playlist.json");
		loadIntent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		
		startService(loadIntent);
	}
	
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.rendario.tyjfjy.Audio293011.PlaylistManager.action.SAVE", null, this, Audio293011_PlaylistManager.class);
		saveIntent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", "Audio293011_playlist.json");
		// The playlist goes to the manager through a static setter rather than the intent, so it
		// must be set before startService; the service reads it from there.
		Audio293011_PlaylistManager.setPlaylist(playlist);
		
		startService(saveIntent);
	}
	
	/**
	 * Rebuilds the playlist from resource arrays in the manager service. An expander carrying the
	 * folder path, saved modes and owner class is handed over statically, while the four array ids
	 * travel in the intent. SAVE_AFTER_EXPANDING makes the manager write the JSON file afterwards.
	 * The spinner started here is stopped by the PLAYLIST_EXPANDED broadcast or by an
	 * ERROR_EXPANDING error broadcast.
	 */
	private void expandPlaylist()
	{
		// The application context is used as the intent's context, while startService is called on
		// the activity itself.
		Intent expandIntent = new Intent("com.rendario.tyjfjy.Audio293011.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio293011_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio293011/playlist_775145_703316_293011";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio293011_PlaylistManager.setPlaylist(expander.build());
		
		expandIntent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILES_RES_ID", R.array.Audio293011_track_files);
		expandIntent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio293011_track_titles);
		expandIntent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio293011_track_descriptions);
		expandIntent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio293011_track_types);
		
		expandIntent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", "Audio293011_playlist.json");
		expandIntent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(expandIntent);
		
		// Called after startService so the spinner appears even if the menu is shown later.
		startRefreshProgress();
	}
	
	/**
	 * Puts the current playlist into the recycler, creating the adapter once and only swapping its
	 * playlist afterwards. It then runs a cache refresh when the cache service is bound, restores
	 * the saved scroll position, and may autoplay. PlaylistManagerReceiver calls it after each new
	 * playlist arrives.
	 */
	private void refreshList()
	{
		// Safe to call before onCreate has set up the recycler; nothing happens then.
		if (recyclerView == null) return;
		
		// The activity serves as click and context-menu listener for the rows.
		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio293011);
			recyclerView.setAdapter(adapter);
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
			// A new task each time because an AsyncTask can be executed only once.
			cacheTask = new CacheRefreshTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// The first fully visible row saved by saveState, or 0 when nothing was saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		if (pendingRefresh && (playlist != null) && (audioService != null))
		{
			boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
			// Example: with pendingRefresh set, a stopped service, or one paused on a different
			// playlist, starts track 0. A service paused on this same playlist stays paused. The
			// flag is cleared either way once playlist and service both exist.
			if (audioService.isStopped() || (audioService.isPaused() && (! samePlaylist)))
			{
				playTrack(0);
			}
			pendingRefresh = false;
		}
	}
	
	/**
	 * App-wide file that holds REPEAT_MODE and PLAYLIST_MODE. It is separate from the per-activity
	 * getPreferences file used by saveState.
	 */
	private SharedPreferences getAppPreferences()
	{
		return (getSharedPreferences("com.rendario.tyjfjy.AudioActivity", Context.MODE_PRIVATE));
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so its posts run on the UI
	 * thread. showTrackInfo and the asset error path use it to update dialogs from callbacks.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Looked up lazily from the inflated music controls; updatePlayControls switches their
	 * visibility.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Builds the menu from the options resource, then either pins share as an always-visible
	 * action or removes it, and keeps or removes refresh according to needRefreshAction. The
	 * refresh item is remembered in refreshMenuItem so the spinner can be shown on it later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (showShareAction)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (shareMenuItem != null)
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
		
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed, for example from onCreate while the
			// manager was expanding, starts now.
			if (startProgressWhenReady)
			{
				startRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return (super.onCreateOptionsMenu(inflater, menu, false));
	}
	
	/**
	 * Expanding the refresh item's action view shows the spinner. Without the menu item, the
	 * request is kept in startProgressWhenReady, which is saved in instance state and honored by
	 * onCreateOptionsMenu.
	 */
	private void startRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Clears the pending flag even when there is no menu item, so a menu created later does not
	 * start a stale spinner.
	 */
	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		startProgressWhenReady = false;
	}
	
	/**
	 * Ticks the submenu entry that matches the saved modes each time the menu opens, so it
	 * reflects changes made with the indicator buttons as well.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null)
			{
				Playlist.ShuffleMode mode = getSavedShuffleMode();
				int resourceId;
				// Only SEQUENTIAL maps to "off"; any other shuffle mode ticks "on".
				switch (mode)
				{
					case SEQUENTIAL:
					{
						resourceId = R.id.shuffle_mode_off;
						break;
					}
					
					default:
					{
						resourceId = R.id.shuffle_mode_on;
						break;
					}
				}
				MenuItem subMenuItem = shuffleSubMenu.findItem(resourceId);
				if (subMenuItem != null)
				{
					subMenuItem.setChecked(true);
				}
			}
		}
		
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			
			if (repeatSubMenu != null)
			{
				// Any repeat mode other than ONE_TRACK or ALL_TRACKS ticks "off".
				Playlist.RepeatMode mode = getSavedRepeatMode();
				int resourceId;
				switch (mode)
				{
					case ONE_TRACK:
					{
						resourceId = R.id.repeat_mode_single;
						break;
					}
					
					case ALL_TRACKS:
					{
						resourceId = R.id.repeat_mode_all;
						break;
					}
					
					default:
					{
						resourceId = R.id.repeat_mode_off;
						break;
					}
				}
				MenuItem subMenuItem = repeatSubMenu.findItem(resourceId);
				if (subMenuItem != null)
				{
					subMenuItem.setChecked(true);
				}
			}
		}
		
		
		return (super.onPrepareOptionsMenu(menu));
	}
	
	/**
	 * handled decides whether the superclass is consulted. The method returns false only when this
	 * switch did not handle the item and the superclass also declines it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		
		int id = item.getItemId();
		switch (id)
		{
			case R.id.refresh:
			{
				// The scroll position is saved before expansion so refreshList can restore it when
				// the new playlist arrives.
				saveState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
				
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
				
			// Repeat changes need a playlist. Without one, handled stays false and the superclass
			// gets the item.
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
				
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
				
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			
			// Stop goes to the service as an intent naming the service's own stop action and
			// class.
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}
			
			// This entry only ever shows the "no current track" toast.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				
				break;
			}
			
			// Share text is chosen in order. A prepared service supplies "listening to <now
			// playing>", plus the URI for a remote item. Otherwise the playlist's current item is
			// described. If that still gives nothing, the app label is used. Example: now-playing
			// text "Song" on a remote item with URI u gives the listening_to text for "Song", then
			// a space and u.
			case R.id.share:
			{
				String shareText = "";
				
				if ((audioService != null) && audioService.isPrepared())
				{
					String nowPlayingText = audioService.getNowPlayingText();
					// The no_track placeholder is not worth sharing, so it leaves the text empty.
					if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && (! nowPlayingText.equals(getString(R.string.no_track))))
					{
						shareText = getString(R.string.listening_to, nowPlayingText);
					}
					
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						if (currentItem.isRemote())
						{
							if (shareText.length() > 0)
							{
								shareText += " ";
							}
							shareText += currentItem.uri;
						}
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					// Reached only when no prepared service exists and the playlist has a cursor;
					// -1 means no current track.
					shareText = describeTrack(playlist.getCurrentItem());
				}
				
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, ColorUtils.getAppLabel(this, appLabelId));
				}
				
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sharingIntent);
				
				handled = true;
				
				break;
			}
		}
		
		if (! handled)
		{
			if (! super.onOptionsItemSelected(item))
			{
				return (false);
			}
		}
		
		return (true);
	}
	
	/**
	 * True only with a bound service, a playlist, and the service holding the same playlist. Most
	 * controls and broadcast handlers check this before reacting.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * Syncs the seek bar, time labels and play/pause buttons with the service. When the service is
	 * not playing this playlist, the bar is disabled and the method returns before installing the
	 * listener or touching the buttons. When prepared, the bar's maximum is the duration in
	 * milliseconds and the progress is the current position.
	 */
	private void updatePlaybackUi()
	{
		// Looked up again on each call because onStop sets the field to null.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
			}
			else
			{
				// Not playing audio OR playing audio but not this playlist
				// Thus, we need to disable the seek bar
				seekBar.setEnabled(false);
				return;
			}
			
			if (audioService.isPrepared())
			{
				seekBar.setMax(audioService.getDuration());
				
				// The title is taken from the service only when the view is not cached. onStop and
				// playTrack set the cache to null, so the next update fills in the title.
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				int currentPosition = audioService.getCurrentPosition();
				// -1 from the service means no position yet, so the bar and label show 0 and
				// "0:00".
				if (currentPosition != -1)
				{
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				
				int durationInMilliseconds = audioService.getDuration();
				// A -1 duration shows "0:00" instead of a formatted negative time.
				setTotalTimeText((durationInMilliseconds != -1) ? TimeFormatter.format(durationInMilliseconds) : "0:00");
				
				if (audioService.isPlaying())
				{
					// Starts the one-second refresh loop that progressUpdater continues while
					// playback lasts.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				// Not playing anything
				seekBar.setProgress(0);
			}
			
			// Replaced on each call; only one listener is ever attached.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only drags by the user seek. Calls to setProgress from this code pass
					// fromUser false, so they do not loop back into a seek.
					if (fromUser && (audioService != null))
					{
						if (isPlayingThisPlaylist())
						{
							audioService.seekTo(progress);
						}
						
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});
			
			// audioService cannot be null here, because the early return above covers that case.
			updatePlayControls(audioService.isPlaying());
		}
	}
	
	/**
	 * Writes every value onCreate reads back, under the same keys. The track-info scroll offset is
	 * taken from the live dialog only while it is showing, so a closed dialog does not overwrite
	 * the last saved offset.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		
		// Skipped when nothing is being fetched, so onCreate reads null and does not resume a
		// fetch.
		if (pendingItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * True for a non-null value that differs from lastBadHtml. onPrepareDialog uses it to decide
	 * whether a stream is worth querying again.
	 */
	private boolean isNewHtml(String html)
	{
		return ((html != null) && (! html.equals(lastBadHtml)));
	}
	
	/**
	 * The fields from showingTrackInfo down to trackInfoScrollY are the content of the track-info
	 * dialog. They are kept outside the dialog so they survive recreation through instance state.
	 */
	boolean showingTrackInfo;
	/**
	 * Set by onCreateDialog each time the info dialog is built, and read by onPrepareDialog and
	 * onSaveInstanceState.
	 */
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	
	/**
	 * Declared volatile, so reads on the UI thread see writes made from other threads.
	 */
	volatile String lastBadHtml;
	
	/**
	 * The item whose details are being fetched. It is saved in instance state, so after a rotation
	 * the progress dialog's prepare step starts the fetch again.
	 */
	AudioItem pendingItem;
	
	/**
	 * The running info task, kept so it can be cancelled from the progress dialog or in onDestroy.
	 */
	PendingTask trackInfoTask;
	
	/**
	 * Turns a fetch result into the track-info dialog. Task and pending item are cleared at once;
	 * the dialog work is then posted to the main thread, since the caller may not be on it.
	 * Without metadata the dialog shows the item's title and description only. With metadata, the
	 * song title is added below the item title and a block of server statistics is built.
	 */
	void showTrackInfo(AudioItem item, StreamMetadata metadata)
	{
		trackInfoTask = null;
		pendingItem = null;
		
		if (handler != null)
		{
			final AudioItem _item = item;
			final StreamMetadata _metadata = metadata;
			
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					// The progress dialog is removed rather than dismissed, so its next use builds
					// a fresh dialog and prepares it again.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					
					String shoutcastInfo;
					String trackTitle;
					String artistName;
					String albumName;
					String yearText;
					
					// StreamMetadata.empty() is compared by reference, so only that shared
					// instance counts as "no metadata".
					if ((_metadata == null) || (_metadata == StreamMetadata.empty()))
					{
						trackTitle = _item.title;
						artistName = "";
						shoutcastInfo = "";
						albumName = "";
						yearText = "";
					}
					else
					{
						String lineSeparator = System.getProperty("line.separator");
						// Example: item title "Radio" and song title "Tune" give "Radio", a blank
						// line, then "Tune". An empty song title leaves just "Radio".
						trackTitle = ((_metadata.getSongTitle().length() > 0) ? (_item.title + lineSeparator + lineSeparator + _metadata.getSongTitle()) : _item.title);
						artistName = "";
						albumName = "";
						yearText = "";
						// A non-zero status reads as online. Each of the five statistics takes its
						// own line.
						shoutcastInfo = getString(_metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
								getString(R.string.metadata_current_listeners, _metadata.currentListeners, _metadata.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, _metadata.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, _metadata.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, _metadata.bitrate);
					}
					
					Audio293011.this.trackInfoTitle = trackTitle;
					Audio293011.this.trackInfoShoutcast = shoutcastInfo;
					Audio293011.this.trackInfoArtist = artistName;
					Audio293011.this.trackInfoAlbum = albumName;
					Audio293011.this.trackInfoYear = yearText;
					Audio293011.this.trackInfoDescription = _item.description;
					// A new result always opens scrolled to the top; only a restored dialog keeps
					// its saved offset.
					Audio293011.this.trackInfoScrollY = 0;
					
					// Set before showDialog because onPrepareDialog fills the view only while this
					// is true.
					Audio293011.this.showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					
					isNewHtml(_item.uri);
				}
			});
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// A fetch still running is cancelled so its callback finds no pending item.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		pendingItem = null;
		audioService = null;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// The scroll position and cursor are saved on every pause, so refreshList can restore them
		// even if the process is later killed.
		saveState();
		
		configChanging = false;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	/**
	 * Binds the audio and cache services and registers the three receivers. onStop reverses each
	 * step. It ends with updatePlaybackUi, which disables the seek bar until onServiceConnected
	 * runs and updates it again.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// playerType is refreshed from podcast preferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// serviceBindPending stops a second bind between bindService and onServiceConnected, for
		// example when playTrack binds first.
		if (! serviceBound && ! serviceBindPending)
		{
			serviceBindPending = true;
			Intent startIntent = new Intent("com.rendario.tyjfjy.audio.action.START", null, this, AudioService.class);
			// The player type sent with the bind intent is the constant 0, not the playerType
			// field.
			startIntent.putExtra("com.rendario.tyjfjy.extra.PLAYER_TYPE", 0);
			
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (! cacheBound)
		{
			// cacheBound records whether the bind succeeded, so onStop unbinds only a real
			// binding.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The audio receiver handles state, now-playing text, position, track and error
		// broadcasts.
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
			{
				registerReceiver(audioReceiver, filter);
			}
		}
		
		// Listens for the ringtone service's success and error results.
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.rendario.tyjfjy.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.rendario.tyjfjy.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		// Covers all five playlist-manager outcomes, including the ones that change nothing.
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.rendario.tyjfjy.Audio293011.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.rendario.tyjfjy.Audio293011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.rendario.tyjfjy.Audio293011.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.rendario.tyjfjy.Audio293011.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.rendario.tyjfjy.Audio293011.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, filter);
			}
		}
		
		// Runs before the services connect, so it usually disables the seek bar;
		// onServiceConnected calls it again.
		updatePlaybackUi();
	}
	
	/**
	 * Shows pause only while the service is playing this playlist, and play in every other case.
	 * Example: with the service playing a different playlist, isPlaying is true but the combined
	 * check is false, so the play button stays visible.
	 */
	private void updatePlayControls(boolean isPlaying)
	{
		boolean isPlayingThisPlaylist = (isPlaying && isPlayingThisPlaylist());
		
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlayingThisPlaylist)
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
			if (isPlayingThisPlaylist)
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
	 * Brings an expandable playlist up to date after the activity returns from being stopped. An
	 * EXPANDED status expands again from resources, a SAVED status reloads the file with a 24-hour
	 * max age, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable)
		{
			AdHelper.reset();
			// The status is read from the manager's persisted record, not from this activity's
			// fields.
			PlaylistStatus status = Audio293011_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}
	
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
		
		// The playlist is saved on every stop unless the manager is already saving, so no second
		// save is queued.
		if (playlistExpandable)
		{
			if (! Audio293011_PlaylistManager.isSaving(this))
			{
				savePlaylist();
			}
		}
		
		// The refresh pass is cancelled before the cache service is unbound.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Unbinds even when the bind is still pending, since bindService was already called; both
		// flags are cleared so onStart binds again.
		if (serviceBound || serviceBindPending)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		
		// Unbound only when the earlier bindService returned true.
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
		
		// The cached views are set to null so they are looked up again after a restart. A null
		// seek bar also ends the progress loop.
		trackTitleView = null;
		seekBar = null;
		
		// A running spinner is stopped; onCreate asks for it again if the manager is still
		// expanding.
		stopRefreshProgress();
	}
	
	/**
	 * Ids for the framework's managed dialogs, used with showDialog and removeDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Builds a managed dialog the first time its id is shown. The info dialog inflates a new
	 * content view and keeps it in trackInfoView for onPrepareDialog to fill. Closing it with OK
	 * or by cancelling clears showingTrackInfo, so it is not restored later. Cancelling the
	 * progress dialog stops a running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		final Context context = this;
		
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(context);

				// Inflated without a parent because the alert dialog attaches it.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				return (new android.support.v7.app.AlertDialog.Builder(context)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create());
			}

			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(context);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// The fetch is cancelled and the dialog removed only when a task exists.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				return (progressDialog);
			}
		}
		
		return (super.onCreateDialog(id));
	}
	
	/**
	 * Runs on every show of a managed dialog. For the info dialog it copies the stored fields into
	 * the view. For the progress dialog it starts the fetch that will feed showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// Nothing is filled while showingTrackInfo is false, for example after the dialog
				// was closed.
				if (showingTrackInfo)
				{
					if (trackInfoView != null)
					{
						int visibility;
						
						TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (titleTextView != null)
						{
							// An empty or null title shows the "track has no title" text instead.
							titleTextView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
						}
						
						boolean hasData;
						
						View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
						View artistLineView = trackInfoView.findViewById(R.id.artist_line);
						TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
						// Each of the five sections has a heading, a divider and a text. All three
						// are shown together when the field is non-empty and hidden together
						// otherwise.
						hasData = ((trackInfoArtist != null) && (trackInfoArtist.length() > 0));
						visibility = hasData ? View.VISIBLE : View.GONE;
						if (artistHeadingView != null)
						{
							artistHeadingView.setVisibility(visibility);
						}
						if (artistLineView != null)
						{
							artistLineView.setVisibility(visibility);
						}
						if (artistTextView != null)
						{
							if (hasData)
							{
								artistTextView.setText(trackInfoArtist);
								artistTextView.setVisibility(View.VISIBLE);
							}
							else
							{
								artistTextView.setVisibility(View.GONE);
							}
						}
						
						View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
						View albumLineView = trackInfoView.findViewById(R.id.album_line);
						TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
						hasData = ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0));
						visibility = hasData ? View.VISIBLE : View.GONE;
						if (albumHeadingView != null)
						{
							albumHeadingView.setVisibility(visibility);
						}
						if (albumLineView != null)
						{
							albumLineView.setVisibility(visibility);
						}
						if (albumTextView != null)
						{
							if (hasData)
							{
								albumTextView.setText(trackInfoAlbum);
								albumTextView.setVisibility(View.VISIBLE);
							}
							else
							{
								albumTextView.setVisibility(View.GONE);
							}
						}
						
						View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
						View yearLineView = trackInfoView.findViewById(R.id.year_line);
						TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
						hasData = ((trackInfoYear != null) && (trackInfoYear.length() > 0));
						visibility = hasData ? View.VISIBLE : View.GONE;
						if (yearHeadingView != null)
						{
							yearHeadingView.setVisibility(visibility);
						}
						if (yearLineView != null)
						{
							yearLineView.setVisibility(visibility);
						}
						if (yearTextView != null)
						{
							if (hasData)
							{
								yearTextView.setText(trackInfoYear);
								yearTextView.setVisibility(View.VISIBLE);
							}
							else
							{
								yearTextView.setVisibility(View.GONE);
							}
						}
						
						View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						hasData = ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0));
						visibility = hasData ? View.VISIBLE : View.GONE;
						if (shoutcastHeadingView != null)
						{
							shoutcastHeadingView.setVisibility(visibility);
						}
						if (shoutcastLineView != null)
						{
							shoutcastLineView.setVisibility(visibility);
						}
						if (shoutcastTextView != null)
						{
							if (hasData)
							{
								shoutcastTextView.setText(trackInfoShoutcast);
								shoutcastTextView.setVisibility(View.VISIBLE);
							}
							else
							{
								shoutcastTextView.setVisibility(View.GONE);
							}
						}
						
						View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
						hasData = ((trackInfoDescription != null) && (trackInfoDescription.length() > 0));
						visibility = hasData ? View.VISIBLE : View.GONE;
						if (descriptionHeadingView != null)
						{
							descriptionHeadingView.setVisibility(visibility);
						}
						if (descriptionLineView != null)
						{
							descriptionLineView.setVisibility(visibility);
						}
						if (descriptionTextView != null)
						{
							if (hasData)
							{
								descriptionTextView.setText(trackInfoDescription);
								descriptionTextView.setVisibility(View.VISIBLE);
								
								final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null)
								{
									// Posted so the scroll happens after the dialog has laid out
									// its content.
									scrollView.post(new Runnable() {
										@Override
										public void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
							else
							{
								descriptionTextView.setVisibility(View.GONE);
							}
						}
					}
				}
				
				break;
			}
			
			// The fetch starts here rather than at the menu click, so a dialog restored after
			// rotation resumes it. With no pending item, an error task is posted instead.
			case DIALOG_GETTING_TRACK_INFO:
			{
				AudioItem item = pendingItem;
				if (item != null)
				{
					// For a live stream, the network query runs only when isNewHtml accepts the
					// URI. Otherwise the dialog opens at once with empty metadata.
					if (item.type.isLiveStream())
					{
						// Stream
						if (isNewHtml(item.uri))
						{
							pendingItem = item;
							
							// The bad-HTML listener receives the stream task's result.
							StreamInfoTask streamTask = new StreamInfoTask(new Audio293011BadHtmlListener(this, item));
							trackInfoTask = streamTask;
							streamTask.execute(new String[] {item.uri});
						}
						else
						{
							showTrackInfo(item, StreamMetadata.empty());
						}
					}
					else
					{
						// The pending item is set again so it stays set until showTrackInfo clears
						// it.
						pendingItem = item;
						Audio293011TrackInfoCallback listener = new Audio293011TrackInfoCallback(this, item);
						
						// Assets are read through a file descriptor from the APK's asset manager;
						// other files go to FileInfoTask by path or URI.
						if (item.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							trackInfoTask = assetTask;
							try
							{
								String fileName = item.uri;
								String folderName = playlist != null ? playlist.folder : null;
								// Example: folder "music" and URI "a.mp3" open "music/a.mp3". A
								// null or empty folder opens the URI unchanged.
								if ((folderName == null) || ("".equals(folderName)))
								{
									// No folder
								}
								else
								{
									fileName = folderName + "/" + fileName;
								}
								AssetFileDescriptor descriptor = getAssets().openFd(fileName);
								assetTask.execute(new AssetFileDescriptor[] {descriptor});
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, the request is dropped and the
								// item's own title and description shown. This is posted because
								// the progress dialog is still being prepared.
								e.printStackTrace();
								// Cleared so the progress dialog's cancel listener and
								// onSaveInstanceState no longer see a fetch.
								trackInfoTask = null;
								pendingItem = null;
								
								if (handler != null)
								{
									handler.post(new Audio293011ShowInfoTask(this, item));
								}
							}
						}
						else
						{
							// File
							FileInfoTask fileTask = new FileInfoTask(listener);
							trackInfoTask = fileTask;
							fileTask.execute(new String[] {item.uri});
						}
					}
				}
				else
				{
					// Reached with no pending item, for example when the progress dialog is shown
					// again after its item was cleared.
					if (handler != null)
					{
						handler.post(new Audio293011InfoErrorTask(this));
					}
				}
				
				break;
			}
		}
	}
	
	/**
	 * Handles the control bar. Play hands this playlist to the service. Pause and stop go to the
	 * service as intents. Previous and next use the service when it plays this playlist and
	 * otherwise only move the local cursor. The shuffle button toggles its mode, and the repeat
	 * button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a short toast each time.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null) return;
		
		int id = view.getId();
		
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// The playlist is handed over before the play intent, so the service plays this
				// list at the current index, or 0 without a playlist.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				startIntent.putExtra("com.rendario.tyjfjy.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				startIntent.putExtra("com.rendario.tyjfjy.extra.PLAYER_TYPE", 0);
				startService(startIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (id == R.id.prev)
		{
			// The service moves its own cursor only when it holds this playlist.
			if (isPlayingThisPlaylist())
			{
				Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(previousIntent);
			}
			else if (playlist != null)
			{
				// Without playback, only the highlighted row changes; the recycler is assumed to
				// exist, since onCreate set it up.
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
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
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
		else if (id == R.id.indicator_shuffle)
		{
			// The saved preference, not the playlist field, decides the next state, so the button
			// works before any playlist exists.
			Playlist.ShuffleMode mode = getSavedShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode mode = getSavedRepeatMode();
			// Example: a saved ONE_TRACK becomes ALL_TRACKS with the "repeating all songs" toast.
			switch (mode)
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				
				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				
				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}
	
	/**
	 * Builds a row's context menu. The group id encodes the action and the item id carries the
	 * playlist index, which onContextItemSelected decodes. Track info is offered only for an
	 * existing item, and the ringtone entry only on devices that hasCellular accepts.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int index)
	{
		// Invalid indexes get an empty menu, so no action can carry a bad position.
		if ((playlist != null) && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone option needs a phone
			if (canSetRingtone && hasCellular())
			{
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (canSetNotification)
			{
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (canSetAlarm)
			{
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (canShare)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Decodes the group id into an action and the item id into a playlist index. -1 and unknown
	 * groups go to the superclass. Each handled group returns true, even when it ends with nothing
	 * done, for example without a playlist.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int itemId = menuItem.getItemId();
		if (itemId == -1)
		{
			return (super.onContextItemSelected(menuItem));
		}
		
		int groupId = menuItem.getGroupId();
		if (groupId == 6)
		{
			// Track info
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(itemId);
				if (item != null)
				{
					item.type.isLiveStream();
					// Setting the pending item and showing the progress dialog is enough, because
					// onPrepareDialog starts the matching fetch.
					pendingItem = item;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return (true);
		}
		
		// Groups 11 to 19 are not added by onCreateContextMenu above. They are handled here for
		// menu items that carry those group ids.
		switch (groupId)
		{
			// Groups 1 to 3 follow the same two-step flow: first the write-settings check, then
			// the storage permission. Group 1 ends as a ringtone, 2 as a notification sound and 3
			// as an alarm sound.
			case 1:
			{
				if (canSetRingtone)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(1, itemId);
					}
					else
					{
						requestWriteSettings(1, itemId);
					}
				}
				return (true);
			}
			
			case 2:
			{
				if (canSetNotification)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(2, itemId);
					}
					else
					{
						requestWriteSettings(2, itemId);
					}
				}
				return (true);
			}
			
			case 3:
			{
				if (canSetAlarm)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(3, itemId);
					}
					else
					{
						requestWriteSettings(3, itemId);
					}
				}
				return (true);
			}
			
			// An empty description falls back to the app label, matching the options-menu share.
			case 4:
			{
				if (canShare)
				{
					Intent sharingIntent = null;
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(itemId);
						if (item != null)
						{
							String shareText = describeTrack(item);
							if (shareText.length() == 0)
							{
								shareText = getString(R.string.listening_to, ColorUtils.getAppLabel(this, appLabelId));
							}
							sharingIntent = new Intent(Intent.ACTION_SEND);
							sharingIntent.setType("text/plain");
							sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
					
					if (sharingIntent != null)
					{
						startActivity(sharingIntent);
					}
				}
				return (true);
			}
			
			case 11:
			{
				// Download and play
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemId);
					if ((item != null) && item.isCacheable() && (! item.type.isLiveStream()))
					{
						// With the cache service bound, the download starts directly with
						// autoplay; otherwise an explicit DOWNLOAD intent with AUTOPLAY true
						// reaches the service.
						if (cacheService != null)
						{
							cacheService.startDownload(item.uri, false, true);
						}
						else
						{
							Intent downloadIntent = new Intent("com.rendario.tyjfjy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.rendario.tyjfjy.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.rendario.tyjfjy.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				return (true);
			}
			
			// Same as group 11 but with autoplay off in both paths.
			case 12:
			{
				// Download only
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemId);
					if ((item != null) && item.isCacheable() && (! item.type.isLiveStream()))
					{
						if (cacheService != null)
						{
							cacheService.startDownload(item.uri, false, false);
						}
						else
						{
							Intent downloadIntent = new Intent("com.rendario.tyjfjy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.rendario.tyjfjy.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.rendario.tyjfjy.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				return (true);
			}
			
			// Cancelling needs the bound cache service; unbound, nothing happens.
			case 13:
			{
				if ((playlist != null) && (cacheService != null))
				{
					AudioItem item = playlist.getItem(itemId);
					if (item != null)
					{
						cacheService.cancelDownload(item.uri);
					}
				}
				return (true);
			}
			
			// Both groups simply start the chosen track.
			case 14:
			case 15:
			{
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				return (true);
			}
			
			// Pause and stop (16, 17) act only when the chosen row is the service's current track
			// in this same playlist. Autoplay is turned off so the service does not advance.
			case 16:
			{
				if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				return (true);
			}
			
			case 17:
			{
				if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				return (true);
			}
			
			// Resets a track to the start. The current track is also sought to 0 in the service.
			// For any other track only the stored cache progress is reset, which needs the cache
			// service. The list redraws only if something changed.
			case 18:
			{
				if ((audioService != null) && (playlist != null))
				{
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(itemId), 0);
						}
						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(itemId), 0);
						changed = true;
					}
					
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				return (true);
			}
			
			// Deleting works through the bound cache service, or through a DELETE intent when
			// unbound.
			case 19:
			{
				// Delete from cache
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemId);
					if (item != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteItem(item.uri);
						}
						else
						{
							Intent deleteIntent = new Intent("com.rendario.tyjfjy.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.rendario.tyjfjy.extra.FROM_URI", item.uri);
							startService(deleteIntent);
						}
					}
				}
				return (true);
			}
			
			default:
			{
				return (super.onContextItemSelected(menuItem));
			}
		}
	}
	
	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) return;
		
		playTrack(position);
		
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Moves the playlist cursor, then asks the service to play the chosen index. No intent is sent
	 * without a bound service or when the adapter has no item at that position.
	 */
	private void playTrack(int trackNumber)
	{
		if (playlist != null)
		{
			// The cursor moves even when nothing can be played, so the row is still highlighted.
			playlist.setCurrentIndex(trackNumber);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The adapter's item, not the playlist's, decides whether playback starts.
		AudioItem item = ((adapter != null) ? (AudioItem)adapter.getItem(trackNumber) : null);
		
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				startIntent.putExtra("com.rendario.tyjfjy.extra.TRACK_INDEX", trackNumber);
				startService(startIntent);
				
				// The title view is dropped so updatePlaybackUi reads the new track's now-playing
				// text.
				trackTitleView = null;
				
				// If the binding was lost, the same intent binds again and onServiceConnected
				// refreshes the UI; otherwise it is refreshed at once.
				if (! serviceBound)
				{
					serviceBindPending = true;
					bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updatePlaybackUi();
				}
			}
		}
	}
	
	/**
	 * Applies a shuffle mode to the local playlist and the service's playlist, updates the icon,
	 * persists PLAYLIST_MODE and shows the optional toast. The preference is written even without
	 * any playlist, so the choice applies to playlists built later.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			// Switching to SHUFFLE reorders the local playlist at once; SEQUENTIAL only changes
			// the mode field.
			playlist.shuffleMode = mode;
			
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		
		Playlist playingPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (playingPlaylist != null)
		{
			playingPlaylist.shuffleMode = mode;
			
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service playlist is reshuffled only when its order differs from the local
				// one. Example: when the service holds the same playlist object, it was already
				// shuffled above, so it is not shuffled twice.
				if (((playlist != null) ? (! playingPlaylist.hasSameOrder(playlist)) : true))
				{
					playingPlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIcon(mode);
		
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}
	
	/**
	 * Same scheme as setShuffleMode for the repeat mode, persisted under REPEAT_MODE. The service
	 * is told through its setter rather than by editing its playlist.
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
		
		updateRepeatIcon(mode);
		
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}
	
	/**
	 * One Toast is reused so rapid taps replace the text instead of queueing several messages.
	 */
	private Toast toast = null;
	
	private void showToast(String message)
	{
		if ((message == null) || (message.length() <= 0)) return;
		
		if (toast == null)
		{
			// Created with empty text; showToast sets the real message before every show.
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		
		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}
	
	/**
	 * Starting values, replaced by applyThemeColors in onCreate and when the toolbar swatch
	 * arrives.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	
	/**
	 * SEQUENTIAL resets the icon and tints it with the inactive color; SHUFFLE keeps the current
	 * drawable and tints it with the active color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
		
		if (shuffleIcon != null)
		{
			int color;
			switch (mode)
			{
				case SEQUENTIAL:
				{
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				}
				
				case SHUFFLE:
				{
					color = activeColor;
					break;
				}
				
				default:
				{
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			
			shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat
	 * drawable. Only OFF takes the inactive tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		
		if (repeatIcon != null)
		{
			int color;
			switch (mode)
			{
				case OFF:
				{
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				}
				
				case ONE_TRACK:
				{
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				}
				
				case ALL_TRACKS:
				{
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				}
				
				default:
				{
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			
			repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * A background of -1 means no swatch, so the controls keep their background. The foreground
	 * goes to applyThemeColors, where -1 means the colors are derived from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			
			LinearLayout componentsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (componentsLayout != null)
			{
				componentsLayout.setBackgroundColor(toolbarColor);
			}
		}
		
		applyThemeColors(foregroundColor);
	}
	
	// Hands the service playlist over to the new playlist, keeping the current track and player state
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing without a bound service or a new playlist.
		if ((audioService == null) || (newPlaylist == null)) return;
		
		Playlist oldServicePlaylist = audioService.getPlaylist();
		if (oldServicePlaylist != null)
		{
			Playlist.syncState();
			// When the service playlist does not match the activity's playlist, the cursor has to
			// be recovered by hand, but only if the service playlist is the same playlist as the
			// new one.
			if (! oldServicePlaylist.matches(playlist))
			{
				// Don't sync the service if the playlists do not match
				if (! oldServicePlaylist.isSameAs(newPlaylist))
				{
					return;
				}
				
				// The old cursor is kept when it still points at the item the service is playing.
				int currentIndex = oldServicePlaylist.getCurrentIndex();
				if ((currentIndex == -1) || (! AudioItem.areSame(oldServicePlaylist.getItem(currentIndex), audioService.getCurrentItem())))
				{
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						// Otherwise the playing item is looked up in the new list, first as an
						// item and then by URI. Example: a track that moved from index 2 to index
						// 5 after expansion is found at 5 and becomes the new cursor.
						currentIndex = newPlaylist.indexOf(currentItem);
						if (currentIndex == -1)
						{
							currentIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
					}
					else
					{
						currentIndex = -1;
					}
				}
				// A lookup that fails leaves -1, which is not valid, so the new playlist keeps its
				// own cursor.
				if (newPlaylist.isValidIndex(currentIndex))
				{
					newPlaylist.setCurrentIndex(currentIndex);
				}
			}
			// Copies the service's player state, so the list shows the right row as playing or
			// paused.
			newPlaylist.playerState = audioService.getState();
		}
		
		// Reached unless the early return above was taken.
		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;
	}
	
	/**
	 * On connect: stores the service reference, refreshes the playback UI and starts blinking if
	 * playback is paused. It then reconciles playlists: an empty service gets this playlist, while
	 * a service holding the same playlist has its instance adopted, so both share one cursor and
	 * state. A pending refresh starts track 0, and the mode icons are redrawn from preferences.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			// The service is taken from the reference the binder carries.
			audioService = (AudioService)binder.serviceRef.get();
			
			// Cleared again by onServiceDisconnected and onStop.
			serviceBound = true;
			
			updatePlaybackUi();
			
			if (audioService.getState() == AudioService.PlayerState.Paused)
			{
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}
			
			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist or an empty one takes this playlist without autoplay.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					// The service's instance replaces the local one, so later cursor moves are
					// seen by both sides.
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}
				
				// Covers the case where the playlist arrived before the service connected.
				if (pendingRefresh)
				{
					playTrack(0);
					pendingRefresh = false;
				}
			}
			
			// Drawn from preferences, since the service playlist may have just replaced the local
			// one.
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};
	
	/**
	 * On connect, stores the cache service, asks it for this activity's cache data file, and runs
	 * a refresh pass to reconcile it with the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			Audio293011.this.cacheService = (AudioCacheService)binder.serviceRef.get();
			Audio293011.this.cacheBound = true;
			// The item named here is this activity's cache data file.
			Audio293011.this.cacheService.requestItem("Audio293011_cache.dat");
			// A new task each time, since an AsyncTask can run only once.
			cacheTask = new CacheRefreshTask();
			cacheTask.activity = Audio293011.this;
			cacheTask.execute();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheLoadTask = null;
		}
	};
	
	/**
	 * Cached lazily by setCurrentTimeText and setTotalTimeText. applyThemeColors uses separate
	 * lookups.
	 */
	private TextView currentTimeView, totalTimeView;

	/**
	 * The next visibility to apply to the time label; it flips on every tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Makes the elapsed-time label blink while paused. Each stop elsewhere sets the label back to
	 * VISIBLE, because a tick may have left it hidden.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Refreshes the seek bar and elapsed time, then posts itself again one second later while the
	 * service is playing. The loop ends when the service or the seek bar is gone or playback
	 * stops, and updatePlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null) return;
			
			if (seekBar != null)
			{
				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition != -1)
				{
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				}
				else
				{
					seekBar.setProgress(currentPosition);
					setCurrentTimeText("0:00");
				}
				
				// Checked after the update, so the last position is still drawn when playback has
				// just stopped.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	/**
	 * Example: title "Song", album "Live", year "1999" and no artist give "Song (Live, 1999)",
	 * followed by a space and the URI when there is one. The result is wrapped in listening_to,
	 * and a track with no title uses its URI alone.
	 */
	private String describeTrack(AudioItem item)
	{
		String what = "";
		
		if (item != null)
		{
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				what = title;
				
				String version = item.album;
				String remix = item.artist;
				String remixed = item.year;
				
				boolean hasVersion = ((version != null) && (version.length() > 0));
				boolean hasRemix = ((remix != null) && (remix.length() > 0));
				boolean hasRemixed = ((remixed != null) && (remixed.length() > 0));
				
				// Album, artist and year go inside one pair of parentheses in that order, joined
				// by ", ", and only the non-empty ones are included.
				if (hasVersion || hasRemix || hasRemixed)
				{
					what += " (";
					
					if (hasVersion)
					{
						what += version;
						
						if (hasRemix)
						{
							what += ", " + remix;
						}
						
						if (hasRemixed)
						{
							what += ", " + remixed;
						}
					}
					else if (hasRemix)
					{
						what += remix;
						
						if (hasRemixed)
						{
							what += ", " + remixed;
						}
					}
					else if (hasRemixed)
					{
						what += remixed;
					}
					
					what += ")";
				}
				
				// Only remote items get their URI appended; a local file keeps just the title
				// text.
				if (item.isRemote())
				{
					if (what.length() > 0)
					{
						what += " ";
					}
					
					what += item.uri;
				}
			}
			else if ((item.uri != null) && (item.uri.length() > 0))
			{
				what = item.uri;
			}
		}
		
		// The result is always wrapped in the listening_to string, even when empty.
		return (getString(R.string.listening_to, what));
	}
	
	/**
	 * A missing TelephonyManager counts as having cellular; only a manager that reports
	 * PHONE_TYPE_NONE hides the ringtone option.
	 */
	private boolean hasCellular()
	{
		TelephonyManager tm = ((TelephonyManager)getSystemService(TELEPHONY_SERVICE));
		return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}
	
	
	/**
	 * Mirrors service broadcasts onto the playback controls, but ignores every broadcast unless
	 * the service is playing this playlist. STATE_CHANGED switches on the state name, and every
	 * state also redraws the list. POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED
	 * updates the title, and ERROR shows the message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context c, Intent intent)
		{
			String action = intent.getAction();
			if (! isPlayingThisPlaylist())
			{
				return;
			}
			
			if ("com.rendario.tyjfjy.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.rendario.tyjfjy.extra.STATE");
				intent.getIntExtra("com.rendario.tyjfjy.extra.PLAYER_TYPE", 0);
				
				// The state arrives as an enum name and is converted with PlayerState.valueOf.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				
				switch (state)
				{
					// Preparing shows the new title and the pause button, stops any blinking and
					// resets the time to 0:00.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						
						updatePlayControls(true);
						
						if ((blinkTimer != null) && (currentTimeView != null))
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						
						break;
					}
					
					// Playing refreshes the whole bar, which also restarts the one-second progress
					// loop.
					case Playing:
					{
						updatePlaybackUi();
						
						updatePlayControls(true);
						
						if ((blinkTimer != null) && (currentTimeView != null))
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						
						break;
					}
					
					// The seek bar is looked up again here because onStop may have set it to null.
					case Stopped:
					{
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						
						updatePlayControls(false);
						
						if ((blinkTimer != null) && (currentTimeView != null))
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						
						// The title is blanked only when it is not already the no_track text.
						if ((statusText != null) && (! statusText.equals(getString(R.string.no_track))))
						{
							setTrackTitle("");
						}
						
						break;
					}
					
					// Paused shows the play button and starts the blinking time label.
					case Paused:
					{
						updatePlayControls(false);
						
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						
						break;
					}
				}
				
				// Every state change redraws the rows so the playing indicator follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.rendario.tyjfjy.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position extra is in milliseconds and defaults to 0.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.rendario.tyjfjy.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.rendario.tyjfjy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.rendario.tyjfjy.extra.NOW_PLAYING_TEXT");
				
				// Empty text becomes the no_track placeholder. While the service is stopped and
				// the title holds real text, new text is replaced with "" instead.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped) && (statusText != null) && (! statusText.equals(getString(R.string.no_track))))
				{
					nowPlayingText = "";
				}
				
				setTrackTitle(nowPlayingText);
			}
			else if ("com.rendario.tyjfjy.broadcast.TRACK_CHANGED".equals(action))
			{
				
			}
			else if ("com.rendario.tyjfjy.broadcast.ERROR".equals(action))
			{
				// A broadcast with no message leaves the title unchanged.
				String errorMessage = intent.getStringExtra("com.rendario.tyjfjy.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context c, Intent intent)
		{
			
		}
	}
	
	/**
	 * Applies playlist-manager results. LOADED and EXPANDED replace the playlist with the
	 * manager's copy, apply the saved modes, sync it into the service and refresh the list.
	 * NOT_LOADED falls back to expanding from resources. An ERROR broadcast stops the spinner only
	 * for an expansion failure.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context c, Intent intent)
		{
			String action = intent.getAction();
			if ("com.rendario.tyjfjy.Audio293011.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// The downloaded playlist has been loaded
				
				// Check whether we need to sync service playlist with new playlist
				boolean needToSyncWithService = true;
				// The decision is made before the playlist is replaced, because afterwards the
				// comparison would be against the new list. Example: with no service, nothing is
				// synced. A service with no playlist is synced. A service playing a different
				// playlist is left alone.
				if ((audioService == null) || ((audioService.getPlaylist() != null) && (! audioService.getPlaylist().isSameAs(playlist))))
				{
					needToSyncWithService = false;
				}
				
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				
				// The result is read from the manager's static holder; a null result changes
				// nothing.
				Playlist newPlaylist = Audio293011_PlaylistManager.getPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// Runs before refreshList, so the new list already carries the recovered
					// cursor and player state.
					syncServicePlaylist(playlist);
					
					refreshList();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					
					// The loaded playlist is written back through the manager right after it is
					// applied.
					savePlaylist();
					
					// Hands the new list to the service again, directly, when it was playing the
					// old copy of this playlist.
					if (needToSyncWithService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
					// After a load, the bar is resynced and blinking restarts if playback is
					// paused on this playlist.
					updatePlaybackUi();
					
					if ((audioService != null) && isPlayingThisPlaylist())
					{
						if (audioService.getState() == AudioService.PlayerState.Paused)
						{
							if (blinkTimer != null)
							{
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.rendario.tyjfjy.Audio293011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// We need to download the playlist
				expandPlaylist();
			}
			else if ("com.rendario.tyjfjy.Audio293011.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// The playlist has been expanded
				boolean needToSyncWithService = true;
				// Same decision as for LOADED, made before the playlist field changes.
				if ((audioService == null) || ((audioService.getPlaylist() != null) && (! audioService.getPlaylist().isSameAs(playlist))))
				{
					needToSyncWithService = false;
				}
				
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				
				Playlist newPlaylist = Audio293011_PlaylistManager.getPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshList();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					
					if (needToSyncWithService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				
				// Runs whether or not a playlist arrived, so the spinner never outlives the
				// expansion.
				stopRefreshProgress();
			}
			else if ("com.rendario.tyjfjy.Audio293011.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				
			}
			else if ("com.rendario.tyjfjy.Audio293011.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra names a PlaylistStatus constant, and the switch acts only on
				// ERROR_EXPANDING.
				String status = intent.getStringExtra("com.rendario.tyjfjy.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
					switch (statusEnum)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
						{
							break;
						}
						
						case ERROR_EXPANDING:
						{
							stopRefreshProgress();
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Looks the label up on first use, and silently does nothing in a layout without it.
	 */
	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}
	
	private void setTotalTimeText(String timeText)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeText);
		}
	}
	
	private int lastRotation = -1;
	
	/**
	 * Keeps statusText even when the view is missing, so the text still reaches instance state and
	 * the broadcast checks.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * -1 takes the active color that reads on the toolbar_theme's color when it is set, where a resource
	 * id of 0 means not set; otherwise the given color is used. The inactive color starts equal to
	 * the active one and becomes the theme's secondary color when the attribute is set.
	 */
	private void applyThemeColors(int color)
	{
		if (color == -1)
		{
			int bgColorAttr = R.attr.toolbar_theme;
			boolean toolbarThemeExists = (ThemeUtils.getAttrResourceId(this, bgColorAttr) != 0);
			
			if (toolbarThemeExists)
			{
				int bgColor = ThemeUtils.getThemeColor(this, ThemeUtils.getAttrResourceId(this, bgColorAttr));
				activeColor = ThemeUtils.getContrastColor(bgColor);
			}
		}
		else
		{
			activeColor = color;
		}
		
		// The inactive color starts equal to the active one, so without a toolbar theme both are
		// the same.
		inactiveColor = activeColor;
		
		// applyInactiveColor
		int bgColorAttr = R.attr.toolbar_theme;
		// Checks the theme a second time, independently of the -1 branch above, because the
		// inactive color needs the theme even when an explicit color was passed in.
		boolean toolbarThemeExists = (ThemeUtils.getAttrResourceId(this, bgColorAttr) != 0);
		
		if (toolbarThemeExists)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, ThemeUtils.getAttrResourceId(this, bgColorAttr)), activeColor);
		}
		
		// updateIconColors
		ImageView playButton = (ImageView)findViewById(R.id.play);
		// These lookups use locals that shadow the cached fields. Play, pause, previous, next and
		// both time labels get the active color; the shuffle and repeat indicators get the
		// inactive one.
		if (playButton != null)
		{
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setTextColor(activeColor);
		}
		
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setTextColor(activeColor);
		}
		
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
		{
			shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
		{
			repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
		{
			totalTimeView.setTextColor(activeColor);
		}
	}

	/**
	 * Replaced in onStart with the podcast preference.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * serviceBindPending is true between bindService and onServiceConnected; onStop clears both
	 * flags.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;

	/**
	 * All start true. They decide which context-menu entries appear and whether their handlers
	 * act.
	 */
	private boolean canSetRingtone = true;
	private boolean canSetNotification = true;
	private boolean canSetAlarm = true;

	/**
	 * canShare gates the context-menu share entry; showShareAction decides whether the options
	 * menu keeps its share action.
	 */
	private boolean canShare = true;
	private boolean showShareAction = true;

	/**
	 * Both are cached views that onStop sets to null so they are looked up again after a restart.
	 */
	private TextView trackTitleView;
	private SeekBar seekBar;

	/**
	 * Final step of the sound flow, run after both permission gates. In order, it requires mounted
	 * external storage, a playlist, a valid index and an item that is not a live stream. A
	 * ringtone additionally needs a phone. Each failure shows a toast naming the sound type. On
	 * success, the item, playlist folder and type go to SetRingtoneService, which reports back by
	 * broadcast.
	 */
	private void startSetRingtone(int position, int ringtoneManagerType)
	{
		// Storage state is checked first, so even a missing playlist reports the storage problem
		// when storage is unavailable.
		String storageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(storageState))
		{
			// No external storage
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneManagerType)), Toast.LENGTH_LONG).show();
			return;
		}

		// A local copy keeps one playlist for the whole method even if the field is replaced
		// meanwhile.
		Playlist playlist = this.playlist;
		if (playlist != null)
		{
			// An index that has become invalid, for example after the playlist changed during the
			// permission prompt, gives null and the "could not get item" toast.
			AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
			if (item != null)
			{
				// Live streams are refused for every sound type, not only ringtones.
				boolean isLiveStream = item.type.isLiveStream();
				if (isLiveStream)
				{
					// Can't set a live stream as a ringtone
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneManagerType)), Toast.LENGTH_LONG).show();
					return;
				}

				boolean hasCellular = hasCellular();

				// Without a phone a ringtone can't be set
				if (!hasCellular)
				{
					// Without a phone, only the ringtone type is refused; notification and alarm
					// sounds still go ahead.
					if (ringtoneManagerType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, getString(R.string.unable_to_set_ringtone_on_wifi), Toast.LENGTH_LONG).show();
						return;
					}
				}

				// The folder travels with the item so the service can resolve asset paths the same
				// way onPrepareDialog does.
				Intent serviceIntent = new Intent(this, SetRingtoneService.class);
				serviceIntent.putExtra("com.rendario.tyjfjy.SetRingtoneService.AUDIO_ITEM", item);
				serviceIntent.putExtra("com.rendario.tyjfjy.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				serviceIntent.putExtra("com.rendario.tyjfjy.SetRingtoneService.RINGTONE_TYPE", ringtoneManagerType);
				startService(serviceIntent);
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.rendario.tyjfjy.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// The ringtone was set
			}
			else if ("com.rendario.tyjfjy.SetRingtoneService.ERROR".equals(action))
			{
				// The ringtone was not set because of an error
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Loads the content ad again into the container onCreate used.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Marks that the instance is being kept across a configuration change; onPause sets the flag
	 * back to false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return (super.onRetainCustomNonConfigurationInstance());
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Supplies the audio_main layout whose views onCreate and the other methods look up.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

}
