/*
 * Callable that forwards to LoginActivity.onLoginError for the held activity, passing null.
 */
package com.syrerex.features.login.ui

internal class AppleTokenClearAction(private val activity: LoginActivity): () -> Unit {

    override fun invoke() {
        LoginActivity.onLoginError(activity, null)
    }
}
