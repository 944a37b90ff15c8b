/*
 * Singleton View.OnClickListener with an empty onClick, so a view it is attached to takes clicks
 * without doing anything.
 */
package com.syrerex.features.feature_video.ui;

import android.view.View;

public final class FeatureVideoClickListener implements View.OnClickListener {
    public static final FeatureVideoClickListener instance = new FeatureVideoClickListener();

    private FeatureVideoClickListener() {
    }

    @Override
    public final void onClick(View view_) {
    }
}
