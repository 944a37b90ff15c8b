/*
 * A stateless dialog click listener whose onClick ignores the dialog and button index, so a button
 * given it adds no action of its own.
 */
package com.syrerex.features.login.ui;

import android.content.DialogInterface;

public final class DismissDialogListener implements DialogInterface.OnClickListener {
    /**
     * One shared instance serves every caller; the private constructor below keeps it the only
     * one.
     */
    public static final DismissDialogListener INSTANCE = new DismissDialogListener();

    private DismissDialogListener() {
    }

    // No action on click
    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
    }
}
