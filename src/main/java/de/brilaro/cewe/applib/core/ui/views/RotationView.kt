/*
 * Lays out one child and draws it rotated by view_rotation degrees about the view's center. At 90
 * or 270 degrees it reports swapped width and height to its parent, so the rotated bounds fit.
 * onMeasure sizes the view from the child, onLayout centers the child and rebuilds rotateMatrix,
 * dispatchDraw rotates the canvas by the negative angle, and dispatchTouchEvent maps touches
 * through rotateMatrix into the child's unrotated frame. rotateMatrix is shared between layout and
 * touch handling, so touch mapping relies on an earlier layout with the current size and rotation.
 */
package de.brilaro.cewe.applib.core.ui.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import de.brilaro.cewe.applib.core.R

import java.util.concurrent.atomic.AtomicBoolean

import org.slf4j.LoggerFactory

/**
 * A layout view which rotates the whole view including all children. This differs heavily from the rotation
 * attribute of a view, for which the bounding box is not rotated. This view also calculates the correct measurements
 * for the parents, which will consider the rotation value.
 *
 * A RotationLayout must have exactly one child.
 */
class RotationView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ViewGroup(context, attrs, defStyleAttr) {
    /**
     * Angle in degrees, read by measure, layout, drawing and touch mapping; it comes from the
     * view_rotation XML attribute and defaults to 0.
     */
    var view_rotation: Int = 0
    private val rotateMatrix = Matrix()
    private val viewRectRotated = Rect()
    private val tempRectF1 = RectF()
    private val tempRectF2 = RectF()
    private val viewTouchPoint = FloatArray(2)
    private val childTouchPoint = FloatArray(2)
    /**
     * True until the first onLayout call, which clears it.
     */
    private val mInitNeeded = AtomicBoolean(true)

    init {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        val array = context.obtainStyledAttributes(attrs, R.styleable.RotationView)
        view_rotation = array.getInt(R.styleable.RotationView_view_rotation, 0)
        array.recycle()
        setWillNotDraw(false)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val child = getChildAt(0)
        if (child != null) {
            // True for 90, 270, -90 and the like; for example, a 200x100 child at 90 degrees makes
            // this view 100x200.
            if (Math.abs(view_rotation % 180) == 90) {
                measureChild(child, heightMeasureSpec, widthMeasureSpec)
                val width: Int = resolveSize(child.measuredHeight, widthMeasureSpec)
                val height: Int = resolveSize(child.measuredWidth, heightMeasureSpec)
                setMeasuredDimension(width, height)
            } else {
                // measure must be called, otherwise the measured dimension is not set
                measureChild(child, widthMeasureSpec, heightMeasureSpec)
                val width = resolveSize(child.measuredWidth, widthMeasureSpec)
                val height = resolveSize(child.measuredHeight, heightMeasureSpec)
                setMeasuredDimension(width, height)
            }
        } else {
            LoggerFactory.getLogger(RotationView::class.java).warn("Your are using a RotationLayout without ChildView.")
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = r - l
        val height = b - t

        // rotateMatrix is rebuilt when the bounds changed or on any layout after the first; it
        // rotates by +view_rotation, the inverse of the canvas rotation in dispatchDraw.
        if (!mInitNeeded.getAndSet(false) || changed) {
            val rectF1 = tempRectF1
            rectF1.set(0f, 0f, width.toFloat(), height.toFloat())
            val rectF2 = tempRectF2
            rotateMatrix.setRotate(view_rotation.toFloat(), rectF1.centerX(), rectF1.centerY())
            rotateMatrix.mapRect(rectF2, rectF1)
            rectF2.round(viewRectRotated)
        }

        val child = getChildAt(0)
        if (child != null) {
            // Centers the child even when it is larger; in the 100x200 example the 200x100 child
            // gets left -50 and top 50, and rotating about the shared center brings it back within
            // bounds.
            val left = (width - child.measuredWidth) / 2
            val top = (height - child.measuredHeight) / 2
            child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        canvas.save()
        val px = width / 2f
        val py = height / 2f
        // Negative angle, paired with save and restore so that the rotation affects only the
        // children.
        canvas.rotate(-view_rotation.toFloat(), px, py)
        super.dispatchDraw(canvas)
        canvas.restore()
    }

    fun rotatePaddings(child: View, rotationChange: Int) {
        val paddings = intArrayOf(
            child.paddingStart,  // left
            child.paddingTop,  // top
            child.paddingEnd,  // right
            child.paddingBottom // bottom
        )
        val sidesNbr = paddings.size
        // Adding the side count keeps the indices non-negative for rotationChange down to -360;
        // for example, 90 gives shift 5, so left takes top, top takes right, right takes bottom
        // and bottom takes left.
        val shift = rotationChange / 90 + sidesNbr
        child.setPadding(paddings[(shift + 0) % sidesNbr], paddings[(shift + 1) % sidesNbr], paddings[(shift + 2) % sidesNbr], paddings[(shift + 3) % sidesNbr])
    }

    /**
     * Set the rotation value in degrees, which has to be a multiple of 90 degrees.
     */
    fun setRotation(newRotation: Int) {
        if (view_rotation != newRotation) {
            view_rotation = newRotation
        }
    }

    override fun onDescendantInvalidated(child: View, target: View) {
        super.onDescendantInvalidated(child, target)
        // Invalidates the whole view, since the child's dirty area is in unrotated coordinates and
        // would not match where the child is drawn.
        invalidate()
    }

    /**
     * Keeps at most one child, as measure and layout only use the child at index 0.
     */
    fun swapChild(newChild: View) {
        if (getChildAt(0) != null) {
            removeAllViews()
        }
        addView(newChild)
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        viewTouchPoint[0] = event.x
        viewTouchPoint[1] = event.y
        // For example, at 90 degrees in a 100x200 view a touch at (50,0) maps to (150,100), the
        // middle of the child's right edge, which drawing places at the top.
        rotateMatrix.mapPoints(childTouchPoint, viewTouchPoint)
        event.setLocation(childTouchPoint[0], childTouchPoint[1])
        val result = super.dispatchTouchEvent(event)
        // Restores the original coordinates, so the caller sees the event unchanged.
        event.setLocation(viewTouchPoint[0], viewTouchPoint[1])
        return result
    }
}
