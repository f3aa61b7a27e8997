/*
 * Runs each intent on the IntentService worker thread, one at a time. It reads the track, asset
 * folder and sound kind from the extras, picks the public folder for that kind and builds the
 * media store row. From Android 10 on, it inserts the row first and writes through the returned
 * uri; before that, it writes the file first and inserts a row pointing at its path. Only after
 * the row exists does it set the default. One broadcast is always sent, with its action switched
 * to ERROR on any failure.
 */
package com.rendario.tyjfjy;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track (AUDIO_ITEM) the default ringtone, notification or alarm sound (RINGTONE_TYPE, a
 * RingtoneManager type): copies it, from the assets under AUDIO_FOLDER, from the download cache,
 * from its file or from its URL, into the matching public folder through the media store, with
 * that kind's flag, and sets it as the default. Broadcasts RINGTONE_SET, or ERROR with the message.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix for every extra and action, both those read and those broadcast.
     */
    private static final String PREFIX = "com.rendario.tyjfjy.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String audioFolder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra means the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Put before the try so the error broadcast carries the type as well.
        result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        try {
            // Any type other than alarm or notification goes to the ringtones folder.
            String folder = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS :
                    type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
                    Environment.DIRECTORY_RINGTONES;
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Each flag compares against the type, so a ringtone gets only IS_RINGTONE set to
            // true.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION,
                    type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store owns the public folders: it makes the file the copy goes to.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // Turns a refused insert into an IOException, so it ends in the error broadcast.
                if (uri == null) {
                    throw new IOException("The media store did not take " + name);
                }
                try (InputStream in = open(item, audioFolder)) {
                    copy(in, getContentResolver().openOutputStream(uri));
                }
            } else {
                File target = new File(Environment.getExternalStoragePublicDirectory(folder), name);
                // The result of mkdirs is ignored; if the folder cannot be made, FileOutputStream
                // throws and the error path follows.
                target.getParentFile().mkdirs();
                try (InputStream in = open(item, audioFolder)) {
                    copy(in, new FileOutputStream(target));
                }
                // The file was already written, so the row's DATA points at real content when it
                // is inserted.
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                uri = getContentResolver().insert(
                        MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
                if (uri == null) {
                    throw new IOException("The media store did not take " + target);
                }
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result.putExtra(PREFIX + "RINGTONE_URI", uri.toString());
        } catch (IOException | RuntimeException e) {
            // Only the action changes; the type extra stays. A missing AUDIO_ITEM makes item null,
            // and that exception lands here too.
            result.setAction(PREFIX + "ERROR");
            // String.valueOf makes a null message the text "null", so the extra is never null.
            result.putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        sendBroadcast(result);
    }

    /**
     * Sources are tried in order: asset, then cached download, then the URL for a remote track or
     * the file path otherwise. A folder "audio" with uri "bell.mp3" opens asset "audio/bell.mp3";
     * a null or empty folder opens the uri itself.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder == null || folder.length() == 0 ?
                    item.uri : folder + "/" + item.uri);
        }
        // The cache is checked before the network, so a track that was already downloaded is not
        // fetched again.
        File saved = new File(AudioCacheMap.cachedPath(item.uri));
        if (saved.exists()) {
            return new FileInputStream(saved);
        }
        return item.isRemote() ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
    }

    /**
     * Copies in 8192-byte chunks until read returns -1, then closes both streams. The inner
     * finally still closes the input if closing the output throws.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        } finally {
            try {
                out.close();
            } finally {
                in.close();
            }
        }
    }
}
