/*
 * Opens the help website in a Custom Tab styled with the app's primary color when a view is
 * clicked. Each click builds a color scheme and wraps it in a CustomTabsIntent that shows the page
 * title. It then points that intent at a fixed address and launches it from the held
 * HelpCenterActivity.
 */
package com.syrerex.features.help_center.ui;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.syrerex.editorphotoscamera.R;

public final class HelpCenterWebClickListener implements View.OnClickListener
{
    public final HelpCenterActivity activity;

    @Override
    public final void onClick(View view)
    {
        Context context = this.activity;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "this$0");
        CustomTabColorSchemeParams.Builder builder = new CustomTabColorSchemeParams.Builder();
        // The color is resolved against the activity on every click, and the same value feeds both
        // toolbars, so the top and bottom bars of the tab always match.
        int primaryColor = ContextCompat.getColor(context, R.color.colorPrimary);
        builder.setToolbarColor(primaryColor);
        builder.setSecondaryToolbarColor(primaryColor);
        CustomTabColorSchemeParams colorParams = builder.build();
        // Kotlin null check on the built scheme; it throws, quoting the builder expression, if
        // build() returned null.
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(colorParams,
                "Builder()\n                .setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimary))\n                .setSecondaryToolbarColor(ContextCompat.getColor(this, R.color.colorPrimary))\n                .build()");

        CustomTabsIntent.Builder tabsIntentBuilder = new CustomTabsIntent.Builder();
        tabsIntentBuilder.setDefaultColorSchemeParams(colorParams);
        tabsIntentBuilder.setShowTitle(true);
        CustomTabsIntent customTabsIntent = tabsIntentBuilder.build();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(customTabsIntent,
                "Builder()\n                .setDefaultColorSchemeParams(colorParams)\n                .setShowTitle(true)\n                .build()");
        Uri uri = Uri.parse("https://help.app.example/");
        // The target is set on the wrapped intent directly and started by hand. This is the same
        // data-plus-start sequence that launching through the CustomTabsIntent performs, and the
        // null options bundle means no custom start animation.
        customTabsIntent.intent.setData(uri);
        context.startActivity(customTabsIntent.intent, null);
    }

    public HelpCenterWebClickListener(HelpCenterActivity activity)
    {
        this.activity = activity;
    }
}
