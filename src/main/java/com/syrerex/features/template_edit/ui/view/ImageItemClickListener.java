/*
 * Forwards a click on a list cell to the optional onClick callback stored in its ImageItem.
 */
package com.syrerex.features.template_edit.ui.view;

import android.view.View;

import com.syrerex.features.template_edit.data.listitems.ImageItem;
import com.syrerex.shared.ui.cell.CellItem;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ImageItemClickListener implements View.OnClickListener {
    public final CellItem cell;

    public ImageItemClickListener(CellItem cellItem) {
        this.cell = cellItem;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The cell must be an ImageItem, since any other CellItem type throws ClassCastException
        // here; a null callback makes the click do nothing.
        Function0<Unit> onClick = ((ImageItem) this.cell).getOnClick();
        if (onClick != null) {
            onClick.invoke();
        }
    }
}
