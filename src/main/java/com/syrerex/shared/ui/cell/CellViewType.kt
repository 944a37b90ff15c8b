/*
 * Lists the kinds of list cell and gives each the layout resource to inflate and the layout params
 * for its root view.
 */
package com.syrerex.shared.ui.cell

import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import com.syrerex.editorphotoscamera.R

enum class CellViewType {
    CATEGORY,
    TEMPLATE_ITEM,
    MY_CONTENT_TEMPLATE_ITEM,
    FOOTER,
    COLOR_PICKER_ITEM,
    GALLERY_PICKER_ITEM,
    GALLERY_EXTERNAL_PICKER_ITEM,
    FONT_CELL,
    FONT_CATEGORY_CELL,
    FONT_SEARCH,
    BATCH_MODE_ITEM,
    CONCEPT_ITEM,
    TEMPLATE_SIZE,
    HELP_VIDEO
    ;

    /**
     * Every constant has its own branch, so the else throw applies only to a constant lacking one.
     */
    val layoutRes: Int
        get() =
            when (this) {
                CATEGORY -> R.layout.home_template_category_item
                TEMPLATE_ITEM -> R.layout.home_template_item
                MY_CONTENT_TEMPLATE_ITEM -> R.layout.home_my_content_template_item
                FOOTER -> R.layout.home_template_list_footer
                COLOR_PICKER_ITEM -> R.layout.edit_template_color_picker_item
                GALLERY_PICKER_ITEM -> R.layout.gallery_picker_item
                GALLERY_EXTERNAL_PICKER_ITEM -> R.layout.gallery_external_picker_item
                FONT_CELL -> R.layout.font_picker_font_item
                FONT_CATEGORY_CELL -> R.layout.font_picker_font_category_item
                FONT_SEARCH -> R.layout.font_picker_search
                BATCH_MODE_ITEM -> R.layout.edit_template_batch_mode_item
                CONCEPT_ITEM -> R.layout.edit_template_concept_item
                TEMPLATE_SIZE -> R.layout.edit_template_template_size_item
                HELP_VIDEO -> R.layout.help_center_video_item
                else -> throw IllegalStateException("Need to set layout for " + this)
            }

    /**
     * TEMPLATE_ITEM wraps both dimensions; color picker, batch mode, template size and help video
     * cells wrap width and fill height; every other type fills width and wraps height.
     */
    fun createLayoutParams(): ViewGroup.LayoutParams {
        return when (this) {
            TEMPLATE_ITEM -> ViewGroup.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
            COLOR_PICKER_ITEM, BATCH_MODE_ITEM, TEMPLATE_SIZE, HELP_VIDEO ->
                ViewGroup.LayoutParams(
                    WRAP_CONTENT,
                    MATCH_PARENT,
                )
            else -> ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        }
    }

    companion object
}
