/*
 * Handles load, expand and save requests for one process-wide playlist on the IntentService worker
 * thread, and reports each outcome as a broadcast. onHandleIntent dispatches on the action. LOAD
 * reads a file through PlaylistLoader and rejects it when it is older than a maximum age. EXPAND
 * builds a new playlist from the current one plus four string-array resources through
 * PlaylistExpander, and can then save it. SAVE writes the current playlist. Every state change
 * goes through setStatus, which copies it into shared preferences so the static isLoading,
 * isSaving and isExpanding checks can read it from any ContextWrapper. CANCEL is acted on in
 * onStartCommand, on the calling thread, so it can reach work already running.
 */
package com.rendario.tyjfjy;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.rendario.tyjfjy.Playlist.PlaylistExpander;
import com.rendario.tyjfjy.Playlist.PlaylistLoader;
import com.rendario.tyjfjy.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio292999_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives one service instance; only a successful load or expand replaces it,
	 * and SAVE and EXPAND read it.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
	 * nothing in this class resets it once it is set.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * In-memory copy of the last setStatus value; broadcastError reads it for the STATUS extra, so
	 * each setStatus must come before its broadcastError.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Kept in fields so onDestroy and onStartCommand can cancel the job in progress from another
	 * thread.
	 */
	private volatile PlaylistLoader loader = null;
	private volatile PlaylistExpander expander = null;
	
	public Audio292999_PlaylistManager() {
		super("Audio292999_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null when the playlist is cancelled, failed, missing, stale or unreadable. The
	 * status says which, except on cancel, where it is not changed here.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader == null) {
			playlist = null;
		} else {
			try {
				// The time is read before open, so time spent opening the file does not add to the
				// measured age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {						
					playlist = null;
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: with maxAge 86400000 and a timestamp 25 hours old, age is 90000000
					// > maxAge, so STALE. A timestamp in the future (age < 0) is also stale, and a
					// maxAge of 0 or less turns the check off.
					final long age = now - loader.timestamp;
					if (maxAge > 0 && (age < 0 || (age > maxAge))){
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						// The body is read only after the header passed the cancel, failure and
						// age checks.
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. The stored text comes from setStatus via
	 * name(), so valueOf maps it back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = cw.getSharedPreferences("com.rendario.tyjfjy.Audio292999.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;		
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast.
	 * Otherwise the status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast carrying the
	 * filename, or ERROR_SAVING if the write throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
			} else {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.rendario.tyjfjy.Audio292999.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
					
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	

	/**
	 * The field is set first so a following broadcastError reports this value. commit writes
	 * synchronously, so the static readers see the new status once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences("com.rendario.tyjfjy.Audio292999.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is always set; FILENAME and PLAYLIST_ID are added only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.rendario.tyjfjy.Audio292999.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		// EXPANDING counts as loading as well.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		// EXPANDING counts as saving too, because an expand with SAVE_AFTER_EXPANDING goes on to
		// call savePlaylist.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// This checks the in-memory status, not the stored preference. The expander below is
		// cancelled whatever the status is.
		if (status != PlaylistStatus.SAVING) {
			// kill loading but NOT saving
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.rendario.tyjfjy.Audio292999.PlaylistManager.action.LOAD".equals(action)) {											//** load **
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME");
				// default maximum age is one day
				final long maxAge = intent.getLongExtra("com.rendario.tyjfjy.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A missing filename fails before any loader is created, so the error broadcast
				// carries no FILENAME extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loadPlaylist returns. It overrides whatever
					// status loadPlaylist set, including FRESH when a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) 
					|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// The STATUS extra tells receivers why nothing loaded: STALE, NOT_FOUND or
						// ERROR_LOADING, as set in loadPlaylist.
						Intent theIntent = new Intent();
						theIntent.setAction("com.rendario.tyjfjy.Audio292999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						theIntent.addCategory(Intent.CATEGORY_DEFAULT);
						theIntent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.STATUS", status.name());
						theIntent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(theIntent);
						
					} else if (playlist != null) {
						Intent theIntent = new Intent();
						theIntent.setAction("com.rendario.tyjfjy.Audio292999.PlaylistManager.broadcast.PLAYLIST_LOADED");
						theIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced only on success; a failed or stale load
						// keeps the previous one.
						currentPlaylist = playlist;
						theIntent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(theIntent);
					}
				}
			} else if ("com.rendario.tyjfjy.Audio292999.PlaylistManager.action.EXPAND".equals(action)) {									//** expand **
				setStatus(PlaylistStatus.EXPANDING);
				//	playlist == null or maybe no playlist stored
				Playlist source = currentPlaylist;
				// Expanding needs a playlist already loaded or expanded into currentPlaylist.
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = source.id;
					final int filesResId = intent.getIntExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.rendario.tyjfjy.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.rendario.tyjfjy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.rendario.tyjfjy.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test. If the boolean extra is true,
					// savePlaylist is then called with null and reports ERROR_SAVING after
					// EXPANDED.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.rendario.tyjfjy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist playlist = null;
					// The cancelled flag is checked once, before any resources are read. A cancel
					// that arrives later reaches the expander through onStartCommand.
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else {
						if (source != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The new expander takes the source's id and title, and copies its
								// category, author, description and image. The four resource
								// arrays are passed to expand, and build() produces the result.
								expander = new PlaylistExpander(source.id, source.title);
								if (expander != null) {
						            final String[] files = resources.getStringArray(filesResId);
						            final String[] titles = resources.getStringArray(titlesResId);
						            final String[] descriptions = resources.getStringArray(descriptionsResId);
						            final String[] trackTypes = resources.getStringArray(trackTypesResId);
						            expander.category = source.category;
						            expander.author = source.author;
						            expander.description = source.description;
						            expander.image = source.image;
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancelled expander takes precedence over whatever playlist expand
					// returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);

					} else if (playlist != null) {
						// EXPANDED is set and broadcast before the optional save, which then moves
						// the status to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent theIntent = new Intent();
							theIntent.setAction("com.rendario.tyjfjy.Audio292999.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							theIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							theIntent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(theIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
				}
			} else if ("com.rendario.tyjfjy.Audio292999.PlaylistManager.action.SAVE".equals(action)) {									//** save **
				// Saves whatever currentPlaylist holds at this moment, which may be null;
				// savePlaylist then reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME");
				savePlaylist(getCurrentPlaylist(), filename);
			} else if ("com.rendario.tyjfjy.Audio292999.PlaylistManager.action.CANCEL".equals(action)) {									//** cancel **
			}
		}
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {				
			final String action = intent.getAction();
			if ("com.rendario.tyjfjy.Audio292999.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	
}
