/*
 * Launches the custom size screen from the edit activity, passing it the fixed value 104.
 */
package com.syrerex.features.template_edit.ui

import com.syrerex.features.home.ui.TemplateCustomSizeActivity

internal class OpenCustomSizeAction(private val activity: EditTemplateActivity) : Function0<Unit> {


    override fun invoke() {
        TemplateCustomSizeActivity.start(activity, 104)
    }

}
