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
 * IntentService that loads, expands and saves the shared current playlist on its worker thread,
 * one intent at a time. Each outcome is sent as a broadcast and also stored as a status name in
 * SharedPreferences, so other components can poll it through readStatus.
 */
public class Audio293016_PlaylistManager extends IntentService {
    // actions this IntentService accepts
    private static final String ACTION_LOAD = "com.rendario.tyjfjy.Audio293016.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.rendario.tyjfjy.Audio293016.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.rendario.tyjfjy.Audio293016.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.rendario.tyjfjy.Audio293016.PlaylistManager.action.CANCEL";

    // intent extra fields this IntentService can expect to use
    private static final String EXTRA_FILES_RES_ID = "com.rendario.tyjfjy.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.rendario.tyjfjy.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.rendario.tyjfjy.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.rendario.tyjfjy.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.rendario.tyjfjy.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.rendario.tyjfjy.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.rendario.tyjfjy.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // extras sent in broadcast intents
    static final String BROADCAST_EXTRA_PLAYLIST_ID = "com.rendario.tyjfjy.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Same key string as EXTRA_FILENAME, so the filename extra is read the same way in requests
     * and broadcasts.
     */
    static final String BROADCAST_EXTRA_FILENAME = "com.rendario.tyjfjy.PlaylistManager.extra.FILENAME";
    static final String BROADCAST_EXTRA_STATUS = "com.rendario.tyjfjy.PlaylistManager.extra.STATUS";

    // broadcast actions this IntentService can send
    static final String BROADCAST_PLAYLIST_LOADED = "com.rendario.tyjfjy.Audio293016.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.rendario.tyjfjy.Audio293016.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.rendario.tyjfjy.Audio293016.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.rendario.tyjfjy.Audio293016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR = "com.rendario.tyjfjy.Audio293016.PlaylistManager.broadcast.ERROR";

    // writeable SharedPreferences this IntentService uses to communicate its status
    private static final String SHARED_PREFS = "com.rendario.tyjfjy.Audio293016.PlaylistManager";
    private static final String SHARED_PREFS_STATUS = "STATUS";

    // the current playlist, if any has been loaded
    private static Playlist currentPlaylist;

    // In case cancel requested while loading or expanding
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile. It
     * is never reset, so once set, every later LOAD or EXPAND handled by this instance reports
     * cancellation.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written by saveStatus. The error and not-loaded broadcasts
     * send this value, so saveStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio293016_PlaylistManager() {
        // Name given to the worker thread.
        super("Audio293016_PlaylistManager");
    }

