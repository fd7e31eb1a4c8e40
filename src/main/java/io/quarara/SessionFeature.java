/*
 * Base for session features. It keeps the Application and the SessionStream; subclasses reach
 * system services through the application and the foreground activity through ActivityTracker.
 */
package io.quarara;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.display.DisplayManager;

/**
 * A part of the SDK that works on the application while a session stream runs.
 */
abstract class SessionFeature {
  final SessionStream stream;
  private final Application application;

  SessionFeature(Application application, SessionStream stream) {
    this.application = application;
    this.stream = stream;
  }

  Application getApplication() {
    return application;
  }

  DisplayManager getDisplayManager() {
    return (DisplayManager) application.getSystemService(Context.DISPLAY_SERVICE);
  }

  Activity getCurrentActivity() {
    // Null when no activity has been resumed yet or the last one was destroyed.
    return ActivityTracker.getCurrentActivity();
  }
}
