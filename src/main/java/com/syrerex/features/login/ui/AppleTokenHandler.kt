/*
 * Passes an Apple id token to the activity's login ViewModel for sign-in.
 */
package com.syrerex.features.login.ui

class AppleTokenHandler(
    private val activity: LoginActivity
): (String) -> Unit {
    override fun invoke(token: String) {
        LoginActivity
            .provideViewModel(activity)
            .signInWithApple(activity, token)
    }
}
