/*
 * Holds the help sheet passed in at construction, so that a view inside the sheet can close it by
 * calling dismiss from its click callback.
 */
package com.syrerex.features.template_edit.ui;

import android.view.View;

/**
 * Any click on the bound view dismisses the help sheet.
 */
public final class TemplateBottomSheetDismissListener implements View.OnClickListener {
    public final InteractiveSegmentationHelpSheet bottomSheet;

    public TemplateBottomSheetDismissListener(InteractiveSegmentationHelpSheet interactiveSegmentationHelpSheet) {
        this.bottomSheet = interactiveSegmentationHelpSheet;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.bottomSheet.dismiss();
    }
}
