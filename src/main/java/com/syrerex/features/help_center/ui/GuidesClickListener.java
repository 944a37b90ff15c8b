/*
 * Click handler for the help center that, on each click, starts the guides activity using the held
 * HelpCenterActivity as both launcher and intent context; it throws before navigating if that
 * reference is null.
 */
package com.syrerex.features.help_center.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

public final class GuidesClickListener implements View.OnClickListener
{
    public final HelpCenterActivity activity;

    @Override
    public final void onClick(View view)
    {
        Activity activity = this.activity;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(activity, "this$0");
        activity.startActivity(new Intent(activity, PhotoRoomGuidesActivity.class));
    }

    public GuidesClickListener(HelpCenterActivity activity)
    {
        this.activity = activity;
    }
}
