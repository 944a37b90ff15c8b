/*
 * Handles a click on a my-content cell that has no captured image. It calls the cell's onClick
 * callback with the getDeletable flag, the holder's image card and a null bitmap.
 */
package com.syrerex.features.home.ui.view;

import android.graphics.Bitmap;
import android.view.View;

import androidx.cardview.widget.CardView;

import com.syrerex.editorphotoscamera.R;
import com.syrerex.features.home.data.cell.MyContentTemplateItem;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public final class CellImageClickListener implements View.OnClickListener {
    public final MyContentTemplateItem cell;
    public final MyContentTemplateItemViewHolder holder;

    public CellImageClickListener(MyContentTemplateItem myContentTemplateItem, MyContentTemplateItemViewHolder myContentTemplateItemViewHolder) {
        this.cell = myContentTemplateItem;
        this.holder = myContentTemplateItemViewHolder;
    }

    @Override
    public final void onClick(View view) {
        Function3<Boolean, CardView, Bitmap, Unit> clickHandler = this.cell.getOnClick();
        // Nothing happens when the cell has no onClick callback.
        if (clickHandler != null) {
            Boolean selected = this.cell.getDeletable(); // the lock flag
            CardView cardView = (CardView) this.holder.itemView.findViewById(R.id.my_content_template_item_image_card_view);
            // Unlike CellBitmapClickListener, this always passes null as the bitmap, so the
            // callback must work without a snapshot.
            clickHandler.invoke(selected, cardView, null);
        }
    }
}
