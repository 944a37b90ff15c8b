/*
 * Clears the owning TouchableLayout's animating flag when an animator it listens to ends; the
 * other three callbacks do nothing.
 */
package com.syrerex.shared.ui

import android.animation.Animator

class AnimationEndListener(private val owner: TouchableLayout) : Animator.AnimatorListener {
    override fun onAnimationCancel(animator: Animator) {}
    override fun onAnimationRepeat(animator: Animator) {}
    override fun onAnimationStart(animator: Animator) {}
    override fun onAnimationEnd(animator: Animator) {
        owner.animating = false
    }
}
