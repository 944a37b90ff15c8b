/*
 * Routes a click on the bound view to the activity's onCloseClicked, leaving the decision of what
 * closing does to that method.
 */
package com.syrerex.features.template_edit.ui;

import android.view.View;

public final class TemplateEditCloseClickListener implements View.OnClickListener {
    public final BatchModeActivity templateEdit;

    public TemplateEditCloseClickListener(BatchModeActivity templateEdit) {
        this.templateEdit = templateEdit;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.templateEdit.onCloseClicked();
    }
}
