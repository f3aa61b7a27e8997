/*
 * Runs playlist load, expand and save jobs in the background, one queued intent at a time, and
 * reports each outcome as a broadcast. Every step records a PlaylistStatus both in a field and in
 * shared preferences, so other components can poll it through the static helpers near the end. A
 * loaded or expanded playlist is kept in a static field that the next expand or save reads, so
 * LOAD or setPlaylist must run before EXPAND or SAVE. A CANCEL intent is acted on when it arrives,
 * while another job may still be running, by flagging the loader and expander that job is using.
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

/**
 * As an IntentService, onHandleIntent runs on a worker thread while onStartCommand runs on the
 * main thread, which is why the fields shared between them are volatile.
 */
public class Audio293025_PlaylistManager extends IntentService {
	public static final String PREFS_NAME = "com.rendario.tyjfjy.Audio293025.PlaylistManager";
	
	public static final String PREF_STATUS = "STATUS";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.rendario.tyjfjy.Audio293025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.rendario.tyjfjy.Audio293025.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.rendario.tyjfjy.Audio293025.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.rendario.tyjfjy.Audio293025.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.rendario.tyjfjy.Audio293025.PlaylistManager.broadcast.ERROR";

	/**
	 * Added to every outgoing broadcast, so receivers must include this category in their filters
	 * to match.
	 */
	private static final String broadcastCategory = "android.intent.category.DEFAULT";
	
	public static final String ACTION_LOAD = "com.rendario.tyjfjy.Audio293025.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.rendario.tyjfjy.Audio293025.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.rendario.tyjfjy.Audio293025.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.rendario.tyjfjy.Audio293025.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = "com.rendario.tyjfjy.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.rendario.tyjfjy.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String EXTRA_STATUS = "com.rendario.tyjfjy.PlaylistManager.extra.STATUS";
	
	private static final String EXTRA_FILES_RES_ID = "com.rendario.tyjfjy.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.rendario.tyjfjy.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.rendario.tyjfjy.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.rendario.tyjfjy.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.rendario.tyjfjy.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.rendario.tyjfjy.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so the playlist outlives this service instance and is shared with callers of
	 * getPlaylist and setPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared afterwards, so every job this instance handles
	 * after a cancel gives up.
	 */
	private volatile boolean cancelled;
	
	public Audio293025_PlaylistManager() {
		super("Audio293025_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		// Every intent, CANCEL included, is still queued, so CANCEL later reaches onHandleIntent
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// if the playlist isn't saving and the loader is active or pending, mark the loader cancelled
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// cancel the PlaylistExpander if it is running or cancelled
		if (expander != null && (expander.isRunning() || expander.isCancelled())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load playlist from a stored file
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000 ms is one day, and a value of zero or less turns off the
				// age check in loadPlaylist.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				Playlist playlist = null;
				
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Checked after loading, so a cancel that arrives mid-load throws away the result.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					currentPlaylist = playlist;
		
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(broadcastCategory);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					this.sendBroadcast(broadcastIntent);
				} else {
					// not loaded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(broadcastCategory);
					// Carries why nothing was loaded, such as STALE or NOT_FOUND, or LOADING when
					// the loader had failed or was still running after open.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					this.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand the current playlist with items from resource arrays, and optionally save it under a specified filename
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				final Playlist basePlaylist = Audio293025_PlaylistManager.currentPlaylist;
				String playlistId = null;
				if (basePlaylist != null) {
					playlistId = basePlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				boolean saving = false;
				// All four ids default to 0, so callers must supply each one before getStringArray
				// is called below.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs both the flag and a filename other than empty, e.g. flag true with
				// "a.pl" saves, while flag false with "a.pl" does not; flag true with a null
				// filename still counts as saving, and savePlaylist then reports ERROR_SAVING.
				if ("".equals(filename) || !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
					saving = false;
				} else {
					saving = true;
				}
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				} else if (basePlaylist != null) {
					// expand playlist
					Resources resources = this.getResources();
					if (resources != null) {
						// build an expander for the playlist with its id and title
						expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							// Copies the base playlist's metadata so that the expanded playlist
							// keeps it.
							expander.category = basePlaylist.category;
							expander.author = basePlaylist.author;
							expander.description = basePlaylist.description;
							expander.image = basePlaylist.image;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(broadcastCategory);
						// The shared playlist is only replaced after a successful expand, so a
						// failed or cancelled expand leaves the previous one in place.
						Audio293025_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.sendBroadcast(broadcastIntent);
					}
					
					if (saving) {
						// Runs in the same intent, so the status goes from EXPANDED to SAVING and
						// then to SAVED or ERROR_SAVING.
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save playlist under a filename
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If nothing has been loaded or expanded yet, currentPlaylist is null and
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null unless the file opened without failure and is within maxAge, and leaves the
	 * reason in the status field for the caller's broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// Taken before open, so the time spent opening does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
	
				if (!loader.hasFailed() && !loader.isRunning()) {
					if (maxAge > 0) {
						long age = now - loader.timestamp;
						// With now 1,000,000 and timestamp 900,000 the age is 100,000, under the
						// default maxAge, so the file is read; a timestamp later than now gives a
						// negative age and is treated as stale too.
						if (age < 0 || age > maxAge) {
							// too old
							setStatus(PlaylistStatus.STALE);
							return playlist;
						}
					}
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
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
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field with one built around the playlist, so a later cancel or
		// onDestroy sees this writer, which onDestroy leaves alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null) {
			return;
		}
		try {
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(broadcastCategory);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			this.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Updates the field first so that broadcastError, which reads status, reports the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sp = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				// commit writes synchronously, so a getStatus call made right after the following
				// broadcast already sees this value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(broadcastCategory);
		// Receivers learn the cause from this status name, since the action is the same for every
		// failure.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Reads the persisted status, returning UNKNOWN when none has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper appContext) {
		PlaylistStatus utilStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	
		if (sp != null && sp.contains(PREF_STATUS)) {
	    	// valueOf throws IllegalArgumentException if the stored string is not the name of a
	    	// PlaylistStatus constant.
	    	utilStatus = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
	    }
		
		return utilStatus;
	}
	
	static boolean isLoading(ContextWrapper appContext) {
		PlaylistStatus status = getStatus(appContext);
		// EXPANDING counts as loading as well as LOADING.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper appContext) {
		PlaylistStatus status = getStatus(appContext);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper appContext) {
		PlaylistStatus status = getStatus(appContext);
		// EXPANDING counts as saving as well as SAVING.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	static void setPlaylist(Playlist playlist) {
		Audio293025_PlaylistManager.currentPlaylist = playlist;
	}
}
