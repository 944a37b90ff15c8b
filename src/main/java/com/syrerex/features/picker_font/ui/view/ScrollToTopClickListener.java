/*
 * Jumps the font picker's list back to its first item when clicked.
 */
package com.syrerex.features.picker_font.ui.view;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.syrerex.editorphotoscamera.R;

public final class ScrollToTopClickListener implements View.OnClickListener {
    public final FontPickerBottomSheet bottomSheet;

    public ScrollToTopClickListener(FontPickerBottomSheet fontPickerBottomSheet) {
        this.bottomSheet = fontPickerBottomSheet;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The RecyclerView is found by id on the bottom sheet at click time.
        RecyclerView.LayoutManager layoutManager = ((RecyclerView) this.bottomSheet.findViewById(R.id.font_picker_recycler_view)).getLayoutManager();
        // With no layout manager attached, the click does nothing; scrollToPosition jumps without
        // animation.
        if (layoutManager != null) {
            layoutManager.scrollToPosition(0);
        }
    }
}
