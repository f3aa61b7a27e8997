/*
 * Runs as an IntentService that loads a playlist from a file, expands the current playlist from
 * string-array resources, and saves it back, one request at a time on its worker thread. Each step
 * records a PlaylistStatus both in a volatile field and in shared preferences, so other components
 * can poll progress through readStatus and its helpers. Results go out as broadcasts carrying the
 * filename or playlist id. Errors go out through one error broadcast that carries the status name.
 * The loaded or expanded playlist is kept in a static field that any caller can get or set. A
 * cancel request arriving through onStartCommand flags the running loader or expander from the
 * main thread.
 */
package com.rendario.tyjfjy;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// Handles the loading, saving and expansion of playlists.
public class Audio293031_PlaylistManager extends IntentService {

	/**
	 * Shared across instances; replaced by a successful load or expansion and read by the save and
	 * expand actions.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrors the value last written to preferences; broadcastError and the not-loaded broadcast
	 * read it, so it must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set from the main thread in onStartCommand and read on the worker thread, hence volatile; it
	 * is only ever set to true.
	 */
	private volatile boolean cancelled;
	private static final String STATUS_KEY = "STATUS";
	/**
	 * Holds the latest loader so onDestroy and onStartCommand can mark a load or save cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private static final String PREFS_KEY =
		"com.rendario.tyjfjy.Audio293031.PlaylistManager";
	// Extras use a shorter prefix than the actions and broadcasts.
	private static final String EXTRA_PREFIX =
		"com.rendario.tyjfjy.PlaylistManager";
	/**
	 * Actions and broadcasts all use the preferences name as their prefix.
	 */
	static final String LOAD_ACTION =
		PREFS_KEY + ".action.LOAD";
	static final String SAVE_ACTION =
		PREFS_KEY + ".action.SAVE";
	static final String EXPAND_ACTION =
		PREFS_KEY + ".action.EXPAND";
	static final String CANCEL_ACTION =
		PREFS_KEY + ".action.CANCEL";
	static final String ERROR_BROADCAST =
		PREFS_KEY + ".broadcast.ERROR";
	static final String PLAYLIST_LOADED_BROADCAST =
		PREFS_KEY + ".broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_SAVED_BROADCAST =
		PREFS_KEY + ".broadcast.PLAYLIST_SAVED";
	static final String PLAYLIST_EXPANDED_BROADCAST =
		PREFS_KEY + ".broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_NOT_LOADED_BROADCAST =
		PREFS_KEY + ".broadcast.PLAYLIST_NOT_LOADED";
	static final String FILES_RES_ID_EXTRA =
		EXTRA_PREFIX + ".extra.FILES_RES_ID";
	static final String TITLES_RES_ID_EXTRA =
		EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	static final String DESCRIPTIONS_RES_ID_EXTRA =
		EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	static final String TRACK_TYPES_RES_ID_EXTRA =
		EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	static final String STATUS_EXTRA =
		EXTRA_PREFIX + ".extra.STATUS";
	static final String FILENAME_EXTRA =
		EXTRA_PREFIX + ".extra.FILENAME";
	static final String PLAYLIST_ID_EXTRA =
		EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	static final String SAVE_AFTER_EXPANDING_EXTRA =
		EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	static final String MAX_AGE_MILLISECS_EXTRA =
		EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

