/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action. Each step stores a PlaylistStatus in both the volatile field
 * and shared preferences, so the static helpers can check progress from any component. A loaded or
 * expanded playlist goes into the static currentPlaylist. EXPAND reads it as its source and SAVE
 * writes it out, so a LOAD or EXPAND has to come first. Results and failures go out as broadcasts
 * with filename, status or playlist id extras.
 */
package com.rendario.tyjfjy;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio293027_PlaylistManager extends IntentService {
	// Loads, expands and saves playlists on the IntentService worker thread so as not to
	// block the UI thread. The current status is stored in shared preferences and results
	// are reported by broadcasts.
	// A CANCEL action delivered through onStartCommand() stops the current load or expansion.
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives each service instance and is shared in this process with callers of
	 * getCurrentPlaylist().
	 */
	@SuppressWarnings("FieldCanBeLocal")
	private static Playlist currentPlaylist;
	
	/**
	 * The worker thread assigns it on each load and save, while onStartCommand() and onDestroy()
	 * on the main thread mark it cancelled, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set to true only by a CANCEL in onStartCommand(), which then calls stopSelf().
	 */
	private volatile boolean cancelled;
	
	public Audio293027_PlaylistManager() {
		super("Audio293027_PlaylistManager");
	}

	/**
	 * Holds whatever the last successful LOAD or EXPAND, or a caller of setCurrentPlaylist(),
	 * stored; null before any of them.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader was cancelled
	 * or reported an error. A cancel leaves the status at LOADING, and a reported error stores
	 * ERROR_LOADING. A maxAgeMillis of 0 or less turns off the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// The loader is put in the field before open(), so a CANCEL arriving during open() or
		// read() can mark this loader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus errStatus;
			long currentTime;
			long playlistAge;
			try {
				currentTime = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age is measured from the file's stored timestamp: with maxAgeMillis
					// 86400000, a timestamp two days old gives 172800000 and is STALE, and a
					// timestamp in the future gives a negative age and is STALE too.
					playlistAge = currentTime - loader.timestamp;
					if ((maxAgeMillis > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMillis))) {
						// Playlist too old
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.read(this);
					// FRESH is stored only after read() returns without throwing.
					setStatus(PlaylistStatus.FRESH);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				errStatus = PlaylistStatus.NOT_FOUND;
				setStatus(errStatus);
			} catch (IOException e) {
				e.printStackTrace();
				errStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(errStatus);
			}
		}
		
		return playlist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Same preferences file and key that setStatus() writes, so this sees the last status
		// committed by any instance, even after the service has stopped.
		SharedPreferences sharedPref = contextWrapper.getSharedPreferences(
				"com.rendario.tyjfjy.Audio293027.PlaylistManager", Context.MODE_PRIVATE);
		if ((sharedPref != null) && sharedPref.contains("STATUS")) {
			// A stored name that matches no constant makes valueOf() throw
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf(sharedPref.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;	
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty arguments fail at once with ERROR_SAVING; a null filename leaves the
		// FILENAME extra out of the error broadcast.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Storing the save loader in the field lets a CANCEL during the write reach it, while
			// onDestroy() leaves it alone because the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					// SAVED is committed before the broadcast, so receivers that call readStatus()
					// already see it.
					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.rendario.tyjfjy.Audio293027.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME",
								filename);
					sendBroadcast(savedIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		// broadcastError() reads this field, so the status has to be set before an error is
		// broadcast.
		this.status = status;
		SharedPreferences sharedPref = getSharedPreferences(
				"com.rendario.tyjfjy.Audio293027.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
			if (sharedPrefEditor != null) {
				sharedPrefEditor.putString("STATUS", status.name());
				// commit() writes synchronously on the worker thread, so the status is stored
				// before the next step or broadcast runs.
				sharedPrefEditor.commit();
			}
		}		
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.rendario.tyjfjy.Audio293027.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the most recently set status, which tells receivers what kind of error it was.
		errorIntent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			errorIntent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		sendBroadcast(errorIntent);		
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
		
	/**
	 * Only LOADING and EXPANDING count as busy; FRESH, EXPANDED, SAVED and the error states do
	 * not.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish; otherwise a running or pending load is marked
		// cancelled. A running or pending expansion is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			// Abort a load still in progress
			if ((loader != null) && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action, filename, playlistId;
		String[] callerIds, trackPaths, trackTitles, trackDescriptions;
		Playlist playlist = null;
		long maxAge;
		Intent responseIntent;
		Resources res;
		if (intent != null) {
			action = intent.getAction();
			if ("com.rendario.tyjfjy.Audio293027.PlaylistManager.action.LOAD".equals(action)) {
				// Load playlist
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(
						"com.rendario.tyjfjy.PlaylistManager.extra.FILENAME");
				// The default age limit is 86400000 ms, which is 24 × 60 × 60 × 1000, or one day;
				// a value of 0 or less turns the check off.
				maxAge = intent.getLongExtra(
						"com.rendario.tyjfjy.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAge);
					// Checked after loadPlaylist() returns, so a cancel that arrived during the
					// load wins over any playlist that was read.
					if (cancelled
							|| ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						// Respond to cancel request
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							// Successfully loaded
							if (playlist != null) {
								responseIntent = new Intent();
								responseIntent.setAction(
									"com.rendario.tyjfjy.Audio293027.PlaylistManager.broadcast.PLAYLIST_LOADED");
								responseIntent.addCategory(
									Intent.CATEGORY_DEFAULT);
								
								// The playlist is published before the broadcast, so a receiver
								// that calls getCurrentPlaylist() gets it.
								setCurrentPlaylist(playlist);
								responseIntent.putExtra(
									"com.rendario.tyjfjy.PlaylistManager.extra.FILENAME",
									filename);
								sendBroadcast(responseIntent);
							}
						}
						else {
							// Failed to load
							responseIntent = new Intent();
							responseIntent.setAction(
									"com.rendario.tyjfjy.Audio293027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							responseIntent.addCategory(
									Intent.CATEGORY_DEFAULT);
							// The status sent here is STALE, NOT_FOUND or ERROR_LOADING.
							responseIntent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.STATUS",
									status.name());
							responseIntent.putExtra(
									"com.rendario.tyjfjy.PlaylistManager.extra.FILENAME",
									filename);
							sendBroadcast(responseIntent);								
						}
					}
				}
			}
			else if ("com.rendario.tyjfjy.Audio293027.PlaylistManager.action.EXPAND".equals(action)) {
				// Expand playlist
				setStatus(PlaylistStatus.EXPANDING);
				
				// A local copy of the static field, so the whole expansion works on one playlist
				// even if setCurrentPlaylist() is called meanwhile.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
					callerIds = null;
					trackPaths = null;
					trackTitles = null;
					trackDescriptions = null;
					boolean save = false;
					
					// All four ids must name string-array resources; the arrays go to expand() in
					// the order FILES, TITLES, DESCRIPTIONS, TRACK_TYPES.
					int arraysResId = intent.getIntExtra(
							"com.rendario.tyjfjy.PlaylistManager.extra.FILES_RES_ID",
							0);
					int carouselDataResId = intent.getIntExtra(
							"com.rendario.tyjfjy.PlaylistManager.extra.TITLES_RES_ID",
							0);
					int trackDescriptionsResId = intent.getIntExtra(
							"com.rendario.tyjfjy.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					int trackTypesResId = intent.getIntExtra(
							"com.rendario.tyjfjy.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					filename = intent.getStringExtra(
							"com.rendario.tyjfjy.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off; a missing (null) one still reads the
					// flag, and savePlaylist() then reports ERROR_SAVING.
					if (!("".equals(filename))) {
						// Save after expanding if requested
						save = intent.getBooleanExtra(
								"com.rendario.tyjfjy.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);
					}
					
					// Checked before any resource work, so a CANCEL that came in earlier ends the
					// request with CANCELLED_EXPANDING.
					if (cancelled) {
						// Respond to cancel request
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null) {
						res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
									sourcePlaylist.title);
							if (expander != null) {
								// Get expanded playlist details from resources
								callerIds = res.getStringArray(arraysResId);
								trackPaths = res.getStringArray(carouselDataResId);
								trackTitles = res.getStringArray(trackDescriptionsResId);
								trackDescriptions = res.getStringArray(trackTypesResId);
								expander.author = sourcePlaylist.author;
								expander.description = sourcePlaylist.description;
								expander.image = sourcePlaylist.image;
								expander.category = sourcePlaylist.category;
								playlist = expander.expand(callerIds, trackPaths, trackTitles,
										trackDescriptions).build();
							}
						}
					}
					// A cancel during expand() wins even if build() returned a playlist, and that
					// playlist is then dropped.
					if ((expander != null) && expander.isCancelled()) {
						// Interrupted while expanding, cancel
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						// Expanded successfully
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							responseIntent = new Intent();
							responseIntent.setAction(
									"com.rendario.tyjfjy.Audio293027.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							responseIntent.addCategory(
									Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							responseIntent.putExtra(
									"com.rendario.tyjfjy.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							sendBroadcast(responseIntent);
						}
						// The save comes after the EXPANDED broadcast, so the status moves on to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						// Failed to expand
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// With no current playlist there is nothing to expand, and the error carries
					// no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.rendario.tyjfjy.Audio293027.PlaylistManager.action.SAVE".equals(action)) {
				// Save playlist
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(
						"com.rendario.tyjfjy.PlaylistManager.extra.FILENAME");				
				// If nothing was loaded or expanded, currentPlaylist is null and savePlaylist()
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.rendario.tyjfjy.Audio293027.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		if (intent != null) {
			action = intent.getAction();
			// onStartCommand() runs on the main thread while onHandleIntent() may still be busy,
			// so CANCEL takes effect here at once; super.onStartCommand() still queues the intent,
			// and onHandleIntent() later does nothing with it.
			if ("com.rendario.tyjfjy.Audio293027.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancel task
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service also runs onDestroy(), which repeats the cancel checks on
				// the loader and expander.
				stopSelf();
			}
		}		
		return super.onStartCommand(intent, flags, startId);
	}
}
