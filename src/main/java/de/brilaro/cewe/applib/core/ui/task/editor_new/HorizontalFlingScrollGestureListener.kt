package de.brilaro.cewe.applib.core.ui.task.editor_new

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.animation.DecelerateInterpolator

/**
 * Turns horizontal drags and flings into scroll distances: a drag hands on its horizontal distance,
 * a fling keeps scrolling with decelerating speed until it runs out or [reset] stops it.
 */
class HorizontalFlingScrollGestureListener(
    private val onScroll: (Float) -> Unit,
    private val onFlingEnd: () -> Unit,
    private val onFlingStart: () -> Unit
) : GestureDetector.SimpleOnGestureListener() {

    private var flingAnimator: ValueAnimator? = null

    /** Stops a running fling; its end is still reported. */
    fun reset() {
        flingAnimator?.cancel()
        flingAnimator = null
    }

    override fun onDown(e: MotionEvent): Boolean {
        // A new touch catches a running fling.
        reset()
        return true
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        onScroll(distanceX)
        return true
    }

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        reset()
        // The fling travels the distance the start speed covers in FLING_SECONDS, slowing down.
        val distance = -velocityX * FLING_SECONDS
        var last = 0f
        val animator = ValueAnimator.ofFloat(0f, distance)
        animator.duration = FLING_DURATION_MS
        animator.interpolator = DecelerateInterpolator()
        animator.addUpdateListener {
            val current = it.animatedValue as Float
            onScroll(current - last)
            last = current
        }
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                onFlingEnd()
            }
        })
        flingAnimator = animator
        onFlingStart()
        animator.start()
        return true
    }

    companion object {
        private const val FLING_SECONDS = 0.25f
        private const val FLING_DURATION_MS = 600L
    }
}
