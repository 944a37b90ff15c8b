/*
 * A preference category whose summary can wrap onto a second line; after the standard binding, it
 * only changes how the summary view is laid out.
 */
package com.syrerex.features.preferences.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceViewHolder

class PreferenceCategoryLongSummary : PreferenceCategory {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )
    override fun onBindViewHolder(holder: PreferenceViewHolder?) {
        super.onBindViewHolder(holder)
        // This runs after super, so the summary text is already bound. A null holder, or a summary
        // that is missing or not a TextView, is left unchanged.
        holder?.itemView?.findViewById<View>(android.R.id.summary)?.let { view ->
            if (view is TextView) {
                view.isSingleLine = false
                view.maxLines = 2
            }
        }
    }
}
