package com.rendario.tyjfjy;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>An IntentService subclass for handling playlist loading, expansion, and
 * saving requests in a background thread.
 */
public class Audio293033_PlaylistManager extends IntentService {
	
	public static final String ACTION_LOAD =
			"com.rendario.tyjfjy.Audio293033.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
			"com.rendario.tyjfjy.Audio293033.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
			"com.rendario.tyjfjy.Audio293033.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
			"com.rendario.tyjfjy.Audio293033.PlaylistManager.action.CANCEL";
	
	public static final String EXTRA_FILENAME =
			"com.rendario.tyjfjy.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS =
			"com.rendario.tyjfjy.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID =
			"com.rendario.tyjfjy.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID =
			"com.rendario.tyjfjy.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.rendario.tyjfjy.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.rendario.tyjfjy.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.rendario.tyjfjy.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.rendario.tyjfjy.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.rendario.tyjfjy.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The last status is stored here so that readStatus can report it to other components after
	 * this instance is gone.
	 */
	private static final String SHARED_PREFS_NAME =
			"com.rendario.tyjfjy.Audio293033.PlaylistManager";
	private static final String SHARED_PREFS_STATUS_KEY = "STATUS";
	
	// Task management
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	public Audio293033_PlaylistManager() {
		super("Audio293033_PlaylistManager");
	}
	
