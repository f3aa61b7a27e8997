/*
 * IntentService that rebuilds an AudioCacheMap from its file. It reads the whole file into a byte
 * array, unmarshalls the bytes into a Parcel and recreates the map through AudioCacheMap.CREATOR.
 * Each reply carries the filename, whichever action it ends with.
 */
package com.rendario.tyjfjy;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map from the named file (FILENAME) in the app's files and broadcasts LOADED with
 * it (AUDIO_CACHE); a file not written yet gives an empty map. An unreadable file broadcasts ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.rendario.tyjfjy.extra.FILENAME");
        Intent broadcast = new Intent("com.rendario.tyjfjy.AudioCacheLoader.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.rendario.tyjfjy.extra.FILENAME", filename);
        File file = new File(getFilesDir(), filename);
        AudioCacheMap map = new AudioCacheMap();
        Parcel parcel = Parcel.obtain();
        try {
            if (file.exists()) {
                InputStream in = new FileInputStream(file);
                byte[] bytes;
                try {
                    bytes = new byte[(int) file.length()];
                    int read = 0;
                    // A read call can return fewer bytes than asked, so the loop runs until the
                    // array is full. Reaching the end of the stream first means the file is
                    // shorter than its length said, and that becomes an IOException.
                    while (read < bytes.length) {
                        int n = in.read(bytes, read, bytes.length - read);
                        if (n < 0) {
                            throw new IOException("Cache file ends early");
                        }
                        read += n;
                    }
                } finally {
                    in.close();
                }
                parcel.unmarshall(bytes, 0, bytes.length);
                // After unmarshall the position is at the end of the data, so it is rewound before
                // the creator reads.
                parcel.setDataPosition(0);
                map = AudioCacheMap.CREATOR.createFromParcel(parcel);
            }
            broadcast.putExtra("com.rendario.tyjfjy.extra.AUDIO_CACHE", map);
        } catch (IOException | RuntimeException e) {
            // A read failure, or a RuntimeException while parsing (such as an unknown state name),
            // switches the action to ERROR, and the map extra is then left off.
            broadcast.setAction("com.rendario.tyjfjy.AudioCacheLoader.broadcast.ERROR");
        } finally {
            // The Parcel goes back to the pool on success and on failure alike.
            parcel.recycle();
        }
        sendBroadcast(broadcast);
    }
}
