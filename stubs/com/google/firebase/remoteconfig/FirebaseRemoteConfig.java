/*
 * Stand-in for Firebase Remote Config, which no registry here serves. What the Remote Config
 * server would serve is read from a key=value file that the system property firebase.remoteconfig
 * names. A fetch activates it unless the last successful fetch lies inside the minimum interval;
 * a file that can't be read fails the fetch and leaves the active values as they were.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

import java.io.FileReader;
import java.io.Reader;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class FirebaseRemoteConfig {
  private static FirebaseRemoteConfig instance;
  private volatile long interval = 43200;
  private long lastFetch;
  private final Map<String, FirebaseRemoteConfigValue> active = new TreeMap<>();

  public static synchronized FirebaseRemoteConfig getInstance() {
    if (instance == null) instance = new FirebaseRemoteConfig();
    return instance;
  }

  public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
    interval = settings.minimumFetchIntervalInSeconds;
    return new Task<>(() -> {});
  }

  public Task<Boolean> fetchAndActivate() {
    return new Task<>(this::fetch);
  }

  private synchronized void fetch() {
    long now = System.currentTimeMillis();
    if (lastFetch != 0 && now - lastFetch < interval * 1000) return;
    Properties served = new Properties();
    try (Reader in = new FileReader(System.getProperty("firebase.remoteconfig", ""))) {
      served.load(in);
    } catch (Exception e) {
      return;
    }
    lastFetch = now;
    active.clear();
    for (String k : served.stringPropertyNames()) {
      String v = served.getProperty(k);
      active.put(k, () -> v);
    }
  }

  public synchronized Map<String, FirebaseRemoteConfigValue> getAll() {
    return new TreeMap<>(active);
  }
}
