package com.syrerex.features.login.ui

import kotlinx.coroutines.CoroutineScope

/**
 * Bundles the sheet with its host; run as a coroutine block once the activity is resumed.
 */
class OpenAppleSignInSheetAction(
    private val bottomSheet: AppleSignInBottomSheet,
    private val activity: LoginActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope){
        bottomSheet.show(activity.supportFragmentManager, "apple_sign_in_dialog_fragment")
    }
}
