/*
 * Opens the upsell screen from the edit activity and waits for its result.
 */
package com.syrerex.features.template_edit.ui;

import android.content.Intent;
import android.view.View;

import com.syrerex.features.upsell.ui.UpSellActivity;

public final class UpSellClickListener implements View.OnClickListener {
    public final EditTemplateActivity activity;

    public UpSellClickListener(EditTemplateActivity editTemplateActivity) {
        this.activity = editTemplateActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The result comes back to the activity's onActivityResult, where it is identified by
        // request code 100.
        this.activity.startActivityForResult(new Intent(this.activity, UpSellActivity.class), 100);
    }
}
