/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. Load and expand leave their result in a static cache, and
 * expand and save read from it, so a load or expand must have succeeded first. Each step records a
 * status both in a volatile field and in private shared preferences, so the static helpers can
 * report progress without binding to the service. Cancel requests are acted on in onStartCommand
 * as they arrive, by flagging the current loader and expander, rather than waiting in the queue.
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

public class Audio292992_PlaylistManager extends IntentService {
	private static final String SHARED_PREFS_NAME = 
			"com.rendario.tyjfjy.Audio292992.PlaylistManager";
	private static final String STATUS = "STATUS";
	
	private static final String ACTION_LOAD = 
			"com.rendario.tyjfjy.Audio292992.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE =
			"com.rendario.tyjfjy.Audio292992.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = 
			"com.rendario.tyjfjy.Audio292992.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = 
			"com.rendario.tyjfjy.Audio292992.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED =
			"com.rendario.tyjfjy.Audio292992.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.rendario.tyjfjy.Audio292992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.rendario.tyjfjy.Audio292992.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.rendario.tyjfjy.Audio292992.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR =
			"com.rendario.tyjfjy.Audio292992.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILENAME =
			"com.rendario.tyjfjy.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE = 
			"com.rendario.tyjfjy.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.rendario.tyjfjy.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID =
			"com.rendario.tyjfjy.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.rendario.tyjfjy.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.rendario.tyjfjy.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.rendario.tyjfjy.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID =
			"com.rendario.tyjfjy.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS =
			"com.rendario.tyjfjy.PlaylistManager.extra.STATUS";
	
	/**
	 * Shared by all instances of the service; it stays null until a load or expand succeeds.
	 */
	private static Playlist cachedPlaylist;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread. Once set, it
	 * stays set for the life of this instance, so later loads and expansions in the same instance
	 * report cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Falls back to UNKNOWN when no status has been stored. A stored string that matches no enum
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences p = 
				cw.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (p != null && p.contains(STATUS)) {
			s = PlaylistStatus.valueOf(p.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}
	
	static Playlist getCachedPlaylist() {
		return cachedPlaylist;
	}
	
	static void setCachedPlaylist(Playlist playlist) {
		cachedPlaylist = playlist;
	}

	public Audio292992_PlaylistManager() {
		super("Audio292992_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default is 24 * 60 * 60 * 1000 ms, which is one day.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 
					86400000L);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAge);
			
			// The cancel check runs after loading, so a playlist that finished loading is dropped
			// if a cancel arrived in the meantime. An expander left over from an earlier expand in
			// this instance also counts.
			if (cancelled ||
			        (loader != null && loader.isCancelled()) ||
			        (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else {
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						cachedPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				} else {
					// Carries the status that loadPlaylist set, for example STALE, NOT_FOUND or
					// ERROR_LOADING, so receivers can tell why nothing was loaded.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Copied to a local so that a cache swap through setCachedPlaylist cannot change the
			// playlist while it is being expanded.
			Playlist p = cachedPlaylist;
			if (p == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String playlistId = p.id;
			// All four array ids must be valid. With the default of 0, getStringArray throws
			// Resources.NotFoundException.
			int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int resIdTrackType = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing filename is null, not "", so saveAfter can still be true. savePlaylist
			// then rejects the null name and reports ERROR_SAVING after the expand succeeds.
			boolean saveAfter = !"".equals(filename) && 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist playlist = null;
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, p.id);
				return;
			} else {
				if (p != null) {
					Resources res = getResources();
					if (res != null) {
						// Kept in a field so that onStartCommand and onDestroy can cancel an
						// expansion in progress.
						expander = new Playlist.PlaylistExpander(p.id, p.title);
						if (expander != null) {
							String[] files = res.getStringArray(resIdFiles);
							String[] titles = res.getStringArray(resIdTitles);
							String[] descriptions = res.getStringArray(resIdDescriptions);
							String[] trackTypes = res.getStringArray(resIdTrackType);
							
							// copy useful information from this cached playlist to new one
							expander.description = p.description;
							expander.category = p.category;
							expander.author = p.author;
							expander.image = p.image;
							
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
			}
			
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			// The cache is replaced before the broadcast, so receivers that call getCachedPlaylist
			// get the expanded playlist. The EXPANDED broadcast goes out before any SAVED
			// broadcast.
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					cachedPlaylist = playlist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					sendBroadcast(broadcast);
				}
				if (saveAfter) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever is cached. If the cache is null or the filename is null or empty, the
			// result is ERROR_SAVING and an error broadcast.
			Playlist p = cachedPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(p, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	/**
	 * Sends the current status field, so setStatus must be called before this. The filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}

	/**
	 * The loader is stored in the field so onDestroy can see it. An IOException falls through to
	 * the same error path as invalid arguments.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) return;
			try {
				this.loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		this.loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (this.loader != null) {
			try {
				
				// The time is taken before open, so time spent opening does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				this.loader.open(this, filename);
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					// A cancel during open leaves the status at LOADING and returns null.
					// onHandleIntent then reports CANCELLED_LOADING through loader.isCancelled().
					if (this.loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}

				long age = now - this.loader.timestamp;

				// A maxAge of 0 or less turns off the age check. For example, a timestamp 1000 ms
				// old with maxAge 86400000 gives FRESH. A timestamp in the future gives a negative
				// age and counts as STALE.
				if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
					playlist = this.loader.read(this);
					setStatus(PlaylistStatus.FRESH);
				} else {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * commit writes synchronously, so the new status is stored before any broadcast that follows.
	 * Receivers calling getStatus therefore see it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences p = 
				getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor editor = p.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Expanding counts as loading too.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Expanding also counts as saving, because an expand may be followed by a save.
	 */
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left running so that the write is not cut off. A loader still
		// reading is cancelled, and a running or pending expander is cancelled.
		if (status != PlaylistStatus.SAVING && 
				(loader != null && (loader.isRunning() || loader.isPending()))) {
			// cancel the loader when we don't need it
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

}
