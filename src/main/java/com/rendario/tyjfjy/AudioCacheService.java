/*
 * Runs as an Android service that keeps a map of audio cache entries keyed by source URI and
 * answers the AudioLoadTask calls by passing them to that map, with fixed fallbacks when the map
 * is null. Downloads, cache saving and cache loading are each handed to a separate service through
 * startService. Their results come back as broadcasts, which three inner receivers match by URI or
 * filename before updating the map and re-broadcasting them under AudioCache actions. Saves and
 * loads are tracked in savingFilename and loadingFilename, and a switch to another cache file
 * waits in pendingFilename until the current file has been saved. Receivers are registered in
 * onCreate and removed in onDestroy, which also saves the loaded cache and drops the map.
 */
package com.rendario.tyjfjy;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.rendario.tyjfjy.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioLoadTask {
    /**
     * Name of the cache file whose contents are in cache. It is set only when the loader reports
     * LOADED and is empty until then, which requestItem treats as nothing loaded.
     */
    private String loadedFilename = "";
    /**
     * Cache file asked for by requestItem while another one is loaded. It is loaded as soon as the
     * saver reports any outcome for the current file, then cleared.
     */
    private String pendingFilename = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private boolean saving;
    /**
     * File the saver service is writing, or empty when none. While it is set, saveCache refuses a
     * second save of the same name, and saver broadcasts for any other name are ignored.
     */
    private String savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean loading;
    /**
     * Plays the same role as savingFilename for the loader: it blocks a repeated load of one name
     * and filters loader broadcasts.
     */
    private String loadingFilename;
    /**
     * Map behind every delegating method. It is replaced by the loader's result on LOADED and set
     * to null in onDestroy, after which the delegating methods return their fallbacks.
     */
    private AudioLoadTask cache = new AudioCacheMap();
    private final Handler handler = new Handler();
    /**
     * Optional outside observer. The forwarding listeners attached to the map call it after
     * broadcasting each status change.
     */
    private Listener listener;

    /**
     * Starts the saver service with the whole map and the target name. It does nothing for a null
     * or empty name, a null map, or a name already being saved. For example, calling it with
     * "a.dat" twice before SAVED arrives starts one save, while a call after SAVED, which resets
     * savingFilename to empty, starts another.
     */
    private void saveCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cache != null) {
                if (!filename.equals(savingFilename)) {
                    Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                    intent.putExtra("com.rendario.tyjfjy.extra.AUDIO_CACHE", (AudioCacheMap)cache);
                    intent.putExtra("com.rendario.tyjfjy.extra.FILENAME", filename);
                    saving = true;
                    savingFilename = filename;
                    AudioCacheService.this.startService(intent);
                }
            }
        }
    }

    /**
     * Sends the generic AudioCache ERROR broadcast with an empty FILE extra, used when no more
     * specific message is at hand.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.rendario.tyjfjy.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rendario.tyjfjy.extra.FILE", "");
        AudioCacheService.this.sendBroadcast(intent);
    }

    /**
     * Publishes a map status change. The state goes out as its enum name string, so receivers must
     * compare it with CacheState names.
     */
    final void broadcastStatus(String file, CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.rendario.tyjfjy.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rendario.tyjfjy.extra.STATUS", state.name());
        intent.putExtra("com.rendario.tyjfjy.extra.FILE", file);
        AudioCacheService.this.sendBroadcast(intent);
    }

    /**
     * Translates FileDownloader broadcasts into map updates and AudioCache broadcasts. Each branch
     * ignores an empty URI and any URI the map does not contain, so a download for an entry
     * outside the current map changes nothing here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rendario.tyjfjy.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.rendario.tyjfjy.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.contains(fromUri)) {
                        // TO_PATH is passed through unchanged, so listeners learn where the file
                        // is being written.
                        String toPath = intent.getStringExtra("com.rendario.tyjfjy.extra.TO_PATH");
                        cache.setState(fromUri, CacheState.DOWNLOADING);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.rendario.tyjfjy.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.rendario.tyjfjy.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.rendario.tyjfjy.extra.TO_PATH", toPath);
                        AudioCacheService.this.sendBroadcast(broadcast);
                    }
                }
            }
            if ("com.rendario.tyjfjy.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.rendario.tyjfjy.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.rendario.tyjfjy.extra.TO_PATH");
                        // A finished download marks the entry saved. This lets a later
                        // startDownload without overwrite report it as ALREADY_IN_CACHE, as long
                        // as the file still exists.
                        cache.setSaved(fromUri, true);
                        cache.setState(fromUri, CacheState.DOWNLOADED);
                        // The autoplay choice made in startDownload travels through the downloader
                        // and back, and is forwarded to listeners with the result.
                        boolean autoplay = intent.getBooleanExtra("com.rendario.tyjfjy.extra.AUTOPLAY", false);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.rendario.tyjfjy.AudioCache.broadcast.DOWNLOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.rendario.tyjfjy.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.rendario.tyjfjy.extra.TO_PATH", toPath);
                        broadcast.putExtra("com.rendario.tyjfjy.extra.AUTOPLAY", autoplay);
                        AudioCacheService.this.sendBroadcast(broadcast);
                    }
                }
                return;
            }
            if ("com.rendario.tyjfjy.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.rendario.tyjfjy.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.contains(fromUri)) {
                        // Only the entry state changes here; no AudioCache broadcast of its own is
                        // sent for a cancelled download.
                        cache.setState(fromUri, CacheState.CANCELLED);
                    }
                }
                return;
            }
            if ("com.rendario.tyjfjy.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.rendario.tyjfjy.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.contains(fromUri)) {
                        cache.setState(fromUri, CacheState.ERROR);
                        String message = intent.getStringExtra("com.rendario.tyjfjy.extra.ERROR_MESSAGE");
                        // The downloader's message is sent in the FILE extra of the ERROR
                        // broadcast. Without a message, broadcastError is used instead, and its
                        // FILE is empty.
                        if (message != null && message.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.rendario.tyjfjy.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.rendario.tyjfjy.extra.FILE", message);
                            AudioCacheService.this.sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Keeps a single outside listener, replacing any earlier one. Both forwarding listeners read
     * this field each time they fire, so a change applies from the next status change on.
     */
    @Override
    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Handles the saver's three outcomes alike apart from the broadcast each emits. A result for
     * the file in savingFilename clears the saving state and then starts loading any pending file;
     * results for other names are dropped.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rendario.tyjfjy.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.rendario.tyjfjy.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.rendario.tyjfjy.AudioCache.broadcast.SAVED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.rendario.tyjfjy.extra.FILENAME", filename);
                        AudioCacheService.this.sendBroadcast(broadcast);
                        saving = false;
                        savingFilename = "";
                        if (pendingFilename != null) {
                            if (pendingFilename.length() > 0) {
                                // Completes the switch begun in requestItem. With a.dat loaded and
                                // b.dat requested, the SAVED broadcast for a.dat starts loading
                                // b.dat here.
                                loadCache(pendingFilename);
                                pendingFilename = "";
                            }
                        }
                    }
                }
                return;
            }
            if ("com.rendario.tyjfjy.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.rendario.tyjfjy.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        broadcastCancelled(filename);
                        saving = false;
                        savingFilename = "";
                        if (pendingFilename != null) {
                            if (pendingFilename.length() > 0) {
                                // A cancelled save still goes on to the pending load, so the
                                // requested switch is not lost.
                                loadCache(pendingFilename);
                                pendingFilename = "";
                            }
                        }
                    }
                }
                return;
            }
            if ("com.rendario.tyjfjy.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.rendario.tyjfjy.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        broadcastError();
                        saving = false;
                        savingFilename = "";
                        if (pendingFilename != null) {
                            if (pendingFilename.length() > 0) {
                                // The pending file is loaded even after a failed save.
                                loadCache(pendingFilename);
                                pendingFilename = "";
                            }
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Like the other delegating methods, answers from the map and falls back to a neutral value
     * when the map is null, as it is after onDestroy. The fallbacks are an empty item, an empty
     * string, false or NONE.
     */
    @Override
    public final CacheItem getItem(String fromUri) {
        if (cache != null) {
            return cache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getCacheDirectory();
        }
        return "";
    }

    /**
     * Handles loader outcomes only for the file in loadingFilename. LOADED swaps in the map the
     * loader sent, while CANCELLED and ERROR only report and clear the loading state, leaving the
     * previous map and loadedFilename in place.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rendario.tyjfjy.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.rendario.tyjfjy.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(loadingFilename)) {
                        loadedFilename = filename;
                        cache = (AudioCacheMap) intent.getParcelableExtra("com.rendario.tyjfjy.extra.AUDIO_CACHE");
                        // A request for this same file made during the load is met by it, so it no
                        // longer needs to stay pending.
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        // The forwarding listener set in onCreate was attached to the previous map
                        // object, so the received map gets the same forwarding here. Without it,
                        // status changes from the new map would no longer be broadcast.
                        cache.setListener(new Listener() {
                            @Override
                            public void onStatusChanged(String file, CacheState newState) {
                                broadcastStatus(file, newState);
                                if (listener != null) {
                                    listener.onStatusChanged(file, newState);
                                }
                            }
                        });
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.rendario.tyjfjy.AudioCache.broadcast.LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.rendario.tyjfjy.extra.FILENAME", filename);
                        AudioCacheService.this.sendBroadcast(broadcast);
                        loading = false;
                        loadingFilename = "";
                    }
                }
                return;
            }
            if ("com.rendario.tyjfjy.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.rendario.tyjfjy.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(loadingFilename)) {
                        AudioCacheService.this.broadcastCancelled(filename);
                        loading = false;
                        loadingFilename = "";
                    }
                }
                return;
            }
            if ("com.rendario.tyjfjy.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.rendario.tyjfjy.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(loadingFilename)) {
                        broadcastError();
                        loading = false;
                        loadingFilename = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Progress and status updates are dropped without notice while no map is held.
     */
    @Override
    public final void setProgress(String file, int progress) {
        if (cache != null) {
            cache.setProgress(file, progress);
        }
    }

    @Override
    public final void setStatus(String file, int progress, CacheState newState) {
        if (cache != null) {
            cache.setStatus(file, progress, newState);
        }
    }

    /**
     * Reports a cancelled save or load. Unlike the downloader's results, it carries the cache file
     * name rather than a URI.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.rendario.tyjfjy.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rendario.tyjfjy.extra.FILENAME", filename);
        AudioCacheService.this.sendBroadcast(intent);
    }

    /**
     * Returns true when the item was reported as already cached or a download was handed to
     * FileDownloader. It returns false for a null map, a null or empty URI, or when
     * NetworkUtils.isAvailable() reports no network.
     */
    public final boolean startDownload(final String fromUri, boolean overwrite, final boolean autoplay) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // A saved file that still exists is reported as already cached instead of downloaded again
            if (!overwrite && cache.isSaved(fromUri)) {
                // If the saved entry's file is gone, the code falls through to a fresh download.
                String path = cache.getPath(fromUri);
                File file = new File(path);
                if (file.exists()) {
                    // Such an entry goes to READY rather than DOWNLOADED. The ALREADY_IN_CACHE
                    // broadcast carries the same extras as DOWNLOADED, autoplay included.
                    cache.setState(fromUri, CacheState.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.rendario.tyjfjy.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.rendario.tyjfjy.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.rendario.tyjfjy.extra.TO_PATH", path);
                    broadcast.putExtra("com.rendario.tyjfjy.extra.AUTOPLAY", autoplay);
                    AudioCacheService.this.sendBroadcast(broadcast);
                    return true;
                }
            }
            if (NetworkUtils.isAvailable()) {
                // The entry stays QUEUED until the downloader's DOWNLOADING broadcast moves it on,
                // and cancelDownload does not act on it in this state.
                cache.setState(fromUri, CacheState.QUEUED);
                final String cachePath = cache.getCacheDirectory();
                File dir = new File(cachePath);
                // Creates the cache directory before the downloader writes into it; the result of
                // mkdirs is not checked.
                dir.mkdirs();
                // The entry's path is set to the temporary path before the intent is built, and
                // TO_PATH is read back from the map. This way the downloader and later getPath
                // calls refer to the same location.
                final String filename = cache.getTempPath(fromUri);
                cache.setPath(fromUri, filename);
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.rendario.tyjfjy.extra.FROM_URI", fromUri);
                intent.putExtra("com.rendario.tyjfjy.extra.TO_PATH", cache.getPath(fromUri));
                intent.putExtra("com.rendario.tyjfjy.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.rendario.tyjfjy.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.rendario.tyjfjy.extra.OVERWRITE", overwrite);
                ArrayList<String> bad = new ArrayList<String>();
                bad.add("text/html");
                intent.putStringArrayListExtra("com.rendario.tyjfjy.extra.UNACCEPTABLE_MIME_TYPES", bad);
                AudioCacheService.this.startService(intent);
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean contains(String fromUri) {
        if (cache != null) {
            return cache.contains(fromUri);
        }
        return false;
    }

    @Override
    public final boolean isSaved(String fromUri) {
        if (cache != null) {
            return cache.isSaved(fromUri);
        }
        return false;
    }

    @Override
    public final CacheState getState(String fromUri) {
        if (cache != null) {
            return cache.getState(fromUri);
        }
        return CacheState.NONE;
    }

    @Override
    public final String getPath(String fromUri) {
        if (cache != null) {
            return cache.getPath(fromUri);
        }
        return "";
    }

    @Override
    public final String getFileName(String fromUri) {
        if (cache != null) {
            return cache.getFileName(fromUri);
        }
        return "";
    }

    @Override
    public final String getTempPath(String fromUri) {
        if (cache != null) {
            return cache.getTempPath(fromUri);
        }
        return "";
    }

    @Override
    public final void setPath(String fromUri, String toPath) {
        if (cache != null) {
            cache.setPath(fromUri, toPath);
        }
    }

    @Override
    public final void setState(String fromUri, CacheState newState) {
        if (cache != null) {
            cache.setState(fromUri, newState);
        }
    }

    @Override
    public final void setSaved(String fromUri, boolean saved) {
        if (cache != null) {
            cache.setSaved(fromUri, saved);
        }
    }

    /**
     * Returns a new ServiceBinder built around this service instance on each bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * On Android 13 (TIRAMISU) and later, the receiver is registered as not exported, so
     * broadcasts from other apps are not delivered to it. Older versions lack this flag and use
     * the plain overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onCreate() {
        // A missing map or the shared EMPTY instance is replaced by a fresh map first, so the
        // forwarding listener is never set on EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        cache.setListener(new Listener() {
            @Override
            public void onStatusChanged(String file, CacheState newState) {
                broadcastStatus(file, newState);
                if (listener != null) {
                    listener.onStatusChanged(file, newState);
                }
            }
        });
        // Each receiver is created and registered only once, guarded by its field, and its filter
        // lists exactly the actions its onReceive handles. The saver and loader state is reset
        // along with registration.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rendario.tyjfjy.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.rendario.tyjfjy.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.rendario.tyjfjy.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.rendario.tyjfjy.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rendario.tyjfjy.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.rendario.tyjfjy.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.rendario.tyjfjy.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                saving = false;
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rendario.tyjfjy.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.rendario.tyjfjy.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.rendario.tyjfjy.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFilename = "";
            }
        }
    }

    /**
     * Dispatches on the intent action; START and any unknown action do nothing beyond starting the
     * service. Every path returns START_NOT_STICKY, so the system does not recreate the service
     * after killing it unless new start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("com.rendario.tyjfjy.AudioCache.action.START")) {
            if (action.equals("com.rendario.tyjfjy.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.rendario.tyjfjy.extra.FILENAME");
                // A missing or empty FILENAME falls back to the fixed default name, and LOAD_CACHE
                // uses the same default.
                if (filename == null || filename.length() == 0) {
                    filename = "com.rendario.tyjfjy_cache.dat";
                }
                saveCache(filename);
                return START_NOT_STICKY;
            }
            if (action.equals("com.rendario.tyjfjy.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.rendario.tyjfjy.extra.FILENAME");
                if (filename == null || filename.length() == 0) {
                    filename = "com.rendario.tyjfjy_cache.dat";
                }
                loadCache(filename);
                return START_NOT_STICKY;
            }
            // SET_ITEM is accepted but has no effect.
            if (action.equals("com.rendario.tyjfjy.AudioCache.action.SET_ITEM")) {
                return START_NOT_STICKY;
            }
            if (action.equals("com.rendario.tyjfjy.AudioCache.action.DOWNLOAD")) {
                String fromUri = intent.getStringExtra("com.rendario.tyjfjy.extra.FROM_URI");
                // Both flags default to false when absent, and the return value of startDownload
                // is not used on this path.
                boolean overwrite = intent.getBooleanExtra("com.rendario.tyjfjy.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.rendario.tyjfjy.extra.AUTOPLAY", false);
                this.startDownload(fromUri, overwrite, autoplay);
                return START_NOT_STICKY;
            }
            if (action.equals("com.rendario.tyjfjy.AudioCache.action.DELETE")) {
                String fromUri = intent.getStringExtra("com.rendario.tyjfjy.extra.FROM_URI");
                this.deleteItem(fromUri);
                return START_NOT_STICKY;
            }
        }
        return START_NOT_STICKY;
    }


    /**
     * Starts the loader service for a file unless the name is empty, no map is held, or that file
     * is already loading. This method does not wait for a running save; only requestItem places a
     * load behind a save.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cache != null) {
                if (!filename.equals(loadingFilename)) {
                    Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                    intent.putExtra("com.rendario.tyjfjy.extra.FILENAME", filename);
                    loading = true;
                    loadingFilename = filename;
                    AudioCacheService.this.startService(intent);
                    if (filename.equals(pendingFilename))
                        pendingFilename = "";
                }
            }
        }
    }

    /**
     * Returning true makes the system call onRebind instead of onBind when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Makes the named cache file the loaded one. If nothing is loaded yet, the file is loaded
     * directly; if it is already loaded, any pending request is simply dropped. Otherwise, with
     * a.dat loaded, requestItem("b.dat") sets pending to b.dat and saves a.dat, and the saver
     * receiver then loads b.dat. If a save of a.dat is already running, saveCache skips it, and
     * that running save's outcome triggers the load.
     */
    public final void requestItem(String filename) {
        if (filename.length() > 0) {
            if (loadedFilename == null || loadedFilename.length() == 0) {
                loadCache(filename);
                return;
            }
            if (filename.equals(loadedFilename)) {
                pendingFilename = "";
                return;
            }
            // Save the current cache first; the pending one is loaded once saving finishes
            pendingFilename = filename;
            saveCache(loadedFilename);
        }
    }

    /**
     * Sends a cancel to FileDownloader only for an entry in DOWNLOADING; a QUEUED entry or any
     * other state is left as is. The map state is not changed here; it becomes CANCELLED when the
     * downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheState state = cache.getState(fromUri);
            if (state != CacheState.QUEUED && state == CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.rendario.tyjfjy.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.rendario.tyjfjy.extra.FROM_URI", fromUri);
                startService(intent);
            }
        }
    }

    /**
     * Deletes the downloaded file of a saved entry. It returns false for a null map, an empty URI,
     * no network as NetworkUtils reports it, or an unsaved entry. Otherwise it returns true, even
     * when the path is empty, in which case nothing changes, or when the file is already gone, in
     * which case the entry is only marked unsaved and READY.
     */
    public final boolean deleteItem(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkUtils.isAvailable() && cache.isSaved(fromUri)) {
                final String path = cache.getPath(fromUri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The outcome is handled in the callback, so true here means the deletion
                        // was requested, not that it succeeded.
                        new FileDeleteTask(new FileDeleteTask.Callback() {
                            @Override
                            public void onDeleted(boolean success) {
                                if (success) {
                                    // The service may have been destroyed before the callback
                                    // runs. In that case the map is null and only the broadcast is
                                    // sent.
                                    if (cache != null) {
                                        cache.setSaved(fromUri, false);
                                        cache.setState(fromUri, CacheState.READY);
                                    }
                                    Intent intent = new Intent();
                                    intent.setAction("com.rendario.tyjfjy.AudioCache.broadcast.DELETED");
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.putExtra("com.rendario.tyjfjy.extra.FROM_URI", fromUri);
                                    intent.putExtra("com.rendario.tyjfjy.extra.TO_PATH", path);
                                    AudioCacheService.this.sendBroadcast(intent);
                                } else {
                                    // A failed delete is reported with the formatted message in
                                    // ERROR_MESSAGE and the URI in FILE. Downloader errors, by
                                    // contrast, put their message in FILE.
                                    String error = getString(R.string.unable_to_delete_file, path);
                                    Intent intent = new Intent();
                                    intent.setAction("com.rendario.tyjfjy.AudioCache.broadcast.ERROR");
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.putExtra("com.rendario.tyjfjy.extra.ERROR_MESSAGE", error);
                                    intent.putExtra("com.rendario.tyjfjy.extra.FILE", fromUri);
                                    AudioCacheService.this.sendBroadcast(intent);
                                }
                            }
                        }).execute(path);
                        return true;
                    } else {
                        cache.setSaved(fromUri, false);
                        cache.setState(fromUri, CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no later broadcast for this instance is handled,
        // including the outcome of the final save.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFilename = "";
        }
        // Persist the currently loaded cache before releasing it
        saveCache(loadedFilename);
        // Because savingFilename was reset above, the final save cannot be skipped as a duplicate,
        // and it runs while the map is still held. With nothing loaded, loadedFilename is empty
        // and no save happens. Only afterwards are the listener detached and the map dropped.
        if (cache != null)
            cache.setListener(null);
        cache = null;
    }
}
