package com.syrerex.features.feature_video.ui;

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
        FeatureVideoActivity featureVideoActivity = this.activity;
        Intent intent = new Intent();
        featureHighlight = featureVideoActivity.feature;
        // If no feature is set, the extra is still added, so the caller reads a null id.
        intent.putExtra("INTENT_FEATURE_ID", featureHighlight == null ? null : featureHighlight.getId());
        // -1 is RESULT_OK. The result must be set before finish() for the caller to receive it.
        featureVideoActivity.setResult(-1, intent);
        featureVideoActivity.finish();
    }
}
