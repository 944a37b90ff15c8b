/*
 * Chooses between signing out of Firebase Auth and launching LoginActivity, based on a loggedIn
 * flag fixed at construction.
 */
package com.syrerex.features.upsell.ui

import android.content.Intent
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.syrerex.features.login.ui.LoginActivity
import java.util.Objects

internal class SignInOrLoginAction(
    private val loggedIn: Boolean,
    private val activity: UpSellActivity
) : () -> Unit {

    override fun invoke() {
        if (loggedIn) {
            // Throws if the view model is not available
            Objects.requireNonNull(activity.viewModel)
            Firebase.auth.signOut()
        } else {
            // Request code 100 comes back with the login result in the activity's
            // onActivityResult.
            activity.startActivityForResult(
                Intent(activity, LoginActivity::class.java),
                100
            )
        }
    }

}
