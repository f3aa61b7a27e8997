package com.rendario.tyjfjy;

/**
 * The download cache: for each track uri, its CacheItem, kept in a folder of saved files.
 * Setters add the entry when the cache does not hold it yet.
 */
public interface AudioLoadTask {

    /** Told of every state change of an entry. */
    interface Listener {
        void onStatusChanged(String file, CacheItem.CacheState newState);
    }

    void setListener(Listener listener);

    CacheItem getItem(String fromUri);

    boolean contains(String fromUri);

    /** The folder the saved files go to. */
    String getCacheDirectory();

    CacheItem.CacheState getState(String fromUri);

    void setState(String fromUri, CacheItem.CacheState newState);

    void setStatus(String file, int progress, CacheItem.CacheState newState);

    void setProgress(String file, int progress);

    boolean isSaved(String fromUri);

    void setSaved(String fromUri, boolean saved);

    String getPath(String fromUri);

    void setPath(String fromUri, String toPath);

    /** The name the track's file is saved under. */
    String getFileName(String fromUri);

    /** Where the track's file goes in the cache folder. */
    String getTempPath(String fromUri);
}
