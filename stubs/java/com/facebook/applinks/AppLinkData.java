/*
 * Stand-in for the Facebook SDK's AppLinkData (deferred app links; needs Facebook): only its
 * CompletionHandler, which com.syrerex.application.AppLinkListener implements.
 */
package com.facebook.applinks;

public class AppLinkData {

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }
}
