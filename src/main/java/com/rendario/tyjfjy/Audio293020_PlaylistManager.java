/*
 * An IntentService that loads, expands and saves one playlist held in a static field, working
 * through requests on its worker thread and reporting each outcome by broadcast. onStartCommand
 * sees every intent on the main thread first: a cancel request sets a flag and cancels the active
 * loader or expander, and then every intent is queued for onHandleIntent, which dispatches by
 * action. Each step records its progress through setStatus, which keeps it in a field and in
 * SharedPreferences, so other components can poll it through the static readers. Expanding needs a
 * current playlist, set by an earlier load or by setCurrentPlaylist, or it fails with
 * ERROR_EXPANDING.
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
 * An {@link IntentService} subclass that loads, expands and saves the playlist
 * on a separate handler thread.
 */
public class Audio293020_PlaylistManager extends IntentService {
	/**
	 * Name of the preferences file where setStatus writes the status under the key "STATUS" and
	 * readStatus reads it back.
	 */
	public final static String PREFEFENCES_NAME = 
		"com.rendario.tyjfjy.Audio293020.PlaylistManager";

    public final static String ACTION_LOAD =
        "com.rendario.tyjfjy.Audio293020.PlaylistManager.action.LOAD";
    public final static String ACTION_SAVE =
        "com.rendario.tyjfjy.Audio293020.PlaylistManager.action.SAVE";
    public final static String ACTION_EXPAND =
        "com.rendario.tyjfjy.Audio293020.PlaylistManager.action.EXPAND";
    public final static String ACTION_CANCEL =
        "com.rendario.tyjfjy.Audio293020.PlaylistManager.action.CANCEL";

    public final static String BROADCAST_PLAYLIST_LOADED =
    		"com.rendario.tyjfjy.Audio293020.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED =
    		"com.rendario.tyjfjy.Audio293020.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED =
    		"com.rendario.tyjfjy.Audio293020.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED =
    		"com.rendario.tyjfjy.Audio293020.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public final static String BROADCAST_ERROR =
    		"com.rendario.tyjfjy.Audio293020.PlaylistManager.broadcast.ERROR";

    public final static String EXTRA_FILENAME =
        "com.rendario.tyjfjy.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long in the load branch; an absent extra means one day, and 0 or less turns the
     * age check off.
     */
    public final static String EXTRA_MAX_AGE_MILLISECS = 
    	"com.rendario.tyjfjy.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * These four extras name string array resources, read with a default of 0 when absent; the
     * arrays are passed to the expander in this order: files, titles, descriptions, track types.
     */
    public final static String EXTRA_FILES_RES_ID = 
        "com.rendario.tyjfjy.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = 
        "com.rendario.tyjfjy.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = 
        "com.rendario.tyjfjy.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID =
        "com.rendario.tyjfjy.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = 
        "com.rendario.tyjfjy.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public final static String EXTRA_STATUS = 
        "com.rendario.tyjfjy.PlaylistManager.extra.STATUS";
    public final static String EXTRA_PLAYLIST_ID =
            "com.rendario.tyjfjy.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Static, so it outlives a single service instance within the process; the load and expand
     * branches replace it only on success, and the save branch writes whatever it holds.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * objects while the worker thread creates and uses them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
     * it to report which outcome occurred.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request in onStartCommand, and checked by the load and expand branches.
     */
    private volatile boolean cancelled = false;


