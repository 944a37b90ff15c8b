/*
 * Holds the token field from a magic-code authentication response.
 */
package com.syrerex.features.login.data

import androidx.annotation.Keep

@Keep
data class UserAuthenticateMagicCodeResponse(
    internal val token: String?
)
