/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the action string of each incoming intent. A load reads a file through
 * Playlist.PlaylistLoader, rejects it when older than a maximum age, and stores it as the static
 * current playlist. An expand builds a new playlist from four resource string arrays through
 * Playlist.PlaylistExpander, replaces the current one, and can chain into a save. Each step
 * records a PlaylistStatus in a volatile field and in shared preferences, where the static helpers
 * read it, and reports outcomes by broadcast. Cancel intents are seen in onStartCommand on the
 * main thread, so they can flag a loader or expander the worker thread is still using.
 */
package com.rendario.tyjfjy;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists. Its status is
 * kept in shared preferences and reported to the activities by broadcasts.
 */
public class Audio293029_PlaylistManager extends IntentService {

    /**
     * Name of the private preferences file holding the status; getStatus and setStatus must both
     * use it or readers would only ever see UNKNOWN.
     */
    private static final String SHARED_PREFERENCES_KEY =
            "com.rendario.tyjfjy.Audio293029.PlaylistManager";
    /**
     * Key under which the status enum's name() is stored; getStatus turns it back into the enum
     * with valueOf.
     */
    private static final String SHARED_PREFS_STATUS = "STATUS";

    /**
     * Action strings that onHandleIntent and onStartCommand compare against with equals.
     */
    private static final String PLAYLIST_FILE_LOAD_ACTION =
            "com.rendario.tyjfjy.Audio293029.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_EXPAND_ACTION =
            "com.rendario.tyjfjy.Audio293029.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_SAVE_ACTION =
            "com.rendario.tyjfjy.Audio293029.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_CANCEL_ACTION =
            "com.rendario.tyjfjy.Audio293029.PlaylistManager.action.CANCEL";

