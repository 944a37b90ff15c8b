/*
 * Toggles a font category cell between expanded and collapsed, then passes the cell to its onClick
 * callback if one is set.
 */
package com.syrerex.features.picker_font.ui.view;

import android.view.View;

import com.syrerex.features.picker_font.data.cell.FontCategoryCell;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class FontCellSelectClickListener implements View.OnClickListener {
    public final FontCategoryCell cell;

    public FontCellSelectClickListener(FontCategoryCell fontCategoryCell) {
        this.cell = fontCategoryCell;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The flag flips before the callback runs, so a cell that was collapsed reaches the
        // callback already expanded.
        this.cell.setExpanded(!this.cell.isExpanded());
        Function1<FontCategoryCell, Unit> onClick = this.cell.getOnClick();
        if (onClick == null) {
            return;
        }
        onClick.invoke(this.cell);
    }
}
