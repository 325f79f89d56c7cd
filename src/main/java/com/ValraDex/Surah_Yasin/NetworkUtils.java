package com.ValraDex.Surah_Yasin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether the network and the audio cache's storage can be used.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * True when a network is connected, or when the connection state cannot be read.
     */
    public static boolean isAvailable() {
        try {
            // The callers pass no context, so the application is asked for one.
            Context context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            return true;
        }
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The cache's files live on external storage.
     */
    public static boolean isCacheAvailable() {
        return isExternalStorageAvailable();
    }

    public static boolean isDownloadAllowed() {
        return isAvailable() && isCacheAvailable();
    }
}
