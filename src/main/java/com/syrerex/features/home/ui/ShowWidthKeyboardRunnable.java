package com.syrerex.features.home.ui;

import android.text.Editable;
import android.view.inputmethod.InputMethodManager;

import com.google.android.material.textfield.TextInputEditText;
import com.syrerex.editorphotoscamera.R;

/**
 * Focuses the width field of the custom size screen, puts the cursor after any existing text, and
 * asks the input method to show the soft keyboard for that field. All of this happens only when
 * the runnable is run, not when it is constructed.
 */
public final class ShowWidthKeyboardRunnable implements Runnable
{
    public final TemplateCustomSizeActivity activity;

    @Override
    public final void run()
    {
        androidx.appcompat.app.AppCompatActivity activity = this.activity;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(activity, "this$0");
        TextInputEditText template_custom_size_width_edit_text = (TextInputEditText) activity.findViewById(R.id.template_custom_size_width_edit_text);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(template_custom_size_width_edit_text, "template_custom_size_width_edit_text");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(template_custom_size_width_edit_text, "<this>");
        template_custom_size_width_edit_text.requestFocus();
        Editable textEdit = template_custom_size_width_edit_text.getText();
        // A null Editable gives position 0; otherwise the cursor goes to the end, so "500" gives
        // position 3.
        template_custom_size_width_edit_text.setSelection(textEdit == null ? 0 : textEdit.length());
        // The service is looked up by name through the field's own context and cast only if it
        // really is an InputMethodManager; otherwise the keyboard request is skipped without
        // error.
        Object service = template_custom_size_width_edit_text.getContext().getSystemService("input_method");

        InputMethodManager manager = null;
        if (service instanceof InputMethodManager) {
            manager = (InputMethodManager) service;
        }
        if (manager != null) {
            // Flag 0 requests the keyboard with neither the implicit nor the forced flag. The
            // request relies on the field already holding focus, which is why requestFocus runs
            // first.
            manager.showSoftInput(template_custom_size_width_edit_text, 0);
        }
    }

    public ShowWidthKeyboardRunnable(TemplateCustomSizeActivity activity)
    {
        this.activity = activity;
    }
}
