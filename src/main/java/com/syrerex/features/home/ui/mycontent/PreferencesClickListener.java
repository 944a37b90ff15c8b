/*
 * Opens the preferences screen from My Content on click. Unlike the other My Content listeners, it
 * captures no context and reads the fragment's current one at click time.
 */
package com.syrerex.features.home.ui.mycontent;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.syrerex.features.preferences.ui.PreferencesActivity;

import kotlin.jvm.internal.Intrinsics;

public final class PreferencesClickListener implements View.OnClickListener
{
    public final HomeMyContentFragment fragment;

    @Override
    public final void onClick(View view)
    {
        Fragment fragment = this.fragment;
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        Context context = fragment.getContext();
        // getContext returns null when the fragment is not attached to a host, for example when a
        // click arrives after detachment; the click is then ignored.
        if (context != null) {
            fragment.startActivity(new Intent(context, PreferencesActivity.class));
        }
    }

    public PreferencesClickListener(HomeMyContentFragment fragment)
    {
        this.fragment = fragment;
    }
}
