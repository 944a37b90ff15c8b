package com.syrerex.features.login.ui

/**
 * Bundles the sheet with its host so callers run it with no arguments.
 */
class OpenAppleSignInSheetAction(
    private val bottomSheet: AppleSignInBottomSheet,
    private val activity: LoginActivity
){
    operator fun invoke(){
        bottomSheet.t(activity.supportFragmentManager, "apple_sign_in_dialog_fragment")
    }
}
