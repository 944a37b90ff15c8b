package com.syrerex.features.help_center.ui;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import com.syrerex.editorphotoscamera.R;

/**
 * Opens the help website in a Custom Tab whose toolbar colors follow the app's primary color,
 * launched from the given help center activity.
 */
public final class HelpCenterWebClickListener implements View.OnClickListener
{
    public final HelpCenterActivity activity;

    @Override
    public final void onClick(View view)
    {
        Context context = this.activity;
        int defaultIndex = HelpCenterActivity.DEFAULT_INDEX;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "this$0");
        c.d.a.a_2.a_3 builder = new c.d.a.a_2.a_3();
        int compatFlag = androidx.core.content.a_2.b;
        builder.c(context.getColor(R.color.colorPrimary));
        builder.b(context.getColor(R.color.colorPrimary));
        c.d.a.a_2 colorParams = builder.a();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(colorParams,
                "Builder()\n                .setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimary))\n                .setSecondaryToolbarColor(ContextCompat.getColor(this, R.color.colorPrimary))\n                .build()");

        c.d.a.e_2.a_2 builder2 = new c.d.a.e_2.a_2();
        builder2.b(colorParams);
        builder2.c(true);
        c.d.a.e_2 customTabsIntent = builder2.a();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(customTabsIntent,
                "Builder()\n                .setDefaultColorSchemeParams(colorParams)\n                .setShowTitle(true)\n                .build()");
        // The address is fixed, so every click opens the same page.
        Uri uri = Uri.parse("https://help.app.example/");
        // The page must be set on the intent before the launch; the launch below reads it from
        // that same intent.
        customTabsIntent.a.setData(uri);
        // Started from an activity context, so no new-task flag is needed.
        context.startActivity(customTabsIntent.a, null);
    }

    public HelpCenterWebClickListener(HelpCenterActivity activity)
    {
        this.activity = activity;
    }
}
