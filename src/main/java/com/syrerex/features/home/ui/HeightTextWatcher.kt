/*
 * A TextWatcher whose only working callback hands the activity to
 * TemplateCustomSizeActivity.refreshCreateButton after each edit of the height field.
 */
package com.syrerex.features.home.ui

import android.text.Editable
import android.text.TextWatcher

/** Re-checks the Create button when the height field changes. */
class HeightTextWatcher(private val activity: TemplateCustomSizeActivity) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable?) {
        // Static helper, so the watcher keeps only the activity.
        TemplateCustomSizeActivity.refreshCreateButton(activity)
    }
}
