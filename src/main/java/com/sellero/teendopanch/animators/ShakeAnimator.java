package com.sellero.teendopanch.animators;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Shakes a view sideways for the set duration and leaves it where it was.
 */
public class ShakeAnimator {

    private long duration = 1000;
    private ObjectAnimator animator;

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void prepare(View target) {
        animator = ObjectAnimator.ofFloat(target, "translationX", 0, 25, -25, 25, -25, 15, -15, 6, -6, 0);
        animator.setDuration(duration);
    }

    public void animate() {
        animator.start();
    }
}
