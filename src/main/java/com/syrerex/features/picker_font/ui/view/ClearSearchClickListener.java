/*
 * Empties the font picker's search field on click.
 */
package com.syrerex.features.picker_font.ui.view;

import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import com.syrerex.editorphotoscamera.R;

public final class ClearSearchClickListener implements View.OnClickListener {
    public final SearchCellViewHolder viewHolder;

    public ClearSearchClickListener(SearchCellViewHolder searchCellViewHolder) {
        this.viewHolder = searchCellViewHolder;
    }

    /**
     * The field is looked up by id in the holder's item view on each click, so that view must
     * contain font_picker_search_edit_text.
     */
    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        ((AppCompatEditText) this.viewHolder.itemView.findViewById(R.id.font_picker_search_edit_text)).setText("");
    }
}
