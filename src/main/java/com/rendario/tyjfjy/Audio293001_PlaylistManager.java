package com.rendario.tyjfjy;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Provides methods for loading, saving, and expanding playlists.
 * 
 * Expanding refers to the process of filling in the track data of a
 * playlist from string array resources.
 * 
 * @see Playlist
 * 
 */
public class Audio293001_PlaylistManager extends IntentService {

	/** Holds the current playlist, if loaded */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
	 * onHandleIntent runs on the IntentService worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * This is the in-memory copy of what setStatus writes to shared preferences. The static
	 * helpers read the preference instead, so they work from other components.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	public Audio293001_PlaylistManager() {
		super("Audio293001_PlaylistManager");
	}


	/**
	 * @return the last loaded playlist, or null if one has not been loaded.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	/**
	 * Loads and returns the playlist file, from local storage, if it exists
	 * and it was modified within maxAgeMillis.
	 * 
	 * @param playlistFilename the name of the file to load
	 * @param maxAgeMillis the maximum age, in millisecs, of the file to load
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before opening, so the age is measured from the start of the
				// load.
				long now = System.currentTimeMillis();
				loader.open(this, playlistFilename);
				// The file is read only if the loader is neither running nor cancelled after open.
				// Otherwise null is returned and the status is left unchanged.
				if (!loader.isRunning() && !loader.isCancelled()) {
					long lastModified = loader.timestamp;
					long age = now - lastModified;
					// A maxAgeMillis of zero or less disables the age check. A negative age (a
					// modification time in the future) counts as stale. Example: with a limit of
					// 86,400,000 ms, a file modified 25 hours ago has age 90,000,000 and is STALE.
					if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						// Too old -- don't read
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
			} catch (FileNotFoundException fne) {
				// This is ok
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ie) {
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	
	/**
	 * Reconstitutes and returns status from shared preferences   
	 * 
	 * @param context the context whose shared preferences will be used
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		
		// This preference file name and key must match the ones used in setStatus.
		SharedPreferences prefs = context.getSharedPreferences(
				"com.rendario.tyjfjy.Audio293001.PlaylistManager", 
				Context.MODE_PRIVATE);

		if ((prefs != null) && prefs.contains("STATUS")) {
			String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name is no longer a
			// PlaylistStatus constant.
			ret = PlaylistStatus.valueOf(status);
		}
		
		return ret;
	}
	
	
	/**
	 * Overwrites the current playlist.
	 * 
	 * @param playlist the new current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	/**
	 * Saves (serializes) the specified playlist to local storage
	 * 
	 * @param playlistFile the name of the file to save
	 */
	private void savePlaylist(final Playlist playlist, final String playlistFile) {
		// A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING.
		if ((playlist != null) && (playlistFile != null) && !"".equals(playlistFile)) {
	        setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, playlistFile);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction("com.rendario.tyjfjy.Audio293001.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", playlistFile);
					sendBroadcast(broadcast);
					// Reached only when write completes without an exception; it skips the error
					// path below.
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}

