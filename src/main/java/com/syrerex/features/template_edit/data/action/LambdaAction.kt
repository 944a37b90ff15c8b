/*
 * Defines an Action whose apply runs a lambda set after construction, so behaviour can be attached
 * without subclassing.
 */
package com.syrerex.features.template_edit.data.action

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.models.CodedAction

open class LambdaAction(
    category: ActionCategory,
    name: String,
    @StringRes titleRes: Int,
    @DrawableRes iconRes: Int
) : Action(category, name, titleRes, iconRes) {

    /**
     * While this is null, apply does nothing at all, not even the base class's preview
     * notification.
     */
    var action: ((Concept, ActionHandler?) -> Unit)? = null

    override fun apply(concept: Concept, actionHandler: ActionHandler?) {
        action?.invoke(concept, actionHandler)
    }

    override fun applyAttributes(codedAction: CodedAction) {
        // Nothing to apply for a lambda-backed action.
    }
}
