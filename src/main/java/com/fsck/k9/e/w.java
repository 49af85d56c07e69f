/*
 * Tells whether the device has an active network that is connected.
 */
package com.fsck.k9.e;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class w {

    /**
     * True when the device has a connected network.
     */
    public static boolean a(Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network gives null, so null is checked first.
        return network != null && network.isConnected();
    }
}
