package com.syrerex.features.login.ui

import android.text.Editable
import android.text.TextWatcher

/**
 * Re-reads the whole magic code after each edit of the field at index, which rounds the submit
 * button once all six characters are entered.
 */
class MagicCodeFocusWatcher(
    private val activity: LoginActivity,
    private val index: Int
) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        activity.isMagicCodeValid
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
