package com.rendario.tyjfjy;

/** One entry of the download cache: where its track stands and where its saved file is. */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED,
        PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    /** True once the track's file is saved in the cache. */
    public boolean cached;
    /** Saved play position, in seconds. */
    public int progress;
    public String path = "";

    /** The shared answer for a track the cache does not hold. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
