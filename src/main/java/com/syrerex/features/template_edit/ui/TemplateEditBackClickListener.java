/*
 * Handles the edit screen's back control by finishing the held activity on any click of the bound
 * view, with no confirmation step.
 */
package com.syrerex.features.template_edit.ui;

import android.view.View;

public final class TemplateEditBackClickListener implements View.OnClickListener {
    public final EditTemplateActivity activity;

    public TemplateEditBackClickListener(EditTemplateActivity editTemplateActivity) {
        this.activity = editTemplateActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.activity.finish();
    }
}
