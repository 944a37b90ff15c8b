/*
 * Stand-in for Firebase Remote Config's FirebaseRemoteConfigSettings: the app sets none of its
 * options, so it holds none.
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

    private FirebaseRemoteConfigSettings() {
    }

    public static class Builder {
        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
