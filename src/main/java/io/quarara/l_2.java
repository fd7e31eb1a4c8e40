/*
 * Holds the SDK's single shared state: the key and attributes set by the caller, and the session
 * stream created once the licence is accepted. F posts the key and package name to the licence
 * resource, and from the reply's callback calls start. start registers activity tracking and
 * builds the stream with the focus controller and screen capturer attached. z must therefore run
 * before F, or F throws.
 */
package io.quarara;

import android.app.Application;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's entry: set the licence key (z) and the attributes shown to agents (m), then start (F).
 * Start checks the licence first. A missing or placeholder key is refused at once with an
 * IllegalStateException; any other key goes to the server's licence service, and the session
 * starts only when the service answers {"valid": true}.
 */
public final class l_2 {
  private static final String PLACEHOLDER_KEY = "YOUR_QUARARA_LICENSE_KEY";

  private static l_2 instance;

  private String licenseKey;
  private final Map<String, Object> attributes = new HashMap<>();
  private SessionStream stream;

  private l_2() {
  }

  /**
   * Creates the singleton lazily; the method is synchronized so that concurrent first calls get
   * the same instance.
   */
  public static synchronized l_2 u() {
    if (instance == null) {
      instance = new l_2();
    }
    return instance;
  }

  public void z(String licenseKey) {
    this.licenseKey = licenseKey;
  }

  /**
   * Adds to the attributes the session sends on every connect.
   */
  public void m(Map<String, Object> attributes) {
    this.attributes.putAll(attributes);
  }

  public void F(final Application application) {
    final String key = licenseKey;
    // Checked before any network call, and a key made only of whitespace counts as missing.
    if (key == null || key.trim().isEmpty() || PLACEHOLDER_KEY.equals(key)) {
      throw new IllegalStateException("Quarara: no licence key set");
    }

    Map<String, Object> params = new HashMap<>();
    params.put("key", key);
    params.put("package", application.getPackageName());
    new Licence().post(params, new Callback<Error, Licence>() {
      @Override
      public void onResult(Error error, Licence licence) {
        // A request error, or a reply without a true "valid" field, only logs a warning; the
        // session is not started and F does not retry.
        if (error != null || !licence.getValueOr("valid", Boolean.class, false)) {
          Log.w("QuararaIO", "Licence refused" + (error != null ? ": " + error.getMessage() : ""));
          return;
        }
        start(application);
      }
    });
  }

  private synchronized void start(Application application) {
    // Guards against a second start, so repeated F calls with an accepted key keep the first
    // stream and its controllers.
    if (stream != null) return;
    ActivityTracker.register(application);
    stream = new SessionStream(server() + "/socket", attributes);
    new FocusSessionController(application, stream);
    new ScreenCapturer(application, stream, new ViewTreeCapturer());
  }

  /**
   * The server's base URL; the system property io.quarara.server points it elsewhere.
   */
  static String server() {
    return System.getProperty("io.quarara.server", "https://api.quarara.io");
  }

  private static final class Licence extends ApiResource<Licence> {
    @Override
    String getPath() {
      return "/licence";
    }
  }
}
