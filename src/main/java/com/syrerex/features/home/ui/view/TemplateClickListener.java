/*
 * Handles a click on a template cell. It passes the cell's template, the holder's image card and
 * the bitmap given at construction to the cell's onBindImage callback.
 */
package com.syrerex.features.home.ui.view;

import android.graphics.Bitmap;
import android.view.View;

import androidx.cardview.widget.CardView;

import com.syrerex.editorphotoscamera.R;
import com.syrerex.features.home.data.cell.TemplateItem;
import com.syrerex.models.Template;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public final class TemplateClickListener implements View.OnClickListener {
    public final TemplateItem cell;
    public final TemplateViewHolder holder;
    /**
     * Captured when the listener is created and passed unchanged on every click, null included.
     */
    public final Bitmap bitmap;

    public TemplateClickListener(TemplateItem templateItem, TemplateViewHolder templateViewHolder, Bitmap bitmap) {
        this.cell = templateItem;
        this.holder = templateViewHolder;
        this.bitmap = bitmap;
    }

    @Override
    public final void onClick(View view) {
        // The callback is read from the cell at click time; a null callback makes the click a
        // no-op.
        Function3<Template, CardView, Bitmap, Unit> clickHandler = this.cell.getOnBindImage();
        if (clickHandler != null) {
            Template template = this.cell.getTemplate();
            // The card is found in the holder's itemView, not in the clicked view passed to
            // onClick.
            CardView cardView = (CardView) this.holder.itemView.findViewById(R.id.template_item_image_card_view);
            clickHandler.invoke(template, cardView, this.bitmap);
        }
    }
}
