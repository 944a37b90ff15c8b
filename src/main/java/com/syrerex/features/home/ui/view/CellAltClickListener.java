/*
 * Runs the cell's no-argument getOnBindImage callback when one is set.
 */
package com.syrerex.features.home.ui.view;

import android.view.View;

import com.syrerex.features.home.data.cell.MyContentTemplateItem;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class CellAltClickListener implements View.OnClickListener {
    public final MyContentTemplateItem cell;

    public CellAltClickListener(MyContentTemplateItem myContentTemplateItem) {
        this.cell = myContentTemplateItem;
    }

    @Override
    public final void onClick(View view) {
        // The callback is read from the cell on each click, so one assigned after this listener
        // was built is still used.
        Function0<Unit> onAltClick = this.cell.getOnBindImage();
        if (onAltClick != null) {
            onAltClick.invoke();
        }
    }
}
