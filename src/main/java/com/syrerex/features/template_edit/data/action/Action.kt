/*
 * Defines the base for editor actions. Each action has a category, a name and string and drawable
 * resources, plus mutable preview, display name, selected and enabled state. Subclasses override
 * apply to change a concept and applyAttributes to load a CodedAction.
 */
package com.syrerex.features.template_edit.data.action

import android.graphics.Bitmap
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.models.CodedAction
import timber.log.Timber

open class Action(
    val category: ActionCategory,
    val name: String,
    @StringRes val titleRes: Int,
    @DrawableRes val iconRes: Int,
    var preview: Bitmap? = null,
    var customDisplayName: String = "",
    var selected: Boolean = false,
    var enabled: Boolean = false
) {
    /**
     * Apart from the Timber.w call, the base version only notifies the concept's preview listeners.
     */
    open fun apply(concept: Concept, actionHandler: ActionHandler?) {
        Timber.w("apply action $name category : $category")
        concept.notifyPreviewListeners()
    }

    open fun applyAttributes(codedAction: CodedAction) {
        // A subclass that is used through applyAttributes without overriding it fails here at
        // runtime.
        throw IllegalAccessException("Subclasses need to implement the `applyAttributes()` method.")
    }
}
