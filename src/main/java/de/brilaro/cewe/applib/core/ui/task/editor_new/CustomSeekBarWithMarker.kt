/*
 * Wraps a CustomSeekBar inflated from a layout, together with a background marker image and a zero
 * mark, and forwards the seek bar's callbacks to its own listener. In circle mode the value is
 * wrapped to a period first. Each value change is stored in mPosition and turned into a horizontal
 * translation of the image, and a global layout listener re-applies that position after every
 * layout pass. The image view itself stays invisible: draw paints a bitmap copy of its drawable at
 * the same offset, plus the children, inside UtilDrawable.drawMultWithMask with the gradient
 * drawable sized in onLayout.
 */
package de.brilaro.cewe.applib.core.ui.task.editor_new

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.graphics.drawable.toBitmap

import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.applib.core.ui.task.editor_new.CustomSeekBar.SeekBarListener
import de.brilaro.cewe.applib.core.utils.DebounceLock
import de.brilaro.cewe.applib.core.utils.UtilDrawable

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * A [CustomSeekBar] with a scrolling marker image, drawn masked by a gradient.
 */
class CustomSeekBarWithMarker @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {
    private var mPaint: Paint = Paint()
    private lateinit var mCustomSeekBar: CustomSeekBar
    private var mListener: SeekBarListener? = null
    private lateinit var mImage: AppCompatImageView
    private lateinit var mZeroMark: View
    var isCircle = false

    var sensibilityDefault = 90
    var backgroundMarksTillRepeatDefault = 5
    var backgroundMarksDefault = 20

    internal var mLock = DebounceLock()

    /**
     * Last position applied to the image, kept so that the layout listener can apply it again
     * after each layout pass.
     */
    private val mPosition = AtomicInteger(0)
    private val mMarkerVisible = AtomicBoolean(false)

    private lateinit var mMarkerBitmap: Bitmap
    private lateinit var mGradient: Drawable
    private lateinit var mLayoutListener: ViewTreeObserver.OnGlobalLayoutListener


