/*
 * On click, shows the font cell's loading spinner and then hands the cell to its favorite-toggle
 * callback, if one is set.
 */
package com.syrerex.features.picker_font.ui.view;

import android.view.View;
import android.widget.ProgressBar;

import com.syrerex.editorphotoscamera.R;
import com.syrerex.features.picker_font.data.cell.FontCell;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class FontCellLoadClickListener implements View.OnClickListener {
    public final FontCell cell;
    public final FontViewHolder viewHolder;

    public FontCellLoadClickListener(FontViewHolder fontViewHolder, FontCell fontCell) {
        this.viewHolder = fontViewHolder;
        this.cell = fontCell;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The spinner is found by id in the holder's item view each time, so it must exist in that
        // layout.
        ProgressBar progressBar = (ProgressBar) this.viewHolder.itemView.findViewById(R.id.font_picker_font_loader);
        // The loader shows even when no favorite-toggle callback is set, and nothing in this
        // listener hides it again.
        progressBar.setVisibility(View.VISIBLE);
        // The callback is read at click time, so one set after binding still applies; when it is
        // null, the click ends after showing the spinner.
        Function1<FontCell, Unit> onFavoriteToggle = this.cell.getOnFavoriteToggle();
        if (onFavoriteToggle == null) {
            return;
        }
        onFavoriteToggle.invoke(this.cell);
    }
}
