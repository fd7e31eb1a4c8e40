/*
 * Builds an OkHttp request from RequestParams, queues it on the shared client, and turns the
 * outcome into exactly one callback call posted to the main looper. Network failures, non-2xx
 * statuses and unreadable or non-JSON bodies all become a ProtocolError; a network failure gets
 * status 0.
 */
package io.quarara;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One REST request to the SDK's server on the shared client. The reply is parsed as a JSON
 * object and handed to the callback on the main looper; a failed request or an error status gives
 * a ProtocolError.
 */
final class HttpTask {
  private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

  private final Callback<Error, JSONObject> callback;
  private final Handler handler = new Handler(Looper.getMainLooper());

  HttpTask(Callback<Error, JSONObject> callback) {
    this.callback = callback;
  }

  void execute(RequestParams params) {
    // OkHttp refuses a body on GET and requires one on POST and PUT.
    RequestBody body = "GET".equals(params.method) ? null
            : RequestBody.create(params.body == null ? "{}" : params.body.toString(), JSON);
    // The URL is l_2.server() directly followed by params.path, so any separating slash must come
    // from one of the two.
    Request request = new Request.Builder()
            .url(l_2.server() + params.path)
            .method(params.method, body)
            .build();

    HttpClientFactory.getSharedClient().newCall(request).enqueue(new okhttp3.Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        deliver(new ProtocolError(0, String.valueOf(e.getMessage())), null);
      }

      @Override
      public void onResponse(Call call, Response response) {
        // try-with-resources closes the reply on every path, which releases its connection.
        try (Response reply = response) {
          String text = reply.body() == null ? "" : reply.body().string();
          if (!reply.isSuccessful()) {
            deliver(new ProtocolError(reply.code(), reply.message()), null);
          } else {
            // An empty successful body yields a null result together with a null error, so
            // callbacks must accept both being null.
            deliver(null, text.isEmpty() ? null : new JSONObject(text));
          }
        } catch (IOException | JSONException e) {
          // Reading or parsing the body failed; the HTTP status is kept, for example 200 with the
          // JSON parse message.
          deliver(new ProtocolError(response.code(), String.valueOf(e.getMessage())), null);
        }
      }
    });
  }

  private void deliver(final Error error, final JSONObject result) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        // Runs on the main thread; error and result are never both non-null.
        callback.onResult(error, result);
      }
    });
  }

  static final class RequestParams {
    final String path;
    final String method;
    final JSONObject body;

    RequestParams(String path, String method, JSONObject body) {
      this.path = path;
      this.method = method;
      this.body = body;
    }
  }
}
