/*
 * Keeps the feature name view clear of the bottom system inset. On each insets dispatch it clones
 * the constraints of the activity's content layout, sets the feature name's bottom margin to the
 * bottom system window inset plus dpToPx(48), and applies the result back to the same layout.
 */
package com.syrerex.features.feature_video.ui;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.imageutil.ImageUtilsKt;

import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.syrerex.editorphotoscamera.R;

import kotlin.jvm.internal.Intrinsics;

public final class FeatureVideoInsetsListener implements OnApplyWindowInsetsListener {
    public final FeatureVideoActivity activity;

    public FeatureVideoInsetsListener(FeatureVideoActivity featureVideoActivity) {
        this.activity = featureVideoActivity;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        FeatureVideoActivity featureVideoActivity = this.activity;
        Intrinsics.checkNotNullParameter(featureVideoActivity, "this$0");
        ConstraintSet constraintSet = new ConstraintSet();
        // Cloning the live layout first keeps every other constraint as it is, so only this one
        // margin changes.
        constraintSet.clone((ConstraintLayout) featureVideoActivity.findViewById(R.id.feature_video_content_layout));
        // Recomputed from insets on every dispatch, so the value follows the current insets.
        constraintSet.setMargin(R.id.feature_video_feature_name, ConstraintSet.BOTTOM, insets.getSystemWindowInsetBottom() + ImageUtilsKt.dpToPx(48));
        constraintSet.applyTo((ConstraintLayout) featureVideoActivity.findViewById(R.id.feature_video_content_layout));
        // The returned insets have the system window part consumed, so that part is not applied
        // again further along the dispatch.
        return insets.consumeSystemWindowInsets();
    }
}
