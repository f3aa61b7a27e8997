/*
 * Reads artist, album and year tags off the main thread and hands the result, or null on failure,
 * to the callback on the main thread.
 */
package com.rendario.tyjfjy;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a sound file, on the device or at a URL, in the background. */
public class FileInfoTask extends PendingTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public FileInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String uri = uris[0];
            // http and https go through the headers overload, here with no headers; anything else
            // is opened as a path.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever is released on success and on failure alike.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }

    /**
     * A tag the file lacks stays null in the result.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        // A failure while releasing is ignored so that it cannot replace the result already
        // computed.
        try {
            retriever.release();
        } catch (Exception e) {
            // Nothing more to free.
        }
    }
}
