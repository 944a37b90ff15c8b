package com.syrerex.features.feature_video.ui;

import d.e.a.c.M0.j_2;

import kotlin.jvm.internal.Intrinsics;

public final class PlayerFactoryProvider implements j_2.a_2 {
    public final FeatureVideoActivity activity;

    public PlayerFactoryProvider(FeatureVideoActivity featureVideoActivity) {
        this.activity = featureVideoActivity;
    }

    /**
     * Nothing is cached: each call creates a new d_2 bound to this activity.
     */
    @Override
    public final j_2 a() {
        FeatureVideoActivity featureVideoActivity = this.activity;
        int index = FeatureVideoActivity.DEFAULT_INDEX;
        Intrinsics.checkNotNullParameter(featureVideoActivity, "this$0");
        return new d.e.a.c.M0.d_2(featureVideoActivity);
    }
}
