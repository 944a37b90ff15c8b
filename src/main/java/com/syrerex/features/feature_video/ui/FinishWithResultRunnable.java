/*
 * Finishes the feature video activity with RESULT_OK and an intent that carries the current
 * feature's ID under INTENT_FEATURE_ID. When the activity has no feature, the extra is put with a
 * null value.
 */
package com.syrerex.features.feature_video.ui;

import android.app.Activity;
import android.content.Intent;

import com.syrerex.models.FeatureHighlight;

public final class FinishWithResultRunnable implements Runnable {
    public final FeatureVideoActivity activity;

    public FinishWithResultRunnable(FeatureVideoActivity featureVideoActivity) {
        this.activity = featureVideoActivity;
    }

    @Override
    public final void run() {
        FeatureHighlight featureHighlight;
        Intent intent = new Intent();
        featureHighlight = this.activity.feature;
        intent.putExtra("INTENT_FEATURE_ID", featureHighlight == null ? null : featureHighlight.getId());
        // The result must be set before finish() for the caller to receive it.
        this.activity.setResult(Activity.RESULT_OK, intent);
        this.activity.finish();
    }
}
