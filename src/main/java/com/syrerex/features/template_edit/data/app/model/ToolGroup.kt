/*
 * Groups tools under a title and an icon, with a flag for whether the group is selectable.
 */
package com.syrerex.features.template_edit.data.app.model

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

data class ToolGroup(
    @StringRes val name: Int,
    val tools: List<Tool>,
    @DrawableRes val icon: Int,
    val isSelectable:Boolean // is selectable group
)
