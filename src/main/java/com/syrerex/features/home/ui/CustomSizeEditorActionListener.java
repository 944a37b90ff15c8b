/*
 * Forwards every editor action from a text field to
 * TemplateCustomSizeActivity.onHeightEditorAction and returns true. The event is always reported
 * as consumed, whatever that method does.
 */
package com.syrerex.features.home.ui;

import android.view.KeyEvent;
import android.widget.TextView;

public final class CustomSizeEditorActionListener implements TextView.OnEditorActionListener
{
    public final TemplateCustomSizeActivity activity;

    public CustomSizeEditorActionListener(TemplateCustomSizeActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event)
    {
        this.activity.onHeightEditorAction(view, actionId, event);
        return true;
    }
}
