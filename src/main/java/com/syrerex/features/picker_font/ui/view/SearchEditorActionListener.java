/*
 * Handles the font picker search field's keyboard actions: on the search action it hides the soft
 * keyboard from that field, and it reports every action as handled.
 */
package com.syrerex.features.picker_font.ui.view;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.syrerex.editorphotoscamera.R;

public final class SearchEditorActionListener implements TextView.OnEditorActionListener {
    public final SearchCellViewHolder viewHolder;

    public SearchEditorActionListener(SearchCellViewHolder searchCellViewHolder) {
        this.viewHolder = searchCellViewHolder;
    }

    // Search action passes the search field on
    @Override // android.widget.TextView.OnEditorActionListener
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Other action ids skip this step.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            // The field comes from the holder's item view by id rather than from the textView
            // argument.
            AppCompatEditText editText = (AppCompatEditText) this.viewHolder.itemView.findViewById(R.id.font_picker_search_edit_text);
            app.imageutil.ImageUtilsKt.hideKeyboard(editText);
        }
        // Returning true for every action id means the editor runs no default handling for any of
        // them.
        return true;
    }
}
