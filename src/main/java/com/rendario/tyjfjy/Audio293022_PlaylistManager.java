/*
 * Runs playlist jobs on the IntentService worker thread: loading a playlist file if it is fresh
 * enough, expanding the current playlist from string-array resources, and saving it. Each step
 * records a PlaylistStatus both in a field and in SharedPreferences, so other components can poll
 * it through the static readers, and each outcome is announced by broadcast. Loads and expansions
 * store their result in the static currentPlaylist, which later EXPAND and SAVE intents read, so a
 * load or setCurrentPlaylist must come first. A CANCEL intent is handled on the main thread in
 * onStartCommand and sets volatile flags that the queued work checks.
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

public class Audio293022_PlaylistManager extends IntentService {
	// ================================
	// PRIVATE PROPERTIES
	// ================================
	private static Playlist currentPlaylist;
	/**
	 * The same field holds the loader for both loading and saving, and each job replaces it. It is
	 * volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last value written by updateStatus; error broadcasts report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The shown code only ever sets this to true, so once CANCEL arrives, every later LOAD or
	 * EXPAND handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled;

	// ================================
	// STATIC METHODS
	// ================================
    public Audio293022_PlaylistManager(){
    	super("Audio293022_PlaylistManager");
    }
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Returns UNKNOWN when no STATUS key is stored. valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(
				"com.rendario.tyjfjy.Audio293022.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			String sStatus = sp.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(sStatus);
		}
		return status;
	}
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) ==
				PlaylistStatus.EXPANDING;
	}
	/**
	 * EXPANDING also counts as loading here and as saving in isSaving, so an expansion reports
	 * true from both.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status ==
				PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status ==
				PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// ================================
	// PUBLIC LIFE CYCLE
	// ================================
	@Override
	public void onCreate() {
		super.onCreate();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect at once instead of waiting behind the running job. The intent still goes to
		// super, and onHandleIntent ignores it.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.rendario.tyjfjy.Audio293022.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	public void onDestroy() {
		// A loader that is writing (status SAVING) is not marked cancelled, so an in-progress save
		// is left to finish.
		if (status != PlaylistStatus.SAVING) {
			// Cancel the loader task if it's in progress.
			if (storage != null) {
				if (storage.isRunning() ||
						storage.isPending()) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// Cancel the expander task if it's in progress.
		if (expander != null) {
			if (expander.isRunning() ||
					expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	// ================================
	// PROTECTED METHODS
	// ================================
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            final String action = intent.getAction();
            if ("com.rendario.tyjfjy.Audio293022.PlaylistManager.action.LOAD".equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
        		String filename = intent.getStringExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME");
        		// Defaults to 86,400,000 ms, which is 24 hours.
        		long maxAgeMillisecs = intent.getLongExtra(
        				"com.rendario.tyjfjy.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                handleActionLoad(filename, maxAgeMillisecs);
            } else if ("com.rendario.tyjfjy.Audio293022.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
        		Playlist playlist = currentPlaylist;
                // Each resource id defaults to 0 when its extra is missing, and getStringArray
                // throws Resources.NotFoundException for an id that does not exist, so callers
                // must supply all four.
                handleActionExpand(playlist,
                		intent.getIntExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILES_RES_ID", 0),
                		intent.getIntExtra("com.rendario.tyjfjy.PlaylistManager.extra.TITLES_RES_ID", 0),
                		intent.getIntExtra("com.rendario.tyjfjy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0),
                		intent.getIntExtra("com.rendario.tyjfjy.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0),
                		intent.getStringExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME"),
                		intent.getBooleanExtra("com.rendario.tyjfjy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
            } else if ("com.rendario.tyjfjy.Audio293022.PlaylistManager.action.SAVE".equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
        		Playlist playlist = currentPlaylist;
                handleActionSave(playlist, intent.getStringExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME"));
            } else if ("com.rendario.tyjfjy.Audio293022.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
		}
	}
	// ================================
	// PRIVATE METHODS
	// ================================
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.rendario.tyjfjy.Audio293022.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.rendario.tyjfjy.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra(
					"com.rendario.tyjfjy.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}
	private void handleActionExpand(Playlist playlist, int filesResId, int titlesResId,
			int descriptionsResId, int trackTypeResId, String filename, boolean saveAfterExpanding) {
		// There is no playlist to expand.
		if (playlist == null) {
			updateStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}
		String playlistId = playlist.id;
		Playlist expandedPlaylist = null;
		boolean saveAfterExpandingPlaylist = false;
		// Saving follows only when the flag is true and the file name is not empty. A null file
		// name passes this test, but savePlaylist then rejects it and broadcasts ERROR_SAVING.
		if (!"".equals(filename) && saveAfterExpanding) {
			saveAfterExpandingPlaylist = true;
		}
		// If the user has pressed the cancel notification button, report it.
		if (cancelled) {
			updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlist.id);
			return;
		}
		// Otherwise, fill in standard details and expand.
		else {
			if (
					playlist != null &&
					this.getResources() != null) {
				// Stored in the field before expand runs so that a CANCEL arriving on the main
				// thread can reach it and call cancel().
				expander =
						new Playlist.PlaylistExpander(playlist.id, playlist.title);
				if (expander != null) {
					String[] files = this.getResources().getStringArray(filesResId);
					String[] titles = this.getResources().getStringArray(titlesResId);
					String[] descriptions = this.getResources().getStringArray(descriptionsResId);
					String[] trackTypes = this.getResources().getStringArray(trackTypeResId);
					expander.description = playlist.description;
					expander.author = playlist.author;
					expander.category = playlist.category;
					expander.image = playlist.image;
					// The four arrays are passed in the order files, titles, descriptions, track
					// types.
					expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
				}
			}
		}
		// If the user has pressed the cancel notification button, stop here.
		if (expander != null && expander.isCancelled()) {
			updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
		} else {
			if (expandedPlaylist != null) {
				
				updateStatus(PlaylistStatus.EXPANDED);
				
				// Broadcast that the playlist was expanded.
				if (expandedPlaylist != null) {
					Intent intent = new Intent();
					intent.setAction("com.rendario.tyjfjy.Audio293022.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced before the broadcast, so receivers that call
					// getCurrentPlaylist see the expanded playlist.
					currentPlaylist = expandedPlaylist;
					intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.PLAYLIST_ID",
							expandedPlaylist.id);
					sendBroadcast(intent);
				}
				// Automatically save the expanded playlist if requested to do so.
				if (saveAfterExpandingPlaylist) {
					// savePlaylist moves the status on to SAVING and then to SAVED or
					// ERROR_SAVING, replacing EXPANDED.
					savePlaylist(expandedPlaylist, filename);
				}
			}
			// We were unable to expand the playlist.
			else {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
	}
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// A new loader for each load, kept in the field so that onStartCommand and onDestroy can
		// cancel it.
		storage = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (storage != null) {
			try {
				long currentSystemTime = System.currentTimeMillis();
				storage.open(this, filename);
				// A cancelled or failed read leaves the status at LOADING and returns null.
				if (!storage.isCancelled() && !storage.hasFailed()) {
    				// Age is the time before open minus the file's timestamp. For example, now =
    				// 1,000,000 and timestamp = 400,000 give an age of 600,000, which is within
    				// the 86,400,000 default, so the file is read and marked FRESH. A maxAge of
    				// zero or less skips the check. A timestamp in the future gives a negative
    				// age, which counts as STALE.
    				long lastModifiedTime = currentSystemTime - storage.timestamp;
    				if (maxAgeMillisecs <= 0 ||
        					(lastModifiedTime >= 0 && lastModifiedTime <= maxAgeMillisecs)) {
        				playlist = storage.read(this);
        				updateStatus(PlaylistStatus.FRESH);
    				} else {
    					// A stale file is never read, so null is returned.
    					updateStatus(PlaylistStatus.STALE);
    				}
				}
			} catch (FileNotFoundException fne) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own status.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ie) {
				ie.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	private void handleActionLoad(String filename, long maxAgeMillisecs) {
		// Without a file name there is nothing to load.
		if (filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
			return;
		}
		Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
		// Any of the three cancel signals turns the outcome into CANCELLED_LOADING, even when a
		// playlist was read.
		if (!cancelled &&
				(storage == null || !storage.isCancelled()) &&
				(expander == null || !expander.isCancelled())) {
			// Broadcast that the playlist was loaded.
			if (playlist != null) {
				Intent intent = new Intent();
				intent.setAction("com.rendario.tyjfjy.Audio293022.PlaylistManager.broadcast.PLAYLIST_LOADED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				intent.putExtra(
						"com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
			}
			// The playlist is stale, wasn't found or couldn't be loaded.
			else {
				// The status sent is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
				// loader failed without throwing.
				Intent intent = new Intent();
				intent.setAction(
						"com.rendario.tyjfjy.Audio293022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(
						"com.rendario.tyjfjy.PlaylistManager.extra.STATUS", status.name());
				intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
			}
		}
		// Loading was cancelled.
		else {
			updateStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
		}
	}
	/**
	 * On success the method returns early. An invalid argument or an IOException falls through to
	 * the ERROR_SAVING broadcast at the end.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null &&
				filename != null &&
				!"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			// Replaces any loading loader with one that wraps the playlist. Because the status is
			// SAVING, onDestroy will not mark it cancelled.
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage == null) {
				return;
			}
			try {
				storage.write(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				
				// Broadcast that the playlist was saved.
				Intent intent = new Intent();
				intent.setAction("com.rendario.tyjfjy.Audio293022.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);

				return;
			} catch (IOException ie) {
				ie.printStackTrace();
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	private void handleActionSave(Playlist playlist, String filename) {
		savePlaylist(playlist, filename);
	}
	/**
	 * commit writes synchronously, so a readStatus call made right after this returns already sees
	 * the new value. It blocks the calling thread, which is the worker thread for jobs started
	 * from onHandleIntent.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = this.getSharedPreferences(
				"com.rendario.tyjfjy.Audio293022.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
}
