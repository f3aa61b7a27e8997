/*
 * Keeps one cache record per track uri (state, saved flag, progress, path) and answers
 * AudioLoadTask queries from it. Reads never add entries. Every setter goes through entry, which
 * creates a record on first use. The listener hears only real state changes.
 */
package com.rendario.tyjfjy;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's entries by track uri. Parcelable, so AudioCacheSaver and AudioCacheLoader can carry
 * it; the listener is not carried. Saved files go to the app's folder in external storage, so
 * the player finds a saved track from its uri alone (cachedPath).
 */
public class AudioCacheMap implements AudioLoadTask, Parcelable {

    /** A map that holds nothing; the service replaces it before use. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Insertion order is kept, so a map written to a Parcel and read back lists its uris in the
     * same order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private Listener listener;

    public AudioCacheMap() {
    }

    /** Where a saved copy of the track is, whether or not it exists. */
    public static String cachedPath(String fromUri) {
        return new File(cacheDirectory(), fileName(fromUri)).getPath();
    }

    private static String cacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.rendario.tyjfjy/cache/audio").getPath();
    }

    private static String fileName(String fromUri) {
        // Takes the text after the last '/' and turns every character other than letters, digits,
        // '.', '_' and '-' into '_'. The uri's hash in hex is prefixed, so equal names from
        // different uris usually differ. For example, ".../my song.mp3" gives
        // "<hash>_my_song.mp3". A uri without '/' keeps the whole uri, because lastIndexOf returns
        // -1.
        String name = fromUri.substring(fromUri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(fromUri.hashCode()) + "_" + name;
    }

    private CacheItem entry(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public CacheItem getItem(String fromUri) {
        // An absent uri gets CacheItem.empty() rather than null, and nothing is added, so contains
        // stays false.
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public String getCacheDirectory() {
        return cacheDirectory();
    }

    @Override
    public CacheItem.CacheState getState(String fromUri) {
        return getItem(fromUri).state;
    }

    @Override
    public void setState(String fromUri, CacheItem.CacheState newState) {
        CacheItem item = entry(fromUri);
        // An equal state is skipped, so repeated calls notify at most once. The entry is still
        // created either way.
        if (item.state != newState) {
            item.state = newState;
            if (listener != null) {
                listener.onStatusChanged(fromUri, newState);
            }
        }
    }

    @Override
    public void setStatus(String file, int progress, CacheItem.CacheState newState) {
        // Progress is stored first, so a listener called from setState already sees the new value.
        setProgress(file, progress);
        setState(file, newState);
    }

    @Override
    public void setProgress(String file, int progress) {
        entry(file).progress = progress;
    }

    @Override
    public boolean isSaved(String fromUri) {
        return getItem(fromUri).cached;
    }

    @Override
    public void setSaved(String fromUri, boolean saved) {
        entry(fromUri).cached = saved;
    }

    @Override
    public String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    @Override
    public void setPath(String fromUri, String toPath) {
        entry(fromUri).path = toPath;
    }

    @Override
    public String getFileName(String fromUri) {
        return fileName(fromUri);
    }

    @Override
    public String getTempPath(String fromUri) {
        return cachedPath(fromUri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Layout: a count, then for each entry its uri, state name, saved flag as 1 or 0, progress
        // and path. createFromParcel reads in exactly this order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            out.writeString(e.getKey());
            out.writeString(e.getValue().state.name());
            out.writeInt(e.getValue().cached ? 1 : 0);
            out.writeInt(e.getValue().progress);
            out.writeString(e.getValue().path);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR =
            new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // A count of zero or less gives an empty map.
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = map.entry(in.readString());
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.cached = in.readInt() == 1;
                item.progress = in.readInt();
                item.path = in.readString();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
