/*
 * Tracks the foreground activity through lifecycle callbacks: a resume makes that activity
 * current, and destroying the current one sets it to null. The state is static and shared by the
 * whole process. Only a weak reference to the activity is kept, so a tracked activity can still be
 * garbage collected. Each change is pushed to the listeners with the new and the previous
 * activity. Resuming the activity that is already current is not reported.
 */
package io.quarara;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Follows the application's current (last resumed) activity and tells listeners when it changes.
 */
final class ActivityTracker implements Application.ActivityLifecycleCallbacks {

  interface Listener {
    /**
     * @param activity the current activity, null when the last one was destroyed
     * @param previous the one before it
     */
    void onActivityChanged(Activity activity, Activity previous);
  }

  private static final ActivityTracker INSTANCE = new ActivityTracker();
  /**
   * Insertion order sets the order of notification; adding the same listener twice keeps one
   * entry.
   */
  private static final Set<Listener> listeners = new LinkedHashSet<>();
  private static WeakReference<Activity> current = new WeakReference<>(null);

  static void register(Application application) {
    // Registering twice would report every change twice.
    application.unregisterActivityLifecycleCallbacks(INSTANCE);
    application.registerActivityLifecycleCallbacks(INSTANCE);
  }

  static void addListener(Listener listener) {
    listeners.add(listener);
  }

  static void removeListener(Listener listener) {
    listeners.remove(listener);
  }

  static Activity getCurrentActivity() {
    return current.get();
  }

  private static void setCurrent(Activity activity) {
    // previous can be null when nothing was current or the weakly held activity was already
    // collected.
    Activity previous = current.get();
    // Skip when nothing changed, so listeners only see real switches.
    if (previous == activity) return;
    current = new WeakReference<>(activity);
    // Iterating over a copy lets a listener add or remove listeners inside its callback without a
    // ConcurrentModificationException.
    for (Listener listener : new ArrayList<>(listeners)) {
      listener.onActivityChanged(activity, previous);
    }
  }

  @Override
  public void onActivityResumed(Activity activity) {
    setCurrent(activity);
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
    // Destroying an activity that isn't current, such as one behind it, changes nothing.
    if (current.get() == activity) setCurrent(null);
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
  }

  @Override
  public void onActivityStarted(Activity activity) {
  }

  @Override
  public void onActivityPaused(Activity activity) {
  }

  @Override
  public void onActivityStopped(Activity activity) {
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
  }
}
