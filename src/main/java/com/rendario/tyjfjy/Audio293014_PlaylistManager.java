package com.rendario.tyjfjy;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.rendario.tyjfjy.Playlist.PlaylistExpander;
import com.rendario.tyjfjy.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio293014_PlaylistManager extends IntentService {

	/*
	 * The currently loaded playlist, if any.
	 */
	private static Playlist loadedPlaylist = null;

	/*
	 * PlaylistLoader instance used to load playlists.
	 */
	private volatile PlaylistLoader fileTask = null;

	/*
	 * PlaylistExpander instance used to expand playlists.
	 */
	private volatile PlaylistExpander expandTask = null;

	/*
	 * Flag to indicate that the service has been cancelled, and to stop any
	 * in-progress loading and/or expanding process.
	 */
	private volatile boolean cancelled;

	/*
	 * The most recent status of the loading/expanding/saving process.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Constructor.
	 */
	public Audio293014_PlaylistManager() {
		// The name passed to IntentService names its worker thread; every handled intent runs on
		// that one thread, one at a time.
		super("Audio293014_PlaylistManager");
	}

	/**
	 * Static accessor method to allow calling Activities to retrieve a loaded
	 * playlist.
	 * 
	 * @return A {@link Playlist} instance, or <code>null</code> if no playlist
	 *         is available.
	 */
	static Playlist getLoadedPlaylist() {
		// The playlist is held in a static field, so it outlives this service instance and is
		// shared by every caller in the process. It stays null until a load or expand succeeds or
		// setLoadedPlaylist is called.
		return loadedPlaylist;
	}

	/**
	 * Loads the playlist with the given name.
	 * 
	 * @param playlistFilename
	 *            The playlist's filename.
	 * @param maxAgeMillisecs
	 *            The maximum number of milliseconds which must pass before the
	 *            playlist is considered "stale". Set to 0 to ignore the
	 *            playlist save time and return the playlist regardless of its
	 *            age.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
		Playlist result = null;

		/*
		 * If we have a PlaylistLoader instance, attempt to load the specified
		 * playlist.
		 */
		fileTask = new PlaylistLoader();
		if (fileTask != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not count
				// towards the playlist's age.
				long now = System.currentTimeMillis();
				fileTask.open(this, playlistFilename);
				// On cancel or failure without an exception no status is written here, so the
				// caller's LOADING status remains.
				if (fileTask.isCancelled() || fileTask.hasFailed()) {
					/*
					 * Cancelled or failed - pass back a null playlist
					 */
				} else {
					// Example: saved at 1,000 with now at 90,001,000 gives an age of 90,000,000
					// ms, above the one-day default of 86,400,000, so the result is STALE.
					long playlistAge = now - fileTask.timestamp;
					// Any value of 0 or less skips the age check. A negative age, meaning a save
					// time later than now, is also treated as stale, so only ages from 0 to
					// maxAgeMillisecs pass.
					if (maxAgeMillisecs > 0) {
						/*
						 * NB A maxAgeMillisecs value of 0 means 'load the
						 * playlist whatever its age'.
						 */
						if ((playlistAge < 0) || (playlistAge > maxAgeMillisecs)) {
							/*
							 * The playlist is too old - pass back a null
							 * playlist
							 */
							setStatus(PlaylistStatus.STALE);
							return result;
						}
					}
					result = fileTask.read(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException must be caught before its superclass IOException, or this
				// clause would be unreachable and would not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Reads and returns the most recent {@link PlaylistStatus} value.
	 * 
	 * @param context
	 *            A {@link ContextWrapper} instance.
	 * @return A {@link PlaylistStatus} instance representing the most recent
	 *         status. If no status has been set previously,
	 *         {@link PlaylistStatus#UNKNOWN}.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// This preferences name and the "STATUS" key must match those written by setStatus.
		SharedPreferences prefs = context.getSharedPreferences("com.rendario.tyjfjy.Audio293014.PlaylistManager", MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// PlaylistStatus constant.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * Allows a calling activity to set the "loaded" playlist. It can be
	 * useful in order to reinitialise the "loaded" playlist with a previously
	 * saved playlist, if you have set it to <code>null</code> previously.
	 * 
	 * @param playlist
	 *            A {@link Playlist} instance, or <code>null</code>.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Saves the given playlist to the given filename.
	 * 
	 * @param thePlaylist
	 *            A playlist instance
	 * @param saveFilename
	 *            The filename under which the playlist should be saved.
	 */
	private void savePlaylist(Playlist thePlaylist, String saveFilename) {
		// A null playlist or a null or empty filename is reported as ERROR_SAVING without touching
		// the file system.
		if ((thePlaylist == null) || (saveFilename == null) || "".equals(saveFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFilename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			Intent playlistSaved = null;

			/*
			 * If we've successfully instantiated a PlaylistLoader, post the
			 * playlist off to be saved.
			 */
			fileTask = new PlaylistLoader(thePlaylist);
			if (fileTask == null) {
				return;
			}
			try {
				fileTask.write(this, saveFilename);
				setStatus(PlaylistStatus.SAVED);
				playlistSaved = new Intent();
				/*
				 * Tell any interested broadcast receivers that a
				 * playlist has been saved.
				 */
				playlistSaved.setAction("com.rendario.tyjfjy.Audio293014.PlaylistManager.broadcast.PLAYLIST_SAVED");
				playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSaved.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", saveFilename);
				sendBroadcast(playlistSaved);
				// Returning here means the error status and broadcast below run only after an
				// IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
				/* fall through to set ERROR_SAVING */
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFilename, null);
		}
	}

	/**
	 * Sets the most recent status. This is also written to the shared
	 * preferences file associated with this service, so that any
	 * calling activities can examine this via {@link #readStatus(ContextWrapper)}.
	 * 
	 * @param newStatus
	 *            A {@link PlaylistStatus} value.
	 */
	private void setStatus(PlaylistStatus newStatus) {

		// Record the new status locally
		status = newStatus;

		// Write the new status to the shared preferences file
		SharedPreferences prefs = getSharedPreferences("com.rendario.tyjfjy.Audio293014.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", newStatus.name());
				// commit writes before returning, so readStatus sees this value as soon as
				// setStatus returns.
				ed.commit();
			}
		}
	}

	/**
	 * Sends an ERROR broadcast carrying the current status, so callers must set the failing status
	 * first. A null filename or playlist ID is left out of the extras.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.rendario.tyjfjy.Audio293014.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}

	/**
	 * Convenience method to help determine if a new playlist is currently being
	 * expanded. If expansion is in progress, it will take place on this
	 * service's thread.
	 * 
	 * @param context
	 *            A {@link ContextWrapper} instance.
	 * @return <code>true</code> if expansion is in progress, <code>false</code>
	 *         otherwise.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Convenience method to help determine if a playlist is currently being
	 * loaded. If loading is in progress, it will take place on this
	 * service's thread.
	 * 
	 * @param context
	 *            A {@link ContextWrapper} instance.
	 * @return <code>true</code> if loading is in progress, <code>false</code>
	 *         otherwise.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Convenience method to help determine if a playlist is currently being
	 * saved. If saving is in progress, it will take place on this
	 * service's thread.
	 * 
	 * @param context
	 *            A {@link ContextWrapper} instance.
	 * @return <code>true</code> if saving is in progress, <code>false</code>
	 *         otherwise.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		/*
		 * If a PlaylistLoader task is currently busy (and we are not saving),
		 * tell it to stop.
		 */
		if (status != PlaylistStatus.SAVING) {
			if (fileTask != null) {
				if (fileTask.isRunning() || fileTask.isPending()) {
					fileTask.state = PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expandTask != null) {
			/* If a PlaylistExpander task is expanding, tell it to stop */
			if (expandTask.isRunning() || expandTask.isPending()) {
				expandTask.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		/* Playlist loading */
		if ("com.rendario.tyjfjy.Audio293014.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			Intent playlistLoaded;
			Intent playlistNotLoaded;

			String loadFilename = intent.getStringExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME");
			// Default maximum age: 86,400,000 ms = 24 × 60 × 60 × 1000, one day. Passing 0 accepts
			// any age.
			long maxAgeMillis = intent.getLongExtra("com.rendario.tyjfjy.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

			if ((loadFilename == null) || "".equals(loadFilename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(loadFilename, null);
				return;
			}

			Playlist loadedPl = loadPlaylist(loadFilename, maxAgeMillis);

			// Cancellation is checked after the load, so a CANCEL arriving during it discards the
			// result and loadedPlaylist keeps its previous value.
			if (cancelled || ((fileTask != null) && fileTask.isCancelled()) || ((expandTask != null) && expandTask.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(loadFilename, null);
			} else if (loadedPl == null) {
				playlistNotLoaded = new Intent();
				// Tell any interested broadcast receivers that a saved
				// playlist could not be loaded.
				playlistNotLoaded.setAction("com.rendario.tyjfjy.Audio293014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				// The status is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
				// LOADING when the loader failed without an exception.
				playlistNotLoaded.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.STATUS", status.name());
				playlistNotLoaded.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", loadFilename);
				sendBroadcast(playlistNotLoaded);
			} else {
				// Broadcast the fact that we've loaded a new playlist
				if (loadedPl != null) {
					playlistLoaded = new Intent();
					/*
					 * Tell any interested broadcast receivers that we've
					 * loaded a playlist
					 */
					playlistLoaded.setAction("com.rendario.tyjfjy.Audio293014.PlaylistManager.broadcast.PLAYLIST_LOADED");
					playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is published before the broadcast is sent, so receivers can
					// read it through getLoadedPlaylist.
					loadedPlaylist = loadedPl;
					playlistLoaded.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", loadFilename);
					sendBroadcast(playlistLoaded);
				}
			}
		} else if ("com.rendario.tyjfjy.Audio293014.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Intent playlistExpanded;
			Playlist newPl = null;

			/*
			 * Get the "loaded" playlist
			 */
			Playlist playlistToExpand = loadedPlaylist;
			String newPlaylistId = null;

			/*
			 * If there is no currently loaded playlist, it's pointless
			 * continuing
			 */
			if (playlistToExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			/*
			 * Grab the other parameters required to expand the playlist - the
			 * resource IDs we will use to expand it, and whether to save it
			 * after expansion.
			 */
			newPlaylistId = playlistToExpand.id;
			// The expanded playlist keeps the source playlist's id. Each resource ID extra is
			// required: with the default of 0, getStringArray throws Resources.NotFoundException.
			int expandedFilesId = intent.getIntExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILES_RES_ID", 0);
			int expandedTitlesId = intent.getIntExtra("com.rendario.tyjfjy.PlaylistManager.extra.TITLES_RES_ID", 0);
			int expandedDescriptionsId = intent.getIntExtra("com.rendario.tyjfjy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int expandedTrackTypesId = intent.getIntExtra("com.rendario.tyjfjy.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

			String saveFilename = intent.getStringExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME");
			// An empty filename turns saving off. A missing (null) filename leaves the flag as
			// passed, and savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = ("".equals(saveFilename)) ? false : intent.getBooleanExtra("com.rendario.tyjfjy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				return;
			} else if (playlistToExpand != null) {
				Resources res = getResources();
				if (res != null) {
					expandTask = new PlaylistExpander(newPlaylistId, playlistToExpand.title);
					if (expandTask != null) {
						String[] extraFiles = res.getStringArray(expandedFilesId);
						String[] extraTitles = res.getStringArray(expandedTitlesId);
						String[] extraDescriptions = res.getStringArray(expandedDescriptionsId);
						String[] extraTrackTypes = res.getStringArray(expandedTrackTypesId);

						/*
						 * Carry the source playlist's remaining properties
						 * over to the expander.
						 */
						expandTask.description = playlistToExpand.description;
						expandTask.author = playlistToExpand.author;
						expandTask.image = playlistToExpand.image;
						expandTask.category = playlistToExpand.category;

						/* Expand the playlist */
						newPl = expandTask.expand(extraFiles, extraTitles, extraDescriptions, extraTrackTypes).build();
					}
				}
			}

			if ((expandTask != null) && expandTask.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
			} else if (newPl == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, newPlaylistId);
			} else {
				setStatus(PlaylistStatus.EXPANDED);

				// Broadcast the fact that we've expanded a new playlist
				if (newPl != null) {
					playlistExpanded = new Intent();
					/*
					 * Tell any interested broadcast receivers that we've
					 * expanded a playlist
					 */
					playlistExpanded.setAction("com.rendario.tyjfjy.Audio293014.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);

					// As with loading, the new playlist replaces loadedPlaylist before the
					// broadcast. The expansion is announced before any save, and the save's
					// outcome is broadcast separately.
					loadedPlaylist = newPl;
					playlistExpanded.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.PLAYLIST_ID", newPl.id);
					sendBroadcast(playlistExpanded);
				}

				/*
				 * If saving after expansion was requested, save the
				 * expanded playlist now.
				 */
				if (saveAfterExpanding) {
					savePlaylist(newPl, saveFilename);
				}
			}
		} else if ("com.rendario.tyjfjy.Audio293014.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves the current static playlist; if none has been loaded or expanded, this reports
			// ERROR_SAVING.
			savePlaylist(loadedPlaylist, intent.getStringExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME"));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		/* Handle cancel requests at once, before they reach the worker thread */
		if (intent != null) {
			// onStartCommand runs on the main thread, so a CANCEL takes effect at once instead of
			// waiting behind the intent the worker thread is handling. The volatile fields let the
			// worker see these changes.
			if ("com.rendario.tyjfjy.Audio293014.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (fileTask != null) {
					fileTask.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}

		// CANCEL is still passed to the superclass; if it reaches onHandleIntent, it matches none
		// of the actions there.
		return super.onStartCommand(intent, flags, startId);
	}
}