        // If we get here, there was a problem
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFile, null);
	}
	
	
	/**
	 * Saves the current status in shared preferences
	 * 
	 * @param status the status to store
	 */
	private void setStatus(PlaylistStatus status) {
		// Kept in memory as well, so broadcasts can report the status without reading preferences.
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(
				"com.rendario.tyjfjy.Audio293001.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				// commit() writes synchronously, so getStatus called from elsewhere sees the new
				// value at once.
				prefsEditor.commit();
			}
		}
	}
	
	
	/**
	 * Send a message with the current status.
	 * 
	 * @param filename the playlist file name, or null
	 * @param playlistId the playlist id, or null
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.rendario.tyjfjy.Audio293001.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers get the enum name; PlaylistStatus.valueOf turns it back into a status.
		broadcast.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) { broadcast.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", filename); }
		if (playlistId != null) { broadcast.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.PLAYLIST_ID", playlistId); }
		sendBroadcast(broadcast);
	}
	
	
	/**
	 * Returns true if the PlaylistManager is expanding a playlist
	 * 
	 * @param context the context whose shared preferences will be read
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * Returns true if the PlaylistManager is loading or expanding a playlist
	 * 
	 * @param context the context whose shared preferences will be read
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) ||
			   (status == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * Returns true if the PlaylistManager is saving or expanding a playlist
	 * 
	 * @param context the context whose shared preferences will be read
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) ||
			   (status == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * Called when the service is created
	 * 
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	
	/**
	 * Called when the service is being destroyed
	 */
	@Override
    public void onDestroy() {
		// While the status is SAVING the loader is not cancelled, so a write in progress can
		// finish.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && 
			(loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
			
		super.onDestroy();
    }
	
	
	/**
	 * Executes an action in a background thread
	 * 
	 * @param intent an intent with an action that identifies the action to
	 * 		be taken, along with any necessary parameters. 
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
	
			if ("com.rendario.tyjfjy.Audio293001.PlaylistManager.action.LOAD".equals(action)) {
	            setStatus(PlaylistStatus.LOADING);
				String playlistFile = intent.getStringExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME");
				// The default maximum age is 60*60*24*1000 = 86,400,000 ms, one day.
				long maxAgeMillis = intent.getLongExtra("com.rendario.tyjfjy.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						60 * 60 * 24 * 1000L);

				if ((playlistFile != null) && !"".equals(playlistFile)) {
					Playlist loadedPlaylist = loadPlaylist(playlistFile, maxAgeMillis);
					// A set cancel flag, or a loader or expander still running, counts as
					// cancellation even if a playlist was read.
					if (!cancelled && ((loader == null) || !loader.isRunning()) &&
						((expander == null) || !expander.isRunning())) {
						
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("com.rendario.tyjfjy.Audio293001.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only on a successful load and before
								// the broadcast, so receivers see the new playlist.
								currentPlaylist = loadedPlaylist;
								broadcast.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", playlistFile);
								sendBroadcast(broadcast);
							}
							return;
						} else {
							Intent broadcast = new Intent();
				    		broadcast.setAction("com.rendario.tyjfjy.Audio293001.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    		// Carries the reason set by loadPlaylist: STALE, NOT_FOUND or
				    		// ERROR_LOADING.
				    		broadcast.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.STATUS", status.name());
				    		broadcast.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", playlistFile);
				    		sendBroadcast(broadcast);
							return;
						}
					
					} else {
						// We get here if the caller cancelled or if the loader was interrupted		
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFile, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFile, null);
				}
			
			} else if ("com.rendario.tyjfjy.Audio293001.PlaylistManager.action.EXPAND".equals(action)) {
	            setStatus(PlaylistStatus.EXPANDING);

	            Intent broadcast;
				// Expansion starts from the playlist left by an earlier LOAD or EXPAND. Without
				// one it fails with no playlist id.
				Playlist sourcePlaylist = currentPlaylist;
				
				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					// All four resource ids must be supplied; getStringArray with 0 throws
					// Resources.NotFoundException.
					int audioResId = intent.getIntExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILES_RES_ID", 0);
					int titleResId = intent.getIntExtra("com.rendario.tyjfjy.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descResId = intent.getIntExtra("com.rendario.tyjfjy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int mimetypeResId = intent.getIntExtra("com.rendario.tyjfjy.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String playlistFile = intent.getStringExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME");
					// A null filename passes this check, so save can be true with no name;
					// savePlaylist then reports ERROR_SAVING.
					boolean save = !"".equals(playlistFile) && intent.getBooleanExtra("com.rendario.tyjfjy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist playlist = null;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null) {
								String[] trackFiles = res.getStringArray(audioResId);
								String[] trackTitles = res.getStringArray(titleResId);
								String[] trackDescs = res.getStringArray(descResId);
								String[] trackTypes = res.getStringArray(mimetypeResId);
								// Metadata comes from the source playlist; only the tracks come
								// from the resource arrays.
								expander.author = sourcePlaylist.author;
								expander.description = sourcePlaylist.description;
								expander.image = sourcePlaylist.image;
								expander.category = sourcePlaylist.category;
								playlist = expander.expand(trackFiles, trackTitles, trackDescs, trackTypes).build();
							}
						}
					}
	
					// An expander cancelled while it expanded was interrupted by cancel(), so its
					// result is not used.
					if ((expander != null) && expander.isCancelled()) {
						// we get here if the expander was interupted by cancel
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							broadcast = new Intent();
				    		broadcast.setAction("com.rendario.tyjfjy.Audio293001.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    		currentPlaylist = playlist;
				    		broadcast.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				    		sendBroadcast(broadcast);
						}
						
						// Saving runs after the EXPANDED broadcast, so the status then moves to
						// SAVING and then SAVED or ERROR_SAVING.
						if (save) { 
							savePlaylist(playlist, playlistFile); 
						}
						
						return;
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
			} else if ("com.rendario.tyjfjy.Audio293001.PlaylistManager.action.SAVE".equals(action)) {
	            // savePlaylist sets SAVING again and reports a missing playlist or filename as
	            // ERROR_SAVING.
	            setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist, 
                    intent.getStringExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME"));
				return;

			} else if ("com.rendario.tyjfjy.Audio293001.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling already happened in onStartCommand, so this queued intent has nothing
				// left to do.
				return;
			}
		}
	}


	/**
	 * On a cancel request, cancels the current operation, if there is one,
	 * and stops the service
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches a loader
		// or expander that is busy in onHandleIntent. If it were only queued, it would arrive
		// after the work had finished.
		if ((intent != null) && 
			"com.rendario.tyjfjy.Audio293001.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf() stops the service regardless of other queued intents; onDestroy then
			// cancels anything still running.
			stopSelf();
		}
        return super.onStartCommand(intent, flags, startId);
    }
}
