/*
 * Runs playlist jobs one at a time on a background worker: loading a playlist file, expanding the
 * loaded playlist with tracks built from string-array resources, and saving it to a file. The
 * loaded or expanded playlist lives in a static field that other code in the package reads and
 * replaces through the static accessors, so a LOAD must succeed (or setCurrentPlaylist be called)
 * before EXPAND or SAVE have a playlist to work on. Steps record a PlaylistStatus both in a field
 * and in shared preferences, where the static status helpers read it, and report outcomes through
 * broadcast Intents. A CANCEL intent is acted on in onStartCommand, on the main thread, by setting
 * a flag and cancelling the current loader or expander; the worker checks these after each long
 * step.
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
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio293034_PlaylistManager extends IntentService {
    /**
     * loads a Playlist of audio files from a given file
     */

    private static final String ACTION_LOAD =
            "com.rendario.tyjfjy.Audio293034.PlaylistManager.action.LOAD";

    /**
     * saves the current Playlist object to the given file
     */

    private static final String ACTION_SAVE =
            "com.rendario.tyjfjy.Audio293034.PlaylistManager.action.SAVE";

    /**
     * expands the current Playlist object to include extra audio files,
     * using the given resources
     */

    private static final String ACTION_EXPAND =
            "com.rendario.tyjfjy.Audio293034.PlaylistManager.action.EXPAND";

    /**
     * cancels the current operation and stops the service
     */

    private static final String ACTION_CANCEL =
            "com.rendario.tyjfjy.Audio293034.PlaylistManager.action.CANCEL";

    /**
     * Names the file to read for LOAD and to write for SAVE or save-after-EXPAND; broadcasts reuse
     * the same key to report which file was loaded, saved or failed.
     */
    private static final String EXTRA_FILENAME =
            "com.rendario.tyjfjy.PlaylistManager.extra.FILENAME";

    /**
     * Maximum accepted age of the playlist file when loading; if absent, onHandleIntent uses
     * 86,400,000 ms (24 hours), and a value of zero or less turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.rendario.tyjfjy.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * the track resources to be used to expand the playlist
     */

    private static final String EXTRA_FILES_RES_ID =
            "com.rendario.tyjfjy.PlaylistManager.extra.FILES_RES_ID";

    /**
     * This and the two following keys carry string-array resource ids; a missing key yields 0,
     * which getStringArray cannot resolve and answers with Resources.NotFoundException.
     */
    private static final String EXTRA_TITLES_RES_ID =
            "com.rendario.tyjfjy.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.rendario.tyjfjy.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.rendario.tyjfjy.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * save the new Playlist, after being expanded, to a given file (optional)
     */

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.rendario.tyjfjy.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * sent after a playlist was loaded
     */

    private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            "com.rendario.tyjfjy.Audio293034.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * sent when no playlist could be loaded
     */

    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            "com.rendario.tyjfjy.Audio293034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * sent after a playlist was saved
     */

    private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            "com.rendario.tyjfjy.Audio293034.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * sent after a playlist was expanded
     */

    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            "com.rendario.tyjfjy.Audio293034.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * sent when an operation failed or was cancelled
     */
    private static final String ACTION_BROADCAST_ERROR =
            "com.rendario.tyjfjy.Audio293034.PlaylistManager.broadcast.ERROR";

    /**
     * to be passed in broadcast Intent
     */

    private static final String EXTRA_STATUS =
            "com.rendario.tyjfjy.PlaylistManager.extra.STATUS";

    /**
     * Carries the playlist id in EXPANDED broadcasts and in error broadcasts about expanding.
     */
    private static final String EXTRA_PLAYLIST_ID =
            "com.rendario.tyjfjy.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Static so that callers without a service instance can query progress; it reads the value
     * setStatus last committed, and UNKNOWN is returned when nothing was stored yet. A stored
     * string that is not a constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.rendario.tyjfjy.Audio293034.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name())); // turn string into enum
        }
        return status;
    }

    /**
     * Static, so the playlist outlives each service instance and is shared between the worker
     * thread and the static accessors.
     */
    private static Playlist currentPlaylist;
    /**
     * The volatile fields are written on the main thread by onStartCommand and onDestroy and read
     * on the worker thread, so volatile makes each write visible to the worker.
     */
    private volatile boolean cancelRequested;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    public Audio293034_PlaylistManager() {
        // The string is the name given to the worker thread that runs onHandleIntent.
        super("Audio293034_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // cancel work still in progress
        if (status != PlaylistStatus.SAVING) {
            // The loader field is reused for writing by savePlaylist, so while saving it is left
            // alone and only a pending or running load is marked cancelled.
            if (loader != null &&
                    (loader.isRunning() || loader.isPending()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
                (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same PlaylistManager, but it will not hold up anything else.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // setStatus runs before any check so that readStatus reports LOADING while the file is
            // read and so that early error broadcasts carry a current status.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // An empty or missing filename fails at once with ERROR_LOADING and an error
                // broadcast that has no filename extra when the name was null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // A cancel may arrive from onStartCommand while loadPlaylist runs; any of the
                // flags checked here discards the result, even a successfully read playlist.
                if (cancelRequested ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    currentPlaylist = playlist;
                    broadcastPlaylist(filename, ACTION_BROADCAST_PLAYLIST_LOADED);
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // a Playlist must already be loaded
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is captured before expansion so error broadcasts name the playlist that
                // was to be expanded.
                String currentPlaylistId = currentPlaylist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // Saving after expanding is enabled only when the flag is true and the filename is
                // not empty; savePlaylist still rejects a null filename with ERROR_SAVING.
                if (!"".equals(filename))
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist tempExpandedPlaylist = null;
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the current playlist's id and title, and the
                        // fields copied below carry over its image, description, author and
                        // category; the four arrays are passed to expand in order files, titles,
                        // descriptions, track types.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                currentPlaylist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] available = resources.getStringArray(trackTypesResId);
                            // The expander takes the current playlist's describing fields; expand
                            // builds the tracks from the given arrays.
                            expander.image = currentPlaylist.image;
                            expander.description = currentPlaylist.description;
                            expander.author = currentPlaylist.author;
                            expander.category = currentPlaylist.category;
                            tempExpandedPlaylist = expander.expand(files, titles, descriptions, available).build();
                        }
                    }
                }
                // expander.cancel() from onStartCommand or onDestroy can interrupt expand; a
                // cancelled expansion is dropped and the current playlist stays unchanged.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }
                // Only a successfully built playlist replaces currentPlaylist, and the EXPANDED
                // broadcast goes out before the optional save, so receivers may hear EXPANDED
                // followed by SAVED or an error.
                if (tempExpandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    currentPlaylist = tempExpandedPlaylist;
                    broadcastPlaylist(currentPlaylist.id,
                            ACTION_BROADCAST_PLAYLIST_EXPANDED);
                    if (saveAfterExpanding)
                        savePlaylist(currentPlaylist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist checks the playlist and filename itself and reports problems
                // through ERROR_SAVING and an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, which lets a CANCEL
        // reach a loader or expander the worker is still busy with. The intent is still passed on
        // to super, so it also reaches onHandleIntent later, where it does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping the service leads to onDestroy, which cancels any remaining pending
                // work.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Like the other status helpers, this reads the persisted status rather than the instance
     * field, so it works from any context without a bound service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The local status shadows the field; each exit passes it to setStatus so the field and
     * preferences hold the outcome: FRESH, STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        PlaylistStatus status = PlaylistStatus.ERROR_LOADING;
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;
        try {
            // The current time is taken before opening so that the time spent opening is not
            // counted in the file's age.
            long timeStamp = System.currentTimeMillis();
            loader.open(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                setStatus(status);
                return result; // null
            }
            // Example: now 1,000,000 and file timestamp 900,000 give age 100,000, accepted with
            // the default limit of 86,400,000 but STALE with a limit of 50,000; a file timestamp
            // of 1,200,000 gives age -200,000, which is STALE whenever the check is on.
            long age = timeStamp - loader.timestamp;
            // maxAgeMillis <= 0 => don't check file age
            // a negative age (timestamp problem) counts as stale
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                status = PlaylistStatus.STALE;
                setStatus(status);
                return result; // null
            }
            result = loader.read(this);
            status = PlaylistStatus.FRESH;
            setStatus(status);
            return result;
        } catch (FileNotFoundException e) {
            status = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(status);
        return result;
    }

    private void savePlaylist(Playlist playlist, String outputFileName) {
        if (playlist == null || outputFileName == null ||
                "".equals(outputFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(outputFileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // A new loader wrapping the playlist does the writing and replaces any loader left from an
        // earlier load, which is why onDestroy skips the loader while saving.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;
        try {
            loader.write(this, outputFileName);

            // SAVED is recorded only after write returns without an IOException, and the SAVED
            // broadcast reports the output filename.
            setStatus(PlaylistStatus.SAVED);

            // broadcast that saved successfully

            Intent broadcastIntent = new Intent();

            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(Audio293034_PlaylistManager.EXTRA_FILENAME,
                    outputFileName);
            sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(outputFileName, null);
            return;
        }
    }

    /**
     * Keeps the field for this instance's broadcasts and persists the enum name for readStatus;
     * commit writes synchronously, so the new value is stored by the time this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(
                "com.rendario.tyjfjy.Audio293034.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name()); // enum name
                prefsEditor.commit();
            }
        }
    }

    /**
     * The status extra is read from the field, so callers set the failing status before calling
     * this; the filename and playlist-id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name()); // enum name
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcastIntent);
    }

    /**
     * The meaning of ID depends on the action: for LOADED it is the filename and goes under
     * EXTRA_FILENAME, for EXPANDED it is the playlist id under EXTRA_PLAYLIST_ID, and any other
     * action gets no extra.
     */
    private void broadcastPlaylist(String ID, String action) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (ACTION_BROADCAST_PLAYLIST_LOADED.equals(action))
            broadcastIntent.putExtra(EXTRA_FILENAME, ID);
        else if (ACTION_BROADCAST_PLAYLIST_EXPANDED.equals(action))
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, ID);
        sendBroadcast(broadcastIntent);
    }

}
