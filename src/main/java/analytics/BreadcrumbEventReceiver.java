package analytics;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class BreadcrumbEventReceiver implements AnalyticsEventListener, s3.b_2 {

    private s3.a_2 sink;

    /**
     * Example: name "login" with one key method="email" gives
     * {"name":"login","parameters":{"method":"email"}}.
     */
    private static String serializeEvent(String name, Bundle bundle) throws JSONException {
        JSONObject root = new JSONObject();
        JSONObject params = new JSONObject();
        for (String key : bundle.keySet()) {
            params.put(key, bundle.get(key));
        }
        root.put("name", name);
        root.put("parameters", params);
        return root.toString();
    }

    // Stores the sink that receives the serialized events as breadcrumbs.
    @Override
    public void a(s3.a_2 sink) {
        this.sink = sink;
        q3.b_2.f().b("Registered Firebase Analytics event receiver for breadcrumbs");
    }

    @Override
    public void onEvent(String name, Bundle bundle) {
        // Read the field once so the null check and the call see the same sink.
        s3.a_2 currentSink = sink;
        if (currentSink == null) {
            // Events that arrive before a sink is registered are dropped, not queued.
            return;
        }
        try {
            currentSink.a("$A$:" + serializeEvent(name, bundle));
        } catch (JSONException e) {
            q3.b_2.f().k("Unable to serialize Firebase Analytics event to breadcrumb.");
        }
    }
}
