/*
 * Shared, stateless click listener whose single INSTANCE can be set on any view to swallow clicks.
 */
package com.syrerex.features.home.ui.view;

import android.view.View;

public final class NoOpClickListener implements View.OnClickListener {
    public static final NoOpClickListener INSTANCE = new NoOpClickListener();

    /**
     * The private constructor keeps INSTANCE the only object of this class.
     */
    private NoOpClickListener() {
    }

    @Override
    public final void onClick(View view) {
        // Consumes the click without any action.
    }
}
