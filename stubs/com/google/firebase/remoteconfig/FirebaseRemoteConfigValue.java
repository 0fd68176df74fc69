/* Stand-in for Firebase Remote Config's value, which no registry here serves. */
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigValue {
  String asString();
}
