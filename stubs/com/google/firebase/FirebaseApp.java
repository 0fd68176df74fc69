/*
 * Stand-in for Firebase's FirebaseApp, which no registry here serves. The default app exists once
 * initializeApp finds the string google_app_id in the app's resources (res/values/firebase.xml).
 */
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {
  private static final List<FirebaseApp> apps = new ArrayList<>();

  public static synchronized List<FirebaseApp> getApps(Context context) {
    return new ArrayList<>(apps);
  }

  public static synchronized FirebaseApp initializeApp(Context context) {
    if (!apps.isEmpty()) return apps.get(0);
    if (context.getResources().getIdentifier("google_app_id", "string", context.getPackageName()) == 0) return null;
    FirebaseApp app = new FirebaseApp();
    apps.add(app);
    return app;
  }
}