	public Audio293031_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio293031_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// Expects to be called in a background thread.
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before opening, so age counts from the request time; e.g. a
				// max age of 86400000 and a timestamp 172800000 ms old gives STALE.
				final long now = System.currentTimeMillis();
				loader.open(this, filename);
				// A cancel that lands during open returns null without changing the status;
				// onHandleIntent then reports the cancellation.
				if (loader.isCancelled()) {
					return playlist;
				}
				final long age = now - loader.timestamp;
				// A zero or negative max age turns the age check off; a timestamp later than now
				// gives a negative age and counts as stale.
				if ((maxAgeMilliSecs <= 0) ||
						((age >= 0) && (age <= maxAgeMilliSecs))) {
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
				} else {
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so it must be caught first to report
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input fails at once with ERROR_SAVING; the error broadcast carries no
		// filename when it was null.
		if ((playlist == null) || (filename == null) ||  "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in the field so onDestroy can see that a save is in progress.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.write(this, filename);
			// Status becomes SAVED before the broadcast, so receivers that poll readStatus already
			// see it.
			setStatus(PlaylistStatus.SAVED);
			final Intent i = new Intent();
			i.setAction(PLAYLIST_SAVED_BROADCAST);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(FILENAME_EXTRA, filename);
			sendBroadcast(i);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Mode 0 is private; commit writes synchronously, so a readStatus call right after sees
		// the new value.
		final SharedPreferences prefs = getSharedPreferences(PREFS_KEY, 0);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent i = new Intent();
		i.setAction(ERROR_BROADCAST);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status field, so callers set the status first; the filename and id extras are
		// only added when non-null.
		i.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			i.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			i.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		sendBroadcast(i);
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs =
			context.getSharedPreferences(PREFS_KEY, 0);
		if ((prefs != null) && prefs.contains(STATUS_KEY)) {
			// Only names written by setStatus are stored, so valueOf finds a matching constant;
			// with no key, UNKNOWN is returned.
			retval = PlaylistStatus.valueOf(
				prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return retval;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// Expansion counts as both loading and saving, so either check is true while an expand
		// runs.
		return ((status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader busy with a save is left to finish; otherwise a running or pending loader is
		// marked cancelled, as is a busy expander.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) &&
				(expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				// LOADING is recorded before the filename is checked, so pollers see it at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename =
					intent.getStringExtra(FILENAME_EXTRA);
				// Defaults to one day.
				final long maxAgeMilliSecs = intent.getLongExtra(
					MAX_AGE_MILLISECS_EXTRA, 86400000L);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist =
					loadPlaylist(filename, maxAgeMilliSecs);
				// Cancellation wins over any result: a playlist read just before the cancel is
				// dropped and CANCELLED_LOADING is broadcast.
				if (cancelled ||
					((loader != null) && loader.isCancelled()) ||
					((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						final Intent activityIncrement = new Intent();
						activityIncrement.setAction(PLAYLIST_LOADED_BROADCAST);
						activityIncrement.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced only on a successful load.
						currentPlaylist = playlist;
						activityIncrement.putExtra(FILENAME_EXTRA, filename);
						sendBroadcast(activityIncrement);
					}
				} else {
					// Reached when no playlist came back; the status extra, such as STALE or
					// NOT_FOUND, says why.
					final Intent activityIncrement = new Intent();
					activityIncrement.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
					activityIncrement.addCategory(Intent.CATEGORY_DEFAULT);
					activityIncrement.putExtra(STATUS_EXTRA, status.name());
					activityIncrement.putExtra(FILENAME_EXTRA, filename);
					sendBroadcast(activityIncrement);
				}
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works from the static playlist, so a load must have succeeded first.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				Playlist parsedPlaylist = null;
				// Missing resource extras default to 0, which is passed straight to
				// getStringArray.
				final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
				final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
				final int descriptionsResId =
					intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
				final int trackTypesResId =
					intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// An empty filename turns saving off, but a null one does not, so savePlaylist
				// then reports ERROR_SAVING.
				final boolean saveAfter =
					!"".equals(filename) && intent.getBooleanExtra(
						SAVE_AFTER_EXPANDING_EXTRA, false);
				// Only a cancel that arrived before this point is caught here; later ones show up
				// through the expander below.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (playlist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						expander =
							new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							final String[] files =
								resources.getStringArray(filesResId);
							final String[] titles =
								resources.getStringArray(titlesResId);
							final String[] descriptions =
								resources.getStringArray(descriptionsResId);
							final String[] trackTypes =
								resources.getStringArray(trackTypesResId);
							// Copies the source playlist's describing fields onto the expander so
							// the parsed result keeps them.
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.category = playlist.category;
							expander.image = playlist.image;
							parsedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel during expand wins over any built result.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (parsedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (parsedPlaylist != null) {
						final Intent activityIncrement = new Intent();
						activityIncrement.setAction(PLAYLIST_EXPANDED_BROADCAST);
						activityIncrement.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the static one, so a later SAVE action
						// writes the expanded form.
						currentPlaylist = parsedPlaylist;
						activityIncrement.putExtra(
								PLAYLIST_ID_EXTRA, parsedPlaylist.id);
						sendBroadcast(activityIncrement);
					}
					// Saving runs after the EXPANDED broadcast and records its own SAVED or
					// ERROR_SAVING status.
					if (saveAfter) {
						savePlaylist(parsedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (SAVE_ACTION.equals(action)) {
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
					intent.getStringExtra(FILENAME_EXTRA));
			} else if (CANCEL_ACTION.equals(action)) {
				// Cancelling is handled in onStartCommand.
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while the worker may be busy, so the cancel flags the active
		// tasks directly instead of waiting in the queue.
		if ((intent != null) && CANCEL_ACTION.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued; onHandleIntent returns at once for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
