// Stand-in for React Native's ReactApplicationContext: a context over the app that knows the
// resumed activity. What React Native's host does, its caller does through the same names:
// onHostResume reports the resumed activity, onActivityResult reaches the added listeners.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactApplicationContext extends ContextWrapper {
  private final List<ActivityEventListener> activityEventListeners = new CopyOnWriteArrayList<>();
  private WeakReference<Activity> currentActivity = new WeakReference<>(null);

  public ReactApplicationContext(Context context) {
    super(context);
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    activityEventListeners.add(listener);
  }

  /**
   * This stub only records the activity; React Native's context also calls its lifecycle listeners
   * on resume, and this stub has none.
   */
  public void onHostResume(Activity activity) {
    currentActivity = new WeakReference<>(activity);
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener listener : activityEventListeners) {
      listener.onActivityResult(activity, requestCode, resultCode, data);
    }
  }

  public Activity getCurrentActivity() {
    return currentActivity.get();
  }

  /** The bridge of this stand-in lives as long as its context. */
  public boolean hasActiveCatalystInstance() {
    return true;
  }
}
