package com.syrerex.features.login.ui;

import android.widget.EditText;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Posted by BackspaceKeyListener so the focus change runs after the key event is processed.
 */
public final class FocusEditTextRunnable implements Runnable {
    public final AppCompatEditText editText;

    public FocusEditTextRunnable(AppCompatEditText appCompatEditText) {
        this.editText = appCompatEditText;
    }

    @Override // java.lang.Runnable
    public final void run() {
        EditText editText = this.editText;
        int state = LoginActivity.DEFAULT_FLAG;
        editText.requestFocus();
    }
}
