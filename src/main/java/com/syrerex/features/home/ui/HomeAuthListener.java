package com.syrerex.features.home.ui;

import com.google.firebase.auth.FirebaseAuth;

/**
 * Rechecks the My Content notification on every auth state change. The field holds the
 * HomeViewModel despite its name.
 */
public final class HomeAuthListener implements FirebaseAuth.AuthStateListener
{
    public final HomeViewModel fragment;

    @Override
    public final void onAuthStateChanged(FirebaseAuth auth)
    {
        HomeViewModel viewModel = this.fragment;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(viewModel, "this$0");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(auth, "it");
        // Runs whether the user signed in or out; the auth argument is not read.
        viewModel.checkMyContentNotification();
    }

    public HomeAuthListener(HomeViewModel fragment)
    {
        this.fragment = fragment;
    }
}