	// This only works for things in the same process:
	private static Playlist currentPlaylist = null;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * <p>Helper method that reads the last know loader status.</p>
	 * @param app the parent app context
	 * @return the last known status
	 */
	static PlaylistStatus readStatus(ContextWrapper app) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = app.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(SHARED_PREFS_STATUS_KEY)) {
			// The stored string is always a PlaylistStatus name, because only setStatus writes
			// this key.
			result = PlaylistStatus.valueOf(
					sp.getString(SHARED_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * <p>Helper method to see if the last task tried was expanding.</p>
	 * @param app the parent app context
	 * @return true if the last task tried was expanding
	 */
	static boolean isExpanding(ContextWrapper app) {
		return (readStatus(app) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * <p>Helper method to see if the last task tried was loading or expanding.</p>
	 * @param app the parent app context
	 * @return true if the last task tried was loading or expanding
	 */
	static boolean isLoading(ContextWrapper app) {
		PlaylistStatus s = readStatus(app);
		// EXPANDING counts as loading here and as saving in isSaving, since an expansion can end
		// with a save.
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * <p>Helper method to see if the last task tried was saving or expanding.</p>
	 * @param app the parent app context
	 * @return true if the last task tried was saving or expanding
	 */
	static boolean isSaving(ContextWrapper app) {
		PlaylistStatus s = readStatus(app);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// We leave in-progress writes alone
		if (status != PlaylistStatus.SAVING) {
			// The loader is not cancelled while saving, so a write in progress runs to the end;
			// the expander is always cancelled.
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/* 
	 * Handle all our actions:
	 * The Playlist class handles all the heavy lifting. This class is just an async
	 * wrapper for it.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String basefilename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms. Zero or a negative
				// value turns off the staleness check in loadPlaylist.
				long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L); // One day
				Playlist p = null;
				if (basefilename != null && !"".equals(basefilename)) {
					p = loadPlaylist(basefilename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(basefilename, null);
					return;
				}
				// Cancellation may have come in from onStartCommand while loadPlaylist was
				// running, so this is checked before any result is broadcast.
				if (cancelled || (loader == null ? false : loader.isCancelled()) 
						|| (expander == null ? false : expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(basefilename, null);
					return;
				}
				if (p != null) {
					if (p != null) {
						Intent i = new Intent();
						i.setAction("com.rendario.tyjfjy.Audio293033.PlaylistManager.broadcast.PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is published before the broadcast, so receivers that call
						// getCurrentPlaylist see the new one.
						setCurrentPlaylist(p);
						i.putExtra(EXTRA_FILENAME, basefilename);
						sendBroadcast(i);
					}
				} else {
					Intent i = new Intent();
					i.setAction("com.rendario.tyjfjy.Audio293033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The status gives the reason: NOT_FOUND, STALE or ERROR_LOADING. It is
					// ERROR_LOADING when the loader reported failure.
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, basefilename);
					sendBroadcast(i);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Get the current playlist:
				String playlistID = null;
				// Expansion only works on the playlist last set in this process. With none set it
				// ends as ERROR_EXPANDING.
				final Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlistID = currentPlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Retrieve stuff from the intent:
				// TODO: check result for possible NPEs and the like
				final int filesResID =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResID =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResID =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResID =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String basefilename = 
						intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off saving after expansion. A null one does not, but
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = "".equals(basefilename) ?
						false : intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist p = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else if (currentPlaylist != null) {
					final Resources res = getResources();
					if (res != null) {
						// Start the expansion:
						expander = new Playlist.PlaylistExpander(
								currentPlaylist.id,
								currentPlaylist.title);
						if (expander != null) {
							final String[] files = res.getStringArray(filesResID);
							final String[] titles = res.getStringArray(titlesResID);
							final String[] descriptions = res.getStringArray(descriptionsResID);
							final String[] trackTypes = res.getStringArray(trackTypesResID);
							expander.author = currentPlaylist.author;
							expander.description = currentPlaylist.description;
							expander.category = currentPlaylist.category;
							expander.image = currentPlaylist.image;
							// This call does the actual work:
							p = expander.expand(
									files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				// expand() can be cancelled partway through from onStartCommand, so a playlist it
				// returns is dropped in that case.
				if (expander != null) {
					if (expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
						return;
					}
				}
				if (p != null) {
					// EXPANDED is set first. An optional save then moves the status on to SAVING
					// and then SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					if (p != null) {
						Intent i = new Intent();
						i.setAction("com.rendario.tyjfjy.Audio293033.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(p);
						i.putExtra(EXTRA_PLAYLIST_ID, p.id);
						sendBroadcast(i);
					}
					// Save to file?
					if (saveAfterExpanding) {
						savePlaylist(p, basefilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// This saves the in-process current playlist. If none is set, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						getCurrentPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// We don't do anything, since the job should already have been
				// cancelled by onStartCommand().
			}
		}
	}
	
	/* 
	 * Handle ACTION_CANCEL as soon as it arrives, so that any running loader
	 * or expander is cancelled before the queued intent is handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// This runs as soon as the intent arrives, before it is queued. The flag is never
				// cleared, so any later LOAD or EXPAND handled by this instance also ends as
				// cancelled.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The super call still queues the CANCEL intent, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	// Helper functions:

	private Playlist loadPlaylist(String basefilename, long maxAge) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The start time is taken before open(), so the file age is measured from when the
				// request began.
				final long startTime = System.currentTimeMillis();
				// This call does most of the actual work:
				loader.open(this, basefilename);
				if (loader.isCancelled()) {
					return p;
				}
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return p;
				}
				// For example, a timestamp two hours before the start gives 7,200,000 ms, which is
				// within the one-day default. A timestamp in the future gives a negative age, and
				// that counts as stale.
				long fileAge = startTime - loader.timestamp;
				if (maxAge > 0) {
					if (fileAge < 0 || fileAge > maxAge) {
						setStatus(PlaylistStatus.STALE);
						return p;
					}
				}
				p = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	
	private void savePlaylist(Playlist p, String basefilename) {
		if (p == null || basefilename == null || "".equals(basefilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(basefilename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Wrap the playlist in a new loader for writing:
		loader = new Playlist.PlaylistLoader(p);
		if (loader == null) {
			return;
		}
		try {
			// This call does most of the actual work:
			loader.write(this, basefilename);
			// We send broadcasts:
			setStatus(PlaylistStatus.SAVED);
			Intent i = new Intent();
			i.setAction("com.rendario.tyjfjy.Audio293033.PlaylistManager.broadcast.PLAYLIST_SAVED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_FILENAME, basefilename);
			sendBroadcast(i);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(basefilename, null);
		}
	}
	
	private void setStatus(PlaylistStatus s) {
		// The field is set first because broadcastError reads it. commit() writes synchronously,
		// so the stored value is current before any broadcast that follows.
		status = s;
		SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(SHARED_PREFS_STATUS_KEY, s.name());
				spe.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistID) {
		Intent i = new Intent();
		i.setAction("com.rendario.tyjfjy.Audio293033.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver finds out which failure or cancellation happened only from this status
		// name.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		sendBroadcast(i);
	}
}
