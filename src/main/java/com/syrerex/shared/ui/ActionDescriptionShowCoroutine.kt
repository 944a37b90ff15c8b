/*
 * Waits one second, then fades the view out, passing a remover for the view as the fade's end
 * action.
 */
package com.syrerex.shared.ui

import app.imageutil.fadeOut
import kotlinx.coroutines.delay

internal suspend fun ActionDescriptionView.ActionDescriptionShowCoroutine() {
    delay(1000)
    fadeOut(endAction = ActionDescriptionRemoveLambda(this))
}
