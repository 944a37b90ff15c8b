/*
 * Requests focus for one edit text when run; posting it to that view, as BackspaceKeyListener
 * does, delays the focus until queued view work has run.
 */
package com.syrerex.features.login.ui;

import androidx.appcompat.widget.AppCompatEditText;

public final class FocusEditTextRunnable implements Runnable {
    public final AppCompatEditText editText;

    public FocusEditTextRunnable(AppCompatEditText appCompatEditText) {
        this.editText = appCompatEditText;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.editText.requestFocus();
    }
}
