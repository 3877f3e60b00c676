/*
 * Answers whether the device has a connected active network right now, asking ConnectivityManager
 * on every call.
 */
package com.torrinia.mypeople.workers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkHelper {
    /**
     * Whether the device has a connected network.
     */
    public static boolean hasConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network counts as no connection, and so does one that exists but is not
        // connected.
        return networkInfo != null && networkInfo.isConnected();
    }
}
