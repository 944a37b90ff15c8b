/*
 * Supplies a label string by formatting the Float stored under inputAmount in the owning
 * ReflectionEffect's values.
 */
package com.syrerex.features.template_edit.data.effects

import app.imageutil.formatValue

internal class ShadowAmountLabelGetter(
    private val owner: ReflectionEffect
) : Function0<String> {
    override fun invoke(): String {
        return (this.owner.values.get("inputAmount") as? Float)?.formatValue().toString()
    }
}
