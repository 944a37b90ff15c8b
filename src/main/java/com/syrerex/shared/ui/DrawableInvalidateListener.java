/*
 * Calls invalidateSelf on the held ShimmerDrawable on every animator frame, so the drawable is
 * asked to redraw as the animation advances.
 */
package com.syrerex.shared.ui;

import android.animation.ValueAnimator;

public final class DrawableInvalidateListener implements ValueAnimator.AnimatorUpdateListener {
    public final ShimmerDrawable drawable;

    public DrawableInvalidateListener(ShimmerDrawable shimmerDrawable) {
        this.drawable = shimmerDrawable;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        this.drawable.invalidateSelf();
    }
}
