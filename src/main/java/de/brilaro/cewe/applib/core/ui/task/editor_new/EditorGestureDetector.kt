/*
 * Turns raw touch events into drag, zoom and click callbacks for one listener. onMotionEvent keeps
 * the fingers' last focus point and span as a reference; each move reports its change against
 * them, then stores the new values. A finger landing or lifting resets the reference, so the
 * gesture does not jump. A gesture opens with onStart once the slop is passed or a second finger
 * lands, and closes with onDone; a touch that never opened one is a click.
 */
package de.brilaro.cewe.applib.core.ui.task.editor_new

import android.view.MotionEvent
import kotlin.math.abs
import kotlin.math.hypot

/**
 * Turns the touch events of the editor's surface into drags (one finger), zooms (two fingers,
 * relative to the last span, around their focus) and clicks (down and up without moving).
 */
class EditorGestureDetector(private val listener: EditorGestureListener) {

    interface EditorGestureListener {
        fun onStart(motionEvent: MotionEvent)
        fun onDrag(deltaX: Float, deltaY: Float)
        fun onDone()
        fun onZoom(deltaZoom: Float, px: Float, py: Float)
        fun onClick(motionEvent: MotionEvent)
    }

    /**
     * Focus of the pointers at the last event, the base of the next drag delta.
     */
    private var mLastX = 0f
    private var mLastY = 0f
    private var mDownX = 0f
    private var mDownY = 0f
    /**
     * Span at the last event; 0 while only one pointer is down, which blocks zooming.
     */
    private var mLastSpan = 0f
    private var mStarted = false

    fun onMotionEvent(event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                mStarted = false
                mDownX = event.x
                mDownY = event.y
                rememberPointers(event, -1)
            }

            MotionEvent.ACTION_POINTER_DOWN -> {
                start(event)
                rememberPointers(event, -1)
            }

            // Leaves out the lifting pointer, so the remaining fingers' focus becomes the base.
            MotionEvent.ACTION_POINTER_UP -> rememberPointers(event, event.actionIndex)

            MotionEvent.ACTION_MOVE -> {
                if (!mStarted) {
                    // Slop is checked on the first pointer against the down point: a move by (5,
                    // 3) is ignored, one by (9, 0) starts. The first drag still covers the whole
                    // distance from the down point.
                    if (abs(event.x - mDownX) < TOUCH_SLOP && abs(event.y - mDownY) < TOUCH_SLOP) {
                        return
                    }
                    start(event)
                }
                if (event.pointerCount >= 2) {
                    val span = span(event, -1)
                    // Zoom is the ratio to the last span: 100 to 110 reports 1.1.
                    if (mLastSpan > 0f && span > 0f) {
                        listener.onZoom(span / mLastSpan, focusX(event, -1), focusY(event, -1))
                    }
                    mLastSpan = span
                    val fx = focusX(event, -1)
                    val fy = focusY(event, -1)
                    // The focus shift of two fingers also drags, so pinching while moving pans
                    // too.
                    listener.onDrag(fx - mLastX, fy - mLastY)
                    mLastX = fx
                    mLastY = fy
                } else {
                    listener.onDrag(event.x - mLastX, event.y - mLastY)
                    mLastX = event.x
                    mLastY = event.y
                }
            }

            MotionEvent.ACTION_UP -> {
                if (mStarted) {
                    mStarted = false
                    listener.onDone()
                } else {
                    // A copy made by obtain, which stays valid after the framework reuses the
                    // event.
                    listener.onClick(MotionEvent.obtain(event))
                }
            }

            // A cancel ends a running gesture but never counts as a click.
            MotionEvent.ACTION_CANCEL -> {
                if (mStarted) {
                    mStarted = false
                    listener.onDone()
                }
            }
        }
    }

    /**
     * Guarded so onStart fires once per gesture, whether the slop or a second finger triggered it.
     */
    private fun start(event: MotionEvent) {
        if (!mStarted) {
            mStarted = true
            listener.onStart(MotionEvent.obtain(event))
        }
    }

    /**
     * Takes the focus and span of the pointers as the new reference, leaving out the one going up.
     */
    private fun rememberPointers(event: MotionEvent, skipIndex: Int) {
        mLastX = focusX(event, skipIndex)
        mLastY = focusY(event, skipIndex)
        mLastSpan = span(event, skipIndex)
    }

    private fun count(event: MotionEvent, skipIndex: Int) =
        if (skipIndex >= 0) event.pointerCount - 1 else event.pointerCount

    private fun focusX(event: MotionEvent, skipIndex: Int): Float {
        var sum = 0f
        for (i in 0 until event.pointerCount) if (i != skipIndex) sum += event.getX(i)
        return sum / count(event, skipIndex)
    }

    private fun focusY(event: MotionEvent, skipIndex: Int): Float {
        var sum = 0f
        for (i in 0 until event.pointerCount) if (i != skipIndex) sum += event.getY(i)
        return sum / count(event, skipIndex)
    }

    /**
     * Mean distance of the pointers from their focus, 0 with fewer than two.
     */
    private fun span(event: MotionEvent, skipIndex: Int): Float {
        // Fingers at x 0 and 100 have focus 50 and span 50.
        if (count(event, skipIndex) < 2) return 0f
        val fx = focusX(event, skipIndex)
        val fy = focusY(event, skipIndex)
        var sum = 0f
        for (i in 0 until event.pointerCount) {
            if (i != skipIndex) sum += hypot(event.getX(i) - fx, event.getY(i) - fy)
        }
        return sum / count(event, skipIndex)
    }

    companion object {
        private const val TOUCH_SLOP = 8f
    }
}
