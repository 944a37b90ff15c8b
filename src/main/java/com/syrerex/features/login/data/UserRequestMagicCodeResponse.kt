/*
 * Holds the status field from a magic-code request response.
 */
package com.syrerex.features.login.data

import androidx.annotation.Keep

@Keep
data class UserRequestMagicCodeResponse(
    internal val status: String?
)
