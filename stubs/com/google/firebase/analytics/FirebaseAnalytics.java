/*
 * Stand-in for Firebase Analytics, which no registry here serves. There is no analytics server:
 * while collection is on, each event goes to the log as its name and parameters, text quoted.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
  private static FirebaseAnalytics instance;
  private boolean enabled = true;

  public static synchronized FirebaseAnalytics getInstance(Context context) {
    if (instance == null) instance = new FirebaseAnalytics();
    return instance;
  }

  public void setAnalyticsCollectionEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public void logEvent(String name, Bundle params) {
    if (!enabled) return;
    StringBuilder sb = new StringBuilder(name);
    for (String k : new java.util.TreeSet<>(params.keySet())) {
      Object v = params.get(k);
      sb.append(' ').append(k).append('=').append(v instanceof String ? "\"" + v + "\"" : v);
    }
    Log.i("FA", sb.toString());
  }
}
