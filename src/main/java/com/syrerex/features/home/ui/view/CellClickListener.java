/*
 * Runs the onAction callback of a footer cell when one is set.
 */
package com.syrerex.features.home.ui.view;

import android.view.View;

import com.syrerex.features.home.data.cell.FooterCell;
import com.syrerex.shared.ui.cell.CellItem;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class CellClickListener implements View.OnClickListener {
    public final CellItem cell;

    public CellClickListener(CellItem cellItem) {
        this.cell = cellItem;
    }

    @Override
    public final void onClick(View view) {
        // The stored CellItem must be a FooterCell. Any other subtype makes this cast throw
        // ClassCastException on click.
        Function0<Unit> onAction = ((FooterCell) this.cell).getOnAction();
        if (onAction != null) {
            onAction.invoke();
        }
    }
}
