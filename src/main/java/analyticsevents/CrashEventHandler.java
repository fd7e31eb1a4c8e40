/*
 * Forwards every measurement event to an AnalyticsConnectorListener. The constructor registers
 * this handler with the measurement API, and each onEvent call packs the event into a Bundle sent
 * under EVENT_LOGGED.
 */
package analyticsevents;

import android.os.Bundle;

import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.google.firebase.analytics.connector.AnalyticsConnector.AnalyticsConnectorListener;

/**
 * Passes on every measured event, with its parameters and time, to the "crash" or "clx" listener (crash
 * reports keep them as breadcrumbs). (The served measurement connector has its handlers internal.)
 */
public final class CrashEventHandler implements AppMeasurementSdk.OnEventListener {
    /** Message id the listener gets with "name", "params" and "timestampInMillis". */
    public static final int EVENT_LOGGED = 3;
    private final AnalyticsConnectorListener listener;

    public CrashEventHandler(AppMeasurementSdk api, AnalyticsConnectorListener listener) {
        // The listener is stored before registration, so it is already set when the first event
        // arrives.
        this.listener = listener;
        api.registerOnMeasurementEventListener(this);
    }

    @Override
    public void onEvent(String origin, String name, Bundle params, long timestampInMillis) {
        // The origin argument is not forwarded; the listener only receives name, params and
        // timestamp.
        Bundle extras = new Bundle();
        extras.putString("name", name);
        extras.putBundle("params", params);
        extras.putLong("timestampInMillis", timestampInMillis);
        listener.onMessageTriggered(EVENT_LOGGED, extras);
    }
}
