/*
 * Implementations must handle onEvent as well as replies, because the same callback object gets
 * both request answers and unsolicited events. onError has the same signature as the inherited
 * one.
 */
package callbacks;

import network.ApiError;

import org.json.JSONObject;

/**
 * The answer of an OxsManager call, plus the events OxsManager sends to the callback given to
 * initialize: Bluetooth readings and {"FORCE_LOGOUT":true}.
 */
public interface ApiCallback extends ErrorCallback {
    void onSuccess(JSONObject response);
    void onError(ApiError error);
    void onEvent(JSONObject event);
}
