/* Stand-in for Firebase Authentication's GetTokenResult: an ID token "local-id-token:<uid>". */
package com.google.firebase.auth;

public class GetTokenResult {

    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
