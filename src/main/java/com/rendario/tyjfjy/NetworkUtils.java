package com.rendario.tyjfjy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * What the network and storage allow the download cache to do. The screens hand it the
 * application context when they are created (init).
 */
public final class NetworkUtils {
    private static Context appContext;

    private NetworkUtils() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    private static ConnectivityManager connectivity() {
        return appContext == null ? null :
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** True while the device is connected to a network. */
    public static boolean isAvailable() {
        ConnectivityManager cm = connectivity();
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Saved files can be used while external storage is mounted. */
    public static boolean isCachingAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Downloads run only on a connection that is not metered, and only with storage to save to. */
    public static boolean isDownloadingAllowed() {
        ConnectivityManager cm = connectivity();
        return isAvailable() && !cm.isActiveNetworkMetered() && isCachingAllowed();
    }
}
