/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. onHandleIntent dispatches on the action. Load and expand
 * replace the static current playlist, which later expand and save requests read, so those act on
 * whatever an earlier request left there. Every status change goes through setStatus, which keeps
 * it in memory and in shared preferences so the static isBusy, isLoading and isExpanding checks
 * work without the service instance. Cancel requests are handled in onStartCommand on the main
 * thread and reach the worker through volatile fields.
 */
package com.rendario.tyjfjy;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio293028_PlaylistManager extends IntentService {
	public final static String BROADCAST_PLAYLIST_LOADED = "com.rendario.tyjfjy.Audio293028.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.rendario.tyjfjy.Audio293028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_SAVED = "com.rendario.tyjfjy.Audio293028.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = "com.rendario.tyjfjy.Audio293028.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_ERROR = "com.rendario.tyjfjy.Audio293028.PlaylistManager.broadcast.ERROR";

	public final static String ACTION_LOAD_PLAYLIST = "com.rendario.tyjfjy.Audio293028.PlaylistManager.action.LOAD";
	public final static String ACTION_EXPAND_PLAYLIST = "com.rendario.tyjfjy.Audio293028.PlaylistManager.action.EXPAND";
	public final static String ACTION_SAVE_PLAYLIST = "com.rendario.tyjfjy.Audio293028.PlaylistManager.action.SAVE";
	public final static String ACTION_CANCEL = "com.rendario.tyjfjy.Audio293028.PlaylistManager.action.CANCEL";

	public final static String EXTRA_FILENAME = "com.rendario.tyjfjy.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.rendario.tyjfjy.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_STATUS = "com.rendario.tyjfjy.PlaylistManager.extra.STATUS";
	public final static String EXTRA_FILES_RES_ID = "com.rendario.tyjfjy.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.rendario.tyjfjy.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.rendario.tyjfjy.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.rendario.tyjfjy.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.rendario.tyjfjy.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_PLAYLIST_ID = "com.rendario.tyjfjy.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int; it is the fallback when the long
	 * max-age extra is absent.
	 */
	public final static int MAX_AGE_MILLISECS_DEFAULT = 24 * 60 * 60 * 1000; // 1 day
	/**
	 * Static so it outlives this service instance, since an IntentService stops once its queue is
	 * empty; the getters and all three actions share it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * The fields below are volatile because onStartCommand and onDestroy touch them on the main
	 * thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by onStartCommand and stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Holds the current reader or writer so cancel and destroy can reach it; savePlaylist also
	 * stores its writer here.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;

	public Audio293028_PlaylistManager() {
		super("Audio293028_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted value rather than the field, so any component sees the last setStatus; a
	 * missing key gives UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = contextWrapper.getSharedPreferences("com.rendario.tyjfjy.Audio293028.PlaylistManager", MODE_PRIVATE);

		if (sp != null) {
			if (sp.contains("STATUS")) {
				// The stored string is an enum name written by setStatus, so valueOf maps it back.
				status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * SAVING or EXPANDING count as busy; LOADING alone does not.
	 */
	static boolean isBusy(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) ? true : false;
	}

	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) ? true : false;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING) ? true : false;
	}

	/**
	 * Returns the playlist only when the file opens, the loader is neither cancelled nor failed,
	 * and the data is fresh enough. Otherwise it returns null and sets STALE, NOT_FOUND or
	 * ERROR_LOADING, or leaves the status unchanged when the loader reports cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Taken before open, so the time spent opening is not counted in the age.
				long timestamp = System.currentTimeMillis();
				loader.open(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillisecs = timestamp - loader.timestamp;

					// Example: with a maximum of 86,400,000 and a file written 25 hours earlier,
					// the age is 90,000,000, which gives STALE and null. A negative age is also
					// stale, and a maximum of 0 or less skips the check.
					if (maxAgeMillisecs > 0L) {
						if (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}

					playlist = loader.read(this);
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
	 * A null playlist (nothing loaded yet) or a null or empty filename reports ERROR_SAVING.
	 * Otherwise the playlist is written, the status becomes SAVED, and the filename is broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Stored in the shared field so a cancel can mark it; onDestroy leaves it running while
		// the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader != null) {
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent saveIntent = new Intent();
				saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
				saveIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(saveIntent);
			}
			catch (IOException e) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				e.printStackTrace();
			}
		}
	}

	/**
	 * The field is set first because broadcastError and the not-loaded broadcast read it. commit
	 * writes synchronously, so a readStatus call right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences("com.rendario.tyjfjy.Audio293028.PlaylistManager", MODE_PRIVATE);

		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();

			if (e != null) {
				e.putString("STATUS", status.name());
				e.commit();
			}
		}
	}

	/**
	 * The status is always attached; the filename and playlist id are attached only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(errorIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// Set before the filename check, so isLoading reports true even for a request that
				// then fails validation.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Any of the three cancel signals turns the outcome into CANCELLED_LOADING,
					// even if a playlist was read, and currentPlaylist then stays as it was.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(loadedIntent);
						}
						else {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This is the status that loadPlaylist left, such as STALE or
							// NOT_FOUND, so receivers can tell why nothing loaded.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(notLoadedIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so the source does not change if setCurrentPlaylist runs
				// during expansion.
				Playlist source = currentPlaylist;
				String sourcePlaylistId = null;
				Playlist expandedPlaylist = null;

				if (source != null) {
					sourcePlaylistId = source.id;
					// A resource id defaults to 0 when its extra is absent.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String newFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving whatever the extra says.
					final boolean saveExpandedPlaylist = ("".equals(newFilename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (!cancelled) {
						if (source != null) {
							Resources resources = getResources();

							if (resources != null) {
								expander = new Playlist.PlaylistExpander(source.id, source.title);

								if (expander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									// The id and title go to the constructor; the remaining
									// metadata is copied here so the expanded playlist keeps it.
									expander.description = source.description;
									expander.author = source.author;
									expander.category = source.category;
									expander.image = source.image;
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					else {
						// Returns here, so the cancellation is reported once and not as a failure.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}

					// Checked after expansion, so a cancel that arrives during expand is reported
					// as cancelled, and the result is neither published nor saved.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
						return;
					}

					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers calling
							// getCurrentPlaylist see the expanded playlist.
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(expandedIntent);
						}

						if (saveExpandedPlaylist == true) {
							// savePlaylist moves the status through SAVING to SAVED or
							// ERROR_SAVING, so after expand-and-save the final status reflects the
							// save.
							savePlaylist(expandedPlaylist, newFilename);
						}
					}
					else {
						// A null result from build is reported as a failure, tagged with the
						// source id.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// There is nothing to expand without an earlier load, so the error carries
					// neither a filename nor an id.
					broadcastError(null, null);
					return;
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a null or empty filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			// super still queues this intent afterwards; onHandleIntent has no work for
			// ACTION_CANCEL.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is the writer and is left alone so the write can finish; a
		// pending or running expander is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}
}
