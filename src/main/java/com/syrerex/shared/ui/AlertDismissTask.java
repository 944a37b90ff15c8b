/*
 * A Runnable bound to one AlertActivity. It calls setHidingFlag with false, then sets the result
 * before finish, because a result set after finish is not delivered.
 */
package com.syrerex.shared.ui;

import android.app.Activity;

/**
 * Closes an AlertActivity with Activity.RESULT_OK as its result.
 */
public final class AlertDismissTask implements Runnable {
    public final AlertActivity activity;

    @Override
    public final void run() {
        AlertActivity.setHidingFlag(this.activity, false);
        this.activity.setResult(Activity.RESULT_OK);
        this.activity.finish();
    }

    public AlertDismissTask(AlertActivity activity) {
        this.activity = activity;
    }
}
