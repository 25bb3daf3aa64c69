/*
 * Answers whether the phone has a connected active network, so that a help menu can show a toast
 * instead of opening the page.
 */
package com.bravaren.manycammobile.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkHelper {

    @SuppressWarnings("deprecation")
    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network, as goOffline sets up, reads as offline.
        return networkInfo != null && networkInfo.isConnected();
    }
}
