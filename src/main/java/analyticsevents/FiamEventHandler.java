/*
 * Forwards selected measurement events to an AnalyticsConnectorListener. The constructor registers
 * this handler, callers add event names to eventNames, and onEvent sends EVENT_TRIGGERED only for
 * names found in that set.
 */
package analyticsevents;

import android.os.Bundle;

import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.google.firebase.analytics.connector.AnalyticsConnector.AnalyticsConnectorListener;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Passes on to the "fiam" listener the measured events whose names were registered through its handle.
 * (The served measurement connector has its handlers internal.)
 */
public final class FiamEventHandler implements AppMeasurementSdk.OnEventListener {
    /** Message id the listener gets with the event's name under "events". */
    public static final int EVENT_TRIGGERED = 2;
    /**
     * A copy-on-write set lets names be added while onEvent reads it on another thread. It is
     * public so callers can register names directly.
     */
    public final Set<String> eventNames = new CopyOnWriteArraySet<>();
    private final AnalyticsConnectorListener listener;

    public FiamEventHandler(AppMeasurementSdk api, AnalyticsConnectorListener listener) {
        this.listener = listener;
        api.registerOnMeasurementEventListener(this);
    }

    @Override
    public void onEvent(String origin, String name, Bundle params, long timestampInMillis) {
        // Matching is exact and case-sensitive; params and timestamp are not passed on.
        if (eventNames.contains(name)) {
            Bundle extras = new Bundle();
            extras.putString("events", name);
            listener.onMessageTriggered(EVENT_TRIGGERED, extras);
        }
    }
}
