package com.rendario.tyjfjy;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map it is given (AUDIO_CACHE) to the named file (FILENAME) in the app's files,
 * then broadcasts SAVED, or ERROR when the file cannot be written.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.rendario.tyjfjy.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.rendario.tyjfjy.extra.AUDIO_CACHE");
        String action = "com.rendario.tyjfjy.AudioCacheSaver.broadcast.SAVED";
        Parcel parcel = Parcel.obtain();
        try {
            map.writeToParcel(parcel, 0);
            FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try {
                out.write(parcel.marshall());
            } finally {
                out.close();
            }
        } catch (IOException | RuntimeException e) {
            action = "com.rendario.tyjfjy.AudioCacheSaver.broadcast.ERROR";
        } finally {
            parcel.recycle();
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.rendario.tyjfjy.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
