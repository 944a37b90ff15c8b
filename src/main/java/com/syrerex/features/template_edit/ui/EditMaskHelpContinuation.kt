/*
 * Shows the guided cut-out help sheet on the activity's fragment manager under a fixed tag.
 */
package com.syrerex.features.template_edit.ui

internal fun EditTemplateActivity.showInteractiveSegmentationHelp(helpSheet: InteractiveSegmentationHelpSheet) {
    helpSheet.show(supportFragmentManager, "interactive_segmentation_help_fragment")
}