    /**
     * @return the currentPlaylist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @param currentPlaylist the currentPlaylist to set
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio293016_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Loads a Playlist object from file, if the file is not too old.
     *
     * @param filename The internal storage/file directory file where the
     *            Playlist is stored.
     * @param maxAgeMilliSecs The allowed duration of time since the Playlist
     *            was originally saved. Can be set zero or negative to specify
     *            no max age.
     * @return The Playlist object that was loaded, or null if the loading was
     *         not successful.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return playlist;
        }

        PlaylistStatus errorStatus;
        try {
            // Time is taken before loading, so the time spent reading the file does not count
            // toward the age.
            long currentTime = System.currentTimeMillis();
            playlistLoader.open(this, filename);
            // A failed load stores ERROR_LOADING; a cancelled load returns without writing a
            // status. The caller's own cancellation check decides what gets reported.
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                // don't proceed if cancelled or failed
                if (playlistLoader.hasFailed()) {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            long timeStamp = playlistLoader.timestamp;
            long ageInMilliSecs = currentTime - timeStamp;
            // Example: with maxAge 86400000 (one day), a file saved 90000000 ms ago is STALE. With
            // maxAge zero or negative the age is never checked, even for a future timestamp.
            if (maxAgeMilliSecs > 0 && (ageInMilliSecs < 0 || ageInMilliSecs > maxAgeMilliSecs)) {
                // playlist timestamp is in the future, which doesn't
                // make sense, or it is too long ago
                saveStatus(PlaylistStatus.STALE);

                return playlist;
            }
            playlist = playlistLoader.read(this);
            saveStatus(PlaylistStatus.FRESH);

            return playlist;
        } catch (FileNotFoundException e) {
            // saved playlist file not found
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        saveStatus(errorStatus);

        return playlist;
    }

    /**
     * Reads the status of the Playlist Manager from a writeable
     * SharedPreferences file. The status is created and updated within methods
     * called by Audio293016_PlaylistManager's onHandleIntent() method.
     *
     * @return An enum constant representing the current status of the Manager.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // MODE_PRIVATE keeps the status file private to this app.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(SHARED_PREFS_STATUS)) {
                // A stored name that no longer matches a PlaylistStatus constant makes valueOf
                // throw IllegalArgumentException. Renaming or removing a constant therefore breaks
                // reading an older stored status.
                status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Saves a Playlist data structure to file.
     *
     * @param playlist Playlist data structure which will be saved to file.
     * @param filename The internal storage/file directory file where the
     *            Playlist is stored.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty target fails before SAVING is written. The error broadcast omits a null
        // filename.
        if (playlist == null || filename == null || "".equals(filename)) {
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is written before the write starts, so onDestroy leaves this loader running
        // instead of cancelling it.
        saveStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.write(this, filename);
            saveStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
            sendBroadcast(intent);

            // Only an IOException from save falls through to the ERROR_SAVING path below.
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        saveStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Saves the status of the Playlist Manager to a writeable SharedPreferences
     * file.
     *
     * @param newStatus The current status of the Manager.
     */
    private void saveStatus(PlaylistStatus newStatus) {
        // The field is updated first, so a broadcast sent right afterwards carries this status
        // even if the preferences write fails.
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFS_STATUS, newStatus.name());
                // commit() writes synchronously on the worker thread, so the stored status is on
                // disk before the following broadcast goes out.
                editor.commit();
            }
        }
    }

    /**
     * Receivers tell which step failed from the status name. Filename and playlist id are added
     * only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Convenience method for checking if Audio293016_PlaylistManager is
     * currently expanding a playlist or not.
     *
     * @param contextWrapper A ContextWrapper instance.
     * @return true only if the Manager is currently expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Convenience method for checking if Audio293016_PlaylistManager is
     * currently (re)loading a playlist or not.
     *
     * @param contextWrapper A ContextWrapper instance.
     * @return true only if the Manager is (re)loading a playlist.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        // EXPANDING counts as loading here and as saving in isSaving, since an expand can end with
        // a save.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Convenience method for checking if Audio293016_PlaylistManager is
     * currently saving or expanding a playlist or not.
     *
     * @param contextWrapper A ContextWrapper instance.
     * @return true only if the Manager is saving or expanding a playlist.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled, so a save in progress when the service is
        // destroyed is allowed to continue.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                    // The loader is cancelled by setting its state directly; the expander is
                    // cancelled through cancel().
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the arguments are checked, so even an invalid request
                // changes the stored status.
                saveStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // Checked after loading because a CANCEL arriving on the main thread only flips
                // these flags. A cancelled load is reported as CANCELLED_LOADING through the error
                // broadcast, not as NOT_LOADED.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    saveStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist == null) {
                    // the status extra tells whether the file was missing,
                    // stale or could not be read
                    Intent notLoadedintent = new Intent();
                    notLoadedintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedintent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedintent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
                    notLoadedintent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
                    sendBroadcast(notLoadedintent);
                    return;
                }
                // Send message here so the client can know that it has
                // loaded the playlist
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced only on a successful, uncancelled load; a failed
                    // load keeps the previous one.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
                    sendBroadcast(loadedIntent);
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                saveStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on whatever LOAD or setCurrentPlaylist left in currentPlaylist.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String sourceId = sourcePlaylist.id;
                Playlist playlist = null;
                // Missing resource extras default to 0, which is not a valid resource id, so
                // getStringArray below throws Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(Audio293016_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(Audio293016_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(Audio293016_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(Audio293016_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(Audio293016_PlaylistManager.EXTRA_FILENAME);
                // Saving needs both the flag and a non-empty filename. A null filename passes this
                // test and is then rejected in savePlaylist with ERROR_SAVING.
                boolean save = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Cancellation is checked before expanding here, and again through the expander
                // afterwards.
                if (cancelled) {
                    saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    // Expand currentPlaylist
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the source playlist's id, title and metadata,
                        // then adds tracks from the four parallel arrays.
                        playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.description = sourcePlaylist.description;
                            playlistExpander.image = sourcePlaylist.image;
                            playlistExpander.author = sourcePlaylist.author;
                            playlistExpander.category = sourcePlaylist.category;
                            playlist = playlistExpander.
                                    expand(files,
                                            titles,
                                            descriptions,
                                            trackTypes).
                                    build();
                        }
                    }
                }

                // Any playlist built before the cancel was noticed is discarded.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourceId);
                    return;
                }

                if (playlist != null) {
                    saveStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast, so receivers calling
                        // getCurrentPlaylist see the expanded playlist.
                        currentPlaylist = playlist;
                        expandedIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
                        sendBroadcast(expandedIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so receivers get that first and
                    // the save outcome separately.
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourceId);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // Written before the filename check, so a rejected request still passes through
                // SAVING before ERROR_SAVING.
                saveStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(Audio293016_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so it can reach work already in
            // progress. The CANCEL intent still reaches onHandleIntent, where it does nothing.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf() without a start id stops the service regardless of later starts,
                // which leads to onDestroy.
                stopSelf();
            }
        }

        // The super call queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
