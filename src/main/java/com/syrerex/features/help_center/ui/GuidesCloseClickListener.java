/*
 * Click handler on the guides screen that finishes the held PhotoRoomGuidesActivity on each click;
 * it throws before finishing if the held activity reference is null.
 */
package com.syrerex.features.help_center.ui;

import android.app.Activity;
import android.view.View;

public final class GuidesCloseClickListener implements View.OnClickListener
{
    public final PhotoRoomGuidesActivity activity;

    @Override
    public final void onClick(View view)
    {
        Activity activity = this.activity;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(activity, "this$0");
        activity.finish();
    }

    public GuidesCloseClickListener(PhotoRoomGuidesActivity activity)
    {
        this.activity = activity;
    }
}
