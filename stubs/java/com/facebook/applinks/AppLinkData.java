/*
 * Stand-in for the Facebook SDK's AppLinkData (deferred app links; needs Facebook): only its
 * CompletionHandler, which com.syrerex.application.AppLinkListener implements, and the deferred
 * link fetch, which finds none here (no install came through a Facebook ad).
 */
package com.facebook.applinks;

public class AppLinkData {

    private final android.net.Uri targetUri;

    public AppLinkData(android.net.Uri targetUri) {
        this.targetUri = targetUri;
    }

    public android.net.Uri getTargetUri() {
        return targetUri;
    }

    public static void fetchDeferredAppLinkData(android.content.Context context, CompletionHandler handler) {
        handler.onDeferredAppLinkDataFetched(null);
    }

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }
}
