package com.syrerex.features.upsell.ui;

import android.view.View;

/**
 * Custom CloseClickListener with the responsibility of closing current activity
 */
public final class UpSellCloseClickListener implements View.OnClickListener
{
    public final UpSellActivity activity;


    public UpSellCloseClickListener(UpSellActivity activity)
    {
        this.activity = activity;
    }


    /**
     * Closes the upsell screen
     *
     * @param v the view that was clicked
     */
    @Override
    public void onClick(View v)
    {
        // Only finishes the activity and sets no result, so a caller started for a result gets the
        // default canceled result.
        activity.finish();
    }
}
