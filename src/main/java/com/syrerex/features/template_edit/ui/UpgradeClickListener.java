/*
 * Starts the upsell screen from the share bottom sheet, building the intent with UpSellActivity's
 * createIntent from the stored context.
 */
package com.syrerex.features.template_edit.ui;

import android.content.Context;
import android.view.View;

import com.syrerex.features.upsell.ui.UpSellActivity;

public final class UpgradeClickListener implements View.OnClickListener {
    public final Context context;
    public final ShareBottomSheetFragment fragment;

    public UpgradeClickListener(ShareBottomSheetFragment shareBottomSheetFragment, Context context) {
        this.fragment = shareBottomSheetFragment;
        this.context = context;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Starting through the fragment rather than the context means the result is delivered to
        // the fragment's onActivityResult under request code 100.
        this.fragment.startActivityForResult(UpSellActivity.Companion.createIntent(this.context), 100);
    }
}
