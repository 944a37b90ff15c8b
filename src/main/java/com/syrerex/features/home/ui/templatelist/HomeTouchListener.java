/*
 * Forwards each touch event on a view to the fragment's static handleTouch helper and leaves the
 * event for the view's own handling.
 */
package com.syrerex.features.home.ui.templatelist;

import android.view.MotionEvent;
import android.view.View;

public final class HomeTouchListener implements View.OnTouchListener {
    public final TemplateListFragment fragment;

    public HomeTouchListener(TemplateListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // Because false is returned afterwards, the view's own touch handling still runs after
        // handleTouch.
        TemplateListFragment.handleTouch(this.fragment, view, motionEvent);
        // The touch event is never consumed here.
        return false;
    }
}