    /**
     * Creates the service; the worker thread is named after this class.
     */
    public Audio293020_PlaylistManager() {
        super("Audio293020_PlaylistManager");
    }


    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    /**
     * Returns UNKNOWN when the key is missing; otherwise it maps the stored name back to the enum,
     * which works because setStatus stores status.name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;

    	SharedPreferences settings = 
    			context.getSharedPreferences(PREFEFENCES_NAME, Context.MODE_PRIVATE);
    	if (settings != null && settings.contains("STATUS")) {
    		String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    		status = PlaylistStatus.valueOf(statusName);
    	}
    	return status;
    }

    /**
     * Counts EXPANDING as loading as well as LOADING.
     */
    static boolean isLoading(ContextWrapper context) {
		boolean loading = false;

			PlaylistStatus status = readStatus(context);
			if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
				loading = true;
			}
		return loading;
    }

    static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Counts EXPANDING as saving too, since an expand request with SAVE_AFTER_EXPANDING can end in
     * a save.
     */
    static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The field is updated before the write, and commit() writes synchronously, so a reader
     * polling the preferences sees the new status once this returns.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;

    	SharedPreferences settings = 
    			getSharedPreferences(PREFEFENCES_NAME, Context.MODE_PRIVATE);
    	if (settings != null) {
    		SharedPreferences.Editor editor = settings.edit();
    		if (editor != null) {
    			editor.putString("STATUS", status.name());
    			editor.commit();
    		}
    	}
    }

    /**
     * Returns null unless the file loads without error, is non-empty and is young enough. Sets
     * FRESH, STALE, NOT_FOUND or ERROR_LOADING. A cancelled or failed load leaves the status
     * unchanged.
     */
    private Playlist loadCachedPlaylist(String filename, long maxAge) {
    	Playlist newPlaylist = null;

    		playlistLoader = new Playlist.PlaylistLoader();
    		if (playlistLoader != null) {
		    	try {
		    		// Taken before open(), so the time spent reading does not add to the age.
		    		long now = System.currentTimeMillis();
		    		playlistLoader.open(this, filename);
		    		if (!playlistLoader.hasFailed() && !playlistLoader.isCancelled()) {
		        		long timestamp = playlistLoader.timestamp;
		        		long age = now - timestamp;
		    			// A maxAge of 0 or less turns off the age check, and a negative age
		    			// (timestamp in the future) counts as stale. Example: maxAge 86400000 with
		    			// timestamp two hours ago gives an age of 7200000, so the playlist is FRESH.
		    			if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
		    				// The file contents are read only after the age check passes, so a
		    				// stale file is never parsed.
		    				newPlaylist = playlistLoader.read(this);
		    				setStatus(PlaylistStatus.FRESH);
		    			} else {
		    				setStatus(PlaylistStatus.STALE);
		    			}
		    		}
		    	} catch (FileNotFoundException e) {
		    		// If the file does not exist, leave the playlist empty and set the
		    		// appropriate status.
		    		setStatus(PlaylistStatus.NOT_FOUND);
		    	} catch (IOException e) {
		    		e.printStackTrace();
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    	}
    		}

    	return newPlaylist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING; a
     * successful write broadcasts PLAYLIST_SAVED and returns early, and an IOException falls
     * through to the error report.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && 
    		filename != null && !"".equals(filename)) {
	    	setStatus(PlaylistStatus.SAVING);

	    	// Replacing the loader field lets onDestroy see the writer; it leaves the loader alone
	    	// while the status is SAVING.
	    	playlistLoader = new Playlist.PlaylistLoader(playlist);
	    	if (playlistLoader == null) {
	    		return;
	    	}
	    	try {
	    		playlistLoader.write(this, filename);
	    		setStatus(PlaylistStatus.SAVED);

	    		Intent intent = new Intent();
	    		intent.setAction(BROADCAST_PLAYLIST_SAVED);
	    		intent.addCategory(Intent.CATEGORY_DEFAULT);
	    		intent.putExtra(EXTRA_FILENAME, filename);
	    		sendBroadcast(intent);
	    		return;
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
    	}
    	// Reached both on invalid input and after a failed write.
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }

    /**
     * Receivers tell failures apart by the EXTRA_STATUS value; the filename and playlist id extras
     * are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent statusIntent = new Intent();
		statusIntent.setAction(BROADCAST_ERROR);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			statusIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(statusIntent);
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    }

	@Override
	public void onDestroy() {
		// The loader is not marked cancelled while a save is in progress, while a running or
		// pending expander is always cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isRunning() || playlistLoader.isPending()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent == null) {
    		return;
    	}

    	final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
        	// LOADING is recorded before the filename is checked, so pollers see it for the whole
        	// request.
        	setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					86400000L);

			// A missing or empty filename fails at once with ERROR_LOADING, before any file
			// access.
			if (filename == null || "".equals(filename)) {
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    		broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadCachedPlaylist(filename, maxAge);
			// A cancel request or a cancelled loader wins over a loaded playlist, and both
			// are reported as CANCELLED_LOADING.
			if (cancelled || 
				(playlistLoader != null && playlistLoader.isCancelled()) || 
				(playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
	    		broadcastError(filename, null);
				return;
			} else if (playlist != null) {
				Intent playlistLoadedIntent = new Intent();
				playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The shared playlist is replaced only when a playlist was actually read.
				currentPlaylist = playlist;
				playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(playlistLoadedIntent);
			} else {
				Intent playlistNotLoadedIntent = new Intent();
				playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Here the status is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING after a
				// cancelled load.
				playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(playlistNotLoadedIntent);
			}
        } else if (ACTION_SAVE.equals(action)) {
        	setStatus(PlaylistStatus.SAVING);

        	// Saves whatever playlist is current; if none has been loaded or expanded,
        	// savePlaylist reports ERROR_SAVING.
        	savePlaylist(this.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_EXPAND.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);

        	Playlist sourcePlaylist = currentPlaylist;
        	Playlist savedPlaylist = null;
        	String playlistId = null;
			// Without a source playlist nothing can be expanded, so the error broadcast carries no
			// playlist id.
			if (sourcePlaylist != null) {
				playlistId = sourcePlaylist.id;
			} else {
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null, playlistId);
				return;
			}
        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	boolean saveAfterExpanding = false;
        	// A null filename passes this check, since "".equals(null) is false; with the flag
        	// set, the later save then fails with ERROR_SAVING.
        	if (!"".equals(filename) && 
        		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
        		saveAfterExpanding = true;
        	}

        	Playlist expandedPlaylist = null;
        	if (cancelled) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		broadcastError(null, sourcePlaylist.id);
				return;
        	} else if (sourcePlaylist != null) {
	   			Resources resources = getResources();
	   			if (resources != null) {
	   				playlistExpander = 
	   						new Playlist.PlaylistExpander( 
	   								sourcePlaylist.id, sourcePlaylist.title);
	   				if (playlistExpander != null) {
	   					String[] files = resources.getStringArray(filesResId);
	   					String[] titles = resources.getStringArray(titlesResId);
	   					String[] descriptions = resources.getStringArray(descriptionsResId);
	   					String[] trackTypes = resources.getStringArray(trackTypesResId);
		   				// Copies the author, category, description and image so the expanded
		   				// playlist keeps the source's metadata.
		   				playlistExpander.author = sourcePlaylist.author;
		   				playlistExpander.category = sourcePlaylist.category;
		   				playlistExpander.description = sourcePlaylist.description;
		   				playlistExpander.image = sourcePlaylist.image;
		   				expandedPlaylist =
		   					playlistExpander
			   					.expand(files, titles, descriptions, trackTypes)
		   						.build();
	   				}
	   			}
        	}
        	// A cancel that arrives during expand() takes priority over any result it returned.
        	if (playlistExpander != null && playlistExpander.isCancelled()) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		broadcastError(null, playlistId);
				return;
        	} else if (expandedPlaylist != null) {
	   			setStatus(PlaylistStatus.EXPANDED);
	        	savedPlaylist = expandedPlaylist;

				if (savedPlaylist != null) {
					Intent playlistExpandedIntent = new Intent();
					playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist, which keeps the source id, becomes the current
					// playlist before the broadcast, so receivers can read it through
					// getCurrentPlaylist.
					currentPlaylist = savedPlaylist;
					playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, savedPlaylist.id);
					sendBroadcast(playlistExpandedIntent);
				}
        	} else {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null, playlistId);
				return;
        	}
			// The save runs only after EXPANDED has been broadcast, and moves the status on to
			// SAVING and then SAVED or ERROR_SAVING.
			if (saveAfterExpanding) {
				savePlaylist(savedPlaylist, filename);
			}
        } else if (ACTION_CANCEL.equals(action)) {
        	// Cancellation is handled in onStartCommand.
        }
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
        	final String action = intent.getAction();
        	// This runs on the main thread before the intent is queued, so a cancel takes effect
        	// while the worker thread is still busy with an earlier request.
        	if (ACTION_CANCEL.equals(action)) {
        		cancelled = true;
        		if (playlistLoader != null) {
        			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
        		if (playlistExpander != null) {
        			playlistExpander.cancel();
        		}
        		stopSelf();
        	}
        }
		
		// Every intent, including a cancel request, is queued here for onHandleIntent on the
		// worker thread.
		return super.onStartCommand(intent, flags, startId);
	}
}
