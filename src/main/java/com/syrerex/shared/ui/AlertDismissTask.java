package com.syrerex.shared.ui;

/**
 * Closes an AlertActivity with -1 as its result, which is Activity.RESULT_OK.
 */
public final class AlertDismissTask implements Runnable {
    public final AlertActivity activity;

    @Override
    public final void run() {
        AlertActivity alertActivity = this.activity;
        // The hiding flag is cleared before the activity finishes.
        AlertActivity.setHidingFlag(alertActivity, false);
        // The result has to be set before finish() so that it reaches the caller.
        alertActivity.setResult(-1);
        alertActivity.finish();
    }

    public AlertDismissTask(AlertActivity activity) {
        this.activity = activity;
    }
}
