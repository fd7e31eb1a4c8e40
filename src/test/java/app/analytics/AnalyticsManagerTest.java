/*
 * Drives AnalyticsManager over a recording AppMeasurementSdk. It checks which events get logged
 * and how a registered connector listener is fed from measurement callbacks.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.google.firebase.analytics.connector.AnalyticsConnector.AnalyticsConnectorHandle;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerTest {

    /** Valid events reach the measurement API, invalid names are dropped; "fiam" hears only its registered events. */
    @Test
    public void validatesEventsAndForwardsRegisteredOnes() {
        List<String> logged = new ArrayList<>();
        List<AppMeasurementSdk.OnEventListener> measured = new ArrayList<>();
        // Overrides only the two calls the test observes: it records each logged event and keeps
        // each registered measurement listener.
        AppMeasurementSdk sdk = new AppMeasurementSdk(null) {
            @Override
            public void logEvent(String origin, String name, Bundle params) {
                // The keys go through a TreeSet so the recorded text has a fixed order; the
                // expected "[item]" shows that the null-valued "empty" entry was not forwarded.
                logged.add(origin + ":" + name + ":" + new TreeSet<>(params.keySet()));
            }

            @Override
            public void registerOnMeasurementEventListener(OnEventListener listener) {
                measured.add(listener);
            }
        };
        AnalyticsManager manager = new AnalyticsManager(sdk);
        Bundle params = new Bundle();
        params.putString("item", "a");
        params.putString("empty", null);
        manager.logEvent("app", "purchase", params);
        // A name containing a space and an origin that starts with a digit are both rejected, so
        // only the first call is logged.
        manager.logEvent("app", "bad name", params);
        manager.logEvent("1app", "purchase", params);
        assertEquals(List.of("app:purchase:[item]"), logged);

        List<String> triggered = new ArrayList<>();
        AnalyticsConnectorHandle handle = manager.registerAnalyticsConnectorListener("fiam",
                (id, extras) -> triggered.add(id + ":" + extras.getString("events")));
        // A second listener for the same origin is refused with null.
        assertNull(manager.registerAnalyticsConnectorListener("fiam", (id, extras) -> { }));
        handle.registerEventNames(Set.of("purchase"));
        measured.get(0).onEvent("app", "purchase", params, 1L);
        measured.get(0).onEvent("app", "login", params, 2L);
        // Only the registered "purchase" name reaches the listener, with id 2 and the event name
        // under "events"; "login" is ignored.
        assertEquals(List.of("2:purchase"), triggered);
    }
}
