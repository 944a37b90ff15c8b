package com.syrerex.features.template_edit.data.concept

import android.util.Size
import com.syrerex.features.template_edit.data.action.Action
import com.syrerex.features.template_edit.data.action.ActionHandler
import com.syrerex.models.ObjectCategory

class WatermarkConcept : Concept(ObjectCategory.WATERMARK) {
    override val dirName: String
        get() = label.label

    override fun loadFromPicker(handler: ActionHandler?) {
    }

    // Scales the watermark to a fifth of the template width and pins it to the bottom-left corner with a margin.
    override fun onTemplateSizeChanged(templateSize: Size) {
        val targetWidth = templateSize.width * 0.2f
        val scale = targetWidth / sourceSize.width
        val offset = 40f
        // The 40-pixel margin is in source pixels and scales too. For example, template 1000x800
        // and source 500x100 give scale 0.4, tx 16 and ty 744.
        val ty = templateSize.height - (sourceSize.height + offset) * scale
        val tx = scale * offset
        transform.setScale(scale, scale)
        // Translating after scaling keeps tx and ty in template pixels.
        transform.postTranslate(tx, ty)
    }

    override fun createFilterItems(): List<Action> {
        return ArrayList<Action>().apply {
            // Only delete tools are offered.
            addAll(deleteTools())
        }
    }
}
