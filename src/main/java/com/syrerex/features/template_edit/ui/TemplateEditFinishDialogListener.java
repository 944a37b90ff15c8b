/*
 * Finishes the held activity when the dialog button that this listener is attached to is pressed.
 */
package com.syrerex.features.template_edit.ui;

import android.content.DialogInterface;

public final class TemplateEditFinishDialogListener implements DialogInterface.OnClickListener {
    public final BatchModeActivity activity;

    public TemplateEditFinishDialogListener(BatchModeActivity batchModeActivity) {
        this.activity = batchModeActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The dialog and the button index are ignored, so any button wired to this listener
        // finishes the activity.
        this.activity.finish();
    }
}
