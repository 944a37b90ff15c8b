package com.syrerex.features.template_edit.data.action

import android.graphics.Bitmap
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.models.CodedAction
import l.a.a_2

open class Action(
    val category: ActionCategory,
    val name: String,
    @DrawableRes val iconRes: Int,
    @StringRes val titleRes: Int,
    var preview: Bitmap? = null,
    var customDisplayName: String = "",
    var selected: Boolean = false,
    var enabled: Boolean = false
) {
    /**
     * Apart from the a_2.d call, the base version only notifies the concept's preview listeners.
     */
    open fun apply(concept: Concept, actionHandler: ActionHandler?) {
        a_2.d("apply action $name category : $category")
        concept.notifyPreviewListeners()
    }

    /**
     * The base version always throws, so any subclass that receives coded actions must override
     * it.
     */
    open fun applyAttributes(codedAction: CodedAction) {
        throw IllegalAccessException("Subclasses need to implement the `applyAttributes()` method.")
    }
}
