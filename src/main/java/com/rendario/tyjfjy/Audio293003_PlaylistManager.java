/*
 * Runs playlist work (loading from a file, expanding the loaded playlist from string-array
 * resources, saving it, and cancelling) as intents processed one at a time on the IntentService
 * worker thread, and reports each outcome through a broadcast in CATEGORY_DEFAULT. Every step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so the static
 * readStatus, isLoading, isExpanding and isSaving helpers can report progress to other components
 * without binding to the service. The current playlist lives in a static field that a load or
 * expand replaces and a save reads. Cancel requests are caught in onStartCommand on the main
 * thread, which flips volatile flags that the worker checks.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio293003_PlaylistManager extends IntentService {
    private static final String PREFERENCES_FILENAME = "com.rendario.tyjfjy.Audio293003.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    private static final String ACTION_ASYNC_LOAD = "com.rendario.tyjfjy.Audio293003.PlaylistManager.action.LOAD";
    private static final String ACTION_ASYNC_EXPAND = "com.rendario.tyjfjy.Audio293003.PlaylistManager.action.EXPAND";
    private static final String ACTION_ASYNC_SAVE = "com.rendario.tyjfjy.Audio293003.PlaylistManager.action.SAVE";
    private static final String ACTION_ASYNC_CANCEL = "com.rendario.tyjfjy.Audio293003.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.rendario.tyjfjy.Audio293003.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.rendario.tyjfjy.Audio293003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.rendario.tyjfjy.Audio293003.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.rendario.tyjfjy.Audio293003.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.rendario.tyjfjy.Audio293003.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.rendario.tyjfjy.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.rendario.tyjfjy.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.rendario.tyjfjy.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE = "com.rendario.tyjfjy.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.rendario.tyjfjy.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.rendario.tyjfjy.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.rendario.tyjfjy.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.rendario.tyjfjy.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER = "com.rendario.tyjfjy.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Default staleness limit in milliseconds: 24 h × 60 min × 60 s × 1000 ms = 86,400,000, one
     * day.
     */
    private static final long DEFAULT_EXTRA_MAX_AGE = 86400000L;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread; it
     * mirrors the value persisted under PREFS_KEY_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives this service instance and stays visible through
     * getLoadedPlaylist after the service stops.
     */
    private static Playlist loadedPlaylist;

    /**
     * Held in fields, not locals, so onStartCommand and onDestroy can cancel whichever loader or
     * expander the worker is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    public Audio293003_PlaylistManager() {
        super("Audio293003_PlaylistManager");
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns null when the file is missing, stale, unreadable, or the loader reports cancelled or
     * failed; the status it sets lets the caller tell these apart.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        // Captured before open, so the time spent opening is not counted in the file's age.
        if (loader != null) {
            PlaylistStatus newStatus = null;
            try {
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // A negative age (timestamp in the future) also counts as stale; a maxAge of 0
                    // or below turns the check off. Example: with the default limit, a file
                    // written 90,000,000 ms ago gives STALE and is not read.
                    long elapsed = now - loader.timestamp;
                    if ((maxAge > 0) && (elapsed < 0 || elapsed > maxAge)) {
                        newStatus = PlaylistStatus.STALE;
                    } else {
                        playlist = loader.read(this);
                        newStatus = PlaylistStatus.FRESH;
                    }
                }
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            // If the loader was cancelled or failed without throwing, no status is written and the
            // caller's LOADING stays in place.
            if (newStatus != null) {
                setStatus(newStatus);
            }
        }
        return playlist;
    }

    /**
     * Gives UNKNOWN when nothing was stored yet; stored values come from setStatus writing an enum
     * name, which valueOf maps back.
     */
    static PlaylistStatus readStatus(final ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(sp.getString(PREFS_KEY_STATUS, status.name()));
        }
        return status;
    }

    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast
     * without writing anything.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Assigned to the shared field, so onDestroy sees the save loader; it does not cancel
            // it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so the new status is already in preferences when this returns
     * and readStatus elsewhere sees it before any broadcast that follows.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sp = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so callers must call setStatus before this for receivers to
     * learn the cause from EXTRA_STATUS.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(final ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expand may end by
     * saving.
     */
    static boolean isLoading(final ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents arrive here one at a time in queue order; a cancel never reaches this point
        // before onStartCommand has already acted on it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_ASYNC_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_EXTRA_MAX_AGE);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation may come from the flag set in onStartCommand or from the
                    // loader's or expander's own state, whichever was reached.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent intentError = new Intent();
                        intentError.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentError.addCategory(Intent.CATEGORY_DEFAULT);
                        intentError.putExtra(EXTRA_STATUS, status.name());
                        intentError.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(intentError);
                    } else if (playlist != null) {
                        Intent intentLoaded = new Intent();
                        intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                        intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so a receiver that calls getLoadedPlaylist
                        // gets the new playlist.
                        loadedPlaylist = playlist;
                        intentLoaded.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(intentLoaded);
                    }
                }
            } else if (ACTION_ASYNC_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist that an earlier load or expand left in the static
                // field.
                final Playlist original = loadedPlaylist;
                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = original.id;
                    Playlist playlist = null;
                    // The four resource ids must name string-array resources; a missing extra
                    // falls back to 0, which is not a valid resource id.
                    int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null, not "", so it can still set shouldSave;
                    // savePlaylist then turns it into ERROR_SAVING.
                    final boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER, false);
                    // A cancel received before this point stops the work before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // The expanded playlist keeps the original's id, title, author, category,
                            // description and image.
                            expander = new Playlist.PlaylistExpander(original.id, original.title);
                            if (expander != null) {
                                String[] filenames = res.getStringArray(filenamesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.author = original.author;
                                expander.category = original.category;
                                expander.description = original.description;
                                expander.image = original.image;
                                playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after building, because the expander can be cancelled from the main
                    // thread while expand runs.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent intentExpanded = new Intent();
                            intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the playlist that was loaded, before the broadcast, so a
                            // later save action writes the expanded version.
                            loadedPlaylist = playlist;
                            intentExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(intentExpanded);
                        }
                        // Saving moves the status on from EXPANDED to SAVING and then SAVED or
                        // ERROR_SAVING, and sends its own broadcast.
                        if (shouldSave) {
                            savePlaylist(playlist, filename);
                        }
                    }
                }
            } else if (ACTION_ASYNC_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist the static field holds at this moment, which may come
                // from a load or an expand.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_ASYNC_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            if (ACTION_ASYNC_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass, and onHandleIntent then takes no
        // action on it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader running a save is left alone, so the write is not cut off; only a pending or
        // running load loader is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
