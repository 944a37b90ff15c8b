/*
 * Toggles the floating action button menu of the edit screen each time the bound view is clicked.
 */
package com.syrerex.features.template_edit.ui;

import android.view.View;

import com.syrerex.editorphotoscamera.R;
import com.syrerex.features.template_edit.ui.view.FabMenuLayout;

public final class FabMenuClickListener implements View.OnClickListener {
    public final EditTemplateActivity activity;

    public FabMenuClickListener(EditTemplateActivity editTemplateActivity) {
        this.activity = editTemplateActivity;
    }

    /**
     * The menu view is looked up by id on every click, and the cast assumes that id belongs to a
     * FabMenuLayout in the activity's current layout.
     */
    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        ((FabMenuLayout) this.activity.findViewById(R.id.edit_template_fab_menu_layout)).toggle();
    }
}
