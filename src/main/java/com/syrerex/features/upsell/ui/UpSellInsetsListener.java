package com.syrerex.features.upsell.ui;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.syrerex.editorphotoscamera.R;

/**
 * Custom InsetsListener with the responsibility of applying changes to certain layout constraints on
 * initialization.
 * These changes are relative to the notch height.
 */
public final class UpSellInsetsListener implements OnApplyWindowInsetsListener
{
    public final UpSellActivity activity;


    public UpSellInsetsListener(UpSellActivity activity)
    {
        this.activity = activity;
    }


    /**
     * Applies changes to the top guide constraints
     *
     * @param v           the view to apply the insets to
     * @param insets      the insets to apply
     */
    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets)
    {
        Guideline guideline = activity.findViewById(R.id.upsell_guideline_top);
        // The top system window inset covers the status bar and any notch, so its height is how
        // far content must move down.
        int inset = insets.getSystemWindowInsetTop();

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) guideline.getLayoutParams();
        // guideBegin and the inset are both in pixels, so no conversion is needed. This runs again
        // on every inset change and replaces the previous value.
        params.guideBegin = inset;
        // The params are set again so the layout sees the change; only changing the field would
        // not trigger a new layout.
        guideline.setLayoutParams(params);

        // Consuming the insets stops child views from applying the same top inset again and
        // doubling the offset.
        return insets.consumeSystemWindowInsets();
    }
}
