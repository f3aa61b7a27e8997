/*
 * Downloads one file per request on the IntentService worker thread, writing to a ".part" file and
 * renaming it to TO_PATH only when complete. A CANCEL intent is picked up on the main thread in
 * onStartCommand and stored in a shared static field, which the copy loop checks after each read.
 * Each outcome is broadcast with the request's extras echoed back.
 */
package com.rendario.tyjfjy;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, sending ACCEPT_HEADER and
 * refusing an answer whose type is one of UNACCEPTABLE_MIME_TYPES. An existing file is kept
 * unless OVERWRITE. The file is written beside TO_PATH and moved there when complete. Broadcasts
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE); the CANCEL action stops
 * the download of its FROM_URI.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.rendario.tyjfjy.FileDownloader.broadcast.";
    private static final String CANCEL = "com.rendario.tyjfjy.FileDownloader.action.CANCEL";

    /**
     * Written on the main thread and read on the worker thread; volatile makes the write visible
     * to the running copy loop.
     */
    private static volatile String cancelledUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Read here because IntentService queues intents, so a CANCEL seen only in onHandleIntent
        // would wait until the download it targets had finished.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            cancelledUri = intent.getStringExtra("com.rendario.tyjfjy.extra.FROM_URI");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The CANCEL intent still reaches the queue and is ignored there.
        if (intent == null || CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra("com.rendario.tyjfjy.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.rendario.tyjfjy.extra.TO_PATH");
        File target = new File(toPath);
        // A file already at TO_PATH is reported as DOWNLOADED without touching the network.
        if (target.exists() && !intent.getBooleanExtra("com.rendario.tyjfjy.extra.OVERWRITE", false)) {
            broadcast("DOWNLOADED", intent, null);
            return;
        }
        broadcast("DOWNLOADING", intent, null);
        // Writing beside the target keeps a partial download from ever appearing at TO_PATH.
        File part = new File(toPath + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // Both waits are limited to 10 seconds; expiry raises an IOException that ends in
            // ERROR.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            String accept = intent.getStringExtra("com.rendario.tyjfjy.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + fromUri);
                }
                String type = connection.getContentType();
                ArrayList<String> refused = intent.getStringArrayListExtra(
                        "com.rendario.tyjfjy.extra.UNACCEPTABLE_MIME_TYPES");
                if (type != null && refused != null) {
                    // "audio/mpeg; charset=x" is compared as "audio/mpeg".
                    String mime = type.split(";")[0].trim();
                    if (refused.contains(mime)) {
                        throw new IOException("Unacceptable type " + mime + " for " + fromUri);
                    }
                }
                target.getParentFile().mkdirs();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                        // Cancellation is checked once per read of up to 8192 bytes.
                        if (fromUri.equals(cancelledUri)) {
                            break;
                        }
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
            // Clearing the mark lets a later request for the same uri download normally.
            if (fromUri.equals(cancelledUri)) {
                cancelledUri = null;
                part.delete();
                broadcast("CANCELLED", intent, null);
            } else if (part.renameTo(target)) {
                broadcast("DOWNLOADED", intent, null);
            } else {
                throw new IOException("Cannot move the download to " + toPath);
            }
        } catch (IOException e) {
            part.delete();
            broadcast("ERROR", intent, e.getMessage());
        }
    }

    /**
     * FROM_URI, TO_PATH and AUTOPLAY are copied from the request so that receivers can tell which
     * download the broadcast is about.
     */
    private void broadcast(String what, Intent request, String errorMessage) {
        Intent broadcast = new Intent(PREFIX + what);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.rendario.tyjfjy.extra.FROM_URI",
                request.getStringExtra("com.rendario.tyjfjy.extra.FROM_URI"));
        broadcast.putExtra("com.rendario.tyjfjy.extra.TO_PATH",
                request.getStringExtra("com.rendario.tyjfjy.extra.TO_PATH"));
        broadcast.putExtra("com.rendario.tyjfjy.extra.AUTOPLAY",
                request.getBooleanExtra("com.rendario.tyjfjy.extra.AUTOPLAY", false));
        if (errorMessage != null) {
            broadcast.putExtra("com.rendario.tyjfjy.extra.ERROR_MESSAGE", errorMessage);
        }
        sendBroadcast(broadcast);
    }
}
