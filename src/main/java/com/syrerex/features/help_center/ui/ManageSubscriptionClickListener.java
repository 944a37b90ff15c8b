/*
 * Opens this app's subscription management page in the Play Store when clicked. It formats the
 * running package name into the store URL and fires a plain VIEW intent from the held activity.
 */
package com.syrerex.features.help_center.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

public final class ManageSubscriptionClickListener implements View.OnClickListener
{
    public final HelpCenterActivity activity;

    @Override
    public final void onClick(View view)
    {
        Activity activity = this.activity;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(activity, "this$0");
        // The package name is read at runtime, so builds with different application ids each open
        // their own subscription entry.
        String url = String.format("https://play.google.com/store/account/subscriptions?package=%s", activity.getPackageName());
        activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
    }

    public ManageSubscriptionClickListener(HelpCenterActivity activity)
    {
        this.activity = activity;
    }
}
