/*
 * Runs playlist work on the service's worker thread, one queued intent at a time: it loads a
 * playlist from a file, builds an expanded copy of the current playlist from four string-array
 * resources, and saves the current playlist. Each request is chosen by the intent's action in
 * onHandleIntent, and each outcome is sent back as a broadcast. setStatus keeps the status in a
 * field and also in private shared preferences, so the static helpers can read it from any
 * context. A loaded or expanded playlist becomes the static current playlist, so expand and save
 * need an earlier load or a call to setCurrentPlaylist. ACTION_CANCEL is handled in onStartCommand
 * on the main thread, where it marks the running loader or expander as cancelled.
 */
package com.rendario.tyjfjy;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class provides methods for asynchronously loading,
 * saving and expanding playlists. By using the IntentService
 * class, it also gains several useful features for monitoring
 * requests and querying status.
 * 
 * To maintain some degree of synchronization between an instance
 * of this service and a client, a client should set the following
 * minimum set of filters.
 * 
 * <strong>Actions</strong>
 * <br>Client -> Service:
 * 	ACTION_LOAD
 *  ACTION_SAVE
 *  ACTION_EXPAND
 * 
 * <strong>Broadcasts</strong>
 * <br>Service -> Client:
 *  BROADCAST_PLAYLIST_LOADED
 *  BROADCAST_PLAYLIST_NOT_LOADED
 *  BROADCAST_PLAYLIST_EXPANDED
 *  BROADCAST_PLAYLIST_SAVED
 *  BROADCAST_ERROR
 */
public class Audio293019_PlaylistManager extends IntentService {
	/**
	 * Last status set by setStatus. broadcastError sends its name, so every error path sets the
	 * status before broadcasting.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Static, so it is shared by every instance and outlives a destroyed service within the same
	 * process.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set on the main thread by ACTION_CANCEL and read by the worker thread. Once set, it stays
	 * true for the life of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Loader for the current load or save. It is volatile so onStartCommand and onDestroy can mark
	 * it cancelled while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Returns null when the file is missing, the open fails, the load is cancelled or the file is
	 * too old; the status records which case applied. A maxAgeMillis of zero or less turns off the
	 * age check. Example: with maxAge 86,400,000 ms and a timestamp 90,000,000 ms old, diff
	 * exceeds maxAge, so the result is STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			long now;
			try {
				// The current time is taken before open, so time spent opening does not count
				// toward the file's age.
				now = System.currentTimeMillis();
				playlistFile.open(this, filename);
				// A failed open is reported as ERROR_LOADING; a cancel is left to the caller.
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					if (!playlistFile.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
					return p;
				}
				long diff = now - playlistFile.timestamp;
				if (maxAgeMillis > 0) {
					// A negative diff means the file's timestamp is later than now, and that case
					// is also treated as stale.
					if (diff < 0 || diff > maxAgeMillis) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				// The playlist is read only after its age passes, and FRESH is set only after the
				// read succeeds.
				p = playlistFile.read(this);
				setStatus(PlaylistStatus.FRESH);
				return p;
			}
			catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
				return p;
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return p;
			}
		}
		return p;
	}
	/**
	 * Writes p to filename through a new loader. Success sets SAVED and broadcasts the filename. A
	 * null playlist, a null or empty filename, or a write error sets ERROR_SAVING and sends an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistLoader(p);
		if (playlistFile == null) return;
		try {
			playlistFile.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(
					BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(
					EXTRA_FILENAME, filename);		
			sendBroadcast(broadcastIntent); 
			return;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		// This line is reached only when write threw an exception.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * The receiver tells the kinds of failure apart by EXTRA_STATUS. The filename and playlist id
	 * are added only when they are non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		sendBroadcast(errorIntent);
	}
	/**
	 * commit writes the preference synchronously, so a following getStatus from another component
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(
				SHARED_PREFERENCES,
				MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor ed = settings.edit();
			if (ed != null) {
				ed.putString(PREF_STATUS, status.name());
				ed.commit();
			}
		}
	}


	
	
	
	
	public static final String ACTION_LOAD = 
			"com.rendario.tyjfjy.Audio293019.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = 
			"com.rendario.tyjfjy.Audio293019.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = 
			"com.rendario.tyjfjy.Audio293019.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL =
			"com.rendario.tyjfjy.Audio293019.PlaylistManager.action.CANCEL";
	
	/* broadcasts */
	public static final String BROADCAST_PLAYLIST_LOADED = 
			"com.rendario.tyjfjy.Audio293019.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.rendario.tyjfjy.Audio293019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = 
			"com.rendario.tyjfjy.Audio293019.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.rendario.tyjfjy.Audio293019.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = 
			"com.rendario.tyjfjy.Audio293019.PlaylistManager.broadcast.ERROR";
	
