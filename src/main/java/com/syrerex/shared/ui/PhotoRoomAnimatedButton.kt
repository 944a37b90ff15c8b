/*
 * A collapsible action button whose MotionLayout switches between a default and a preview mode,
 * each shown extended or compact. Mode changes play a prebuilt transition chosen from the old
 * state and the new target. Drags scrub a compact transition's progress, and snapToEdge finishes
 * that transition with a 250 ms animator. Both paths end the same way: a compact button is
 * narrowed to its card width plus 16 dp, and the remove icon's touch area is rebuilt. The fields
 * state, mode, direction, dragStartOffset and isAnimating are shared, so a drag moves progress
 * through onDrag and snapToEdge then settles it.
 */
package com.syrerex.shared.ui

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.TouchDelegate
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleCoroutineScope
import app.imageutil.dpToPx
import app.imageutil.dpToPxFloat
import app.imageutil.loadImage
import app.imageutil.setOnTransitionCompleted
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textview.MaterialTextView
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.models.Direction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PhotoRoomAnimatedButton(context: Context, attrs: AttributeSet) : TouchableLayout(context, attrs) {

    companion object {
        const val DEFAULT_OFFSET = 0
    }

    enum class ButtonState {
        COMPACT, EXTENDED
    }

    enum class ButtonMode {
        DEFAULT, PREVIEW
    }

    private var state = ButtonState.EXTENDED
    private var mode = ButtonMode.DEFAULT
    private var direction = Direction.UP
    private var onRemoveClick: (() -> Unit)? = null
    /**
     * Drag length that maps to a full 0-to-1 progress range; at density 2 this is 512 px, so each
     * pixel moves progress by about 0.002.
     */
    private val maxDragDistance = dpToPxFloat(256f)
    /**
     * Touch offset at which progress would be 0; -1 means unset, and it returns to -1 after every
     * snap.
     */
    private var dragStartOffset = -1
    /**
     * True only while snapToEdge's animator runs; onDrag and snapToEdge do nothing while it is
     * set, and only onAnimationEnd clears it.
     */
    private var isAnimating = false

    init {
        inflate(context, R.layout.view_photoroom_button_animated, this)
        findViewById<AppCompatImageView>(R.id.photoroom_button_remove_preview).setOnClickListener(::onRemoveClicked)
        // Child views may draw beyond this layout's bounds while transitions move them.
        clipChildren = false
    }

    private fun onRemoveClicked(view: View) {
        onRemoveClick?.invoke()
    }

    /**
     * Builds the remove icon's touch target from its hit rect relative to its parent, grows it by
     * 8 dp on each side in PREVIEW mode, and hands it to the container as a TouchDelegate.
     */
    private fun expandTouchArea() {
        val expandedRect = Rect()
        findViewById<AppCompatImageView>(R.id.photoroom_button_remove_preview).getHitRect(expandedRect)
        if (mode == ButtonMode.PREVIEW) {
            expandedRect.left -= dpToPx(8)
            expandedRect.top -= dpToPx(8)
            expandedRect.right += dpToPx(8)
            expandedRect.bottom += dpToPx(8)
        }
        findViewById<MotionLayout>(R.id.photoroom_button_animated_container).touchDelegate = TouchDelegate(expandedRect, findViewById(R.id.photoroom_button_remove_preview))
    }

    fun transitionTo(newMode: ButtonMode, newState: ButtonState) {
        // Only a mode change starts a transition; a call with the same mode but a different state
        // returns here and leaves state unchanged too.
        if (newMode == this.mode) {
            return
        }
        // The old mode must be the opposite of newMode, so only the old state picks the source;
        // PREVIEW/COMPACT from an EXTENDED state selects the default-extended-to-preview-compact
        // transition.
        val stateTransition = when (newMode) {
            ButtonMode.PREVIEW -> when (newState) {
                ButtonState.EXTENDED -> when (state) {
                    ButtonState.EXTENDED -> R.id.transition_from_default_extended_to_preview_extended
                    ButtonState.COMPACT -> R.id.transition_from_default_compact_to_preview_extended
                }
                ButtonState.COMPACT -> when (state) {
                    ButtonState.EXTENDED -> R.id.transition_from_default_extended_to_preview_compact
                    ButtonState.COMPACT -> R.id.transition_from_default_compact_to_preview_compact
                }
            }
            ButtonMode.DEFAULT -> when (newState) {
                ButtonState.EXTENDED -> when (state) {
                    ButtonState.EXTENDED -> R.id.transition_from_preview_extended_to_default_extended
                    ButtonState.COMPACT -> R.id.transition_from_preview_compact_to_default_extended
                }
                ButtonState.COMPACT -> when (state) {
                    ButtonState.EXTENDED -> R.id.transition_from_preview_extended_to_default_compact
                    ButtonState.COMPACT -> R.id.transition_from_preview_compact_to_default_compact
                }
            }
        }
        // Updated before the animation plays, so the completion callback below reads the target
        // state.
        mode = newMode
        state = newState
        findViewById<MotionLayout>(R.id.photoroom_button_animated_container).setTransition(stateTransition)
        findViewById<MotionLayout>(R.id.photoroom_button_animated_container).setOnTransitionCompleted {
            if (state == ButtonState.COMPACT) {
                val layoutParams = layoutParams
                if (layoutParams is ConstraintLayout.LayoutParams) {
                    this.layoutParams.width = findViewById<MaterialCardView>(R.id.photoroom_button_card_view).width + dpToPx(16)
                }
            }
            // Posting runs expandTouchArea after the current callback returns, so the hit rect is
            // read once the transition's layout changes have been handled.
            findViewById<MotionLayout>(R.id.photoroom_button_animated_container).post {
                expandTouchArea()
            }
        }
        findViewById<MotionLayout>(R.id.photoroom_button_animated_container).transitionToEnd()
    }

    fun setOnRemoveClick(onRemoveClick: (() -> Unit)?) {
        this.onRemoveClick = onRemoveClick
    }

    /**
     * A null concept returns to the default extended look with the start label. Otherwise the
     * replace label shows at once, the preview is fetched off the main thread, and the mode switch
     * and image load happen back on Main.
     */
    fun setPreview(lifecycleScope: LifecycleCoroutineScope, concept: Concept?) {
        if (concept == null) {
            transitionTo(ButtonMode.DEFAULT, ButtonState.EXTENDED)
            findViewById<MaterialTextView>(R.id.photoroom_button_title).setText(R.string.home_template_list_start_action)
            return
        } else {
            findViewById<MaterialTextView>(R.id.photoroom_button_title).setText(R.string.home_template_list_replace_action)
        }
        // Runs in the caller's lifecycle scope, so the work is cancelled when that lifecycle is
        // destroyed.
        lifecycleScope.launch(Dispatchers.Default) {
            val preview = concept.getPreview()
            launch(Dispatchers.Main) {
                transitionTo(ButtonMode.PREVIEW, ButtonState.EXTENDED)
                findViewById<AppCompatImageView>(R.id.photoroom_button_preview).loadImage(preview, enableCircularCache = true)
            }
        }
    }

    /**
     * Maps a drag offset onto transition progress; the code treats 0 as extended and 1 as compact,
     * as snapToEdge's end states show.
     */
    fun onDrag(direction: Direction, touchOffset: Int) {
        val currentTransitionProgress = findViewById<MotionLayout>(R.id.photoroom_button_animated_container).progress
        // Can't drag when animating transition.
        if (isAnimating) {
            return
        }
        // Set on every call so scrubbing always drives the compact transition of the current mode.
        findViewById<MotionLayout>(R.id.photoroom_button_animated_container).setTransition(
            when (mode) {
                ButtonMode.DEFAULT -> R.id.transition_to_default_compact
                ButtonMode.PREVIEW -> R.id.transition_to_preview_compact
            }
        )
        // The anchor is set only when the direction changes at an edge. Going DOWN from 0 at
        // offset 100 anchors at 100; going UP from 1 at offset 300 anchors at 300 - 256 = 44 (1 px
        // per dp).
        if (direction != this.direction) {
            this.direction = direction
            when {
                currentTransitionProgress == 0f && direction == Direction.DOWN -> {
                    this.dragStartOffset = touchOffset
                }
                currentTransitionProgress == 1f && direction == Direction.UP -> {
                    this.dragStartOffset = touchOffset - maxDragDistance.toInt()
                }
            }
        }
        when (direction) {
            Direction.UP -> {
                // Moving up from the extended edge has nothing to undo, so it is ignored; DOWN
                // mirrors this at 1.
                if (currentTransitionProgress <= 0f) {
                    return
                }
                // With anchor 44, offset 172 gives (172 - 44) / 256 = 0.5; offsets outside the
                // drag window clamp to 0 or 1.
                val progress = ((touchOffset - dragStartOffset) / maxDragDistance).coerceAtLeast(0f).coerceAtMost(1f)
                findViewById<MotionLayout>(R.id.photoroom_button_animated_container).progress = progress
            }
            Direction.DOWN -> {
                if (currentTransitionProgress >= 1f) {
                    return
                }
                val progress = ((touchOffset - dragStartOffset) / maxDragDistance).coerceAtLeast(0f).coerceAtMost(1f)
                findViewById<MotionLayout>(R.id.photoroom_button_animated_container).progress = progress
            }
            // NONE still gets stored as direction above, so a following snap takes the non-DOWN
            // branch and animates toward extended.
            Direction.NONE -> {}
        }
    }

    /**
     * Finishes a partial drag by animating toward the edge that matches the last drag direction.
     */
    fun snapToEdge() {
        // Can't snap to edge when animating.
        if (isAnimating) {
            return
        }
        val currentTransitionProgress = findViewById<MotionLayout>(R.id.photoroom_button_animated_container).progress
        // Nothing to snap when already at an edge.
        if (currentTransitionProgress <= 0f || currentTransitionProgress >= 1f) {
            return
        }
        val animator: ValueAnimator
        // The animator starts at the fraction where its value equals the current progress: at
        // progress 0.3 moving up, fraction 0.7 of a 1-to-0 run gives 0.3.
        val fraction = if (direction == Direction.DOWN) {
            state = ButtonState.COMPACT
            animator = ValueAnimator.ofFloat(0f, 1f)
            currentTransitionProgress
        } else {
            animator = ValueAnimator.ofFloat(1f, 0f)
            state = ButtonState.EXTENDED
            1 - currentTransitionProgress
        }
        animator.interpolator = LinearInterpolator()
        // Linear timing makes the remaining time proportional, so from fraction 0.7 about 75 ms
        // are left.
        animator.duration = 250L
        animator.setCurrentFraction(fraction)
        animator.addUpdateListener(ButtonAnimationListener(this))
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            // Matches the transition completion in transitionTo: narrows a compact button and
            // rebuilds the touch area.
            override fun onAnimationEnd(animation: Animator) {
                if (state == ButtonState.COMPACT) {
                    val layoutParams = layoutParams
                    if (layoutParams is ConstraintLayout.LayoutParams) {
                        this@PhotoRoomAnimatedButton.layoutParams.width = findViewById<MaterialCardView>(R.id.photoroom_button_card_view).width + dpToPx(16)
                    }
                }
                findViewById<MotionLayout>(R.id.photoroom_button_animated_container).post {
                    expandTouchArea()
                }
                // A new anchor is set only when onDrag next sees a direction change at progress 0
                // or 1.
                dragStartOffset = -1
                isAnimating = false
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })
        // Set before start so that drag events arriving during the animation are ignored.
        isAnimating = true
        animator.start()
    }
}
