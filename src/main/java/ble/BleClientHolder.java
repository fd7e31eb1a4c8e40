/*
 * Lazy, synchronized singleton for the RxBleClient; it is built from the application context, so
 * it never keeps hold of an activity passed by the first caller.
 */
package ble;

import android.content.Context;

import com.polidea.rxandroidble2.RxBleClient;

/**
 * Holds the one RxBleClient of the process, created on first use from the application context.
 */
public class BleClientHolder {
    private static RxBleClient client;

    public static synchronized RxBleClient getClient(Context context) {
        if (client == null) {
            client = RxBleClient.create(context.getApplicationContext());
        }
        return client;
    }
}
