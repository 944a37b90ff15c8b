/*
 * Wraps one image filter as an editable effect driven by a single slider whose value is stored
 * under attributeKey. The slider reads and writes the effect's values map, with defaultValue used
 * when nothing is stored. On apply, the current slider value and the concept's background flag are
 * pushed into the filter by reflection before it runs. Background concepts get an extra opacify
 * pass and are cropped back to the source extent.
 */
package com.syrerex.features.template_edit.data.effects

import com.syrerex.features.template_edit.data.action.FilterAction.ControlInput
import com.syrerex.features.template_edit.data.action.FilterAction.ControlInput.SliderInput
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.models.ObjectCategory
import com.syrerex.photograph.core.PGImage
import com.syrerex.photograph.filters.PGFilter
import com.syrerex.photograph.filters.PGOpacifyFilter
import com.syrerex.photograph.utils.applying
import kotlin.math.roundToInt
import kotlin.reflect.KMutableProperty

class AttributeFilterEffect(
    val attributeKey: String,
    private val filter: PGFilter,
    private val minValue: Float,
    private val maxValue: Float,
    val defaultValue: Float
) : BaseEffect() {

    /**
     * Reads fall back to defaultValue when the key is missing or not a Float, and the text form
     * rounds to the nearest whole number, so 12.6 shows as "13".
     */
    val sliderInput = SliderInput(
        valueFrom = minValue,
        valueTo = maxValue,
        defaultValue = defaultValue,
        readableValue = { (values[attributeKey] as? Float ?: defaultValue).roundToInt().toString() },
        getter = { values[attributeKey] as? Float ?: defaultValue },
        setter = { setValue(attributeKey, it) }
    )

    override val defaultParameter: ControlInput
        get() = sliderInput

    override fun apply(image: PGImage, concept: Concept): PGImage {
        // Set the filter's radius, scale and clamp properties by reflection when it has them
        (filter::class.members.firstOrNull { it.name == "radius" } as? KMutableProperty<*>)?.setter?.call(filter, sliderInput.getter())
        (filter::class.members.firstOrNull { it.name == "scale" } as? KMutableProperty<*>)?.setter?.call(filter, sliderInput.getter())
        (filter::class.members.firstOrNull { it.name == "clamp" } as? KMutableProperty<*>)?.setter?.call(filter, concept.label == ObjectCategory.BACKGROUND)

        // Only background concepts are opacified and cropped to the original image extent. Any
        // other label returns the filtered image as is.
        return image.applying(filter).run {
            if (concept.label == ObjectCategory.BACKGROUND) this
                .applying(PGOpacifyFilter())
                .cropped(image.extent())
            else this
        }
    }
}
