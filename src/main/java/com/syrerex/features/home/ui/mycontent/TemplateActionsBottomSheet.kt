/*
 * Inflates a four-row action layout and binds each row to a private handler. The handler runs the
 * matching callback property, then dismisses the sheet.
 */
package com.syrerex.features.home.ui.mycontent

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.syrerex.editorphotoscamera.R

/**
 * Sheet of template actions. Callbacks are set by the caller before showing and may stay null; a
 * tap then still calls dismiss().
 */
class TemplateActionsBottomSheet : BottomSheetDialogFragment() {

    /**
     * Read when the row is tapped, not when it is bound, so a value assigned after show() but
     * before the tap is still the one used.
     */
    var duplicateCallback: (() -> Unit)? = null
    /**
     * For BatchModeAction this may open the upsell screen instead of starting batch mode.
     */
    var batchModeCallback: (() -> Unit)? = null
    var shareCallback: (() -> Unit)? = null
    var deleteCallback: (() -> Unit)? = null

    /**
     * Every handler runs its callback before dismiss(), so the callback always fires first.
     */
    private fun onBatchModeClick(view: View) {
        batchModeCallback?.invoke()
        dismiss()
    }

    private fun onDuplicateClick(view: View) {
        duplicateCallback?.invoke()
        dismiss()
    }

    private fun onShareClick(view: View) {
        shareCallback?.invoke()
        dismiss()
    }

    private fun onDeleteClick(view: View) {
        deleteCallback?.invoke()
        dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false, so the fragment framework attaches the returned view itself.
        return inflater.inflate(
            R.layout.home_my_content_template_more_actions_bottom_sheet,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // this.view is the layout returned by onCreateView. The !! makes a missing row id end in a
        // NullPointerException rather than a silently unbound row.
        this.view?.findViewById<LinearLayout>(R.id.template_action_duplicate)!!.setOnClickListener {
            onDuplicateClick(
                it
            )
        }
        this.view?.findViewById<LinearLayout>(R.id.template_action_batch_mode)!!.setOnClickListener {
            onBatchModeClick(
                it
            )
        }
        // The collaborate row is the one that triggers shareCallback.
        this.view?.findViewById<LinearLayout>(R.id.template_action_collaborate)!!.setOnClickListener {
            onShareClick(
                it
            )
        }
        this.view?.findViewById<LinearLayout>(R.id.template_action_delete)!!.setOnClickListener {
            onDeleteClick(
                it
            )
        }

    }
}
