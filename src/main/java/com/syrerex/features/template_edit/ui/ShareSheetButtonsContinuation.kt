/*
 * Returns the share sheet's save-to-gallery and more buttons to a usable state: each is enabled
 * and its loading state is turned off.
 */
package com.syrerex.features.template_edit.ui

import com.syrerex.editorphotoscamera.R
import com.syrerex.shared.ui.PhotoRoomButton

fun shareSheetButtonsContinuation(fragment: ShareBottomSheetFragment) {
    // requireView throws if the fragment has no view, so this must run while the sheet's view
    // exists.
    fragment.requireView().findViewById<PhotoRoomButton>(R.id.share_bottom_sheet_save_to_gallery).isEnabled = true
    fragment.requireView().findViewById<PhotoRoomButton>(R.id.share_bottom_sheet_save_to_gallery).setLoading(false)
    fragment.requireView().findViewById<PhotoRoomButton>(R.id.share_bottom_sheet_more).isEnabled = true
    fragment.requireView().findViewById<PhotoRoomButton>(R.id.share_bottom_sheet_more).setLoading(false)
}
