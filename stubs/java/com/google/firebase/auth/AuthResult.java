/* Stand-in for Firebase Authentication's AuthResult: the user a sign-in or link ended with. */
package com.google.firebase.auth;

public class AuthResult {

    private final FirebaseUser user;
    private final AuthCredential credential;

    AuthResult(FirebaseUser user, AuthCredential credential) {
        this.user = user;
        this.credential = credential;
    }

    public FirebaseUser getUser() {
        return user;
    }

    public AuthCredential getCredential() {
        return credential;
    }
}
