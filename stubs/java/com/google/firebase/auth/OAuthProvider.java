/* Stand-in for Firebase Authentication's OAuthProvider (used for "apple.com"). */
package com.google.firebase.auth;

import java.util.HashMap;
import java.util.Map;

public class OAuthProvider {

    public static Builder newBuilder(String providerId) {
        return new Builder(providerId);
    }

    public static CredentialBuilder newCredentialBuilder(String providerId) {
        return new CredentialBuilder(providerId);
    }

    public static class Builder {
        final String providerId;
        final Map<String, String> customParameters = new HashMap<>();

        Builder(String providerId) {
            this.providerId = providerId;
        }

        public Builder addCustomParameter(String key, String value) {
            customParameters.put(key, value);
            return this;
        }
    }

    public static class CredentialBuilder {
        private final String providerId;
        private String idToken;

        CredentialBuilder(String providerId) {
            this.providerId = providerId;
        }

        public CredentialBuilder setIdToken(String idToken) {
            this.idToken = idToken;
            return this;
        }

        public AuthCredential build() {
            return new AuthCredential(providerId, idToken);
        }
    }
}