    init {
        val inflater: LayoutInflater = LayoutInflater.from(context)
        val view: View = inflater.inflate(R.layout.custom_seekbar_with_text, this, false)
        addView(view as ViewGroup)
        mMarkerVisible.set(true)


        mCustomSeekBar = findViewById(R.id.custom_seekbar)
        mCustomSeekBar.isHapticFeedbackEnabled = true
        mCustomSeekBar.gradientColor = Color.parseColor("#F2000000")
        mImage = findViewById<AppCompatImageView>(R.id.custom_seekbar_background_image)
        // The view only supplies the drawable size and the translationX used by getMarkerXOffset;
        // the visible marker is mMarkerBitmap, painted in draw.
        mImage.visibility = View.INVISIBLE
        val size = Point()
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getSize(size)
        val pictureWidth = mImage.drawable.intrinsicWidth
        // A marker image at least as wide as the horizontal display size returned by
        // getScreenSizeInPx is stretched by a factor of 1.5.
        if (pictureWidth >= getScreenSizeInPx()) {
            mImage.scaleX = 1.5F
        }
        val animInvisible = mImage.animate()
        animInvisible.duration = 30
        animInvisible.startDelay = 0
        mZeroMark = findViewById(R.id.custom_seekbar_zero_mark)
        mCustomSeekBar.setStepsCount(sensibilityDefault)
        mCustomSeekBar.valueListener = object : SeekBarListener {
            override fun onChangedValue(newProgress: Int, oldProgress: Int) {
                var newValue = newProgress
                if (isCircle) { // circle mode, the value wraps around after the repeating background marks
                    // With the defaults the period is 5 * (90 / 20) = 5 * 4 = 20, using integer
                    // division; 45 becomes 5 and -23 becomes -3, since Kotlin's % keeps the sign
                    // of the dividend. The old value is passed on unwrapped.
                    newValue = newProgress % (backgroundMarksTillRepeatDefault * (sensibilityDefault / backgroundMarksDefault))
                }
                mPosition.set(newValue)
                setPosition(newValue)
                mListener?.onChangedValue(newValue, oldProgress)
                invalidate()
            }

            override fun onStart() {
                mListener?.onStart()
            }

            override fun onDone() {
                mListener?.onDone()
            }
        }
        // Together with 90 steps per fling width and setPosition, a scroll of dx pixels changes
        // the value by dx / w * 90, which moves the image by the same number of pixels.
        mCustomSeekBar.overrideFlingWidth = mImage.drawable.intrinsicWidth
        mLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                setPosition(mPosition.get())
            }

        }
        viewTreeObserver.addOnGlobalLayoutListener(mLayoutListener)
        setWillNotDraw(false)
        mMarkerBitmap = mImage.drawable.toBitmap()
        mGradient = context.resources.getDrawable(R.drawable.customseekbargradient, context.theme)


    }

    public var maxValue: Int
        get() = mCustomSeekBar.maxValue
        set(value) {
            mCustomSeekBar.maxValue = value
        }

    public var minValue: Int
        get() = mCustomSeekBar.minValue
        set(value) {
            mCustomSeekBar.minValue = value
        }

    public var value: Int
        get() = mCustomSeekBar.value
        set(value) {
            mCustomSeekBar.value = value
        }

    /**
     * In 90 or 270 degree rotation the y of the display size is returned, otherwise the x.
     */
    private fun getScreenSizeInPx(): Int {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val size = Point()
        display.getSize(size)
        val rotation = display.rotation
        return if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            size.y
        } else {
            size.x
        }
    }

    /** sets the value without notifying the listener */
    fun setValueSilently(newValue: Int) {
        mCustomSeekBar.setValueSilently(newValue)
        // mPosition is updated so that the next layout pass moves the image, but no listener runs
        // and the value is not wrapped for circle mode.
        mPosition.set(newValue)
    }

    fun setValueListener(listener: SeekBarListener) {
        mListener = listener
    }

    fun resetRotation() {
        // The reset goes through CustomSeekBar.value, so listeners see the change to 0; it is
        // handed to mLock.tryDebounced with 200.
        mLock.tryDebounced(200, object : Runnable {
            override fun run() {
                mCustomSeekBar.value = 0
            }
        })
    }

    private fun setPosition(position: Int) {
        // Example: an intrinsic width of 900 and position 10 give translationX = -10 * 900 / 90 =
        // -100 pixels, so positive values shift the image left.
        mImage.translationX = (position * -1F * mImage.drawable.intrinsicWidth) / sensibilityDefault
    }

    private fun getMarkerXOffset(): Float {
        // Centres the bitmap in this view, then shifts it by the image's translation; width / 2
        // and the intrinsic width / 2 are integer divisions.
        return width / 2 - mImage.drawable.intrinsicWidth / 2 + mImage.translationX
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Removing first keeps a single registration, because init already added the listener
        // before the view was attached.
        viewTreeObserver.removeOnGlobalLayoutListener(mLayoutListener)
        viewTreeObserver.addOnGlobalLayoutListener(mLayoutListener)
    }

    override fun onDetachedFromWindow() {
        viewTreeObserver.removeOnGlobalLayoutListener(mLayoutListener)
        super.onDetachedFromWindow()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // The gradient spans the whole view; draw passes it to UtilDrawable.drawMultWithMask.
        mGradient.setBounds(0, 0, width, height)
    }

    override fun draw(canvas: Canvas) {
        UtilDrawable.drawMultWithMask(
            width,
            height,
            mGradient,
            canvas,
            Runnable {
                // Inside the masked drawing the area is first cleared to transparent, then the
                // marker bitmap is drawn at its offset, and then super.draw paints the children on
                // top.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                canvas.drawBitmap(mMarkerBitmap, getMarkerXOffset(), 0F, mPaint)
                super.draw(canvas)
            }
        )
    }
}
