/*
 * Shows the add-text-concept sheet through the activity's support fragment manager.
 */
package com.syrerex.features.template_edit.ui

fun showFragmentManagerContinuation(
    sheet: AddTextConceptFragment,
    activity: EditTemplateActivity,
) {
    sheet.show(activity.supportFragmentManager)
}
