/*
 * An IntentService that loads, saves and expands a playlist on its worker thread, handling one
 * queued intent at a time. onHandleIntent dispatches on the LOAD, SAVE and EXPAND actions. Results
 * go into the static currentPlaylist and are announced by broadcasts. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static readStatus and
 * is* helpers can query it from any context. CANCEL is caught in onStartCommand on the main
 * thread, where it flags running work through the cancelled flag and the store and expander
 * fields; onDestroy cancels the same work.
 */
package com.rendario.tyjfjy;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio293006_PlaylistManager extends IntentService {

	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast copy
	 * its name into the STATUS extra.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Volatile because onStartCommand and onDestroy touch it on the main thread while
	 * onHandleIntent uses it on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader store;
	/**
	 * Static, so it outlives each service instance; LOAD and EXPAND replace it, SAVE writes it
	 * out, and other classes read or set it through the accessors.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Once CANCEL sets this on an instance, every later LOAD or EXPAND handled by that instance
	 * reports a cancellation.
	 */
	private volatile boolean cancelled;

	public Audio293006_PlaylistManager() {
		super("Audio293006_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Returns null whenever the file is stale, missing, unreadable or its loader was cancelled or
	 * failed, and sets the matching status. Example: maxAge 86400000 and a file stamped 25 hours
	 * ago gives age 90000000, which exceeds maxAge, so the result is STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				long now = System.currentTimeMillis();
				// The time is captured before opening, so the time spent opening the file does not
				// add to the measured age.
				store.open(this, filename);
				// On cancel or failure no status is set here, so the caller's LOADING remains
				// until its own checks run.
				if (!store.isCancelled() && !store.hasFailed()) {
					long age = now - store.timestamp;
					// a non-positive maxAge disables the age check
					if (maxAge > 0) {
						// A timestamp in the future gives a negative age and is treated as stale
						// as well.
						if (age < 0 || age > maxAge) {
							setStatus(PlaylistStatus.STALE);
							return playlist;
						}
					}
					playlist = store.read(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Null or empty input fails before any loader is created. On success a PLAYLIST_SAVED
	 * broadcast carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		store = new Playlist.PlaylistLoader(playlist);
		if (store != null) {
			try {
				store.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent loadedIntent = new Intent();
				loadedIntent.setAction("com.rendario.tyjfjy.Audio293006.PlaylistManager.broadcast.PLAYLIST_SAVED");
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				loadedIntent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(loadedIntent);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.rendario.tyjfjy.Audio293006.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.rendario.tyjfjy.Audio293006.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorIntent);
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Falls back to UNKNOWN when no status has ever been written.
		SharedPreferences prefs = context.getSharedPreferences("com.rendario.tyjfjy.Audio293006.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading, and also as saving below, because an expansion can end in a
		// save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The loader is left running while the status is SAVING, so a write in progress is not
		// cancelled here.
		if (status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending())) {
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.rendario.tyjfjy.Audio293006.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME");
				// Defaults to one day in milliseconds when the caller gives no age limit.
				long maxAge = intent.getLongExtra("com.rendario.tyjfjy.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked after the load returns and takes priority over any
				// playlist it produced.
				if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction("com.rendario.tyjfjy.Audio293006.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						loadedIntent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(loadedIntent);
					}
				}
				else {
					// Sent for stale, missing or unreadable files; the STATUS extra tells the
					// receiver which case it was.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction("com.rendario.tyjfjy.Audio293006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.STATUS", status.name());
					notLoadedIntent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(notLoadedIntent);
				}
			}
			else if ("com.rendario.tyjfjy.Audio293006.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.rendario.tyjfjy.Audio293006.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				Playlist expandedPlaylist = null;
				// Each array id defaults to 0 when the extra is absent.
				int fileArrayResourceId = intent.getIntExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILES_RES_ID", 0);
				int titleArrayResourceId = intent.getIntExtra("com.rendario.tyjfjy.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionArrayResourceId = intent.getIntExtra("com.rendario.tyjfjy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypeArrayResourceId = intent.getIntExtra("com.rendario.tyjfjy.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME");
				// An empty filename disables the save. A null filename passes this check, and
				// savePlaylist then reports ERROR_SAVING.
				boolean shouldSave = !"".equals(filename) &&
					intent.getBooleanExtra("com.rendario.tyjfjy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Kept in a field so CANCEL and onDestroy can cancel it while expand
						// runs.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							String[] resourceFilenames = resources.getStringArray(fileArrayResourceId);
							String[] resourceTitles = resources.getStringArray(titleArrayResourceId);
							String[] resourceDescriptions = resources.getStringArray(descriptionArrayResourceId);
							String[] resourceTrackTypes = resources.getStringArray(trackTypeArrayResourceId);
							expander.author = playlist.author;
							expander.category = playlist.category;
							expander.description = playlist.description;
							expander.image = playlist.image;
							expandedPlaylist = expander.expand(
							resourceFilenames, resourceTitles, resourceDescriptions, resourceTrackTypes).build();
						}
					}
				}
				// A cancel that arrived during expand wins over any playlist that expand returned.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (expandedPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction("com.rendario.tyjfjy.Audio293006.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one before the broadcast, so
						// receivers can read it through getCurrentPlaylist.
						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						sendBroadcast(expandedIntent);
					}
					// The save follows the EXPANDED broadcast, so listeners hear about the
					// expansion before PLAYLIST_SAVED or a save error.
					if (shouldSave) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if ("com.rendario.tyjfjy.Audio293006.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.rendario.tyjfjy.Audio293006.PlaylistManager.action.CANCEL".equals(action)) {
				// This runs before the intent is queued, so it can reach the work that
				// onHandleIntent is running now.
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent still goes to super and is queued, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
