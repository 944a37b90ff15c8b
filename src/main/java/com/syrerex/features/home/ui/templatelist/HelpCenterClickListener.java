/*
 * Opens HelpCenterActivity from the template list fragment, using an explicit intent built on the
 * fragment's context.
 */
package com.syrerex.features.home.ui.templatelist;

import android.content.Intent;
import android.view.View;

import com.syrerex.features.help_center.ui.HelpCenterActivity;

public final class HelpCenterClickListener implements View.OnClickListener {
    public final TemplateListFragment fragment;

    public HelpCenterClickListener(TemplateListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // requireContext throws IllegalStateException when the fragment is not attached, so this
        // click only works while it is attached.
        this.fragment.startActivity(new Intent(this.fragment.requireContext(), HelpCenterActivity.class));
    }
}
