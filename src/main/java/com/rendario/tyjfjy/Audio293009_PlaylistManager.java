/*
 * Runs playlist requests (load, expand, save, cancel) as a background service, handling them one
 * at a time on the IntentService worker thread. Each step records a PlaylistStatus both in a field
 * and in a private SharedPreferences file, so the static helpers such as readStatus and
 * isLoadingOrExpanding can report progress from any context. Results go out as broadcasts in the
 * default category that carry a file name, a playlist id or a status name. A successful load or
 * expand replaces the static current playlist, which later expand and save requests read, so a
 * load, an expand or setCurrentPlaylist must have set it first. A cancel intent is caught on the
 * main thread in onStartCommand, where it flags the loader and expander and stops the service, and
 * the worker checks those flags after each step.
 */
package com.rendario.tyjfjy;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio293009_PlaylistManager extends IntentService {
    
    /**
     * Name of the SharedPreferences file that holds the last status, opened with mode 0 (private
     * to the app) by both setStatus and readStatus.
     */
    private static final String PREFS_NAME = "com.rendario.tyjfjy.Audio293009.PlaylistManager";
    private static final String STATUS_PREFS_KEY = "STATUS";

    private static final String ACTION_LOAD = "com.rendario.tyjfjy.Audio293009.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.rendario.tyjfjy.Audio293009.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.rendario.tyjfjy.Audio293009.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.rendario.tyjfjy.Audio293009.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_SAVED = "com.rendario.tyjfjy.Audio293009.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.rendario.tyjfjy.Audio293009.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.rendario.tyjfjy.Audio293009.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.rendario.tyjfjy.Audio293009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.rendario.tyjfjy.Audio293009.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME = "com.rendario.tyjfjy.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.rendario.tyjfjy.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.rendario.tyjfjy.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.rendario.tyjfjy.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.rendario.tyjfjy.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.rendario.tyjfjy.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.rendario.tyjfjy.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.rendario.tyjfjy.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.rendario.tyjfjy.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    
    /**
     * These fields are written on the worker thread and read on the main thread in onStartCommand
     * and onDestroy, so they are volatile to keep each thread's writes visible to the other.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;
    
    /**
     * Shared by every instance of the service and read by other code through getCurrentPlaylist,
     * so it outlives the service that set it.
     */
    private static Playlist currentPlaylist;
    
    public Audio293009_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio293009_PlaylistManager");
        // Only the in-memory field is set here, because the persisted status keeps whatever the
        // last request stored until a new request calls setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Returns null when the file is missing, stale, cancelled, failed or unreadable; the status
     * says which. A cancelled open leaves the status at LOADING; a failed open sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the file is opened, so the age is measured from when
                // the load began and not from after a slow open.
                long now = System.currentTimeMillis();
                loader.open(this, fileName);
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                // The failure check comes first so a failed open is recorded as ERROR_LOADING,
                // while a cancelled open returns with the status left as LOADING.
                if (loader.isCancelled() || loader.hasFailed()) return playlist;
                // For example, with the default one-day limit of 86400000 ms, a playlist saved
                // 90000000 ms ago is STALE. A timestamp later than now gives a negative age,
                // which is also STALE.
                long age = now - loader.timestamp;
                // A non-positive maximum age accepts any saved playlist
                if (maxAgeMillis > 0 && (
                        age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // Reading happens only after the age check passes, so a stale file is never
                // parsed.
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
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
     * Falls back to UNKNOWN when nothing has been stored yet, and valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            if (prefs.contains(STATUS_PREFS_KEY)) {
                String statusStr =
                    prefs.getString(
                            STATUS_PREFS_KEY,
                            PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * A null playlist, a null file name or an empty file name skips the write and ends in
     * ERROR_SAVING with an error broadcast, just as a failed write does.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null
                && fileName != null
                && !"".equals(fileName)) {
            // SAVING is stored before the write starts, so onDestroy sees it and leaves this
            // loader running rather than cancelling a half-written file.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);
                // Returning here keeps a successful save from falling through to the error path
                // below.
                sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The field and the stored copy are updated together, and commit writes synchronously, so a
     * readStatus call made right after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(
                        STATUS_PREFS_KEY,
                        status.name());
                edit.commit();
            }
        }
    }
    
    /**
     * The broadcast carries the status field, so callers set the error status before calling this
     * method.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context)
                == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status
                == PlaylistStatus.LOADING
            || status
                == PlaylistStatus.EXPANDING;
    }

    /**
     * Reports true while expanding as well as while saving.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status
                == PlaylistStatus.SAVING
            || status
                == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so its write can finish, while a running or
        // pending expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state =
                        Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true for the whole time
                // the file is being read.
                setStatus(PlaylistStatus.LOADING);
                String fileName =
                    intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis =
                    intent.getLongExtra(
                            EXTRA_MAX_AGE_MILLISECS,
                            DEFAULT_MAX_AGE_MILLISECS);
                // A missing or empty name fails at once with ERROR_LOADING and never reaches the
                // loader.
                if (fileName == null
                        || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist =
                    loadPlaylist(fileName, maxAgeMillis);
                // Cancellation is checked after loading and overrides whatever status loadPlaylist
                // set (for example STALE) with CANCELLED_LOADING.
                if (cancelled
                        || loader != null
                            && loader.isCancelled()
                        || expander != null
                            && expander.isCancelled()
                        ) {
                    setStatus(
                        PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast is sent, so a
                        // receiver that calls getCurrentPlaylist gets the one that was just
                        // loaded.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(
                                EXTRA_FILENAME, fileName);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(
                            Intent.CATEGORY_DEFAULT);
                    // The status shows why nothing was loaded, such as NOT_FOUND, STALE or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(
                            EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(
                            EXTRA_FILENAME, fileName);
                    sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                // Expanding works on the current playlist, so with none set the request fails with
                // ERROR_EXPANDING and no id to report.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = playlist.id;
                // Each of the four array resource ids defaults to 0 when its extra is absent.
                int filesResId =
                    intent.getIntExtra(
                            EXTRA_FILES_RES_ID,
                            0);
                int titlesResId =
                    intent.getIntExtra(
                            EXTRA_TITLES_RES_ID,
                            0);
                int descriptionsResId =
                    intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                int trackTypesResId =
                    intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID,
                            0);
                String fileName =
                    intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty name turns saving off here; a null name with the save extra set
                // still makes save true, and savePlaylist then rejects it with ERROR_SAVING.
                boolean save = 
                    !"".equals(fileName)
                        && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                Playlist newPlaylist = null;
                // A cancel that arrives before the expander is built stops the request here,
                // before any resources are read.
                if (cancelled ) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        expander =
                            new Playlist.PlaylistExpander(
                                playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files =
                                res.getStringArray(filesResId);
                            String[] titles =
                                res.getStringArray(titlesResId);
                            String[] descriptions =
                                res.getStringArray(descriptionsResId);
                            String[] trackTypes =
                                res.getStringArray(trackTypesResId);
                            // Carries the original playlist's description, author, category and
                            // image over to the expanded one.
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            expander.image = playlist.image;
                            newPlaylist =
                                expander.expand(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes).build();
                        }
                    }
                }
                // The expander can be cancelled from the main thread while expand runs, and a
                // cancelled result is reported as CANCELLED_EXPANDING instead of being published.
                if (expander != null) {
                    if (expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }
                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one before the broadcast, so
                        // receivers and a following save both see it.
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(
                                EXTRA_PLAYLIST_ID,
                                newPlaylist.id);
                        sendBroadcast(broadcastIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so the stored status then moves
                    // on to SAVING and ends at SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(newPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With no current playlist, savePlaylist turns this into ERROR_SAVING and sends an
                // error broadcast with the file name.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String fileName =
                    intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }
    
    @Override
    public int onStartCommand(
            Intent intent, int flags, int startId) {
        // This runs on the main thread while the worker may still be busy with an earlier intent,
        // which is why a cancel is acted on here and not from the queue.
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state =
                    Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The cancel intent is still passed to the superclass below, which queues it for
            // onHandleIntent, where it does nothing.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
