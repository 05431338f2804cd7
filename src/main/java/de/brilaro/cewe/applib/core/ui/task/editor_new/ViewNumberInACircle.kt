/*
 * A text view that paints a ring behind its text: a filled circle in the theme's primary text
 * colour, with a smaller circle in the inverse colour drawn on top. Both colours are read from the
 * theme once, in init(), and draw() works out the size from the measured height each time it runs.
 */
package de.brilaro.cewe.applib.core.ui.task.editor_new

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

class ViewNumberInACircle : AppCompatTextView {

    private lateinit var mOuterCircle: Paint

    private lateinit var mInnerCircle: Paint
    private var mCircleRad: Float = 0.toFloat()
    private var mCircleX: Float = 0.toFloat()
    private var mCircleY: Float = 0.toFloat()
    private var mCircleThickness: Float = 0.toFloat()


    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attr: AttributeSet?) : super(context, attr) {
        init()
    }

    constructor(context: Context, attr: AttributeSet?, defStyle: Int) : super(
        context,
        attr,
        defStyle
    ) {
        init()
    }

    fun init() {
        // The order here decides the indices below: 0 is the primary colour and 1 is the inverse
        // colour, with white and black as the fallbacks.
        val attrs = intArrayOf(
            android.R.attr.textColorPrimary,
            android.R.attr.textColorPrimaryInverse
        )

        val ta = context.obtainStyledAttributes(attrs)
        val textColorPrimary = ta.getColor(0, Color.WHITE)
        val textColorInverse = ta.getColor(1, Color.BLACK)
        ta.recycle()

        // A transparent background, so only the circles show behind the text.
        setBackgroundColor(0)
        mOuterCircle = Paint()
        mOuterCircle.isAntiAlias = true
        mOuterCircle.color = textColorPrimary

        mInnerCircle = Paint()
        mInnerCircle.isAntiAlias = true
        mInnerCircle.color = textColorInverse
        mCircleThickness = 4f
        mCircleY = this.y + this.measuredHeight / 2f
        alpha = 0.7f
        // Makes sure draw() is called, so the circles get painted.
        setWillNotDraw(false)

    }

    /**
     * The radius comes from the height only; a 40-pixel-high view gets an outer radius of 20 and
     * an inner radius of 16, which leaves a 4-pixel ring. The circles are drawn before super.draw,
     * so the text lies on top of them.
     */
    override fun draw(canvas: Canvas) {
        val mCircleX = measuredWidth / 2f
        val mCircleY = measuredHeight / 2f
        val mCircleRadiusOuterCircle = measuredHeight / 2f
        canvas.drawCircle(mCircleX, mCircleY, mCircleRadiusOuterCircle, mOuterCircle)

        val mCircleRadiusInnerCircle = measuredHeight / 2f - mCircleThickness
        canvas.drawCircle(mCircleX, mCircleY, mCircleRadiusInnerCircle, mInnerCircle)

        super.draw(canvas)
    }
}
