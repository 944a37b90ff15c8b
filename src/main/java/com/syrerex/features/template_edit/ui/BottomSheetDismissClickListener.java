package com.syrerex.features.template_edit.ui;

import android.view.View;

/**
 * Any click on the bound view dismisses the share bottom sheet.
 */
public final class BottomSheetDismissClickListener implements View.OnClickListener {
    public final ShareBottomSheetFragment bottomSheet;

    public BottomSheetDismissClickListener(ShareBottomSheetFragment shareBottomSheetFragment) {
        this.bottomSheet = shareBottomSheetFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.bottomSheet.dismiss();
    }
}
