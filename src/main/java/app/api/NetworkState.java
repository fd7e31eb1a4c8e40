/*
 * Reports connectivity as one int: NONE when no active network is connected, otherwise the
 * ConnectivityManager type of the active network.
 */
package app.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network the device is on: NONE, or the ConnectivityManager type of the active network.
 */
public class NetworkState {
    public static final int NONE = -1;

    public static int getStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated like no network.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // An active network that is still connecting or disconnected also counts as NONE.
        return info == null || !info.isConnected() ? NONE : info.getType();
    }
}
