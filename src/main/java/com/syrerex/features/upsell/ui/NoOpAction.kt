/*
 * Shared no-argument callback that does nothing, for places that need a () -> Unit.
 */
package com.syrerex.features.upsell.ui

internal object NoOpAction : () -> Unit {

    override fun invoke() {}

}
