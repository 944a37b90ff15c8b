/*
 * Puts the fragment's retry button into its loading state, then starts an anonymous Firebase
 * sign-in whose completion goes to an AuthCompleteListener for the same fragment.
 */
package com.syrerex.features.home.ui.templatelist;

import android.view.View;

import com.google.firebase.auth.FirebaseAuth;
import com.syrerex.editorphotoscamera.R;
import com.syrerex.shared.ui.PhotoRoomButton;

public final class RetryAuthClickListener implements View.OnClickListener {
    public final TemplateListFragment fragment;

    public RetryAuthClickListener(TemplateListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        View fragmentView = this.fragment.getView();
        ((PhotoRoomButton) (fragmentView == null ? null : fragmentView.findViewById(R.id.template_list_retry_button))).setLoading(true);
        // The sign-in is asynchronous and this method returns at once. Nothing here clears the
        // loading state set above.
        FirebaseAuth.getInstance().signInAnonymously().addOnCompleteListener(new AuthCompleteListener(this.fragment));
    }
}
