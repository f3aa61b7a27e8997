package com.rendario.tyjfjy;

/** Answer of the file and asset info tasks: the tags read, or null when none could be read. */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
