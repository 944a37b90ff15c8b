/*
 * Wraps a BaseEffect as an action that a Concept keeps in its filters list, ordered by the ordinal
 * of applyOrder. apply edits that list, applyAttributes loads CodedAction attributes into the
 * effect, and toCodedAction writes the effect's values back out. The effect is the state that
 * previews, slider bindings and value reads all share, and getPreview caches its last bitmap
 * against the concept's file size.
 */
package com.syrerex.features.template_edit.data.action

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import app.imageutil.renderToBitmap
import com.google.android.material.slider.Slider
import com.syrerex.features.home.data.parseColorString
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.features.template_edit.data.effects.AttributeFilterEffect
import com.syrerex.features.template_edit.data.effects.BaseEffect
import com.syrerex.models.CodedAction
import com.syrerex.photograph.core.PGImage
import util.log.Logger

open class FilterAction(
    category: ActionCategory,
    name: String,
    titleRes: Int,
    iconRes: Int,
    val applyOrder: ActionKind,
    val effect: BaseEffect,
    val input: ControlInput = effect.defaultParameter,
    val type: InputControl = InputControl.SLIDER,
    val isInverted: Boolean = false
) : LambdaAction(category, name, titleRes, iconRes) {

    override fun apply(concept: Concept, handler: ActionHandler?) {
        super.apply(concept, handler)

        // A multiple category adds this action only if no filter with the same name is present.
        // Otherwise the action replaces every filter in its category: with filters [B0, Contrast]
        // and B2 in B0's category, the result is [Contrast, B2] before sorting.
        if (category.multiple) {
            if (concept.filters.none { it.name == name }) {
                // sortedWith is a stable sort, so filters with equal applyOrder ordinals keep
                // their insertion order.
                concept.filters = (concept.filters + this).sortedWith(ApplyOrderComparator())
            }
        } else {
            concept.filters.filter { it.category != category }.let {
                concept.filters = (it + this).sortedWith(ApplyOrderComparatorAlt())
            }
        }

        // Applying any filter other than erase removes the "E0" erase filter. Applying erase
        // itself leaves it in place.
        if (name != EffectKind.ERASE.key) {
            concept.filters = concept.filters.filter { it.name != EffectKind.ERASE.key }
        }
    }

    /**
     * Both comparators sort by the same key, and both cast to FilterAction, so sorting a list that
     * holds any other type throws ClassCastException.
     */
    class ApplyOrderComparator<T> : Comparator<T> {
        override fun compare(one: T, two: T) =
            compareValues((one as FilterAction).applyOrder.ordinal, (two as FilterAction).applyOrder.ordinal)
    }

    class ApplyOrderComparatorAlt<T> : Comparator<T> {
        override fun compare(one: T, two: T) =
            compareValues((one as FilterAction).applyOrder.ordinal, (two as FilterAction).applyOrder.ordinal)
    }

    /**
     * Doubles are narrowed to Float. A map is read only when it has a "ciColor" entry, and a
     * missing or unparsed color becomes black. Maps without that entry are skipped, and any other
     * value is passed through unchanged.
     */
    override fun applyAttributes(action: CodedAction) {
        action.attributes.entries.forEach { (key, value) ->
            when (value) {
                is Double -> {
                    effect.setValue(key, value.toFloat())
                }

                is Map<*, *> -> {
                    if (value.containsKey("ciColor")) {
                        val hex = value["ciColor"] as? String
                        val color = hex?.parseColorString() ?: Color.valueOf(Color.BLACK)
                        effect.setValue(key, color)
                    }
                }

                else -> effect.setValue(key, value)
            }
        }
    }

    /**
     * Only a Color stored under "inputColor" becomes a ciColor map of its float components, so
     * opaque red gives "1.0 0.0 0.0 1.0". A Color under any other key is stored as the Color
     * object.
     */
    open fun toCodedAction(): CodedAction {
        val map = HashMap<String, Any>()
        effect.values.forEach { (key, value) ->
            if (key == "inputColor" && value is Color) {
                val colorMap = HashMap<String, String>()
                colorMap["ciColor"] = "${value.red()} ${value.green()} ${value.blue()} ${value.alpha()}"
                map[key] = colorMap
            } else {
                map[key] = value
            }
        }
        return CodedAction(name, map)
    }

    /**
     * Holds the file size of the concept the cached preview was rendered from; it stays 0 until
     * the first render.
     */
    private var previewKey = 0L
    private var cachedPreview: Bitmap? = null

    // The cached preview is reused while the concept's file size is unchanged.
    suspend fun getPreview(concept: Concept?): Bitmap? {
        // A cache hit needs both a cached bitmap and an equal file size. A null concept falls
        // through to return null even when a bitmap is cached.
        if (cachedPreview != null&&concept?.fileSize!=null && concept.fileSize == previewKey) {
            return cachedPreview
        }
        if (concept == null) return null
        // When no downscaled source exists, the earlier cached bitmap is returned as it is.
        concept.getDownscaledPreview()?.let { source ->
            previewKey = concept.fileSize

            cachedPreview = when(effect) {
                is AttributeFilterEffect -> {
                    // The preview is rendered at 25, then the effect's own value is put back.
                    val value = effect.values[effect.attributeKey]
                    // The effect itself is modified while rendering; the previous value, possibly
                    // null, is then written back through setValue.
                    effect.sliderInput.setter(25f)
                    effect.apply(
                        PGImage(source),
                        concept
                    ).renderToBitmap().also { effect.setValue(effect.attributeKey, value) }
                }
                else -> {
                    // Other effect types cache null, yet previewKey is still updated, so later
                    // calls with the same file size also get null.
                    Logger.log("getPreview: Need to manage effect: ${effect.javaClass}")
                    null
                }
            }
            return cachedPreview
        }

        return cachedPreview
    }

    /**
     * Color inputs return their ARGB int as a Float, EmptyInput throws, and point and none inputs
     * return 0.
     */
    fun getCurrentValue(): Float {
        return when (val control = this.input) {
            is ControlInput.SliderInput -> {
                control.getter()
            }

            is ControlInput.EmptyInput -> {
                throw NullPointerException()
            }

            is ControlInput.ColorInput -> {
                control.getter().toArgb().toFloat()
            }

            is ControlInput.PointInput -> {
                0f
            }

            is ControlInput.NoneInput -> {
                0f
            }
        }
    }

    /**
     * Each call adds another change listener, so binding one slider twice makes every move call
     * the setter and the callback twice. Color, point and none inputs leave the slider untouched.
     */
    fun bindSlider(slider: Slider, onValueChangeCallback: () -> Unit) {
        val control = this.input
        when (control) {
            is ControlInput.SliderInput -> {
                slider.valueFrom = control.valueFrom
                slider.valueTo = control.valueTo
                slider.value = control.getter()
                // A step size of 0 makes the slider continuous.
                slider.stepSize = 0f
                slider.setLabelFormatter { control.readableValue() }
                slider.addOnChangeListener { _, value, _ ->
                    control.setter(value)
                    onValueChangeCallback()
                }
            }

            is ControlInput.EmptyInput -> {
                // The range is zeroed before the throw, so the slider keeps these bounds when the
                // exception is caught.
                slider.valueFrom = 0f
                slider.valueTo = 0f

                throw NullPointerException()
            }

            is ControlInput.ColorInput -> {
            }

            is ControlInput.PointInput -> {
            }

            is ControlInput.NoneInput -> {
            }
        }
    }


    enum class InputControl {
        NONE,
        SLIDER,
        COLOR_PICKER
    }

    sealed class ControlInput {
        object NoneInput : ControlInput()

        class SliderInput(
            val valueFrom: Float,
            val valueTo: Float,
            defaultValue: Float,
            val readableValue: () -> String,
            val getter: () -> Float,
            val setter: (Float) -> Unit
        ) : ControlInput()

        class EmptyInput protected constructor() : ControlInput()

        class ColorInput(
            val getter: () -> Color, val setter: (Color) -> Unit,
        ) : ControlInput()

        class PointInput(val getter: () -> PointF, val setter: (PointF) -> Unit) : ControlInput()
    }
}
