/*
 * Stand-in for Firebase Authentication's AuthCredential: a provider ("facebook.com", "apple.com")
 * and the token it issued; the FirebaseAuth stand-in keys accounts by the two.
 */
package com.google.firebase.auth;

public class AuthCredential {

    final String provider;
    final String token;

    AuthCredential(String provider, String token) {
        this.provider = provider;
        this.token = token;
    }

    String key() {
        return provider + ":" + token;
    }
}
