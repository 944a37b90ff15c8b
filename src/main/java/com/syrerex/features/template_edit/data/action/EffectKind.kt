/*
 * Enumerates the adjustment, blur, filter, outline, fill and shadow effects and maps each one to a
 * fixed string key. The key getter is a when with no else branch that covers every constant, so a
 * new constant will not compile until it is given a key.
 */
package com.syrerex.features.template_edit.data.action

/**
 * key gives the string that actions are matched by as their name; for example FilterAction
 * compares names against ERASE's key. Changing a key stops older names from matching.
 */
enum class EffectKind {
    ERASE,
    CONTRAST,
    BRIGHTNESS,
    SATURATION,
    HIGHLIGHTS,
    SHADOWS,
    COLOR,
    WARMTH,
    OPACITY,
    HORIZONTAL_PERSPECTIVE,
    VERTICAL_PERSPECTIVE,
    FILL_COLOR,
    FILL_BACKGROUND_COLOR_OLD,
    FILL_BACKGROUND_COLOR,
    EFFECT_NONE,
    EFFECT_REFLECTION,
    BLUR_NONE,
    GAUSSIAN_BLUR,
    MOTION_BLUR,
    HEXAGONAL_BLUR,
    SQUARE_BLUR,
    BOX_BLUR,
    DISC_BLUR,
    FILTER_NONE,
    FILTER_NOIR,
    OUTLINE_NONE,
    OUTLINE_WIDTH,
    OUTLINE_COLOR,
    OUTLINE_BLUR,
    SHADOW_NONE,
    SHADOW_RADIUS,
    SHADOW_COLOR,
    SHADOW_INTENSITY,
    SHADOW_MOVE,
    SHADOW_MOVE_3D;

    /**
     * Keys differ in style and are compared as exact strings, so the trailing period in
     * "Saturation." and the space in "Move 3D" are part of the key.
     */
    val key: String get() {
        return when (this) {
            OPACITY -> "Opacity"
            ERASE -> "E0"
            CONTRAST -> "Contrast"
            SATURATION -> "Saturation."
            SHADOWS -> "Shadows"
            HIGHLIGHTS -> "Highlights."
            BRIGHTNESS -> "Brightness."
            WARMTH -> "Warmth"
            COLOR -> "Color"
            // Blur keys are B0 and B2 through B6; no constant here maps to B1.
            GAUSSIAN_BLUR -> "B0"
            HEXAGONAL_BLUR -> "B3"
            MOTION_BLUR -> "B2"
            DISC_BLUR -> "B6"
            BOX_BLUR -> "B5"
            SQUARE_BLUR -> "B4"
            // EFFECT_NONE and BLUR_NONE share the key "None", so matching by key alone cannot tell
            // them apart.
            EFFECT_NONE -> "None"
            BLUR_NONE -> "None"
            FILTER_NOIR -> "F0"
            EFFECT_REFLECTION -> "Reflection"
            FILTER_NONE -> "FilterNone"
            FILL_BACKGROUND_COLOR_OLD -> "CF"
            VERTICAL_PERSPECTIVE -> "adjust.verticalPerspective"
            HORIZONTAL_PERSPECTIVE -> "adjust.horizontalPerspective"
            OUTLINE_NONE -> "stroke.remove"
            OUTLINE_WIDTH -> "stroke.width"
            OUTLINE_COLOR -> "stroke.color"
            OUTLINE_BLUR -> "stroke.blur"
            FILL_BACKGROUND_COLOR -> "fill.background.color"
            FILL_COLOR -> "fill.color"
            SHADOW_NONE -> "shadowRemove"
            SHADOW_COLOR -> "shadow.color"
            SHADOW_RADIUS -> "shadowRadius"
            SHADOW_INTENSITY -> "shadowIntensity"
            SHADOW_MOVE -> "shadowMove"
            SHADOW_MOVE_3D-> "Move 3D"
        }
    }
}
