/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome by broadcast. onHandleIntent dispatches on the action, and
 * loadPlaylist, savePlaylist or a PlaylistExpander builds or stores a Playlist. setStatus records
 * each stage both in a field and in private SharedPreferences, so the static query methods can
 * read it from any context. The static currentPlaylist carries a loaded or expanded playlist into
 * later EXPAND and SAVE requests. A CANCEL intent is handled in onStartCommand on the main thread,
 * which flags the loader and expander the worker is using.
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

public class Audio293023_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by static callers. It is replaced only after a successful load
     * or expand, and it is the input to EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; each holds the most recent loader or expander.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelRequested;
    /**
     * In-memory copy of the last stage passed to setStatus; broadcastError sends this value, so
     * the status is set before each error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio293023_PlaylistManager() {
        super("Audio293023_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return Audio293023_PlaylistManager.currentPlaylist;
    }

    /**
     * Opens the file, checks its age against maxAgeMsec and reads it only when fresh; returns null
     * when stale, missing, unreadable, cancelled or failed. A cancelled or failed loader with no
     * exception sets no status here, so the LOADING status from onHandleIntent remains.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMsec) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            boolean error = false;
            PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
            try {
                // now is taken before open, so the time spent opening does not count toward the
                // age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // With the default max of 86400000 ms, a timestamp 3600000 ms before now is
                    // FRESH and one 90000000 ms before now is STALE; a timestamp after now gives a
                    // negative age, which is STALE unless maxAgeMsec is non-positive.
                    long age = now - loader.timestamp;

                    // A non-positive max age accepts a playlist of any age
                    if (maxAgeMsec <= 0 || (age >= 0 && age <= maxAgeMsec)) {
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException fnfe) {
                error = true;
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                error = true;
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (error) {
                setStatus(errorStatus);
            }
        }
        return result;
    }

    /**
     * Lets another component check progress without binding to the service; returns UNKNOWN until
     * a status has been stored. valueOf expects the stored string to be an enum name, as setStatus
     * writes it.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.rendario.tyjfjy.Audio293023.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            currentStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return currentStatus;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or a write IOException all end in ERROR_SAVING
     * and an error broadcast that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    success = true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.rendario.tyjfjy.Audio293023.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                    success = false;
                }
            }
            else {
                return;
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so the static status queries see the new value as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.rendario.tyjfjy.Audio293023.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * FILENAME and PLAYLIST_ID are added only when non-null, so receivers must treat them as
     * optional; STATUS is always present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.rendario.tyjfjy.Audio293023.PlaylistManager.broadcast.ERROR");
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

    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = (getStatus(context) == PlaylistStatus.EXPANDING);
        return expanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        boolean loadingOrExpanding = (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
        return loadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        boolean savingOrExpanding = (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
        return savingOrExpanding;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // Cancel is handled here so it takes effect without waiting in the work queue
            if ("com.rendario.tyjfjy.Audio293023.PlaylistManager.action.CANCEL".equals(action)) {
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels any loader or expander still running
                // or pending.
                stopSelf();
            }
        }
        // CANCEL is still passed on and reaches onHandleIntent, where it has no effect.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so a write in progress can finish.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.rendario.tyjfjy.Audio293023.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME");
                long maxAgeMsec = intent.getLongExtra("com.rendario.tyjfjy.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist = null;
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMsec);
                // The load counts as cancelled if CANCEL flagged the service, the loader, or an
                // expander kept from an earlier EXPAND.
                if ((!cancelRequested) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled()))) {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction("com.rendario.tyjfjy.Audio293023.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only here and after a successful expand, so
                            // a stale or failed load keeps the previous playlist.
                            currentPlaylist = playlist;
                            intent2.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(intent2);
                        }
                    }
                    else {
                        Intent intent2 = new Intent();
                        intent2.setAction("com.rendario.tyjfjy.Audio293023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS tells receivers why no playlist came back, for example STALE,
                        // NOT_FOUND or ERROR_LOADING from loadPlaylist.
                        intent2.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.STATUS", status.name());
                        intent2.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(intent2);
                    }
                }
                else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }

            else if ("com.rendario.tyjfjy.Audio293023.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist left by an earlier LOAD, EXPAND or
                // setCurrentPlaylist; with none, it fails at once.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is captured first so the cancel and error broadcasts can still name the
                // base playlist.
                String playlistId = basePlaylist.id;
                int filesResId = intent.getIntExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.rendario.tyjfjy.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.rendario.tyjfjy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.rendario.tyjfjy.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding = false;

                Playlist playlist = null;
                // A null filename passes this check, so SAVE_AFTER_EXPANDING can still apply;
                // savePlaylist then rejects the null name and reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra("com.rendario.tyjfjy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                }
                else if (basePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.image = basePlaylist.image;
                            expander.category = basePlaylist.category;
                            expander.author = basePlaylist.author;
                            expander.description = basePlaylist.description;
                            playlist = expander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // Cancellation is checked before the result, so a cancelled expansion is reported
                // as CANCELLED_EXPANDING even if build returned a playlist.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction("com.rendario.tyjfjy.Audio293023.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        intent2.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        sendBroadcast(intent2);
                    }
                    // The save runs in the same request after PLAYLIST_EXPANDED has been sent, so
                    // receivers see the expand before the save outcome.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                        return;
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }

            else if ("com.rendario.tyjfjy.Audio293023.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }

            else if ("com.rendario.tyjfjy.Audio293023.PlaylistManager.action.CANCEL".equals(action)) {
                // Already handled in onStartCommand
            }
        }
    }
}
