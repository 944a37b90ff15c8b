package com.syrerex.features.upsell.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Custom OnClickListener with the responsibility of redirecting to be able to edit subscriptions
 * on Google Play.
 */
public final class ManageSubscriptionClickListener implements View.OnClickListener
{
    public final UpSellActivity activity;


    public ManageSubscriptionClickListener(UpSellActivity activity)
    {
        this.activity = activity;
    }


    @Override
    public void onClick(View v)
    {
        // The package query makes Play show this app's subscription rather than the whole
        // subscription list.
        String subscriptionsUrl = String.format(
                "https://play.google.com/store/account/subscriptions?package=%s", activity.getPackageName());

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(subscriptionsUrl));
        // Throws ActivityNotFoundException if no app on the device handles the view intent.
        activity.startActivity(i);
    }
}
