package com.syrerex.features.help_center.ui.view;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.syrerex.editorphotoscamera.R;
import com.syrerex.shared.ui.cell.CellItem;

import app.imageutil.h_2;

import kotlin.z.c.k_2;

/**
 * Keeps the holder, cell, video URI and thumbnail given at construction, so a click acts on those
 * values.
 */
public final class VideoCellClickListener implements View.OnClickListener
{
    public final HelpVideoViewHolder holder;
    public final CellItem cell;
    public final Uri uri;
    public final Bitmap bitmap;

    public VideoCellClickListener(HelpVideoViewHolder holder, CellItem cell, Uri uri, Bitmap bitmap)
    {
        this.holder = holder;
        this.cell = cell;
        this.uri = uri;
        this.bitmap = bitmap;
    }

    @Override
    public final void onClick(View view)
    {
        HelpVideoViewHolder holder = this.holder;
            CellItem cell = this.cell;
            Uri uri = this.uri;
            Bitmap bitmap = this.bitmap;

                k_2.e(holder, "this$0");

                k_2.e(cell, "$cell");

                // The duration label gets the first call; both calls use the same 150L value.
                AppCompatTextView videoTitle = (AppCompatTextView) holder.itemView.findViewById(R.id.help_center_video_duration);
                k_2.d(videoTitle, "itemView.help_center_video_duration");
                h_2.w(videoTitle, 0.0f, 0L, 150L, false, null, 27);

                AppCompatTextView videoTitle2 = (AppCompatTextView) holder.itemView.findViewById(R.id.help_center_video_title);
                k_2.d(videoTitle2, "itemView.help_center_video_title");
                // Only this call carries a VideoCardClickAction built from all four stored values.
                // The duration call passes null, so the card action is attached to the title
                // label.
                h_2.w(videoTitle2, 0.0f, 0L, 150L, false, new VideoCardClickAction(cell, uri, holder, bitmap), 11);

    }
}
