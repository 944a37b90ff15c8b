/*
 * Handles a click on a my-content cell. It calls the cell's onClick callback with the cell's
 * getDeletable flag, the holder's image card and a bitmap captured when the listener was created.
 */
package com.syrerex.features.home.ui.view;

import android.graphics.Bitmap;
import android.view.View;

import androidx.cardview.widget.CardView;

import com.syrerex.editorphotoscamera.R;
import com.syrerex.features.home.data.cell.MyContentTemplateItem;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public final class CellBitmapSelectListener implements View.OnClickListener {
    public final MyContentTemplateItem cell;
    public final MyContentTemplateItemViewHolder holder;
    /**
     * Set once in the constructor and passed on unchanged, even if null.
     */
    public final Bitmap bitmap;

    public CellBitmapSelectListener(MyContentTemplateItem myContentTemplateItem, MyContentTemplateItemViewHolder myContentTemplateItemViewHolder, Bitmap bitmap) {
        this.cell = myContentTemplateItem;
        this.holder = myContentTemplateItemViewHolder;
        this.bitmap = bitmap;
    }

    @Override
    public final void onClick(View view) {
        // The handler is fetched per click; if it is null, nothing happens.
        Function3<Boolean, CardView, Bitmap, Unit> clickHandler = this.cell.getOnClick();
        if (clickHandler != null) {
            // The cell's lock flag is read at click time.
            Boolean selected = this.cell.getDeletable(); // the lock flag
            // The card lookup uses the holder's current itemView rather than the clicked view
            // passed to onClick.
            CardView cardView = (CardView) this.holder.itemView.findViewById(R.id.my_content_template_item_image_card_view);
            clickHandler.invoke(selected, cardView, this.bitmap);
        }
    }
}
