/*
 * Waits 500 ms, reveals the activity's check-mark Lottie view and plays it. It then attaches a
 * listener that hides the view again when the animation ends. Each call adds a fresh listener. The
 * listener strips every listener from the view on finishing, so repeated saves do not stack up end
 * handlers.
 */
package com.syrerex.features.template_edit.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import app.imageutil.showView
import com.airbnb.lottie.LottieAnimationView
import com.syrerex.editorphotoscamera.R
import kotlinx.coroutines.delay

internal class LottieSavedAnimationCoroutine(private val activity: EditTemplateActivity) {

    suspend operator fun invoke() {
        delay(500)

        val animationView = activity.findViewById<LottieAnimationView>(R.id.edit_template_check_animation)

        animationView
            .showView()

        activity.findViewById<LottieAnimationView>(R.id.edit_template_check_animation)
            .playAnimation()

        activity.findViewById<LottieAnimationView>(R.id.edit_template_check_animation)
            .addAnimatorListener(CheckAnimationEndListener(activity))
    }

    private class CheckAnimationEndListener(private val activity: EditTemplateActivity) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            activity.findViewById<LottieAnimationView>(R.id.edit_template_check_animation).apply {
                this.visibility = View.INVISIBLE
                // Clears this listener too, so the next invocation starts with none attached.
                removeAllAnimatorListeners()
            }
        }
    }
}
