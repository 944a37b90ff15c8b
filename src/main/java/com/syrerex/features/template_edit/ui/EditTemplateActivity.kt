package com.syrerex.features.template_edit.ui

import android.content.ComponentCallbacks
import android.graphics.Bitmap
import app.template.sync.FontManager
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.image_scan.ImageScanActivity
import com.syrerex.features.picker_font.data.PhotoRoomFont
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.features.template_edit.data.concept.TextConcept
import com.syrerex.models.LabeledMask
import com.syrerex.shared.ui.Stage
import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.getViewModel

/**
 * Each call asks Koin for FontManager with no qualifier and no parameters.
 */
internal class ServiceLocatorLazy (private val callbacks: ComponentCallbacks) :
    Function0<FontManager> {
    override fun invoke(): FontManager {
        return callbacks.getKoin().get(FontManager::class, null, null)
    }
}

/**
 * Each call asks Koin for EditTemplateViewModel bound to the given owner, with no qualifier or
 * parameters.
 */
internal class ViewModelLazy (private val owner: androidx.lifecycle.ViewModelStoreOwner) :
    Function0<EditTemplateViewModel> {
    override fun invoke(): EditTemplateViewModel {
        return owner.getViewModel(null, EditTemplateViewModel::class, null)
    }
}

/**
 * Lets callers invoke an optional action unconditionally; a null action does nothing.
 */
internal class NullableActionRunner(private val action: (() -> Unit)?) :
    Function0<Unit> {
    override fun invoke() {
        action?.invoke()
    }
}

internal class ConceptUpdateHandler(private val activity: EditTemplateActivity) :
    (Concept, Boolean) -> Unit {
    /**
     * The concept and flag are passed to the stage unchanged.
     */
    override fun invoke(concept: Concept, value: Boolean) {
        activity.findViewById<Stage>(R.id.edit_template_stage).updateConcept(concept, value)
    }
}

internal class FontSelectionCallback(private val concept: Concept, private val activity: EditTemplateActivity) : (PhotoRoomFont) -> Unit {
    // Only text concepts accept a font; the render is refreshed once the font is applied
    override fun invoke(font: PhotoRoomFont) {
        (concept as? TextConcept)?.apply {
            applyFont(font)
            updateRender { activity.refreshActivity() }
        }
    }

}


internal fun EditTemplateActivity.showImageScan(
    inputBitmap: Bitmap,
    inputMask: Bitmap,
    maskType: LabeledMask.MaskType,
    conceptToDelete: Concept) {
    // The callback applies the scan result together with conceptToDelete and the original
    // inputBitmap.
    ImageScanActivity
        .createIntent(
            this,
            inputBitmap,
            inputMask,
            { applySegmentation(conceptToDelete, inputBitmap, it) },
            maskType
        )
        .also { startActivity(it) }
}

internal fun EditTemplateActivity.showEditFragment(bottomSheetFragment: AddTextConceptFragment) {
    bottomSheetFragment.show(supportFragmentManager)
}

internal fun EditTemplateActivity.showShareBottomSheet(bottomSheetFragment: ShareBottomSheetFragment) {
    // The tag names this sheet within the fragment manager.
    bottomSheetFragment.show(supportFragmentManager, "share_bottom_sheet_fragment")
}
