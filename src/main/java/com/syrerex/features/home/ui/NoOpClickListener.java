/*
 * Stateless click handler shared through INSTANCE whose onClick does nothing; setting it still
 * makes the view clickable.
 */
package com.syrerex.features.home.ui;

import android.view.View;

public final class NoOpClickListener implements View.OnClickListener
{
    public static final NoOpClickListener INSTANCE = new NoOpClickListener();

    private NoOpClickListener()
    {
    }

    @Override
    public final void onClick(View view)
    {
    }
}
