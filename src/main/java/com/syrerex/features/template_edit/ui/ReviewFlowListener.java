/*
 * Continues an in-app review: once the review-info request completes, it launches the review flow
 * on the held activity and then reports the end of the flow back to that activity.
 */
package com.syrerex.features.template_edit.ui;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;

public final class ReviewFlowListener implements OnCompleteListener<ReviewInfo> {
    public final ReviewManager reviewManager;
    public final EditTemplateActivity activity;

    public ReviewFlowListener(ReviewManager reviewManager, EditTemplateActivity editTemplateActivity) {
        this.reviewManager = reviewManager;
        this.activity = editTemplateActivity;
    }

    @Override
    public final void onComplete(Task<ReviewInfo> request) {
        // The flow starts only when request.isSuccessful() is true. Otherwise nothing happens and
        // onReviewFlowCompleted is never called.
        if (request.isSuccessful()) {
            // getResult is read only after the success check, because on a failed task it throws
            // instead of returning the ReviewInfo that the flow needs.
            Task<Void> reviewFlow = this.reviewManager.launchReviewFlow(this.activity, request.getResult());
            // The activity's static handler receives the finished flow task, whether the flow
            // ended in success or failure.
            reviewFlow.addOnCompleteListener(task -> EditTemplateActivity.onReviewFlowCompleted(this.activity, task));
        }
    }
}
