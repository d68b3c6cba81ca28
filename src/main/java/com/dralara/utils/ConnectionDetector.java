/*
 * Reports whether the device has an active network that is connected, using ConnectivityManager;
 * it does not check whether any server is reachable.
 */
package com.dralara.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionDetector {
    private Context context;

    public ConnectionDetector(Context context) {
        this.context = context;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network counts as offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
