/*
 * Builds the editing tools for a background layer and brings a newly picked image into it.
 * createFilterItems returns the tools in a fixed order: a replace action that opens the picker
 * again, an erase action, one fill per palette color, a fill driven by a color picker, and then
 * the inherited blur and filter tools. loadFromPicker passes each picked bitmap to a
 * BackgroundImageJob on a coroutine, and resetBackgroundWithImage stores a new source together
 * with a matching mask.
 */
package com.syrerex.features.template_edit.data.concept

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import com.syrerex.application.ColorPalette
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.template_edit.data.action.Action
import com.syrerex.features.template_edit.data.action.ActionCategory
import com.syrerex.features.template_edit.data.action.ActionHandler
import com.syrerex.features.template_edit.data.action.ActionKind
import com.syrerex.features.template_edit.data.action.EffectKind
import com.syrerex.features.template_edit.data.action.FilterAction
import com.syrerex.features.template_edit.data.action.LambdaAction
import com.syrerex.features.template_edit.data.effects.FillBackgroundEffect
import com.syrerex.features.template_edit.data.effects.TransparentEffect
import com.syrerex.models.ObjectCategory
import app.imageutil.ImageConfig
import app.imageutil.createSolidBitmap
import picker.gallery.items.ImageSource
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class BackgroundConcept : Concept {
    constructor() : super(ObjectCategory.BACKGROUND)

    constructor(id: String) : super(id, ObjectCategory.BACKGROUND)

    /**
     * The context is not used, and the new concept starts fresh with only the given id.
     */
    override fun newConcept(context: Context, id: String): Concept = BackgroundConcept(id)

    override fun createFilterItems(): List<Action> {
        val list = mutableListOf<Action>()

        list.addAll(
            listOf(
                LambdaAction(ActionCategory.replace, "customView", R.string.action_replace_from_gallery, R.drawable.ic_replace)
                    .apply { action = ConceptSetupLambda }
            )
        )
        list.addAll(
            listOf(
                FilterAction(ActionCategory.erase, EffectKind.ERASE.key, R.string.action_erase, R.drawable.ic_erase, ActionKind.ERASE,
                    TransparentEffect())
                    .apply { action = MaskAddAction(this) }
            )
        )

        val fillItems = mutableListOf<FilterAction>()
        // All palette items share this one effect, and each BackgroundColorAction writes its own
        // color into it; a palette of four colors gives four items whose keys end in 0 to 3.
        val paletteFillEffect = FillBackgroundEffect()

        ColorPalette.colors.forEachIndexed { index, colorHex ->
            fillItems.add(
                FilterAction(ActionCategory.fill, EffectKind.FILL_BACKGROUND_COLOR_OLD.key + index, R.string.action_fill, R.drawable.ic_fill, ActionKind.FILL_BACKGROUND,
                    paletteFillEffect, paletteFillEffect.colorParameter)
                    .apply {
                        enabled = true
                        action = BackgroundColorAction(colorHex, paletteFillEffect)
                    }
            )
        }

        // This fill has its own effect, so a color chosen in the picker does not change the effect
        // that the palette items share.
        val pickerFillEffect = FillBackgroundEffect()
        fillItems.add(
            FilterAction(ActionCategory.fill, EffectKind.FILL_BACKGROUND_COLOR.key, R.string.action_fill, R.drawable.ic_fill, ActionKind.FILL_BACKGROUND,
                pickerFillEffect, pickerFillEffect.colorParameter, FilterAction.InputControl.COLOR_PICKER)
                .apply { action = MaskEraseAction(pickerFillEffect, this) }
        )
        list.addAll(fillItems)

        list.addAll(blurTools())
        list.addAll(filterTools())
        return list
    }

    // Stores the picked image and resets the mask to a fully opaque one of the same size.
    internal suspend fun resetBackgroundWithImage(bitmap: Bitmap) {
        saveSourceBitmap(bitmap)
        // The mask takes its size from the new bitmap, so it matches the source even when the
        // previous background had other dimensions.
        val mask = ImageConfig.createSolidBitmap(bitmap.width, bitmap.height, Color.WHITE)
        saveMaskBitmap(mask)
    }

    override fun loadFromPicker(handler: ActionHandler?) {
        // A null handler means nothing is picked, and the callback's second argument is ignored.
        // The job runs on GlobalScope, so the concept can change after this method returns.
        handler?.pickImages({ bitmap, _ -> GlobalScope.launch { with(BackgroundImageJob(this@BackgroundConcept, bitmap, handler)) { invoke() } } }, listOf(ImageSource.REMOTE_BACKGROUND, ImageSource.GALLERY))
    }
}
