/*
 * ExoPlayer data source factory that reads media from the application's assets. When the player
 * asks for a source, it gets an AssetDataSource built with the activity as its Context.
 */
package com.syrerex.features.feature_video.ui;

import com.google.android.exoplayer2.upstream.AssetDataSource;
import com.google.android.exoplayer2.upstream.DataSource;

import kotlin.jvm.internal.Intrinsics;

public final class PlayerFactoryProvider implements DataSource.Factory {
    public final FeatureVideoActivity activity;

    public PlayerFactoryProvider(FeatureVideoActivity featureVideoActivity) {
        this.activity = featureVideoActivity;
    }

    /**
     * Nothing is cached: each call creates a new AssetDataSource bound to this activity.
     */
    @Override
    public final DataSource createDataSource() {
        FeatureVideoActivity featureVideoActivity = this.activity;
        Intrinsics.checkNotNullParameter(featureVideoActivity, "this$0");
        return new AssetDataSource(featureVideoActivity);
    }
}
