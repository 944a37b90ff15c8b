/*
 * Moves focus from the watched field to the one at index + 1 in the shared list as soon as it
 * holds text.
 */
package com.syrerex.features.login.ui

import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.widget.AppCompatEditText

class FocusAdvanceWatcher(
    private val editText: AppCompatEditText,
    private val editTexts: ArrayList<AppCompatEditText>,
    private val index: Int
) : TextWatcher {
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Text set while the field is unfocused moves nothing, and the last field has no
        // successor, so getOrNull leaves focus there.
        if (editText.isFocused) {
            val value = s?.toString() ?: ""

            when {
                value.isEmpty() -> {}
                else -> {
                    editTexts.getOrNull(index + 1)?.requestFocus()
                }
            }
        }
    }

    override fun afterTextChanged(s: Editable?) {}

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
}
