/*
 * Callable that clears the loading state of the login activity's Apple sign-in button.
 */
package com.syrerex.features.login.ui

import com.syrerex.editorphotoscamera.R
import com.syrerex.shared.ui.PhotoRoomButton

internal class AppleButtonResetAction(private val activity: LoginActivity): () -> Unit {
    override fun invoke() {
        activity.findViewById<PhotoRoomButton>(R.id.login_with_apple).setLoading(false)
    }

}
