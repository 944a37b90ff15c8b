package com.syrerex.features.template_edit.ui;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;

import d.e.a.g.a.e.a_2;
import d.e.a.g.a.e.e_2;

/**
 * Launches the in-app review flow once the request task is finished, then reports back to the
 * activity.
 */
public final class ReviewFlowListener implements a_2 {
    public final ReviewManager reviewManager;
    public final EditTemplateActivity activity;

    public ReviewFlowListener(ReviewManager reviewManager, EditTemplateActivity editTemplateActivity) {
        this.reviewManager = reviewManager;
        this.activity = editTemplateActivity;
    }

    @Override // d.e.a.g.a.e.a_2
    public final void a(e_2 request) {
        EditTemplateActivity activity = this.activity;
        // The flow starts only when request.g() is true. Otherwise nothing happens and
        // onReviewFlowCompleted is never called.
        if (request.g()) {
            e_2 reviewFlow = this.reviewManager.launchReviewFlow(activity, (ReviewInfo) request.e());
            reviewFlow.a(task -> EditTemplateActivity.onReviewFlowCompleted(activity, task));
        }
    }
}
