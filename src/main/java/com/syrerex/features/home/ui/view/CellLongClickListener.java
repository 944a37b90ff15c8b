/*
 * Long-click handler that runs the cell's onLongClick callback when one is set.
 */
package com.syrerex.features.home.ui.view;

import android.view.View;

import com.syrerex.features.home.data.cell.MyContentTemplateItem;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class CellLongClickListener implements View.OnLongClickListener {
    public final MyContentTemplateItem cell;

    public CellLongClickListener(MyContentTemplateItem myContentTemplateItem) {
        this.cell = myContentTemplateItem;
    }

    @Override
    public final boolean onLongClick(View view) {
        Function0<Unit> onLongClick = this.cell.getOnLongClick();
        if (onLongClick != null) {
            onLongClick.invoke();
        }
        // Returning true marks the long press as handled, even when no callback exists, so
        // releasing the press is not also delivered as a click.
        return true;
    }
}
