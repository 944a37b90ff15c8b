/*
 * Forwards each animation frame's value to the MotionLayout photoroom_button_animated_container
 * inside the button as its progress, looking the view up on every frame. Any value that is not a
 * Float, including null, is ignored, so the layout is left unchanged.
 */
package com.syrerex.shared.ui;

import android.animation.ValueAnimator;

import androidx.constraintlayout.motion.widget.MotionLayout;

import com.syrerex.editorphotoscamera.R;

public final class ButtonAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    public final PhotoRoomAnimatedButton button;

    public ButtonAnimationListener(PhotoRoomAnimatedButton button) {
        this.button = button;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        Object animatedValue = animator.getAnimatedValue();
        Float progress;
        if (animatedValue instanceof Float) {
            progress = (Float) animatedValue;
        } else {
            progress = null;
        }

        if (progress != null) {
            float value = progress.floatValue();
            ((MotionLayout) button.findViewById(R.id.photoroom_button_animated_container)).setProgress(value);
        }

    }
}
