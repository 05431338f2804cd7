/*
 * A compound view that stacks an image, a button and a label from one layout. Clicks on the inner
 * button go to a listener stored through the overridden setOnClickListener. XML attributes can set
 * the label text, the image, the image background and the text size. setImageFromId loads a bitmap
 * off the main thread, sized to the image view's measured size, and then shows it on the main
 * thread.
 */
package de.brilaro.cewe.applib.core.ui.views.editor

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import de.brilaro.android.core.concurrent.main
import de.brilaro.cewe.applib.core.R
import de.brilaro.core.concurrent.Forked
import de.brilaro.wdg.android.AndroidGraphics
import org.slf4j.LoggerFactory
import std.datasource.DataSourcePool
import std.datasource.abstractions.dao.Id

class ImageButtonWithText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0

) : FrameLayout(context, attrs, defStyleAttr) {

    private lateinit var mButton: AppCompatButton
    /**
     * The inner button's handler reads this at click time, so a listener set later still takes
     * effect; while it is null, clicks do nothing.
     */
    private var mOcl: OnClickListener? = null
    private var mAddCircle: Boolean = false
    private lateinit var mText: AppCompatTextView
    internal lateinit var mImage: AppCompatImageView

    init {

        LayoutInflater.from(context).inflate(R.layout.image_text_button, this)

        mImage = findViewById(R.id.image_text_button_picture)

        mButton = findViewById(R.id.image_text_button_button)

        mText = findViewById(R.id.image_text_button_text)

        // Passes the inner button, not this view, to the listener as the clicked view.
        mButton.setOnClickListener() {
            mOcl?.onClick(it)
        }

        try {
            val twa =
                context.obtainStyledAttributes(attrs, R.styleable.ImageButtonWithText)
            val text = twa.getString(R.styleable.ImageButtonWithText_imagebutton_text)
            // A value of 0 means the attribute is absent; the checks below then leave the layout's
            // own image and background.
            val imageSrc = twa.getResourceId(R.styleable.ImageButtonWithText_imagebutton_drawable, 0)
            val backgroundSrc =
                twa.getResourceId(R.styleable.ImageButtonWithText_imagebutton_background, 0)
            // Read as a plain float in sp; 0 keeps the layout's text size.
            val textSize =
                twa.getFloat(R.styleable.ImageButtonWithText_imagebutton_textsize_in_sp, 0.0f)

            if (text != null) {
                mText.text = text
            }
            if (backgroundSrc != 0) {
                mImage.setBackgroundResource(backgroundSrc)
            }

            if (imageSrc != 0) {
                mImage.setImageResource(imageSrc)
            }

            if (textSize != 0.0f) {
                mText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
            }

            twa.recycle()

        } catch (e: Exception) {
            // Any exception while reading attributes is logged at info level, and the view keeps
            // its layout defaults for the values not yet applied.
            LoggerFactory.getLogger(this::class.java).info("", e)
        }
        // ViewGroups skip their own drawing by default; clearing this flag lets this view's onDraw
        // run.
        setWillNotDraw(false)
    }

    /**
     * Overrides View's method so that taps are handled only by the inner button, which forwards
     * them to this listener.
     */
    override fun setOnClickListener(ocl: OnClickListener?) {
        mOcl = ocl
    }

    fun addCircle(value: Boolean) {
        mAddCircle = value
    }

    fun setImageResource(resource: Int) {
        mImage.setImageResource(resource)
    }

    fun setImageFromId(dsp: DataSourcePool, id: Id) {
        // load the bitmap in the background, then show it on the main thread
        Forked.forkRun {
            // Reads the image view's measured size when the task runs; before the first measure
            // pass both values are 0.
            val bitmap = AndroidGraphics.meetImageAndroid(
                dsp,
                id,
                mImage.measuredWidth,
                mImage.measuredHeight
            )
            // The bitmap is set on the main thread because views may only be changed there.
            main.runNow {
                mImage.setImageBitmap(bitmap)
            }
        }

    }

    fun setText(text: CharSequence) {
        mText.text = text
    }

}
