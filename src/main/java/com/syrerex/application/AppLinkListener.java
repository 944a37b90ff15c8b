/*
 * Facebook deferred app link callback. When data arrives with a target URI, that URI goes to the
 * DeepLinkResolver tagged as an OPEN_URL event; a null result or a null URI is ignored.
 */
package com.syrerex.application;

import app.deeplink.DeepLinkResolver;

public final class AppLinkListener implements com.facebook.applinks.AppLinkData.CompletionHandler {
    public final DeepLinkResolver listener;

    public AppLinkListener(DeepLinkResolver deepLinkResolver) {
        this.listener = deepLinkResolver;
    }

    @Override
    public final void onDeferredAppLinkDataFetched(com.facebook.applinks.AppLinkData appLinkData) {
        if (appLinkData != null && appLinkData.getTargetUri() != null) {
            listener.resolve(appLinkData.getTargetUri(), app.deeplink.EventSource.OPEN_URL);
        }
    }

}
