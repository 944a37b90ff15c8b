package com.syrerex.features.login.ui

import com.syrerex.application.AppSession
import app.exception.MagicCodeEmailException
import java.util.Locale

/**
 * Function to request a magic code.
 */
internal suspend fun LoginViewModel.signInWithEmailForMagicCode(email: String) {
    try {
        // Only the language part of the locale is sent, e.g. "en" without a country.
        val language = Locale.getDefault().language
        val response = userDataSource.requestMagicCode(email, language)
        if (response.isSuccessful) {
            // Stored only on success; the code check later reads the email back from AppSession.
            AppSession.setEmail(email)
            // MagicCodeSent is the state that moves the screen to the code fields.
            loginState.postValue(LoginViewModel.MagicCodeSent)
        } else {
            loginState.postValue(LoginViewModel.MagicCodeNotSent(exception = MagicCodeEmailException))
        }
    } catch (ex: Exception) {
        timber.log.Timber.e("signInWithEmailForMagicCode: ${ex.message}")
        loginState.postValue(LoginViewModel.MagicCodeNotSent(exception = ex))
    }
}
