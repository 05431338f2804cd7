package de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.drawable.Drawable

import androidx.annotation.StyleRes

import de.brilaro.cewe.applib.core.R

/**
 * A style which can configure the [RaisedButtonBottomBar] in several ways
 */
class ButtonNavigationStyle(

    /**
     * The background for the next/confirm button
     */
    val nextButtonBackground: Drawable?,

    /**
     * The ColorStateList for the icon tint of the next/confirm button.
     */
    val nextButtonIconTint: ColorStateList?,

    /**
     * The ColorStateList for the primary text color of the next/confirm button.
     */
    val nextButtonPrimaryTextColor: ColorStateList?,

    /**
     * The primary (top line) text size for the next/confirm button.
     * Note, that both the primary and secondary text size attributes must be set for two line text.
     *
     * Note, that this text size is interpreted in dp (density pixels), not in typical sp (scaled pixels).
     * If null, the default setting of the primary componement [AppCompatTextView]
     */
    val nextButtonPrimaryTextSizeDp: Float?,

    /**
     * The ColorStateList for the secondary text color of the next/confirm button.
     */
    val nextButtonSecondaryTextColor: ColorStateList?,

    /**
     * The secondary (bottom line) text size for the next/confirm button.
     * Note, that both the primary and secondary text size attributes must be set for two line text.
     *
     * Note, that this text size is interpreted in dp (density pixels), not in typical sp (scaled pixels).
     * If null, the default setting of the secondary componement [AppCompatTextView]
     */
    val nextButtonSecondaryTextSizeDp: Float?,


    /**
     * The ColorStateList for the icon tint of the info icon button.
     */
    val infoIconTint: ColorStateList?,

    /**
     * The ColorStateList for the text color of the info text.
     */
    val infoTextColor: ColorStateList?,

    /**
     * The text size for the info text view with automatic uniform size adjustment.
     *
     * Note, that this text size is interpreted in dp (density pixels), not in typical sp (scaled pixels).
     * If null, the default setting of the primary componement [AppCompatTextView]
     */
    val infoTextSizeDp: Float?,

    val infoTextAutoSizeKeepsOriginalLineBreaks: Boolean) {

  companion object {

      private fun TypedArray.getDimensionInDpOrNull(context: Context, index: Int) =
            if (hasValue(index)) {
                // getDimension returns pixels, already multiplied by density (and by font scale
                // for sp values), so dividing by density yields dp. Example: 24dp at density 2.0
                // gives 48px, then 24.
                getDimension(index, 0f) / context.resources.displayMetrics.density
            } else {
                // An absent attribute yields null rather than 0, so the view keeps its own default
                // size.
                null
            }

    /**
     * Loads a [ButtonNavigationStyle] using typical attributes of a style resource declaration of type
     * ButtonNavigationStyle.
     */
    fun fromStyleRes(context : Context, @StyleRes resId : Int) : ButtonNavigationStyle {
        val array = context.obtainStyledAttributes(resId, R.styleable.ButtonNavigationStyle)
        // Arguments are positional and several share the type ColorStateList, so a swapped order
        // still compiles but styles the wrong element.
        val result = ButtonNavigationStyle(
            array.getDrawable(R.styleable.ButtonNavigationStyle_nextButtonBackground),
            array.getColorStateList(R.styleable.ButtonNavigationStyle_nextButtonIconTint),
            array.getColorStateList(R.styleable.ButtonNavigationStyle_nextButtonPrimaryTextColor),
            array.getDimensionInDpOrNull(context, R.styleable.ButtonNavigationStyle_nextButtonPrimaryTextSize),
            array.getColorStateList(R.styleable.ButtonNavigationStyle_nextButtonSecondaryTextColor),
            array.getDimensionInDpOrNull(context, R.styleable.ButtonNavigationStyle_nextButtonSecondaryTextSize),
            array.getColorStateList(R.styleable.ButtonNavigationStyle_infoIconTint),
            array.getColorStateList(R.styleable.ButtonNavigationStyle_infoTextColor),
            array.getDimensionInDpOrNull(context, R.styleable.ButtonNavigationStyle_infoTextSize),
            array.getBoolean(R.styleable.ButtonNavigationStyle_infoTextAutoSizeKeepsOriginalLineBreaks, false))
        // Recycled only after every value has been read; the array must not be touched afterwards.
        array.recycle()
        return result
    }
  }
}
