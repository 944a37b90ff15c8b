/*
 * Exchanges the email that signInWithEmailForMagicCode stored in AppSession, plus the entered
 * magic code, for a token and signs in with it. Any failure posts MagicCodeNotAuthenticated to
 * loginState, with the exception chosen by HTTP status.
 */
package com.syrerex.features.login.ui

import android.app.Activity
import com.syrerex.application.AppSession
import app.exception.MagicCodeRateLimitException
import app.exception.MagicCodeValidityException

/**
 * Function to authenticate with magic code.
 */
internal suspend fun LoginViewModel.authenticateUserWithMagicCode(
    magicCode: String,
    activity: Activity
) {
    try {
        val email = AppSession.getEmail()

        val response = userDataSource.authenticateWithCode(email, magicCode)
        // A missing body or token becomes empty, so a successful reply without a token falls
        // through to the null-exception branch.
        val stringResponse = response.body()?.token ?: ""

        if (response.isSuccessful && stringResponse.isNotEmpty()) {
            // The stored email is cleared only once a token exists, so failed attempts can retry
            // with it.
            AppSession.setEmail("")

            signInWithCustomToken(activity, stringResponse)
        } else if (response.code() == 403) {
            loginState.postValue(LoginViewModel.MagicCodeNotAuthenticated(exception = MagicCodeValidityException))
        } else if (response.code() == 429) {
            loginState.postValue(LoginViewModel.MagicCodeNotAuthenticated(exception = MagicCodeRateLimitException))
        } else {
            loginState.postValue(LoginViewModel.MagicCodeNotAuthenticated(exception = null))
        }
    } catch (ex: Exception) {
        // Any exception thrown in the try block, including from signInWithCustomToken, is logged
        // and posted here.
        timber.log.Timber.e("authenticateUserWithMagicCode: ${ex.message}")
        loginState.postValue(LoginViewModel.MagicCodeNotAuthenticated(exception = ex))
    }
}
