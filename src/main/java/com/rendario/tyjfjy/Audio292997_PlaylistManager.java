/*
 * IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a broadcast with the default category. onHandleIntent dispatches on the intent
 * action, and each stage is recorded through setStatus both in the status field and in a private
 * SharedPreferences file, which the static isLoading, isSaving and isExpanding helpers read from
 * other components. The resulting playlist is kept in the static currentPlaylist, which EXPAND
 * uses as its source and SAVE writes out. Cancellation arrives through onStartCommand on the main
 * thread and marks the live loader or expander.
 */
package com.rendario.tyjfjy;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import com.rendario.tyjfjy.Playlist.PlaylistExpander;
import com.rendario.tyjfjy.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio292997_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance; replaced after a successful LOAD or EXPAND,
     * read as the EXPAND source and as what SAVE writes.
     */
    private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL request; nothing in this class sets it back to false for the life of the
	 * instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Opens fileName with a new PlaylistLoader and reads the playlist only when its stored
	 * timestamp is within maxAgeMillis; otherwise returns null with STALE, NOT_FOUND or
	 * ERROR_LOADING recorded. A maxAgeMillis of zero or less turns the age check off.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {		
	    Playlist playlist = null;
		// stays null when the loader was cancelled or failed, leaving the status unchanged
		PlaylistStatus playlistStatus = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before open, so time spent opening does not count toward the
				// age.
				long now = System.currentTimeMillis();
				loader.open(this, fileName);
				if (! loader.isCancelled() && ! loader.hasFailed()) {
					// Example: with the default limit of 86,400,000 ms, a file written 90,000,000
					// ms before now is STALE, and a timestamp later than now gives a negative age,
					// also STALE.
					long age = now - loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					    playlistStatus = PlaylistStatus.STALE;
					} else {
						playlist = loader.read(this);
						playlistStatus = PlaylistStatus.FRESH;
					}
				}
			}
			catch (FileNotFoundException fe) {
				playlistStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				playlistStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (playlistStatus != null)
		        setStatus(playlistStatus);
		}
		return playlist;
	}

	/**
	 * Writes playlist to fileName with a new PlaylistLoader, moving SAVING to SAVED and
	 * broadcasting PLAYLIST_SAVED with the file name; a null playlist, a null or empty name, or an
	 * IOException ends in ERROR_SAVING plus an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader lets onDestroy see this writer, which it leaves alone while status
			// is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio292997_PlaylistManager.broadcast.PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(Audio292997_PlaylistManager.extra.FILENAME, fileName);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
		            e.printStackTrace();
				    setStatus(PlaylistStatus.ERROR_SAVING);
		            broadcastError(fileName, null);
				}
			}
		}
	}

	/**
	 * Reads the status persisted by setStatus, so callers outside the service see the last stage
	 * even after it stops; UNKNOWN when nothing is stored. A stored name matching no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences p = context.getSharedPreferences("com.rendario.tyjfjy.Audio292997.PlaylistManager", Context.MODE_PRIVATE);
		if (p != null && p.contains("STATUS"))
			s = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return s;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * True while the persisted status shows a LOAD or EXPAND in progress.
	 */
	static boolean isLoading(ContextWrapper context) {
	    PlaylistStatus s = getStatus(context);
	    return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts here as well as SAVING.
	 */
	static boolean isSaving(ContextWrapper context) {
	    PlaylistStatus s = getStatus(context);
	    return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
	    PlaylistStatus s = getStatus(context);
	    return s == PlaylistStatus.EXPANDING;
	}

	/**
	 * The name given to super labels the IntentService worker thread.
	 */
	public Audio292997_PlaylistManager() {
		super("Audio292997_PlaylistManager");
	}

	/**
	 * Runs on the worker thread, one queued intent at a time; an unrecognised action does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		String action = intent.getAction();
		if (Audio292997_PlaylistManager.action.LOAD.equals(action)) {
			playlistStatus = PlaylistStatus.LOADING;
			setStatus(playlistStatus);
			String fileName = intent.getStringExtra(Audio292997_PlaylistManager.extra.FILENAME);
			// Default age limit is one day: 1000 × 60 × 60 × 24 = 86,400,000 ms.
			long maxAgeMillis = intent.getLongExtra(Audio292997_PlaylistManager.extra.MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
		    if (fileName != null && "".equals(fileName) == false) {
			    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
				// Cancellation is tested first, so a playlist read just before a CANCEL is
				// discarded and reported as CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					playlistStatus = PlaylistStatus.CANCELLED_LOADING;
					setStatus(playlistStatus);
					broadcastError(fileName, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio292997_PlaylistManager.broadcast.PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only here on the load path, so a failed load
						// keeps the previous playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(Audio292997_PlaylistManager.extra.FILENAME, fileName);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// status holds the reason loadPlaylist recorded, normally STALE, NOT_FOUND or
					// ERROR_LOADING.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio292997_PlaylistManager.broadcast.PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(Audio292997_PlaylistManager.extra.STATUS, status.name());
					broadcastIntent.putExtra(Audio292997_PlaylistManager.extra.FILENAME, fileName);
					sendBroadcast(broadcastIntent);
				}
		    } else {
				// A null or empty file name fails at once without creating a loader.
				playlistStatus = PlaylistStatus.ERROR_LOADING;
			    setStatus(playlistStatus);
	            broadcastError(fileName, null);
		    }
		} else if (Audio292997_PlaylistManager.action.EXPAND.equals(action)) {
			playlistStatus = PlaylistStatus.EXPANDING;
			setStatus(playlistStatus);
			Playlist playlist = null;
			// Taken once, so the playlist being expanded does not change if currentPlaylist is
			// replaced meanwhile.
			Playlist sourcePlaylist = currentPlaylist;
			String sourcePlaylistId;
			if (sourcePlaylist != null) {
				sourcePlaylistId = sourcePlaylist.id;
				// Missing resource-id extras default to 0, for which getStringArray throws
				// Resources.NotFoundException.
				int filesResId = intent.getIntExtra(Audio292997_PlaylistManager.extra.FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(Audio292997_PlaylistManager.extra.TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(Audio292997_PlaylistManager.extra.DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(Audio292997_PlaylistManager.extra.TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(Audio292997_PlaylistManager.extra.FILENAME);
				// Needs the SAVE_AFTER_EXPANDING flag and a name other than the empty string; a
				// null name passes here and savePlaylist later turns it into ERROR_SAVING.
				boolean autosave = "".equals(fileName) == false 
						&& intent.getBooleanExtra(Audio292997_PlaylistManager.extra.SAVE_AFTER_EXPANDING, false);
				// A CANCEL already received stops before any resources are read and leaves
				// currentPlaylist untouched.
				if (cancelled) {
					playlistStatus = PlaylistStatus.CANCELLED_EXPANDING;
					setStatus(playlistStatus);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else if (sourcePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The source's description, category, author and image are copied onto
							// the expander before expand and build, so the built playlist carries
							// them.
							expander.description = sourcePlaylist.description;
							expander.category = sourcePlaylist.category;
							expander.author = sourcePlaylist.author;
							expander.image = sourcePlaylist.image;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel during expand wins over a built playlist and is reported with the
				// source id.
				if (expander != null && expander.isCancelled()) {
					playlistStatus = PlaylistStatus.CANCELLED_EXPANDING;
					setStatus(playlistStatus);
					broadcastError(null, sourcePlaylistId);
				} else if (playlist != null) {
					playlistStatus = PlaylistStatus.EXPANDED;
					setStatus(playlistStatus);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio292997_PlaylistManager.broadcast.PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces currentPlaylist, so a later SAVE or
						// EXPAND works on it.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(Audio292997_PlaylistManager.extra.PLAYLIST_ID, playlist.id);
						sendBroadcast(broadcastIntent);
					}
					// Saving runs after the PLAYLIST_EXPANDED broadcast, so receivers get it
					// before any PLAYLIST_SAVED or ERROR.
					if (autosave)
						savePlaylist(playlist, fileName);
				} else {
					// Reached when resources was null or build returned null.
					playlistStatus = PlaylistStatus.ERROR_EXPANDING;
					setStatus(playlistStatus);
					broadcastError(null, sourcePlaylistId);
				}
			} else {
				// No current playlist to expand, so the ERROR broadcast has no id extra.
				playlistStatus = PlaylistStatus.ERROR_EXPANDING;
				setStatus(playlistStatus);
				sourcePlaylistId = null;
				broadcastError(null, sourcePlaylistId);
			}
		} else if (Audio292997_PlaylistManager.action.SAVE.equals(action)) {
			playlistStatus = PlaylistStatus.SAVING;
			setStatus(playlistStatus);
			// Writes whatever currentPlaylist holds; savePlaylist sets SAVING again and handles a
			// null playlist or name.
			savePlaylist(currentPlaylist, intent.getStringExtra(Audio292997_PlaylistManager.extra.FILENAME));
        } else if (Audio292997_PlaylistManager.action.CANCEL.equals(action)) {
        	// cancelling is handled in onStartCommand
        }
	}

	@Override 
	public int onStartCommand(Intent sic, int flags, int startId) { 
	    // Runs on the main thread as each intent arrives, so a CANCEL reaches the loader or
	    // expander that onHandleIntent is still using; the CANCEL intent is then queued by super
	    // and does nothing in onHandleIntent.
	    if (sic != null) {
	    	String sa = sic.getAction();
	    	if (action.CANCEL.equals(sa)) {
		        cancelled = true;
			    if (null != loader)
				    loader.state = PlaylistLoader.LoaderState.CANCELLED;
				if (null != expander)
					expander.cancel();
				// stopSelf asks the system to stop the service, which leads to onDestroy.
				stopSelf();
	
	    	}
	    }
	    return super.onStartCommand(sic, flags, startId); 
	} 
	 
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while status is SAVING, so a write in progress is not
		// interrupted; a pending or running expander is always cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning())
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null)
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		super.onDestroy();
	}

	/**
	 * commit writes synchronously, so a getStatus call right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences p = getSharedPreferences("com.rendario.tyjfjy.Audio292997.PlaylistManager", Context.MODE_PRIVATE);
		if (p != null) {
			Editor e = p.edit();
			if (e != null) {
				e.putString("STATUS", status.name());
				e.commit();
			}
		}
	}

	/**
	 * Callers set the failure status first, so the STATUS extra carries the reason; file name and
	 * id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent i = new Intent();
		i.setAction(Audio292997_PlaylistManager.broadcast.ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(Audio292997_PlaylistManager.extra.STATUS, status.name());
		if (fileName != null)
			i.putExtra(Audio292997_PlaylistManager.extra.FILENAME, fileName);
		if (playlistId != null)
			i.putExtra(Audio292997_PlaylistManager.extra.PLAYLIST_ID, playlistId);
		sendBroadcast(i);
	}
	
	/**
	 * Actions this service accepts in onHandleIntent and onStartCommand.
	 */
	public static class action {
		/**
		* Action that indicates a playlist load request.
		*/
		public static final String LOAD = "com.rendario.tyjfjy.Audio292997.PlaylistManager.action.LOAD";
		/**
		* Action that indicates a cancel request.
		*/
		public static final String CANCEL = "com.rendario.tyjfjy.Audio292997.PlaylistManager.action.CANCEL";
		/**
		* Action that indicates a playlist expand request.
		*/
		public static final String EXPAND = "com.rendario.tyjfjy.Audio292997.PlaylistManager.action.EXPAND";
		/**
		* Action that indicates a playlist save request.
		*/
		public static final String SAVE = "com.rendario.tyjfjy.Audio292997.PlaylistManager.action.SAVE";
	}

	/**
	 * Extra keys; these use a prefix without Audio292997, unlike the action and broadcast strings.
	 */
	public static class extra {
		/**
		* Extra name for a file name.
		*/
		public static final String FILENAME = "com.rendario.tyjfjy.PlaylistManager.extra.FILENAME";
		/**
		* Extra name for a playlist id.
		*/
		public static final String PLAYLIST_ID = "com.rendario.tyjfjy.PlaylistManager.extra.PLAYLIST_ID";
		/**
		* Extra name for the resource id of the files array.
		*/
		public static final String FILES_RES_ID = "com.rendario.tyjfjy.PlaylistManager.extra.FILES_RES_ID";
		/**
		* Extra name for the resource id of the titles array.
		*/
		public static final String TITLES_RES_ID = "com.rendario.tyjfjy.PlaylistManager.extra.TITLES_RES_ID";
		/**
		* Extra name for the resource id of the descriptions array.
		*/
		public static final String DESCRIPTIONS_RES_ID = "com.rendario.tyjfjy.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		/**
		* Extra name for the resource id of the track types array.
		*/
		public static final String TRACK_TYPES_RES_ID = "com.rendario.tyjfjy.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		/**
		* Extra name for status.
		*/
		public static final String STATUS = "com.rendario.tyjfjy.PlaylistManager.extra.STATUS";
		/**
		* Extra name for a flag indicating the playlist be saved after being expanded.
		*/
		public static final String SAVE_AFTER_EXPANDING = "com.rendario.tyjfjy.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		/**
		* Extra name for the maximum age in milliseconds of a loaded playlist.
		*/
	    public static final String MAX_AGE_MILLISECS = "com.rendario.tyjfjy.PlaylistManager.extra.MAX_AGE_MILLISECS";
	}

	/**
	 * Actions of the broadcasts this service sends, each with CATEGORY_DEFAULT.
	 */
	public static class broadcast {
		/**
		* Action that indicates that a playlist loaded successfully.
		*/
		public static final String PLAYLIST_LOADED = "com.rendario.tyjfjy.Audio292997.PlaylistManager.broadcast.PLAYLIST_LOADED";
		/**
		* Action that indicates that a playlist was not loaded successfully.
		*/
		public static final String PLAYLIST_NOT_LOADED = "com.rendario.tyjfjy.Audio292997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		/**
		* Action that indicates that a playlist expanded successfully.
		*/
		public static final String PLAYLIST_EXPANDED = "com.rendario.tyjfjy.Audio292997.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		/**
		* Action that indicates that a playlist was saved successfully.
		*/
		public static final String PLAYLIST_SAVED = "com.rendario.tyjfjy.Audio292997.PlaylistManager.broadcast.PLAYLIST_SAVED";
		/**
		* Action that indicates a playlist error.
		*/
		public static final String ERROR = "com.rendario.tyjfjy.Audio292997.PlaylistManager.broadcast.ERROR";

	}

}
