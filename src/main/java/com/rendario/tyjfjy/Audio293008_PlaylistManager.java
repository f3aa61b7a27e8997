/*
 * Runs playlist load, expand and save jobs as an IntentService: callers send ACTION_LOAD,
 * ACTION_EXPAND or ACTION_SAVE intents, which onHandleIntent handles one at a time on a worker
 * thread and answers with PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED
 * or ERROR broadcasts. Loading reads a saved file through a PlaylistLoader and rejects copies
 * older than a maximum age. Expanding builds a new playlist from four string-array resources on
 * top of the static current playlist, and can save it afterwards. The loaded or expanded playlist
 * is kept in a static field that other code reads through getCurrentPlaylist. Each step's status
 * is written to private SharedPreferences so the static status checks can read it from any
 * context. ACTION_CANCEL is caught in onStartCommand on the main thread, which marks the running
 * loader or expander as cancelled while the worker is still busy.
 */
package com.rendario.tyjfjy;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio293008_PlaylistManager
        extends IntentService
{
    /**
     * Shared by every instance and by callers of getCurrentPlaylist; onHandleIntent replaces it
     * only after a successful load or expand, and it outlives the service instance.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Private preferences file that holds the persisted status under the STATUS key.
     */
    private static final String SHARED_PREFS_NAME =
            "com.rendario.tyjfjy.Audio293008.PlaylistManager";
    private static final String STATUS              = "STATUS";

    /**
     * Broadcast actions sent by this service, each with CATEGORY_DEFAULT.
     */
    public static final String PLAYLIST_LOADED      =
            "com.rendario.tyjfjy.Audio293008.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED  =
            "com.rendario.tyjfjy.Audio293008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED    =
            "com.rendario.tyjfjy.Audio293008.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED       =
            "com.rendario.tyjfjy.Audio293008.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ERROR                =
            "com.rendario.tyjfjy.Audio293008.PlaylistManager.broadcast.ERROR";

    /**
     * Actions this service accepts; ACTION_CANCEL takes effect in onStartCommand rather than as
     * queued work.
     */
    public static final String ACTION_LOAD          =
        "com.rendario.tyjfjy.Audio293008.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND        =
        "com.rendario.tyjfjy.Audio293008.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE          =
        "com.rendario.tyjfjy.Audio293008.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL        =
        "com.rendario.tyjfjy.Audio293008.PlaylistManager.action.CANCEL";

    /**
     * EXTRA_STATUS carries a PlaylistStatus name; the four resource-id extras are read only for
     * ACTION_EXPAND.
     */
    public static final String EXTRA_STATUS         =
        "com.rendario.tyjfjy.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME       =
        "com.rendario.tyjfjy.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID    =
        "com.rendario.tyjfjy.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID   =
        "com.rendario.tyjfjy.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID  =
        "com.rendario.tyjfjy.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID    =
        "com.rendario.tyjfjy.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.rendario.tyjfjy.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read as a long; when absent the load uses one day, and 0 or negative turns the age check
     * off.
     */
    public static final String EXTRA_MAX_AGE_MS     =
        "com.rendario.tyjfjy.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Ignored when EXTRA_FILENAME is an empty string.
     */
    public static final String EXTRA_SAVE_AFTER     =
        "com.rendario.tyjfjy.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Written on the main thread by onStartCommand and read by the worker thread in
     * onHandleIntent, hence volatile.
     */
    private volatile boolean cancelled = false;     // false = not cancelled
    /**
     * Hold the job in progress so onStartCommand and onDestroy, on the main thread, can mark it
     * cancelled; savePlaylist also puts its writing loader here.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile Playlist.PlaylistLoader loader    = null;

    /**
     * In-memory copy of the last value given to setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast report it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio293008_PlaylistManager()
    {
        // The name labels the IntentService worker thread.
        super("Audio293008_PlaylistManager");
    }

    /**
     * Returns the current playlist if one is loaded, or
     * {@code null} if none has been loaded or expanded.
     *
     * @return the current playlist.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Loads a saved playlist from a file.
     *
     * @param  filename The playlist filename.
     * @param  maxAgeMilliSecs Maximum saved playlist age in milliseconds.
     *         0 or negative = don't check age.
     * @return A {@code Playlist} object, or {@code null} if none loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        // Returns null when the read is cancelled or fails, when the file is missing, on an
        // IOException, or when the saved copy is too old. A failed read sets ERROR_LOADING; a
        // cancelled read returns without setting a status.
        Playlist playlist = null;
        long now = 0;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before open so the age is measured from when the load began;
                // e.g. a file saved 2 hours earlier has an age of 7,200,000 ms, under the one-day
                // default of 86,400,000, so it is read and marked FRESH.
                now = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                long age = now - loader.timestamp;
                // A negative age means the saved timestamp lies after now; it counts as STALE
                // unless the check is turned off by a maximum of 0 or less.
                if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
                    // open supplies the timestamp; read pulls in the playlist only once the age
                    // test has passed.
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, apart from read errors, so the
                // PLAYLIST_NOT_LOADED broadcast can tell the two cases apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the status persisted by setStatus, so it works from any component's context; with
        // nothing stored the result stays UNKNOWN.
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS)) {
            // valueOf needs an exact PlaylistStatus constant name; setStatus stores only name()
            // values, so they round-trip.
            status = PlaylistStatus.valueOf(
                    sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sets the current playlist to be given {@code playlist},
     * or sets it to {@code null}.
     *
     * @param playlist A {@code Playlist} object, or {@code null}.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to a file.
     *
     * @param playlist The playlist to save.
     * @param filename The playlist filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // The status is set before broadcastError because the error broadcast carries the current
        // status.
        if (playlist == null || filename == null || "".equals(filename)) {

            // Abort
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING here also keeps onDestroy from cancelling the loader while the write runs.
        setStatus(PlaylistStatus.SAVING);
        // A loader wrapping the playlist does the writing; holding it in the field lets a cancel
        // from onStartCommand reach it as well.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {

            // Abort
            return;
        }
        try {
            loader.write(this, filename);

            // No exception thrown if got here
            setStatus(PlaylistStatus.SAVED);
            Intent savedIntent = new Intent();
            savedIntent.setAction(PLAYLIST_SAVED);
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra(EXTRA_FILENAME, filename);
            // Sent only when write returned without an exception, by which point the status is
            // SAVED.
            sendBroadcast(savedIntent);
        } catch (IOException e) {
            e.printStackTrace();

            // Broadcast error
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus playlistStatus)
    {
        // The field is updated first for broadcasts in this process, then commit writes
        // synchronously so a readStatus call straight afterwards sees the new value.
        this.status = playlistStatus;
        SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(STATUS, this.status.name());
                editor.commit();
            }
        }
    }

    /**
     * Builds the ERROR broadcast from the current status plus whichever of filename and playlist
     * id are non-null; receivers read the status extra to learn which step failed.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errorIntent);
    }

    /**
     * Tests if the playlist is being expanded.
     * @param context The {@code ContextWrapper} object.
     * @return True if the given playlist is being expanded,
     *         false if not.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Tests if the playlist is being loaded or expanded.
     * @param context The {@code ContextWrapper} object.
     * @return True if the given playlist is being loaded or expanded,
     *         false if not.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Tests if the playlist is being saved or expanded.
     * @param context The {@code ContextWrapper} object.
     * @return True if the given playlist is being saved or expanded,
     *         false if not.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // Leaves the loader alone while saving, so a write in progress is not marked cancelled.
        if (this.status != PlaylistStatus.SAVING) {

            // Only abort the loader if not saving
            if (loader != null && (loader.isPending() || loader.isRunning())) {

                // Abort loading the playlist
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is.
        if (expander != null && (expander.isPending() || expander.isRunning())) {

            // Abort
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            String filename;
            long maxAgeMS;

            // LOADING is stored before any checks so isLoadingOrExpanding reports true for the
            // whole job.
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default is 1000 * 60 * 60 * 24 = 86,400,000 ms.
            maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MS, 1000 * 60 * 60 * 24);     // 1 day
            if (filename == null || "".equals(filename)) {

                // Abort
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMS);
            // Cancellation takes priority over the result: a playlist read successfully is still
            // dropped if the flag or the loader was cancelled meanwhile; the expander check also
            // catches an expander left cancelled by an earlier job on this instance.
            if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced before the broadcast so receivers calling
                    // getCurrentPlaylist see it; the status stays FRESH as loadPlaylist left it.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(loadedIntent);
                }
            } else {
                // Reached when loadPlaylist returned null without a cancel; the status extra
                // carries whatever loadPlaylist last stored, such as STALE or NOT_FOUND.
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(notLoadedIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            int filesResId;
            int titlesResId;
            int descriptionsResId;
            int typesResId;
            String filename;
            boolean saveAfterExpanding;
            String[] files;
            String[] titles;
            String[] descriptions;
            String[] types;

            setStatus(PlaylistStatus.EXPANDING);
            // Copied once into a local so the whole expand works from one playlist even if the
            // static field is swapped meanwhile.
            Playlist current = currentPlaylist;
            if (current != null) {
                Playlist playlist;
                String playlistId = current.id;
                // Each id defaults to 0, which names no resource, so callers need to supply all
                // four string-array ids.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename differs from an empty one: it still follows EXTRA_SAVE_AFTER,
                // and savePlaylist then reports ERROR_SAVING.
                if ("".equals(filename)) {

                    // Do not save if filename is empty, but instead
                    // continue with just the expanded playlist in
                    // memory.
                    saveAfterExpanding = false;
                } else {
                    saveAfterExpanding =
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER, false);
                }
                // A cancel that arrived before this point aborts without building anything.
                if (cancelled) {

                    // Cancelled - abort
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                } else {
                    Resources resources = null;
                    if (current != null) {
                        resources = getResources();
                        if (resources != null) {
                            // The new expander starts from the current playlist's id and title;
                            // author, category, description and image are copied onto it before
                            // expand runs.
                            expander = new Playlist.PlaylistExpander(
                                current.id,
                                    current.title);
                            if (expander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                types = resources.getStringArray(typesResId);

                                // Copy the current playlist's details to the builder
                                expander.author = current.author;
                                expander.category = current.category;
                                expander.description = current.description;
                                expander.image = current.image;
                                playlist = expander.expand(files, titles, descriptions, types).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            // No resources for an expanded playlist
                            playlist = null;
                        }
                    } else {
                        // Current playlist null
                        playlist = null;
                    }
                }
                // Checked after building so a cancel during expand discards the result;
                // playlistId, taken before, names the playlist in the error.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    // EXPANDED is stored and the static playlist replaced before the broadcast,
                    // whose extra is the new playlist's id.
                    setStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        sendBroadcast(expandedIntent);
                    }
                    // Saving runs on the same worker thread after the broadcast, moving the status
                    // on to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // No current playlist to expand
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                // With no current playlist the error broadcast has neither a filename nor a
                // playlist id.
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            String filename;

            // savePlaylist sets SAVING again; with no current playlist or no filename it reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);    // Sends ERROR or SAVED broadcast
        } else if (ACTION_CANCEL.equals(action)) {

            // Handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread for each start request before the intent is queued, so a cancel
        // reaches the job the worker is running now instead of waiting behind it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;   // true = cancelled

                // Cancel loading or expanding
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the service to stop, which leads to onDestroy;
                // super.onStartCommand still queues the cancel intent, and onHandleIntent does
                // nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
