/*
 * Starts the template editor in batch mode from My Content. On click it builds the editor intent
 * from the captured context and the batch image list, then launches that intent from the fragment.
 */
package com.syrerex.features.home.ui.mycontent;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.syrerex.features.template_edit.ui.EditTemplateActivity;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class BatchEditClickListener implements View.OnClickListener
{
    public final HomeMyContentFragment fragment;
    public final Context context;
    public final ArrayList images;

    @Override
    public final void onClick(View view)
    {
        Fragment fragment = this.fragment;
        Context context = this.context;
        // The list held is the same object passed to the constructor, so whatever it contains at
        // click time is what is handed to createIntent.
        ArrayList images = this.images;
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        Intrinsics.checkNotNullParameter(context, "$context");
        // All three captured values are checked first, so a null list throws before any activity
        // starts.
        Intrinsics.checkNotNullParameter(images, "$batchModeImages");
        // The companion's createIntent with no template and no thumbnail
        fragment.startActivity(EditTemplateActivity.Companion.createIntent(context, null, images, null));
    }

    public BatchEditClickListener(HomeMyContentFragment fragment, Context context, ArrayList images)
    {
        this.fragment = fragment;
        this.context = context;
        this.images = images;
    }
}
