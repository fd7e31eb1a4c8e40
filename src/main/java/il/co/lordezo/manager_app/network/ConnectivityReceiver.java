/*
 * BroadcastReceiver that turns every broadcast it gets into a boolean for its
 * ConnectivityListener. It queries NetworkState again each time and ignores the intent's contents.
 */
package il.co.lordezo.manager_app.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.api.NetworkState;

import callbacks.ConnectivityListener;

/**
 * Tells its listener, on each connectivity broadcast, whether the device has a network now.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    private final ConnectivityListener listener;

    public ConnectivityReceiver(ConnectivityListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null listener is allowed; broadcasts are then ignored.
        if (listener != null) {
            listener.onConnectivityChanged(NetworkState.getStatus(context) != NetworkState.NONE);
        }
    }
}
