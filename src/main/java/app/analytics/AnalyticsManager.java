package app.analytics;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.common.internal.j_2;
import com.google.android.gms.internal.measurement.g0_2;

import analyticsevents.CrashEventHandler;
import analyticsevents.EventValidator;
import analyticsevents.FiamEventHandler;
import consent.ConsentSettings;
import events.EventBus;
import measurement.AppMeasurementApi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton sink that validates events and user properties before passing them to the measurement
 * API. It keeps at most one listener per origin name.
 */
public class AnalyticsManager implements AnalyticsEventSink {
    /**
     * Volatile so the double-checked lock in getInstance never hands out a half-built instance.
     */
    private static volatile AnalyticsEventSink instance;
    final AppMeasurementApi measurement;
    final Map<String, Object> listeners;

    AnalyticsManager(AppMeasurementApi appMeasurement) {
        j_2.j(appMeasurement);
        measurement = appMeasurement;
        listeners = new ConcurrentHashMap<>();
    }

    @RecentlyNonNull
    public static AnalyticsEventSink getInstance(
            @RecentlyNonNull com.google.firebase.b_2 firebaseApp,
            @RecentlyNonNull Context context,
            @RecentlyNonNull EventBus eventBus) {
        j_2.j(firebaseApp);
        j_2.j(context);
        j_2.j(eventBus);
        j_2.j(context.getApplicationContext());
        // The unlocked test keeps later calls cheap. The locked test stops two threads from
        // creating two instances.
        if (instance == null) {
            synchronized (AnalyticsManager.class) {
                if (instance == null) {
                    // Capacity 1 because at most one key is ever put.
                    Bundle bundle = new Bundle(1);
                    if (firebaseApp.q()) {
                        // The handler runs on the publishing thread and takes the class lock. A
                        // consent change that arrives during creation therefore waits until
                        // instance is assigned.
                        eventBus.subscribe(
                                ConsentSettings.class,
                                Runnable::run,
                                event -> {
                                    boolean enabled = ((ConsentSettings) event.getPayload()).granted;
                                    synchronized (AnalyticsManager.class) {
                                        ((AnalyticsManager) j_2.j(instance)).measurement
                                                .setDataCollectionEnabled(enabled);
                                    }
                                });
                        bundle.putBoolean("dataCollectionDefaultEnabled", firebaseApp.p());
                    }
                    instance =
                            new AnalyticsManager(
                                    g0_2.t(context, null, null, null, bundle).u());
                }
            }
        }
        return instance;
    }

    /**
     * An empty name never counts as registered.
     */
    private final boolean hasListener(String str) {
        return (str.isEmpty() || !listeners.containsKey(str) || listeners.get(str) == null) ? false : true;
    }

    @Override
    @RecentlyNonNull
    public Subscription registerListener(@RecentlyNonNull String str, @RecentlyNonNull Listener listener) {
        Object fiamEventHandler;
        j_2.j(listener);
        if (!EventValidator.isValidName(str)) {
            return null;
        }
        // One handler per name: a second registration for the same name returns null and keeps the
        // first.
        if (hasListener(str)) {
            return null;
        }
        AppMeasurementApi api = measurement;
        // Only "fiam", "crash" and "clx" get a handler. Any other valid name returns null and
        // nothing is stored.
        if ("fiam".equals(str)) {
            fiamEventHandler = new FiamEventHandler(api, listener);
        } else if ("crash".equals(str) || "clx".equals(str)) {
            fiamEventHandler = new CrashEventHandler(api, listener);
        } else {
            fiamEventHandler = null;
        }
        if (fiamEventHandler == null) {
            return null;
        }
        listeners.put(str, fiamEventHandler);
        return new Subscription() {
        };
    }

    @Override
    public void setUserProperty(@RecentlyNonNull String origin, @RecentlyNonNull String names, @RecentlyNonNull Object values) {
        // An invalid origin or property is dropped without any signal to the caller.
        if (EventValidator.isValidName(origin)
                && EventValidator.isValidUserProperty(origin, names)) {
            measurement.setUserProperty(origin, names, values);
        }
    }

    @Override
    public void logEvent(@RecentlyNonNull String origin, @RecentlyNonNull String names, @RecentlyNonNull Bundle params) {
        Bundle params使用 = params;
        // A null bundle is treated as an event without parameters.
        if (params使用 == null) {
            params使用 = new Bundle();
        }
        if (EventValidator.isValidName(origin)
                && EventValidator.isValidParams(names, params使用)
                && EventValidator.isValidEvent(origin, names, params使用)) {
            // Sanitizing runs only after all three checks pass, and on the same bundle that is
            // then logged.
            EventValidator.sanitizeParams(origin, names, params使用);
            measurement.logEvent(origin, names, params使用);
        }
    }
}