	/* extras */
	public static final String EXTRA_FILENAME =
			"com.rendario.tyjfjy.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.rendario.tyjfjy.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.rendario.tyjfjy.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS =
			"com.rendario.tyjfjy.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = 
			"com.rendario.tyjfjy.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String EXTRA_FILES_RES_ID = 
			"com.rendario.tyjfjy.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.rendario.tyjfjy.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.rendario.tyjfjy.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.rendario.tyjfjy.PlaylistManager.extra.TRACK_TYPES_RES_ID"; 
	
	private static String SHARED_PREFERENCES = "com.rendario.tyjfjy.Audio293019.PlaylistManager";
	private static String PREF_STATUS = "STATUS";
	
	
	
	public Audio293019_PlaylistManager() {
		super("Audio293019_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Returns UNKNOWN when the key has never been written. Otherwise it turns the enum name stored
	 * by setStatus back into a constant with valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = 
				context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(PREF_STATUS))
				status = PlaylistStatus.valueOf(
						sharedPreferences.getString(
								PREF_STATUS, 
								PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	/**
	 * EXPANDING counts as both loading and saving, because an expand with
	 * EXTRA_SAVE_AFTER_EXPANDING goes on to save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING);
	}
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING);
	}
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * The loader is cancelled only when the status is not SAVING, so a write already under way can
	 * finish. A running or pending expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (this.status != PlaylistStatus.SAVING) {
			/* a save in progress is not aborted */
			if (playlistFile != null) {
				if (playlistFile.isRunning() || playlistFile.isPending())
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while an
	 * earlier intent is still being handled. The cancel intent is still passed on and queued, but
	 * onHandleIntent matches no branch for it.
	 */
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			String filename;
			long maxAge;
			Playlist p;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the maximum age defaults to one day.
				maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				p = null;
				if (filename != null && !"".equals(filename)) {
					p = loadPlaylist(filename, maxAge);
					// The cancel check comes before the null check, so a cancelled load is
					// reported as CANCELLED_LOADING through an error broadcast and not as
					// NOT_LOADED.
					if (this.cancelled 
							|| (playlistFile != null && playlistFile.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (p != null) {
	    		        if (p != null) {
	    		            Intent setupNotificationIntent = new Intent();
	    		            setupNotificationIntent.setAction(
	    		            		BROADCAST_PLAYLIST_LOADED);
	    		        	setupNotificationIntent.addCategory(
	    		        			Intent.CATEGORY_DEFAULT);
	    		        	// The loaded playlist becomes current, so later expand and save
	    		        	// requests work on it.
	    		        	currentPlaylist = p;
	    		            setupNotificationIntent
	    		            	.putExtra(EXTRA_FILENAME, filename);
	    		            sendBroadcast(setupNotificationIntent);
	    		        }
						return; // normal load OK
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// if we're here, the load wasn't OK
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			notLoadedIntent.putExtra(
    					EXTRA_STATUS, status.name());
    			notLoadedIntent.putExtra(
    					EXTRA_FILENAME, filename);
    			sendBroadcast(notLoadedIntent);
				return;
			}
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				p = null;
				Playlist p0 = getCurrentPlaylist(); // original
				if (p0 == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String originId = p0.id;
				// A missing resource-id extra defaults to 0.
				int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(
						EXTRA_FILENAME);
				boolean save = false;
				// An empty filename turns off saving. A null filename passes this test, so the
				// save flag is read and savePlaylist then ends with ERROR_SAVING.
				if ("".equals(filename) == false) {
					save = intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				
				/* actual expanded product */
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p0.id);
					return;
				}
				else if (p0 != null) { 
					Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new Playlist.PlaylistExpander(p0.id, p0.title);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The expanded playlist keeps the original's image, description, author
							// and category.
							playlistExpander.image = p0.image;
							playlistExpander.description = p0.description;
							playlistExpander.author = p0.author;
							playlistExpander.category = p0.category;
							p = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel during expansion is checked only after expand and build return.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originId);
					return;
				}
				if (p != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The expanded playlist replaces the current one, and the broadcast carries
					// the new playlist's id.
					currentPlaylist = p;
					
					if (p != null) {
						
						Intent p2IntentPlaylist = new Intent();
	    		        p2IntentPlaylist.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    		        p2IntentPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
	    		        p2IntentPlaylist.putExtra(
	    		        		EXTRA_PLAYLIST_ID,
	    		        		p.id);
	    		        sendBroadcast(p2IntentPlaylist);
					}
					// Saving moves the status on to SAVING and then to SAVED or ERROR_SAVING, so a
					// saved expansion does not end in EXPANDED.
					if (save) { // request to save expanded playlist...
						savePlaylist(p, filename);
					}
	    		}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originId);
				}
			    return;
			}
			// Saves whatever playlist is current. If none has been loaded or set, savePlaylist
			// reports ERROR_SAVING.
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				p = getCurrentPlaylist(); // original
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, filename);
				return;
			}
						
		}
	}

}
