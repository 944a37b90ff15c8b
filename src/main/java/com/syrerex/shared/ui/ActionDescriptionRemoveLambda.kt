/*
 * Detaches the view from its parent, acting only while it is attached and its parent is a
 * ViewGroup.
 */
package com.syrerex.shared.ui

import android.view.ViewGroup

internal class ActionDescriptionRemoveLambda(
    private val view: ActionDescriptionView
) : Function0<Unit> {
    override fun invoke() {
        if (view.isAttachedToWindow) {
            (view.parent as? ViewGroup)?.removeView(view)
        }
    }
}
