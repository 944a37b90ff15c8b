/*
 * Click handler on the help center that finishes the held HelpCenterActivity on each click; it
 * throws before finishing if the held activity reference is null.
 */
package com.syrerex.features.help_center.ui;

import android.app.Activity;
import android.view.View;

public final class HelpCenterCloseClickListener implements View.OnClickListener
{
    public final HelpCenterActivity activity;

    @Override
    public final void onClick(View view)
    {
        Activity activity = this.activity;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(activity, "this$0");
        activity.finish();
    }

    public HelpCenterCloseClickListener(HelpCenterActivity activity)
    {
        this.activity = activity;
    }
}
