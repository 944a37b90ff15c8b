package com.syrerex.application;

import app.deeplink.DeepLinkResolver;

/**
 * Holds the given DeepLinkResolver for the lifetime of this listener.
 */
public final class AppLinkListener implements com.facebook.applinks.b_2.a_2 {
    public final DeepLinkResolver listener;

    public AppLinkListener(DeepLinkResolver deepLinkResolver) {
        this.listener = deepLinkResolver;
    }

}
