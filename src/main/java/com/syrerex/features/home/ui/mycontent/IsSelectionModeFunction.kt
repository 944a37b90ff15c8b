/*
 * Returns true only while the fragment's mode is SELECTION; any other mode gives false.
 */
package com.syrerex.features.home.ui.mycontent

internal class IsSelectionModeFunction(private val owner: HomeMyContentFragment) : () -> Boolean {

    override fun invoke(): Boolean {
        return owner.mode == HomeMyContentFragment.Mode.SELECTION
    }
}
