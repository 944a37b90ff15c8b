/*
 * Routes a tapped floating-menu item to the matching editing flow of the editor activity. Text
 * opens a text-entry fragment whose validated text is added to the activity as a text concept.
 * Image and overlay both use the activity's image picker and differ only in the allowed sources
 * and in which activity method receives the picked bitmap and its info.
 */
package com.syrerex.features.template_edit.ui

import androidx.lifecycle.lifecycleScope
import picker.gallery.items.ImageSource
import com.syrerex.features.template_edit.ui.view.FabMenuLayout

class FabMenuItemHandler(private val activity: EditTemplateActivity) :
    (FabMenuLayout.ItemType) -> Unit {
    override fun invoke(item: FabMenuLayout.ItemType) {
        when (item) {
            FabMenuLayout.ItemType.TEXT -> AddTextConceptFragment.newInstance("").let {
                it.setValidateCallback { text ->
                    activity.addTextConcept(
                        text
                    )
                }
                // The fragment is shown only once the activity's lifecycle reaches resumed, and
                // the block stays suspended until then.
                activity.lifecycleScope.launchWhenResumed { showFragmentManagerContinuation(it, activity) }
            }
            FabMenuLayout.ItemType.IMAGE -> EditTemplateActivity.pickImages(
                activity,
                listOf(ImageSource.GALLERY, ImageSource.REMOTE_OBJECT),
                handleImagePicked = { bitmap, info ->
                    activity.saveBitmap(bitmap, info)
                },
            )
            FabMenuLayout.ItemType.OVERLAY -> EditTemplateActivity.pickImages(
                activity,
                listOf(ImageSource.REMOTE_OVERLAY),
                handleImagePicked = { bitmap, info ->
                    activity.handleImagePicked(bitmap, info)
                },
            )
        }
    }
}
