/*
 * Lists nine kinds of image action as plain enum constants with no extra data.
 */
package com.syrerex.features.template_edit.data.action

enum class ActionKind {
    FILTER,
    FILL,
    BLUR,
    ADJUST,
    OUTLINE,
    SHADOW,
    EFFECT,
    FILL_BACKGROUND,
    ERASE
}
