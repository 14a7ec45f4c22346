package com.telbevik.jassmanaknewsongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    /** Whether a network connection is up. */
    public static boolean isAvailable() {
        NetworkInfo info = connectivity().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Queued downloads go ahead by themselves only over a network that is not metered (Wi-Fi). */
    public static boolean isWifiDownloadEnabled() {
        return isAvailable() && !connectivity().isActiveNetworkMetered();
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) AppUtils.context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
