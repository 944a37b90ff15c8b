/*
 * Asks the hosting HomeActivity to open its navigation, and does nothing when the fragment has no
 * activity or is hosted by another activity type.
 */
package com.syrerex.features.home.ui.templatelist;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.syrerex.features.home.ui.HomeActivity;

public final class HomeActivityNavListener implements View.OnClickListener {
    public final TemplateListFragment fragment;

    public HomeActivityNavListener(TemplateListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        FragmentActivity activity = this.fragment.getActivity();
        HomeActivity homeActivity;
        // instanceof is false for null, so a detached fragment, whose getActivity returns null,
        // falls into the null branch and the click is ignored.
        if (activity instanceof HomeActivity) {
            homeActivity = (HomeActivity) activity;
        } else {
            homeActivity = null;
        }
        if (homeActivity != null) {
            homeActivity.openNavigation();
        }
    }
}
