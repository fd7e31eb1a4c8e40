/*
 * Turns analytics events into breadcrumb strings. registerBreadcrumbHandler stores the sink, and
 * each later onEvent serializes the event name and bundle parameters into JSON, prefixes it with
 * "$A$:" and hands it to that sink.
 */
package analytics;

import android.os.Bundle;

import com.google.firebase.crashlytics.internal.Logger;
import com.google.firebase.crashlytics.internal.analytics.AnalyticsEventReceiver;
import com.google.firebase.crashlytics.internal.breadcrumbs.BreadcrumbHandler;
import com.google.firebase.crashlytics.internal.breadcrumbs.BreadcrumbSource;

import org.json.JSONException;
import org.json.JSONObject;

public class BreadcrumbEventReceiver implements AnalyticsEventReceiver, BreadcrumbSource {

    private BreadcrumbHandler sink;

    private static String serializeEvent(String name, Bundle bundle) throws JSONException {
        JSONObject root = new JSONObject();
        JSONObject params = new JSONObject();
        // Every bundle key is copied with its raw value, so the result looks like
        // {"name":"e","parameters":{"k":1}}.
        for (String key : bundle.keySet()) {
            params.put(key, bundle.get(key));
        }
        root.put("name", name);
        root.put("parameters", params);
        return root.toString();
    }

    // Stores the sink that receives the serialized events as breadcrumbs.
    @Override
    public void registerBreadcrumbHandler(BreadcrumbHandler sink) {
        this.sink = sink;
        Logger.getLogger().d("Registered Firebase Analytics event receiver for breadcrumbs");
    }

    @Override
    public void onEvent(String name, Bundle bundle) {
        // The field is read once so the null check and the call use the same sink; events that
        // arrive before registration are dropped, not queued.
        BreadcrumbHandler currentSink = sink;
        if (currentSink == null) {
            return;
        }
        // A serialization failure only logs a warning and drops that one event.
        try {
            currentSink.handleBreadcrumb("$A$:" + serializeEvent(name, bundle));
        } catch (JSONException e) {
            Logger.getLogger().w("Unable to serialize Firebase Analytics event to breadcrumb.");
        }
    }
}
