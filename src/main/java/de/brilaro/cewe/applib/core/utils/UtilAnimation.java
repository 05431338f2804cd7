package de.brilaro.cewe.applib.core.utils;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Fades views in and out.
 */
public class UtilAnimation {
    private static final long DURATION_MILLIS = 300;

    /**
     * Fades the view in from transparent; the animation is started.
     */
    public static Animator animateAppearance(View view) {
        Animator animator = ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f).setDuration(DURATION_MILLIS);
        animator.start();
        return animator;
    }

    /**
     * Fades the view out to transparent; the animation is started.
     */
    public static Animator animateDisappearance(View view) {
        Animator animator = ObjectAnimator.ofFloat(view, View.ALPHA, view.getAlpha(), 0f).setDuration(DURATION_MILLIS);
        animator.start();
        return animator;
    }
}
