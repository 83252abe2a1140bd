// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfigInfo (firebase-config, not
// served on Maven Central): the state of the Remote Config instance, here only its settings.
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigInfo {
    FirebaseRemoteConfigSettings getConfigSettings();
}
