/*
 * Stateless click handler shared through INSTANCE; every click asks the Intercom SDK client to
 * display its messenger, and no view or activity state is read.
 */
package com.syrerex.features.help_center.ui;

import android.view.View;

import io.intercom.android.sdk.Intercom;

public final class IntercomClickListener implements View.OnClickListener
{
    public static final IntercomClickListener INSTANCE = new IntercomClickListener();

    private IntercomClickListener()
    {
    }

    @Override
    public final void onClick(View view)
    {
        Intercom.client().displayMessenger();
    }
}
