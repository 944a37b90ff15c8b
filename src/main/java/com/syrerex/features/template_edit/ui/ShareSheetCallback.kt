/*
 * Forwards a ready share sheet to the edit activity's shareTemplate and does nothing when no edit
 * activity is set.
 */
package com.syrerex.features.template_edit.ui

class ShareSheetCallback(
   private val activity: BatchModeActivity
) : Function1<ShareBottomSheetFragment, Unit> {
   override fun invoke(shareBottomSheet: ShareBottomSheetFragment) {
      activity.editActivity?.shareTemplate(shareBottomSheet)
   }
}
