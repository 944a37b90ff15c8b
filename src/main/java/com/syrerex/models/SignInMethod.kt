package com.syrerex.models

/**
 * How the user signed in; its value is what User.preferences.signInMethod stores.
 */
enum class SignInMethod(val value: String) {
    FACEBOOK("facebook"),
    APPLE("apple"),
    EMAIL("email")
}
