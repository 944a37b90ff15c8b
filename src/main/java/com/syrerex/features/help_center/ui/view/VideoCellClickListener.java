/*
 * Handles a tap on a help video card. It fades out the card's duration label and title label,
 * found in the holder's item view, with identical timing arguments. When the title fade finishes,
 * it runs a VideoCardClickAction built from the cell, video URI, view holder and bitmap captured
 * at construction.
 */
package com.syrerex.features.help_center.ui.view;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.syrerex.editorphotoscamera.R;
import com.syrerex.shared.ui.cell.CellItem;

import app.imageutil.ImageUtilsKt;

import kotlin.jvm.internal.Intrinsics;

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
                // The holder and cell are null-checked first; the URI and bitmap are not checked
                // and reach the follow-up action as they are.
                Intrinsics.checkNotNullParameter(holder, "this$0");

                Intrinsics.checkNotNullParameter(cell, "$cell");

                AppCompatTextView durationView = (AppCompatTextView) holder.itemView.findViewById(R.id.help_center_video_duration);
                Intrinsics.checkNotNullExpressionValue(durationView, "itemView.help_center_video_duration");
                // The last argument is null, so this fade has no follow-up; only the title's fade
                // carries the card action.
                ImageUtilsKt.fadeOut(durationView, 0.0f, 0L, 150L, false, null);

                AppCompatTextView titleView = (AppCompatTextView) holder.itemView.findViewById(R.id.help_center_video_title);
                Intrinsics.checkNotNullExpressionValue(titleView, "itemView.help_center_video_title");
                // The follow-up action rides on the title fade, which starts with the same
                // arguments as the duration fade, so the card action does not wait for a
                // separately timed animation.
                ImageUtilsKt.fadeOut(titleView, 0.0f, 0L, 150L, false, new VideoCardClickAction(cell, uri, holder, bitmap));

    }
}
