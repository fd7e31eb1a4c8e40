/*
 * Routes analytics calls from other components to one shared measurement SDK instance, checking
 * origins, names and parameters before anything is forwarded. getInstance builds that single
 * connector on first use. For the default app it also subscribes to data-collection-default
 * changes, so each change switches measurement on or off on that instance. Listeners are kept per
 * origin in a concurrent map, and the handle returned at registration edits or removes that map
 * entry by origin. Conditional user properties can be cleared here, but they cannot be set or
 * listed.
 */
package app.analytics;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.connector.AnalyticsConnector;
import com.google.firebase.events.Subscriber;

import analyticsevents.CrashEventHandler;
import analyticsevents.EventValidator;
import analyticsevents.FiamEventHandler;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AnalyticsManager implements AnalyticsConnector {
    /**
     * Shared connector; volatile so the unsynchronized first null check in getInstance sees a
     * fully built instance.
     */
    private static volatile AnalyticsConnector instance;
    final AppMeasurementSdk measurement;
    /**
     * Maps an origin to its event handler object, with at most one entry per origin; concurrent
     * because handles read and remove entries outside any lock.
     */
    final Map<String, Object> listeners;

    AnalyticsManager(AppMeasurementSdk appMeasurement) {
        // Rejecting a null SDK here lets every later call use measurement without its own check.
        Preconditions.checkNotNull(appMeasurement);
        measurement = appMeasurement;
        listeners = new ConcurrentHashMap<>();
    }

    @NonNull
    public static AnalyticsConnector getInstance(
            @NonNull FirebaseApp firebaseApp,
            @NonNull Context context,
            @NonNull Subscriber eventBus) {
        Preconditions.checkNotNull(firebaseApp);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(eventBus);
        Preconditions.checkNotNull(context.getApplicationContext());
        // Double-checked locking: the outer check skips the lock once the connector exists, and
        // the inner one stops two threads that both saw null from each creating a connector.
        if (instance == null) {
            synchronized (AnalyticsManager.class) {
                if (instance == null) {
                    Bundle bundle = new Bundle(1);
                    // Only the default app follows the global data-collection setting; for any
                    // other app the bundle stays empty and no subscription is made.
                    if (firebaseApp.isDefaultApp()) {
                        eventBus.subscribe(
                                DataCollectionDefaultChange.class,
                                Runnable::run,
                                event -> {
                                    // Runnable::run above delivers each event on the thread that
                                    // publishes it, so this body runs synchronously with the
                                    // publisher.
                                    boolean enabled = event.getPayload().enabled;
                                    // Taking the class lock makes an event published by another
                                    // thread during initialization wait until the instance below
                                    // has been assigned.
                                    synchronized (AnalyticsManager.class) {
                                        ((AnalyticsManager) Preconditions.checkNotNull(instance)).measurement
                                                .setMeasurementEnabled(enabled);
                                    }
                                });
                        bundle.putBoolean("dataCollectionDefaultEnabled", firebaseApp.isDataCollectionDefaultEnabled());
                    }
                    // The bundle passes the app's starting data-collection flag into the SDK;
                    // later changes arrive only through the subscription above.
                    instance =
                            new AnalyticsManager(
                                    AppMeasurementSdk.getInstance(context, null, null, null, bundle));
                }
            }
        }
        return instance;
    }

    private final boolean hasListener(String origin) {
        // True only when origin is non-empty and maps to a non-null handler, so an empty origin
        // always counts as having no listener.
        return !(origin.isEmpty() || !listeners.containsKey(origin) || listeners.get(origin) == null);
    }

    @Override
    @NonNull
    public AnalyticsConnectorHandle registerAnalyticsConnectorListener(@NonNull String origin, @NonNull AnalyticsConnectorListener listener) {
        Object eventHandler;
        Preconditions.checkNotNull(listener);
        // Registration returns null instead of throwing in three cases: an invalid origin, an
        // origin that already has a handler, and an origin with no handler type; callers must
        // check for null.
        if (!EventValidator.isValidName(origin)) {
            return null;
        }
        // A second registration for the same origin is refused, so the first listener keeps its
        // place until its handle's unregister removes the entry.
        if (hasListener(origin)) {
            return null;
        }
        AppMeasurementSdk api = measurement;
        // Example: "fiam" gets a FiamEventHandler, "crash" and "clx" both get a CrashEventHandler,
        // and any other valid origin reaches the null return below with nothing stored.
        if ("fiam".equals(origin)) {
            eventHandler = new FiamEventHandler(api, listener);
        } else if ("crash".equals(origin) || "clx".equals(origin)) {
            eventHandler = new CrashEventHandler(api, listener);
        } else {
            eventHandler = null;
        }
        if (eventHandler == null) {
            return null;
        }
        listeners.put(origin, eventHandler);
        // The handle looks the handler up by origin on every call rather than holding it, so once
        // unregister has removed the entry its other methods find nothing and do nothing.
        return new AnalyticsConnectorHandle() {
            // Event names matter to the "fiam" handler alone: it passes on only the events named here.
            @Override
            public void registerEventNames(Set<String> eventNames) {
                if (listeners.get(origin) instanceof FiamEventHandler) {
                    ((FiamEventHandler) listeners.get(origin)).eventNames.addAll(eventNames);
                }
            }

            @Override
            public void unregisterEventNames() {
                if (listeners.get(origin) instanceof FiamEventHandler) {
                    ((FiamEventHandler) listeners.get(origin)).eventNames.clear();
                }
            }

            @Override
            public void unregister() {
                // remove hands the handler back to only one caller, so calling unregister twice
                // unregisters from the SDK once.
                Object handler = listeners.remove(origin);
                if (handler != null) {
                    measurement.unregisterOnMeasurementEventListener((AppMeasurementSdk.OnEventListener) handler);
                }
            }
        };
    }

    @Override
    public void setUserProperty(@NonNull String origin, @NonNull String name, @NonNull Object value) {
        // Calls with an invalid origin or property name are dropped without any signal to the
        // caller.
        if (EventValidator.isValidName(origin)
                && EventValidator.isValidUserProperty(origin, name)) {
            measurement.setUserProperty(origin, name, value);
        }
    }

    @Override
    public void logEvent(@NonNull String origin, @NonNull String name, @NonNull Bundle params) {
        Bundle paramsOrEmpty = params;
        // A null params argument is swapped for an empty bundle so the validators and the SDK
        // always receive a bundle.
        if (paramsOrEmpty == null) {
            paramsOrEmpty = new Bundle();
        }
        if (EventValidator.isValidName(origin)
                && EventValidator.isValidParams(name, paramsOrEmpty)
                && EventValidator.isValidEvent(origin, name, paramsOrEmpty)) {
            // Sanitizing runs only after all three checks pass, and it works on the same bundle
            // object the caller passed in, unless that was null.
            EventValidator.sanitizeParams(origin, name, paramsOrEmpty);
            measurement.logEvent(origin, name, paramsOrEmpty);
        }
    }

    // The rest of AnalyticsConnector: these go straight to the measurement API, but this
    // connector sets and reads no conditional user properties.
    @Override
    @NonNull
    public Map<String, Object> getUserProperties(boolean includeInternal) {
        return measurement.getUserProperties(null, null, includeInternal);
    }

    @Override
    public int getMaxUserProperties(@NonNull String origin) {
        return measurement.getMaxUserProperties(origin);
    }

    @Override
    public void setConditionalUserProperty(@NonNull ConditionalUserProperty property) {
        throw new UnsupportedOperationException("conditional user properties");
    }

    @Override
    public void clearConditionalUserProperty(@NonNull String name, String clearEventName, Bundle clearEventParams) {
        measurement.clearConditionalUserProperty(name, clearEventName, clearEventParams);
    }

    @Override
    @NonNull
    public List<ConditionalUserProperty> getConditionalUserProperties(@NonNull String origin, String propertyNamePrefix) {
        throw new UnsupportedOperationException("conditional user properties");
    }
}
