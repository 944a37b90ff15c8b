/*
 * Defines an action category as a title string, a priority, an icon and two flags. A fixed set of
 * shared instances lives in the companion object.
 */
package com.syrerex.features.template_edit.data.action

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.syrerex.editorphotoscamera.R

/**
 * As a data class, categories compare by all five fields, so a category built with the same values
 * equals the shared instance.
 */
data class ActionCategory(
    @StringRes val name: Int,
    val priority: Float,
    @DrawableRes val icon: Int,
    val multiple: Boolean = true,
    val isSelectable: Boolean = false
) {

    /**
     * Every shared category has priority 0f, so priority alone gives them no order. The multiple
     * flag stays true except for blur, effect, filter, outline and shadow. The isSelectable flag
     * is true only for color, background and fill.
     */
    companion object{
         val color =ActionCategory(R.string.action_color, 0f, R.drawable.ic_color, isSelectable = true)
         val background =ActionCategory(R.string.action_background, 0f, R.drawable.ic_fill, isSelectable = true)
         val lightOn  =ActionCategory(R.string.action_light_on, 0f, R.drawable.ic_light_on)
         val adjust =ActionCategory(R.string.action_adjust, 0f, R.drawable.ic_adjust)
         val blur =ActionCategory(R.string.action_blur, 0f, R.drawable.ic_blur, multiple = false)
          val effect =ActionCategory(R.string.action_effect, 0f, R.drawable.ic_effect, multiple = false)
          val filter =ActionCategory(R.string.action_filter, 0f, R.drawable.ic_filter, multiple = false)
          val outline =ActionCategory(R.string.action_outline, 0f, R.drawable.ic_outline, multiple = false)
          val shadow =ActionCategory(R.string.action_shadow, 0f, R.drawable.ic_shadow, multiple = false)
          /**
           * fill reuses the ic_fill icon of background but has its own title string, so the two
           * instances are not equal.
           */
          val fill =ActionCategory(R.string.action_fill, 0f, R.drawable.ic_fill, isSelectable = true)
          val erase =ActionCategory(R.string.action_erase, 0f, R.drawable.ic_erase)
        val delete =ActionCategory(R.string.action_delete, 0f, R.drawable.ic_bin)
        val replace =ActionCategory(R.string.action_replace, 0f, R.drawable.ic_replace)
        val cutout =ActionCategory(R.string.action_cutout, 0f, R.drawable.ic_scissors)
        val arrange =ActionCategory(R.string.action_arrange, 0f, R.drawable.ic_tools)

        /**
         * The text categories keep the defaults multiple = true and isSelectable = false.
         */
        val replaceText =ActionCategory(R.string.action_replace_text, 0f, R.drawable.ic_edit_text)
        val font=ActionCategory(R.string.action_font, 0f, R.drawable.ic_font)
        val alignment =ActionCategory(R.string.action_alignment, 0f, R.drawable.ic_text_align_left)

    }
}
