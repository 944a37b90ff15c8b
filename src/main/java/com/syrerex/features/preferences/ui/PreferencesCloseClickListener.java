/*
 * Closes the preferences screen when the bound view is clicked.
 */
package com.syrerex.features.preferences.ui;

import android.view.View;

public final class PreferencesCloseClickListener implements View.OnClickListener {
    public final PreferencesActivity activity;

    public PreferencesCloseClickListener(PreferencesActivity preferencesActivity) {
        this.activity = preferencesActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // finish() ends the held activity and removes it from the back stack, whatever view was
        // clicked.
        this.activity.finish();
    }
}
