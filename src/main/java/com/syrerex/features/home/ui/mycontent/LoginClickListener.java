/*
 * Opens the login screen from My Content for a result. On click it starts LoginActivity through
 * the fragment with request code 1000, so the reply comes back to HomeMyContentFragment rather
 * than its host activity.
 */
package com.syrerex.features.home.ui.mycontent;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.syrerex.features.login.ui.LoginActivity;

import kotlin.jvm.internal.Intrinsics;

public final class LoginClickListener implements View.OnClickListener
{
    public final HomeMyContentFragment fragment;
    public final Context context;

    @Override
    public final void onClick(View view)
    {
        Fragment fragment = this.fragment;
        Context context = this.context;
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        Intrinsics.checkNotNullParameter(context, "$context");
        // Code 1000 differs from the 1001 used by the upsell listener, which lets the fragment's
        // result handling tell the two replies apart.
        fragment.startActivityForResult(new Intent(context, LoginActivity.class), 1000);
    }

    public LoginClickListener(HomeMyContentFragment fragment, Context context)
    {
        this.fragment = fragment;
        this.context = context;
    }
}
