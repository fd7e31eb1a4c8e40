/*
 * Wraps Volley JsonObjectRequest for the GET, POST, PUT and DELETE verbs. Each method builds the
 * full URL, attaches headers at send time, adds the request to the single queue from
 * RequestQueueHolder, and later hands the parsed JSON object or an ApiError to the caller's
 * callback. The session token is shared through OxsUtils.sessionToken and the stored string
 * "authorization". buildHeaders reloads that token from storage before every request. GET and POST
 * responses that carry an authorization header overwrite and persist it, so a token returned by
 * one request is sent on the next.
 */
package app.api;

import android.content.Context;

import il.co.lordezo.core.OxsUtils;

import java.util.HashMap;
import java.util.Map;

import network.ApiError;

import org.json.JSONObject;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonObjectRequest;

/**
 * Sends JSON requests to OxsUtils.BASE_URL + apiPath + path through the shared queue in
 * RequestQueueHolder. Exceptions inside these methods are logged, not thrown. The callback then
 * never runs.
 */
public class ApiClient {

    /**
     * For a request that is queued, at most one of these two methods runs, with the result Volley
     * delivers for it.
     */
    public interface ResponseCallback {
        void onSuccess(JSONObject response);
        void onError(ApiError error);
    }

    /**
     * Each method passes its own Request.Method as the first constructor argument. Keep each one
     * matched to its method name.
     */
    public void get(Context context, String path, final ResponseCallback callback) {
        try {
            // No separator is added between the parts, so path must begin with "/" as every
            // ApiPaths entry does. For example, loginPath gives BASE_URL + apiPath +
            // "/user/login".
            final String url = OxsUtils.BASE_URL + OxsUtils.apiPath + path;

            // The anonymous subclass hooks response parsing to capture the session token and
            // supplies the headers when the request is sent; GET passes a null body.
            Request<JSONObject> jr = new JsonObjectRequest(
                    Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(final JSONObject response) {
                            OxsUtils.log(OxsUtils.LogLevel.DEBUG,
                                    getClass().getName() + ".get().onResponse() for url: " + url);
                            // By the time this runs, parseNetworkResponse has already turned the
                            // body into a JSONObject. A body that is not a JSON object never
                            // reaches here; it goes to onErrorResponse as a ParseError.
                            callback.onSuccess(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            OxsUtils.log(OxsUtils.LogLevel.ERROR,
                                    getClass().getName() + ".get().onErrorResponse(): " + error.getMessage() + " for url: " + url);
                            // Every failure reaches the caller as an ApiError with code -1;
                            // errorMessage supplies the text.
                            callback.onError(buildError("", errorMessage(error)));
                        }
                    }) {

                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    try {
                        // Volley runs this on a worker thread before delivery, so the token is
                        // stored before onSuccess runs. Non-2xx statuses are raised as errors
                        // before parsing, so their headers are never read here.
                        if (response.headers.get("authorization") != null) {
                            OxsUtils.sessionToken = response.headers.get("authorization");
                        }
                        // This tests the in-memory token, not only this response's header. With no
                        // header on the response, the value buildHeaders loaded for this request
                        // is written back unchanged.
                        if (OxsUtils.sessionToken != null && !OxsUtils.sessionToken.equals("")) {
                            OxsUtils.saveString(context, "authorization", OxsUtils.sessionToken);
                        }
                    } catch (Exception e) {
                        OxsUtils.log(OxsUtils.LogLevel.ERROR,
                                getClass().getName() + ".get() Exception: " + e.getMessage());
                    }
                    // The base class decodes the body using the response charset. An empty body,
                    // such as a 204 reply, fails JSON parsing and is delivered to the error
                    // listener.
                    return super.parseNetworkResponse(response);
                }

                @Override
                public Map<String, String> getHeaders() {
                    // This is called when the request is sent, so the token is read from storage
                    // at that moment, not when get() was called.
                    return buildHeaders(context);
                }
            };

            // Starting timeout 0 ms, one retry, backoff multiplier 1.0. The next timeout is 0 + 0
            // × 1.0 = 0, so the retry uses the same value.
            jr.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    1,
                    1.0F));

            // Queuing returns at once and the callback fires later, so no result is available when
            // get() returns.
            RequestQueueHolder.getInstance(context).add(jr);
            OxsUtils.log(OxsUtils.LogLevel.DEBUG, ApiClient.class.getName() + ".get(): " + jr.getUrl());

        } catch (Exception e) {
            OxsUtils.log(OxsUtils.LogLevel.ERROR, ApiClient.class.getName() + ".get() Exception: " + e.getMessage());
        }
    }

    public void post(Context context, String path,
                     JSONObject payload,
                     final ResponseCallback callback) {
        try {
            final String url = OxsUtils.BASE_URL + OxsUtils.apiPath + path;

            // Same flow as get. The payload is sent as the JSON body, and a null payload sends no
            // body.
            Request<JSONObject> jr = new JsonObjectRequest(
                    Request.Method.POST, url,payload,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(final JSONObject response) {
                            OxsUtils.log(OxsUtils.LogLevel.DEBUG,
                                    getClass().getName() + ".post().onResponse() for url: " + url);
                            callback.onSuccess(response);

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            OxsUtils.log(OxsUtils.LogLevel.ERROR,
                                    getClass().getName() + ".post().onErrorResponse(): " + error.getMessage());
                            callback.onError(buildError("", errorMessage(error)));
                        }
                    }) {

                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    try {
                        // Same token capture as get, so a POST such as a login whose response
                        // carries an authorization header sets the token sent by every later
                        // request.
                        if (response.headers.get("authorization") != null) {
                            OxsUtils.sessionToken = response.headers.get("authorization");
                        }
                        if (OxsUtils.sessionToken != null && !OxsUtils.sessionToken.equals("")) {
                            OxsUtils.saveString(context, "authorization", OxsUtils.sessionToken);
                        }
                    } catch (Exception e) {
                        OxsUtils.log(OxsUtils.LogLevel.ERROR,
                                getClass().getName() + ".post() Exception: " + e.getMessage());
                    }
                    return super.parseNetworkResponse(response);
                }

                @Override
                public Map<String, String> getHeaders() {
                    return buildHeaders(context);
                }
            };

            // Same retry settings as get; a retried POST sends the same payload again.
            jr.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    1,
                    1.0F));

            RequestQueueHolder.getInstance(context).add(jr);
            OxsUtils.log(OxsUtils.LogLevel.DEBUG, ApiClient.class.getName() + ".post() Request to: " + jr.getUrl());

        } catch (Exception e) {
            OxsUtils.log(OxsUtils.LogLevel.ERROR, ApiClient.class.getName() + ".post() Exception: " + e.getMessage());
        }
    }

    public void put(Context context, String path,
                    JSONObject payload,
                    final ResponseCallback callback) {
        try {
            final String url = OxsUtils.BASE_URL + OxsUtils.apiPath + path;
            RequestQueueHolder.getInstance(context).getRequestQueue();

            // This request does not override parseNetworkResponse, so an authorization header on a put response
            // leaves the stored token unchanged.
            Request<JSONObject> jr = new JsonObjectRequest(
                    Request.Method.PUT, url,payload,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(final JSONObject response) {
                            OxsUtils.log(OxsUtils.LogLevel.DEBUG,
                                    getClass().getName() + ".put().onResponse() for url: " + url);
                            callback.onSuccess(response);

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            OxsUtils.log(OxsUtils.LogLevel.ERROR,
                                    getClass().getName() + ".put().onErrorResponse(): " + error.getMessage());
                            callback.onError(buildError("", errorMessage(error)));
                        }
                    }) {

                @Override
                public Map<String, String> getHeaders() {
                    return buildHeaders(context);
                }
            };

            jr.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    1,
                    1.0F));

            RequestQueueHolder.getInstance(context).add(jr);
            OxsUtils.log(OxsUtils.LogLevel.DEBUG, ApiClient.class.getName() + ".put() Request to: " + jr.getUrl());

        } catch (Exception e) {
            OxsUtils.log(OxsUtils.LogLevel.ERROR, ApiClient.class.getName() + ".put() Exception: " + e.getMessage());
        }
    }

    public void delete(Context context, String path, final ResponseCallback callback) {
        try {
            final String url = OxsUtils.BASE_URL + OxsUtils.apiPath + path;

            // DELETE with no body. The response must still parse as a JSON object for onSuccess to
            // run.
            Request<JSONObject> jr = new JsonObjectRequest(
                    Request.Method.DELETE, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(final JSONObject response) {
                            OxsUtils.log(OxsUtils.LogLevel.DEBUG,
                                    getClass().getName() + ".delete().onResponse() for url: " + url);
                            callback.onSuccess(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            OxsUtils.log(OxsUtils.LogLevel.ERROR,
                                    getClass().getName() + ".delete().onErrorResponse(): " + error.getMessage());
                            callback.onError(buildError("", errorMessage(error)));
                        }
                    }) {

                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    // This only delegates to the base parser, so, as with put, this request never
                    // changes the stored token.
                    return super.parseNetworkResponse(response);
                }

                @Override
                public Map<String, String> getHeaders() {
                    return buildHeaders(context);
                }
            };

            jr.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    1,
                    1.0F));

            RequestQueueHolder.getInstance(context).add(jr);
            OxsUtils.log(OxsUtils.LogLevel.DEBUG, ApiClient.class.getName() + ".delete() request: " + jr.getUrl());

        } catch (Exception e) {
            OxsUtils.log(OxsUtils.LogLevel.ERROR, ApiClient.class.getName() + ".delete() Exception: " + e.getMessage());
        }
    }

    /**
     * Reloads the token from storage on every call and overwrites OxsUtils.sessionToken with it.
     * With nothing stored, the default "" leaves only Content-Type in the map. With "abc" stored,
     * the map holds Content-Type and authorization=abc.
     */
    private Map<String, String> buildHeaders(Context context) {
        Map<String, String> map = new HashMap<>();
        map.put("Content-Type", "application/json");
        OxsUtils.sessionToken = OxsUtils.loadString(context, "authorization", "");
        if (OxsUtils.sessionToken != null && !OxsUtils.sessionToken.equals("")) {
            map.put("authorization", OxsUtils.sessionToken);
        }
        return map;
    }

    /**
     * When both error.networkResponse and its data are non-null, the bytes are decoded with the platform
     * default charset and passed to a new VolleyError, and that object's message is used. Otherwise the
     * error's own message is used.
     */
    private String errorMessage(VolleyError error){
        String errorMessage = "";

        try {
            if (error.networkResponse != null && error.networkResponse.data != null) {
                String errorStr = new String(error.networkResponse.data);
                // VolleyError(String) keeps the string as its message, so this yields the raw body
                // text unchanged, for example {"error":"x"}.
                errorMessage = new VolleyError(errorStr).getMessage();
            } else {
                // error.getMessage() can be null, so the message handed to the callback may be
                // null.
                errorMessage = error.getMessage();
            }
        } catch (Exception e){
            // falls back to an empty message
        }

        return errorMessage;
    }

    /**
     * Every ApiError built here has code -1; only the message differs between failures.
     */
    private static ApiError buildError(String code, String msg) {
        return new ApiError(-1, msg);
    }


}
