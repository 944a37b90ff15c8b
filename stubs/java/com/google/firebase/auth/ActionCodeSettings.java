/*
 * Stand-in for Firebase Authentication's ActionCodeSettings: the FirebaseAuth stand-in builds the
 * email sign-in link on its url.
 */
package com.google.firebase.auth;

public class ActionCodeSettings {

    private final String url;

    private ActionCodeSettings(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String url;
        boolean handleCodeInApp;
        String iOSBundleId;
        String androidPackageName;
        boolean androidInstallApp;
        String androidMinimumVersion;

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setHandleCodeInApp(boolean status) {
            handleCodeInApp = status;
            return this;
        }

        public Builder setIOSBundleId(String bundleId) {
            iOSBundleId = bundleId;
            return this;
        }

        public Builder setAndroidPackageName(String packageName, boolean installIfNotAvailable, String minimumVersion) {
            androidPackageName = packageName;
            androidInstallApp = installIfNotAvailable;
            androidMinimumVersion = minimumVersion;
            return this;
        }

        /**
         * Only the url reaches the built settings, while the real builder also carries the in-app,
         * iOS and Android options into them.
         */
        public ActionCodeSettings build() {
            return new ActionCodeSettings(url);
        }
    }
}
