package com.syrerex.features.template_edit.ui

import androidx.lifecycle.lifecycleScope
import picker.gallery.items.ImageSource
import com.syrerex.features.template_edit.ui.view.FabMenuLayout

class FabMenuItemHandler(private val activity: EditTemplateActivity) :
    (FabMenuLayout.ItemType) -> Unit {
    override fun invoke(item: FabMenuLayout.ItemType) {
        when (item) {
            // Opens the text editor empty; the entered text becomes a new concept.
            FabMenuLayout.ItemType.ADD_CONCEPT -> AddTextConceptFragment.newInstance("").let {
                it.onValidateCallback = { text ->
                    activity.addTextConcept(
                        text
                    )
                }
                // Waits until the activity is at least resumed before showing the fragment.
                activity.lifecycleScope.launchWhenResumed(ShowFragmentManagerContinuation(it, activity, null))
            }
            // Objects come from the gallery or remote objects and go through saveBitmap, unlike
            // overlays.
            FabMenuLayout.ItemType.ADD_OBJECT -> EditTemplateActivity.pickImages(
                activity,
                listOf(ImageSource.GALLERY, ImageSource.REMOTE_OBJECT),
                handleImagePicked = { bitmap, info ->
                    activity.saveBitmap(bitmap, info)
                },
            )
            // Overlays come only from the remote source and use the plain image-picked handler.
            FabMenuLayout.ItemType.ADD_OVERLAY -> EditTemplateActivity.pickImages(
                activity,
                listOf(ImageSource.REMOTE_OVERLAY),
                handleImagePicked = { bitmap, info ->
                    activity.handleImagePicked(bitmap, info)
                },
            )
        }
    }
}
