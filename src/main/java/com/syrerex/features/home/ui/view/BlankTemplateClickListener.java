/*
 * Handles a click on a template cell: for blank templates it captures a bitmap of what the cell
 * shows, then passes the template, its image card and that bitmap to the cell's onBindImage
 * callback. When the blank template has a logo, it renders the whole image card, and if rendering
 * throws it falls back to the logo icon's drawable. Without a logo it uses the blank item image's
 * drawable. Non-blank templates, and drawables that are not a BitmapDrawable, leave the bitmap
 * null.
 */
package com.syrerex.features.home.ui.view;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.core.view.ViewKt;

import com.syrerex.editorphotoscamera.R;
import com.syrerex.features.home.data.cell.TemplateItem;
import com.syrerex.models.BlankTemplate;
import com.syrerex.models.Template;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public final class BlankTemplateClickListener implements View.OnClickListener {
    public final TemplateItem cell;
    public final TemplateViewHolder holder;

    public BlankTemplateClickListener(TemplateItem templateItem, TemplateViewHolder templateViewHolder) {
        this.cell = templateItem;
        this.holder = templateViewHolder;
    }

    @Override
    public final void onClick(View view) {
        boolean blank = this.cell.getTemplate().isBlank();
        // Stays null for non-blank templates and whenever no bitmap can be obtained; the callback
        // then receives null.
        Bitmap bitmap = null;
        if (blank) {
            BlankTemplate blankTemplate = this.cell.getTemplate().getBlankTemplate();
            // A blank template whose getBlankTemplate returns null takes the else branch, exactly
            // like one that has no logo.
            if ((blankTemplate == null ? null : blankTemplate.getLogo()) != null) {
                // Snapshot the whole card; fall back to the icon's bitmap if that fails.
                try {
                    CardView cardView = (CardView) this.holder.itemView.findViewById(R.id.template_item_image_card_view);
                    // drawToBitmap throws IllegalStateException when the card has not been laid
                    // out yet, which sends control to the catch branch.
                    bitmap = ViewKt.drawToBitmap(cardView, Bitmap.Config.ARGB_8888);
                } catch (Exception e) {
                    Drawable drawable = ((AppCompatImageView) this.holder.itemView.findViewById(R.id.template_blank_item_icon))
                            .getDrawable();
                    BitmapDrawable bitmapDrawable;
                    // Vector and other non-bitmap drawables fail this test and leave the bitmap
                    // null.
                    if (drawable instanceof BitmapDrawable) {
                        bitmapDrawable = (BitmapDrawable) drawable;
                    } else {
                        bitmapDrawable = null;
                    }
                    if (bitmapDrawable != null) {
                        bitmap = bitmapDrawable.getBitmap();
                    }
                }
            } else {
                // Used when there is no logo: the captured bitmap is the blank item image's own
                // bitmap, not a render of the card.
                Drawable drawable = ((AppCompatImageView) this.holder.itemView.findViewById(R.id.template_blank_item_image))
                        .getDrawable();
                BitmapDrawable bitmapDrawable;
                if (drawable instanceof BitmapDrawable) {
                    bitmapDrawable = (BitmapDrawable) drawable;
                } else {
                    bitmapDrawable = null;
                }
                if (bitmapDrawable != null) {
                    bitmap = bitmapDrawable.getBitmap();
                }
            }
        }
        // The callback is read at click time, so if none is set the click does nothing beyond the
        // bitmap work above.
        Function3<Template, CardView, Bitmap, Unit> clickHandler = this.cell.getOnBindImage();
        if (clickHandler != null) {
            Template template = this.cell.getTemplate();
            CardView cardView = (CardView) this.holder.itemView.findViewById(R.id.template_item_image_card_view);
            clickHandler.invoke(template, cardView, bitmap);
        }
    }
}
