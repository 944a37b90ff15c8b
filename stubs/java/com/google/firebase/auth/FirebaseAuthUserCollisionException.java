/*
 * Stand-in for Firebase Authentication's FirebaseAuthUserCollisionException: the credential
 * belongs to another account; the updated credential signs in to that account.
 */
package com.google.firebase.auth;

public class FirebaseAuthUserCollisionException extends FirebaseAuthException {

    private final AuthCredential updatedCredential;

    FirebaseAuthUserCollisionException(String errorCode, String detailMessage, AuthCredential updatedCredential) {
        super(errorCode, detailMessage);
        this.updatedCredential = updatedCredential;
    }

    public AuthCredential getUpdatedCredential() {
        return updatedCredential;
    }
}
