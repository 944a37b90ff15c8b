package com.syrerex.features.feature_video.ui;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.imageutil.ImageUtilsKt;

import c.i.h.A;
import c.i.h.l_2;

import com.syrerex.editorphotoscamera.R;

import kotlin.jvm.internal.Intrinsics;

public final class FeatureVideoInsetsListener implements l_2 {
    public final FeatureVideoActivity activity;

    public FeatureVideoInsetsListener(FeatureVideoActivity featureVideoActivity) {
        this.activity = featureVideoActivity;
    }

    @Override
    public final A a(View view, A a_) {
        FeatureVideoActivity featureVideoActivity = this.activity;
        int index = FeatureVideoActivity.DEFAULT_INDEX;
        Intrinsics.checkNotNullParameter(featureVideoActivity, "this$0");
        androidx.constraintlayout.widget.d_2 constraintSet = new androidx.constraintlayout.widget.d_2();
        // The set is filled from the content layout before the change and applied back to the same
        // layout afterwards.
        constraintSet.h((ConstraintLayout) featureVideoActivity.findViewById(R.id.feature_video_content_layout));
        // Recomputed from a_ on every dispatch, so the value follows the current insets.
        constraintSet.B(R.id.feature_video_feature_name, 4, a_.f() + ImageUtilsKt.dpToPx(48));
        constraintSet.c((ConstraintLayout) featureVideoActivity.findViewById(R.id.feature_video_content_layout));
        return a_.c();
    }
}
