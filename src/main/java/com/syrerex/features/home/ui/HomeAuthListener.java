/*
 * Bridges Firebase auth callbacks into the held HomeViewModel. The auth object is only
 * null-checked and never read; the view model decides what to do from its own state.
 */
package com.syrerex.features.home.ui;

import com.google.firebase.auth.FirebaseAuth;

/**
 * Rechecks the My Content notification on every auth state change.
 */
public final class HomeAuthListener implements FirebaseAuth.AuthStateListener
{
    public final HomeViewModel viewModel;

    @Override
    public final void onAuthStateChanged(FirebaseAuth auth)
    {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(viewModel, "this$0");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(auth, "it");
        viewModel.checkMyContentNotification();
    }

    public HomeAuthListener(HomeViewModel viewModel)
    {
        this.viewModel = viewModel;
    }
}
