/*
 * Holds a remote resource's fields as a map, loaded and updated through HTTP requests to the path
 * each subclass supplies. Each request runs through HttpTask. On success the response JSON
 * replaces the body and the resource itself is handed to the callback, so later reads see the new
 * values. getValue and getValueOr then read typed fields from that body.
 */
package io.quarara;

import java.util.Map;

import org.json.JSONObject;

abstract class ApiResource<T> {
    Map<String, Object> body;

    abstract String getPath();

    private void request(String method, Map<String, Object> params, final Callback<Error, T> callback) {
        final ApiResource<T> parent = this;

        new HttpTask(new Callback<Error, JSONObject>(){
            @Override
            public void onResult(Error error, JSONObject result) {
                if (error != null) {
                    if (callback != null) {
                        callback.onResult(error, null);
                    }
                    return;
                }

                // A null response leaves the earlier body in place instead of clearing it.
                if (result != null) {
                    setBody(JsonConverter.toMap(result));
                }

                if (callback != null) {
                    callback.onResult(null, (T) parent);
                }
            }
        }).execute(new HttpTask.RequestParams(this.getPath(), method, JsonConverter.toJson(params)));
    }

    void post(Map<String, Object> params, final Callback<Error, T> callback) {
        this.request("POST", params, callback);
    }

    void get(final Callback<Error, T> callback) {
        this.request("GET", null, callback);
    }

    <S> S getValue(String name, Class<S> valueClass) {
        if (this.body == null) {
            return null;
        }

        return ValueConverter.castValue(this.body.get(name), valueClass, null);
    }

    <S> S getValueOr(String name, Class<S> valueClass, S defaultValue) {
        S result = this.getValue(name, valueClass);
        // Falls back to defaultValue whenever getValue gives null, including before any body has
        // been loaded.
        return result == null ? defaultValue : result;
    }

    void clear() {
        this.body = null;
    }

    void put(Map<String, Object> params, final Callback<Error, T> callback) {
        this.request("PUT", params, callback);
    }

    void setBody(Map<String, Object> body) {
        this.body = body;
    }
}
