/*
 * Opens the upsell screen from My Content for a result. It builds the intent with UpSellActivity's
 * companion factory from the captured context and starts it through the fragment.
 */
package com.syrerex.features.home.ui.mycontent;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.syrerex.features.upsell.ui.UpSellActivity;

import kotlin.jvm.internal.Intrinsics;

public final class UpSellClickListener implements View.OnClickListener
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
        // Request code 1001 keeps this reply distinct from the login screen's 1000 when the
        // fragment handles activity results.
        fragment.startActivityForResult(UpSellActivity.Companion.createIntent(context), 1001); // the companion's createIntent
    }

    public UpSellClickListener(HomeMyContentFragment fragment, Context context)
    {
        this.fragment = fragment;
        this.context = context;
    }
}
