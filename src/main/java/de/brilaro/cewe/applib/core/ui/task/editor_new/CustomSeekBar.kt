/*
 * Turns horizontal scroll and fling gestures into a bounded integer value and reports value
 * changes, and the start and end of editing, to a SeekBarListener. Touches go through a
 * GestureDetectorCompat to HorizontalFlingScrollGestureListener, which calls back onFlingScroll,
 * onFlingStart and onFlingEnd. The value is kept as the float exactValue so that small scroll
 * deltas add up, while listeners only see the truncated integer. A shared counter pairs touch and
 * fling start and end events, so onStart and onDone fire once per whole interaction.
 */
package de.brilaro.cewe.applib.core.ui.task.editor_new

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

import androidx.core.view.GestureDetectorCompat

import java.util.concurrent.atomic.AtomicInteger

/**
 * Horizontally scrollable / flingable seekbar based on gestures, scrolling through discrete values. The actual
 * value is received by a [SeekBarListener].
 */
class CustomSeekBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {
    /** This listener receives changes of the integer value */
    var valueListener: SeekBarListener? = null
        set(value) {
            // A listener attached while the value is non-zero is told the current value at once,
            // with 0 as the old value, so it starts in sync.
            field = value
            if (this.value != 0 && value != null) {
                value.onChangedValue(this.value, 0)
            }
        }

    /** this value will be used in [onFlingScroll] instead of the getMeasureWidth()*/
    var overrideFlingWidth: Int? = null

    private val horizontalFlingScrollGestureListener = HorizontalFlingScrollGestureListener(::onFlingScroll, ::onFlingEnd, ::onFlingStart)
    private val mShaderPaint = Paint()

    private val mShaderPaintRight = Paint()
    private var mShaderRect: RectF? = null
    private var mShaderRectRight: RectF? = null
    /**
     * Counts open editing actions: one per touch down and one per fling start, each closed by
     * touch up or cancel, or by fling end.
     */
    private val mEditingActionCount = AtomicInteger(0)

    private var mStepsCount = 10
    private var exactValue = 0f

    /** The current value, truncated from the exact value */
    var value: Int
        get() = exactValue.toInt()
        set(value) {
            // Sets exactValue directly without clamping to minValue or maxValue, and notifies the
            // listener even when the integer value stays the same.
            horizontalFlingScrollGestureListener.reset()
            val oldVal = exactValue
            exactValue = value.toFloat()
            valueListener?.onChangedValue(value, oldVal.toInt())
        }

    /** sets the value without notifying the listener */
    fun setValueSilently(newValue: Int) {
        exactValue = newValue.toFloat()
    }

    /** The color for the left and right edge, i.e. by default a horizontal linear gradient */
    var gradientColor: Int = Color.parseColor("#F2000000")

    /** The lower bound of the value */
    var minValue: Int = -45

    /** The upper bound of the value */
    var maxValue: Int = 45

    init {
        val gestureDetector = GestureDetectorCompat(context, horizontalFlingScrollGestureListener)

        setOnTouchListener(object : OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                    startEditing()
                } else if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                    endEditing()
                }
                gestureDetector.setIsLongpressEnabled(false)
                return gestureDetector.onTouchEvent(event)
            }
        })
    }

    private fun onFlingEnd() {
        endEditing()
    }

    private fun onFlingStart() {
        startEditing()
    }

    private fun startEditing() {
        // onStart fires only on the step from 0 to 1, so a fling that starts while the finger is
        // still down does not fire it again.
        if (mEditingActionCount.getAndAdd(1) == 0) {
            valueListener?.onStart()
        }
    }

    private fun endEditing() {
        // onDone fires only when every open action has ended; for example, touch up while a fling
        // is still running leaves the count at 1 until onFlingEnd.
        if (mEditingActionCount.addAndGet(-1) == 0) {
            valueListener?.onDone()
        }
    }

    private fun onFlingScroll(dx: Float) {
        // Without an override and before the first measure there is no width to scale by, so the
        // delta is dropped.
        val width = overrideFlingWidth ?: if (measuredWidth == 0) {
            return
        }
        else {
            measuredWidth
        }

        // The delta is scaled so that one full width equals mStepsCount steps: with width 1000, 10
        // steps and dx 250, exactValue moves from 3.7 to 6.2.
        val calculatedPos = exactValue + (dx / width * mStepsCount)
        val restrictValue = calculatedPos.coerceIn(minValue.toFloat(), maxValue.toFloat())
        // Truncation is toward zero, so in the example above the integer goes from 3 to 6 and the
        // listener gets (6, 3); -0.5 and 0.4 both read as 0.
        val roundedValueOld = exactValue.toInt()
        val roundedValueNew = restrictValue.toInt()

        exactValue = restrictValue
        if (roundedValueNew != roundedValueOld) {
            performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
            valueListener?.onChangedValue(value, roundedValueOld)
        }
        if (restrictValue == minValue.toFloat() || restrictValue == maxValue.toFloat()) {
            horizontalFlingScrollGestureListener.reset()
        }
    }

    @Synchronized
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = measuredWidth.toFloat()
        val height = measuredHeight.toFloat()

        // The gradients cover the outer 20% on each side, fading from gradientColor at the edge to
        // transparent, and are rebuilt on every measure to follow the width.
        mShaderPaint.shader = LinearGradient(0f, 0f, width * 0.2f, 0f, gradientColor, Color.TRANSPARENT, Shader.TileMode.CLAMP)
        mShaderPaintRight.shader = LinearGradient(width * 0.8f, 0f, width, 0f, Color.TRANSPARENT, gradientColor, Shader.TileMode.CLAMP)
        mShaderRect = RectF(0f, 0f, width * 0.2f, height)
        mShaderRectRight = RectF(width * 0.8f, 0f, width, height)

    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
    }

    /**
     * The number of steps scrolled per fling width.
     */
    fun setStepsCount(steps: Int) {
        mStepsCount = steps
    }

    interface SeekBarListener {
        fun onChangedValue(newProgress: Int, oldProgress: Int)

        fun onStart()

        fun onDone()
    }
}
