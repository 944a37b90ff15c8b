/*
 * Gives a FrameLayout press feedback and delayed, debounced clicks. A touch down scales the view
 * to 98% and lowers its elevation over 120 ms. An up, a cancel, or a move that leaves the view's
 * bounds captured at the down animates it back to full scale and default elevation over 200 ms.
 * The animating flag is set when either animation starts and cleared by their end listeners, so a
 * release cannot restart while another release runs. Clicks reach the stored listener through the
 * wrapper installed in init.
 */
package com.syrerex.shared.ui

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator
import app.imageutil.dpToPx
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * FrameLayout that scales down and lowers its elevation while pressed,
 * and delivers debounced clicks after a short delay
 */
open class TouchableLayout(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {
    var defaultElevation = dpToPx(16f)
    /**
     * Delegates to defaultElevation, so reading or writing either property affects the same value.
     */
    var baseElevation by this::defaultElevation
    /**
     * Subtracted from defaultElevation while pressed: with the defaults, 16 dp minus 8 dp gives 8
     * dp.
     */
    var elevationDelta = dpToPx(8f)

    private var clickListener: OnClickListener? = null
    private var pressed = false
    /**
     * Internal so AnimationEndListener can clear it when the press animation ends.
     */
    internal var animating = false

    /**
     * The view's frame in parent coordinates at ACTION_DOWN; moves are tested against it.
     */
    private var pressBounds: Rect? = null
    private var lastClickTime: Long = 0
    private var enabled = true
    private var pressAnimator = AnimatorSet()
    private var releaseAnimator = AnimatorSet()
    private val clickDebounceMs = 500

    init {
        elevation = defaultElevation

        // Installed on the framework once; the overridden setOnClickListener below only swaps
        // clickListener, so the debouncing wrapper stays in place.
        super.setOnClickListener { view ->
            // Ignore clicks that follow the previous one too closely, then deliver after the press animation
            if (System.currentTimeMillis() - lastClickTime > clickDebounceMs) {
                lastClickTime = System.currentTimeMillis()
                GlobalScope.launch(Dispatchers.Main) {
                    delay(200)
                    // clickListener is read when the delay ends, so a listener set or cleared
                    // during those 200 ms decides the delivery.
                    clickListener?.onClick(view)
                }
            }
        }
    }

    private fun animateRelease() {
        // On a started AnimatorSet, cancel also calls onAnimationEnd, which clears animating, so
        // the check below returns early mostly when a release is already running.
        pressAnimator.cancel()

        if (animating) {
            return
        }
        releaseAnimator.cancel()
        val scaleDownX = ObjectAnimator.ofFloat(this, View.SCALE_X, 1f)
        val scaleDownY = ObjectAnimator.ofFloat(this, View.SCALE_Y, 1f)
        val elevate = ObjectAnimator.ofFloat(this, "elevation", defaultElevation)

        releaseAnimator = AnimatorSet()
        releaseAnimator.playTogether(scaleDownX, scaleDownY, elevate)
        releaseAnimator.interpolator = LinearOutSlowInInterpolator()
        releaseAnimator.duration = 200
        releaseAnimator.addListener(
            object : Animator.AnimatorListener {
                override fun onAnimationEnd(animator: Animator) {
                    animating = false
                }

                override fun onAnimationCancel(animator: Animator) {}
                override fun onAnimationRepeat(animator: Animator) {}
                override fun onAnimationStart(animator: Animator) {}
            }
        )

        animating = true
        releaseAnimator.start()
    }

    fun setTouchEnabled(enabled: Boolean) {
        isEnabled = enabled
        this.enabled = enabled
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (!enabled) {
            return super.onTouchEvent(event)
        }
        // A null event gives a null action, matching no branch.
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                pressed = true
                pressBounds = Rect(left, top, right, bottom)
                val scaleDownX = ObjectAnimator.ofFloat(this, View.SCALE_X, 0.98f)
                val scaleDownY = ObjectAnimator.ofFloat(this, View.SCALE_Y, 0.98f)
                val elevate = ObjectAnimator.ofFloat(this, "elevation", defaultElevation - elevationDelta)

                pressAnimator = AnimatorSet()
                pressAnimator.playTogether(scaleDownX, scaleDownY, elevate)
                pressAnimator.interpolator = LinearOutSlowInInterpolator()
                pressAnimator.duration = 120
                pressAnimator.addListener(AnimationEndListener(this))

                animating = true
                pressAnimator.start()
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                if (pressed) {
                    pressed = false
                    animateRelease()
                }
            }
            MotionEvent.ACTION_MOVE -> {
                pressBounds?.let {
                    // event.x and event.y are relative to the view, so adding left and top puts
                    // them in parent coordinates: with left 100 and right 300, x 250 maps to 350
                    // and counts as outside.
                    if (pressed && !it.contains(
                            left + event.x.toInt(),
                            top + event.y.toInt()
                        )
                    ) {
                        pressed = false
                        animateRelease()

                        // Consumes the move without passing it to FrameLayout's own handling.
                        return true
                    }
                }
            }
        }

        return super.onTouchEvent(event)
    }

    override fun setOnClickListener(l: OnClickListener?) {
        clickListener = l
    }
}
