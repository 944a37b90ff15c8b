/*
 * Starts the view's show sequence in a global coroutine on the main dispatcher and keeps the
 * returned job on the view.
 */
package com.syrerex.shared.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class ActionDescriptionLaunchLambda(
    private val view: ActionDescriptionView
) : Function0<Unit> {
    override fun invoke() {
        // GlobalScope is not tied to the view's lifetime, so the job stored on the view is the
        // only handle to it.
        view.job = GlobalScope.launch(Dispatchers.Main) {
            view.ActionDescriptionShowCoroutine()
        }
    }
}
