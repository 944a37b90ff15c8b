package com.syrerex.features.login.ui;

import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;

/**
 * index is this field's position in editTexts; the field before it sits at index - 1.
 */
public final class BackspaceKeyListener implements View.OnKeyListener {
    public final AppCompatEditText editText;
    public final ArrayList<AppCompatEditText> editTexts;
    public final int index;

    public BackspaceKeyListener(AppCompatEditText appCompatEditText, ArrayList<AppCompatEditText> arrayList, int index) {
        this.editText = appCompatEditText;
        this.editTexts = arrayList;
        this.index = index;
    }

    // Delete key pressed on an empty field clears the previous field and focuses it
    @Override // android.view.View.OnKeyListener
    public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        AppCompatEditText editText = this.editText;
        ArrayList<AppCompatEditText> editTexts = this.editTexts;
        int index = this.index;
        String text = String.valueOf(editText.getText());
        boolean handled = false;
        // Checking ACTION_DOWN makes this fire once per press, and only when this field is already
        // empty.
        if (keyCode == KeyEvent.KEYCODE_DEL && keyEvent.getAction() == KeyEvent.ACTION_DOWN && text.length() == 0) {
            AppCompatEditText previous = CollectionsKt.getOrNull(editTexts, index - 1);
            // With no previous field nothing is cleared, yet the key is still reported as handled.
            if (previous != null) {
                previous.setText("");
                // Focus is requested later on the UI thread, after the current key event has
                // finished.
                previous.post(new FocusEditTextRunnable(previous));
            }
            handled = true;
        }
        return handled;
    }
}
