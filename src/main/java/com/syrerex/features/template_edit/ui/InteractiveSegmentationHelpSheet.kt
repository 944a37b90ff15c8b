/*
 * Shows help for interactive segmentation as a bottom sheet. onCreateDialog builds an
 * animated-dismiss dialog with a show listener, onCreateView inflates the help layout, and
 * onViewCreated wires the close and got-it buttons to listeners that receive this fragment.
 */
package com.syrerex.features.template_edit.ui

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.syrerex.editorphotoscamera.R
import com.syrerex.shared.ui.PhotoRoomButton

class InteractiveSegmentationHelpSheet : BottomSheetDialogFragment() {

    companion object {
        const val DEFAULT_VALUE = 0
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // requireContext throws unless the fragment is attached, so the dialog can only be built
        // while it is, using the fragment's own theme.
        return BottomSheetDialog(requireContext(), theme).apply {
            setDismissWithAnimation(true)
            // BottomSheetShowListener is referenced as one existing instance, not constructed for
            // each dialog.
            setOnShowListener(
                BottomSheetShowListener,
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.view_interactive_segmentation_help, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireView works here because onViewCreated runs after onCreateView returned the
        // layout; the close button gets a close listener, while got-it gets a dismiss listener.
        requireView().findViewById<FloatingActionButton>(R.id.interactive_segmentation_help_close)
            .setOnClickListener(TemplateBottomSheetCloseListener(this))
        requireView().findViewById<PhotoRoomButton>(R.id.interactive_segmentation_help_got_it)
            .setOnClickListener(TemplateBottomSheetDismissListener(this))
    }
}
