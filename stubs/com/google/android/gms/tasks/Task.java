/*
 * Stand-in for Google Play services' Task, which no registry here serves: the work runs off the
 * caller's thread, and once it is done the listeners run on the main thread.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
  private final List<OnCompleteListener<T>> listeners = new ArrayList<>();
  private boolean done;

  public Task(Runnable work) {
    Handler main = new Handler(Looper.getMainLooper());
    new Thread(() -> {
      work.run();
      main.post(() -> {
        done = true;
        for (OnCompleteListener<T> l : listeners) l.onComplete(this);
      });
    }).start();
  }

  public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
    if (done) listener.onComplete(this);
    else listeners.add(listener);
    return this;
  }
}
