package com.mivorio.dev137436.app336144;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils {
    private NetworkUtils() {
    }

    /** True when the active network, as the ConnectivityManager reports it, is connected. */
    static boolean isConnected() {
        // Needs RadioApplication.onCreate to have run; before that the context is null.
        final ConnectivityManager connectivityManager = (ConnectivityManager) RadioApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, read as not connected.
        return (networkInfo != null) && networkInfo.isConnected();
    }
}
