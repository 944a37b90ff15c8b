/* Stand-in for Firebase Authentication's FirebaseAuthActionCodeException: a bad email-link code. */
package com.google.firebase.auth;

public class FirebaseAuthActionCodeException extends FirebaseAuthException {

    public FirebaseAuthActionCodeException(String errorCode, String detailMessage) {
        super(errorCode, detailMessage);
    }
}
