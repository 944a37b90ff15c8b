/*
 * Editor-action handler for the custom size screen. When the keyboard's Next action fires, it
 * moves focus to the height field and places the cursor at the end of its text.
 */
package com.syrerex.features.home.ui;

import android.text.Editable;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.syrerex.editorphotoscamera.R;

public final class HeightFocusEditorActionListener implements TextView.OnEditorActionListener
{
    public final TemplateCustomSizeActivity activity;

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event)
    {
        androidx.appcompat.app.AppCompatActivity activity = this.activity;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(activity, "this$0");
        // Next moves focus to the height field
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            // The text is read before focusing. A null Editable puts the cursor at 0; otherwise it
            // goes at the text's length, so "1080" puts it after the fourth character.
            Editable textEdit = ((TextInputEditText) activity.findViewById(R.id.template_custom_size_height_edit_text)).getText();
            ((TextInputEditText) activity.findViewById(R.id.template_custom_size_height_edit_text)).requestFocus();
            ((TextInputEditText) activity.findViewById(R.id.template_custom_size_height_edit_text)).setSelection(textEdit == null ? 0 : textEdit.length());
        }
        // True is returned for every action, Next or any other, so the default handling of each
        // action is suppressed.
        return true;
    }

    public HeightFocusEditorActionListener(TemplateCustomSizeActivity activity)
    {
        this.activity = activity;
    }
}