    /**
     * Outcome broadcasts; every one is sent with CATEGORY_DEFAULT, so receivers filtering on that
     * category get them.
     */
    private static final String PLAYLIST_LOADED_INTENT_NAME =
            "com.rendario.tyjfjy.Audio293029.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_INTENT_NAME =
            "com.rendario.tyjfjy.Audio293029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_INTENT_NAME =
            "com.rendario.tyjfjy.Audio293029.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_INTENT_NAME =
            "com.rendario.tyjfjy.Audio293029.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR_INTENT_NAME =
            "com.rendario.tyjfjy.Audio293029.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the action strings, so senders have to use these
     * constants rather than building the names themselves.
     */
    private static final String EXTRA_PLAYLIST_FILENAME =
            "com.rendario.tyjfjy.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_MGR_STATUS =
            "com.rendario.tyjfjy.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.rendario.tyjfjy.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Long extra for the load's maximum file age; when it is absent the load handler uses one day,
     * and 0 or less turns the age check off.
     */
    private static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS =
            "com.rendario.tyjfjy.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_FILES_RESOURCE_ID =
            "com.rendario.tyjfjy.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PLAYLIST_TITLES_RESOURCE_ID =
            "com.rendario.tyjfjy.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_PLAYLIST_DESCRIPTIONS_RESOURCE_ID =
            "com.rendario.tyjfjy.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PLAYLIST_TYPES_RESOURCE_ID =
            "com.rendario.tyjfjy.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Boolean extra that the expand handler reads only when the intent's filename is not the empty
     * string.
     */
    private static final String EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING =
            "com.rendario.tyjfjy.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Static, so it outlives each service instance: a load or expand sets it, and a later expand
     * or save intent reads it.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Volatile because setStatus writes it on the worker thread while onDestroy reads it on the
     * main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set on the main thread by onStartCommand when a cancel arrives and never reset in this
     * class, so every later load or expand handled by this instance is treated as cancelled.
     */
    private volatile boolean cancelRequested;
    /**
     * Hold the loader and expander of the latest operation so a cancel or onDestroy on the main
     * thread can mark them cancelled while the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    public Audio293029_PlaylistManager() {
        super("Audio293029_PlaylistManager");
    }

    static final Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static final void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Returns null when the open is cancelled or fails, or the file is stale, missing or
     * unreadable; each case but a cancelled open sets its own status. A maxStaleMillisecs of 0 or less
     * turns the age check off.
     */
    private final Playlist loadPlaylist(final String filename, long maxStaleMillisecs) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) try {
            // The clock is read before opening the file, so the age is measured from when this
            // request started.
            final long currentTime = System.currentTimeMillis();
            playlistLoader.open(this, filename);
            // A cancelled open returns without setting any status; the caller's cancel check then
            // reports CANCELLED_LOADING.
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return result; // null = not loaded
            }
            // if the file is older than the max age, don't load the playlist:
            final long lastModifiedTime = playlistLoader.timestamp;
            // Example: with the one-day default of 86,400,000 ms, a file modified 25 hours earlier
            // gives diff 90,000,000 and is STALE; a timestamp ahead of the clock gives a negative
            // diff and is STALE too.
            final long diff = currentTime - lastModifiedTime;
            if (maxStaleMillisecs > 0) {
                if (diff < 0 || diff > maxStaleMillisecs) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }
            // if we're here, the last modified time is valid and within the
            // max range we are willing to service:
            result = playlistLoader.read(this);
            setStatus(PlaylistStatus.FRESH);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // null if loading failed
        return result; 
    }

    /**
     * Writes the playlist through a loader that wraps it, then broadcasts PLAYLIST_SAVED with the
     * filename; a null playlist, a null filename or an empty filename skips the write and takes
     * the ERROR_SAVING path.
     */
    private void savePlaylist(final Playlist playlist,
            String filename) {
    	boolean savedOK = false;
        if (playlist == null || filename == null || "".equals(filename)) {
            // Do nothing -- status will be reported as ERROR_SAVING by default.
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistLoader makes a later cancel act on this writer; onDestroy leaves
            // it alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) try {
                playlistLoader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                savedOK = true;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                savedOK = false;
            }
        }
        if (savedOK) {
            // success; broadcast saved event...
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(
                    Audio293029_PlaylistManager.PLAYLIST_SAVED_INTENT_NAME);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(
                    Audio293029_PlaylistManager.EXTRA_PLAYLIST_FILENAME, 
                    filename);
            sendBroadcast(broadcastIntent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The error broadcast carries ERROR_SAVING because the status was set just before it.
            broadcastError(filename, null);
        }
    }
    
    /**
     * Reads the stored status instead of the field, so any component with a context can check it;
     * returns UNKNOWN when nothing has been stored yet.
     */
    static final PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(
                Audio293029_PlaylistManager.SHARED_PREFERENCES_KEY, 
                Application.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(Audio293029_PlaylistManager.SHARED_PREFS_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(
                        Audio293029_PlaylistManager.SHARED_PREFS_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }
    
    /**
     * commit writes synchronously on the calling thread, so the new status is stored before any
     * broadcast that follows, and a receiver calling getStatus sees it.
     */
    private final void setStatus(final PlaylistStatus s) {
        status = s;
        final SharedPreferences prefs = getSharedPreferences(
                Audio293029_PlaylistManager.SHARED_PREFERENCES_KEY, 
                Application.MODE_PRIVATE);
        SharedPreferences.Editor editor = null;
        boolean changed = false;
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                        Audio293029_PlaylistManager.SHARED_PREFS_STATUS, s.name());
                changed = true;
            }
        }
        if (changed) {
            editor.commit();
        }
    }
    
    /**
     * The status extra is the value set just before by the caller; filename and id extras are
     * added only when they are not null.
     */
    private final void broadcastError(String playlistFilename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio293029_PlaylistManager.PLAYLIST_ERROR_INTENT_NAME);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio293029_PlaylistManager.EXTRA_PLAYLIST_MGR_STATUS, 
                status.name());
        if (playlistFilename != null) {
            broadcastIntent.putExtra(Audio293029_PlaylistManager.EXTRA_PLAYLIST_FILENAME, 
                    playlistFilename);            
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Audio293029_PlaylistManager.EXTRA_PLAYLIST_ID,
                    playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
    
    /**
     * These read shared preferences, not the field, so they work from activities that have no
     * reference to the service.
     */
    static final boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    static final boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (   status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static final boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (   status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    /**
     * Leaves a loader alone while the status is SAVING so a write in progress is not marked
     * cancelled; a pending or running expander is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        // cancel any loading or expanding still in progress
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Intents arrive here one at a time in the order they were started, so a load queued before an
     * expand finishes first and sets the playlist the expand works on.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio293029_PlaylistManager.PLAYLIST_FILE_LOAD_ACTION.equals(action)) {
                // --- load action: ---
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        Audio293029_PlaylistManager.EXTRA_PLAYLIST_FILENAME);
                // One day is 86,400,000 ms; the product is computed as int and still fits below
                // Integer.MAX_VALUE.
                final long millisecsPerDay = 1000 * 60 * 60 * 24;
                final long maxAgeInMilliseconds = intent.getLongExtra(
                        Audio293029_PlaylistManager.EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 
                        millisecsPerDay);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
                    // A cancel can arrive from onStartCommand while loadPlaylist runs; if any
                    // cancel flag is set, the loaded playlist is dropped and never becomes
                    // current.
                    if (!cancelRequested
                            && (playlistLoader == null
                                    || !playlistLoader.isCancelled())
                            && (playlistExpander == null
                                    || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                        Audio293029_PlaylistManager.PLAYLIST_LOADED_INTENT_NAME);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is made current before the broadcast goes out, so
                                // receivers calling getCurrentPlaylist see the new one.
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(
                                        Audio293029_PlaylistManager.EXTRA_PLAYLIST_FILENAME, 
                                        filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    Audio293029_PlaylistManager.PLAYLIST_NOT_LOADED_INTENT_NAME);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells why nothing loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(
                                    Audio293029_PlaylistManager.EXTRA_PLAYLIST_MGR_STATUS, 
                                    status.name());
                            broadcastIntent.putExtra(
                                    Audio293029_PlaylistManager.EXTRA_PLAYLIST_FILENAME, 
                                    filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename reports ERROR_LOADING without touching any file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (Audio293029_PlaylistManager.PLAYLIST_EXPAND_ACTION.equals(action)) {
                // --- expand action: ---
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist left by an earlier load or expand; when there is
                // none, it ends with ERROR_EXPANDING and an error broadcast that carries neither
                // filename nor id.
                final Playlist playlist = getCurrentPlaylist();
                // for broadcasting info:
                String currentPlaylistId = null; 
                boolean savePlaylistAfterExpanding = false;
                // The caller must supply all four resource ids, since 0, the default when an extra
                // is missing, names no resource for getStringArray.
                int playlistFilesResId = 0;
                int playlistTitlesResId = 0;
                int playlistTypesResId = 0;
                int playlistDescriptionsResId = 0;
                String filename = "";
                Playlist result = null;
                if (playlist != null) {
                    currentPlaylistId = playlist.id;
                    playlistFilesResId = intent.getIntExtra(
                            Audio293029_PlaylistManager.EXTRA_PLAYLIST_FILES_RESOURCE_ID, 0);
                    playlistTitlesResId = intent.getIntExtra(
                            Audio293029_PlaylistManager.EXTRA_PLAYLIST_TITLES_RESOURCE_ID, 0);
                    playlistDescriptionsResId = intent.getIntExtra(
                            Audio293029_PlaylistManager.EXTRA_PLAYLIST_DESCRIPTIONS_RESOURCE_ID, 0);
                    playlistTypesResId = intent.getIntExtra(
                            Audio293029_PlaylistManager.EXTRA_PLAYLIST_TYPES_RESOURCE_ID, 0);
                    filename = intent.getStringExtra(
                            Audio293029_PlaylistManager.EXTRA_PLAYLIST_FILENAME);
                    // save afterwards only if asked to and the filename isn't empty
                    if (!"".equals(filename)) {
                        savePlaylistAfterExpanding = intent.getBooleanExtra(
                                Audio293029_PlaylistManager.EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING, 
                                false);                            
                    }
                    // A cancel that arrived before this point stops the expand before any
                    // resources are read.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander gets the current playlist's id and title, and the
                            // remaining metadata is copied across so the built playlist keeps it;
                            // the arrays go in the order files, titles, descriptions, types.
                            playlistExpander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                final String[] playlistFiles = resources.getStringArray(
                                        playlistFilesResId);
                                final String[] playlistTitles = resources.getStringArray(
                                        playlistTitlesResId);
                                final String[] playlistDescriptions = resources.getStringArray(
                                        playlistDescriptionsResId);
                                final String[] playlistTypes = resources.getStringArray(
                                        playlistTypesResId);
                                playlistExpander.description = playlist.description;
                                playlistExpander.category = playlist.category;
                                playlistExpander.author = playlist.author;
                                playlistExpander.image = playlist.image;
                                result = playlistExpander.expand(playlistFiles, playlistTitles,
                                        playlistDescriptions, playlistTypes).build();
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Cancellation is checked before the null result, so a cancelled expansion reports
                // CANCELLED_EXPANDING even when expand still built a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                } else if (result == null) { // expansion didn't complete...
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                } else { // expansion finished
                    setStatus(PlaylistStatus.EXPANDED);
                    if (result != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                Audio293029_PlaylistManager.PLAYLIST_EXPANDED_INTENT_NAME);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one before the broadcast; a
                        // chained save then moves the status from EXPANDED to SAVING and on to
                        // SAVED or ERROR_SAVING.
                        setCurrentPlaylist(result);
                        broadcastIntent.putExtra(
                                Audio293029_PlaylistManager.EXTRA_PLAYLIST_ID,
                                result.id);
                        sendBroadcast(broadcastIntent);
                    }
                    if (savePlaylistAfterExpanding) {
                        savePlaylist(result, filename);
                    }
                }
            } else if (Audio293029_PlaylistManager.PLAYLIST_SAVE_ACTION.equals(action)) {
                // --- save action: ---
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(
                        Audio293029_PlaylistManager.EXTRA_PLAYLIST_FILENAME);
                // Saves whatever playlist is current; when none has been loaded, savePlaylist ends
                // with ERROR_SAVING and an error broadcast.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (Audio293029_PlaylistManager.PLAYLIST_CANCEL_ACTION.equals(action)) {
                // --- cancel action: ---
                // handled in onStartCommand()
            }
        }
    }
    
    /**
     * Runs on the main thread for every start intent before the base class queues it, so a cancel
     * takes effect at once even while the worker thread is busy; the cancel intent is still queued
     * and does nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio293029_PlaylistManager.PLAYLIST_CANCEL_ACTION.equals(action)) {
                cancelRequested = true;
                if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
                if (playlistExpander != null) playlistExpander.cancel();
                // Asks the system to stop the service; its onDestroy then cancels any expander
                // still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
}
