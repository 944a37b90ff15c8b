/*
 * Pairs an Action with a title string resource. apply forwards to the action but requires a
 * non-null handler, although Action.apply accepts null.
 */
package com.syrerex.features.template_edit.data.app.model

import androidx.annotation.StringRes
import com.syrerex.features.template_edit.data.action.Action
import com.syrerex.features.template_edit.data.action.ActionHandler
import com.syrerex.features.template_edit.data.concept.Concept

data class Tool(
    val action: Action,
    @StringRes val name: Int
) {

    fun apply(concept: Concept, actionHandler: ActionHandler) {
        action.apply(concept, actionHandler)
    }
}
