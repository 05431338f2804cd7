/*
 * Draws the view's image under a white gradient mask. Each image setter converts the current
 * drawable to a bitmap. If the drawable has no usable intrinsic size, that conversion waits for
 * the next onDraw, which sizes the bitmap to the view. onLayout keeps the gradient's bounds
 * matching the view. onDraw passes the gradient to UtilDrawable.drawMultWithMask, together with a
 * callback that clears the canvas and runs the normal image drawing.
 */
package de.brilaro.applib.eventbox.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.graphics.drawable.toBitmap

import de.brilaro.cewe.applib.core.utils.UtilDrawable

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Draw a gradient image on top of a provided image
 *
 * Default gradient orientation is bottom to top.
 *
 * Warning: the percentage is currently ignored!
 */
class ImageViewWithTransparency @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatImageView(context, attrs, defStyleAttr) {

	private var mImageBitmap: Bitmap? = null
	/**
	 * Set when the argument-less toBitmap call fails; onDraw consumes it once.
	 */
	private val mNeedsMeasurements = AtomicBoolean(false)
	private var mGradient: Drawable? = null
	private var mOrientation: GradientDrawable.Orientation? = null

	init {
		//created but never used
		Paint()
		val startColor = Color.parseColor("#00FFFFFF")
		val endColor = Color.parseColor("#FFFFFFFF")
		val endColor1 = Color.parseColor("#FFFFFFFF")
		// Three evenly spaced stops: transparent white at the start, then opaque white at the
		// middle and end. With BOTTOM_TOP the bottom fades in and the upper half is fully opaque.
		val gradientColors = intArrayOf(startColor, endColor, endColor1)
		mGradient = GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, gradientColors)
	}

	override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
		super.onLayout(changed, left, top, right, bottom)
		// The bounds follow the view size so that the gradient spans the whole view.
		mGradient?.setBounds(0, 0, width, height)
	}

	private fun updateImageBitmap() {
		if (drawable == null) {
			mImageBitmap = null
			mNeedsMeasurements.set(false)
			return
		}
		try {
			// Without arguments, toBitmap uses the intrinsic size. A drawable reporting zero or
			// negative size makes it throw, so the flag defers the conversion to onDraw at view
			// size.
			mImageBitmap = drawable.toBitmap()
		} catch (ex: IllegalArgumentException) {
			mNeedsMeasurements.set(true)
		}
	}

	override fun setImageBitmap(bm: Bitmap?) {
		super.setImageBitmap(bm)
		updateImageBitmap()
	}

	override fun setImageResource(resId: Int) {
		super.setImageResource(resId)
		updateImageBitmap()
	}

	override fun setImageDrawable(drawable: Drawable?) {
		super.setImageDrawable(drawable)
		updateImageBitmap()
	}

	/**
	 * The orientation is only stored here and takes effect when setGradientPercentage next
	 * rebuilds the gradient.
	 */
	fun setGradientOrientation(orientation: GradientDrawable.Orientation) {
		mOrientation = orientation
	}

	fun setGradientPercentage(percentage: Float) {
		val gradientColors = intArrayOf(Color.parseColor("#00FFFFFF"),Color.parseColor("#FFFFFFFF"), Color.parseColor("#FFFFFFFF"))
		// With no orientation set, the existing bottom-to-top gradient is kept.
		mOrientation?.let { mGradient = GradientDrawable(it, gradientColors) }
	}

	override fun onDraw(canvas: Canvas) {
		// getAndSet clears the flag, so the view-sized conversion runs once per failed update.
		if (mNeedsMeasurements.getAndSet(false)) {
			mImageBitmap = drawable.toBitmap(width, height)
		}
		// Without a bitmap nothing is drawn, not even the plain drawable.
		if (mImageBitmap != null) {
			UtilDrawable.drawMultWithMask(width, height, mGradient, canvas, Runnable { //clear the canvas before drawing
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
				//draw the drawable
				super@ImageViewWithTransparency.onDraw(canvas)
			})
		}
	}
}
