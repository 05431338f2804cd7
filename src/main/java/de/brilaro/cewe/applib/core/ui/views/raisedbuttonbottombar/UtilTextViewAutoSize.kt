package de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar

import android.util.TypedValue
import android.widget.TextView

import androidx.core.widget.TextViewCompat

import kotlin.math.roundToInt

/**
 * Sets the upper max text size, --- the lower text size is set via xml attribute where this method should be called afterwards.
 * If no lower text size is configured, 12sp is used. The step size is set to 1 pixel.
 * @param value the maximum text size in dp, which is allowed to be set. Internally converted to pixels.
 */
fun TextView.setAutoSizeMaxTextSizeInDp(value: Float) {

    // -1 means no auto-size minimum is configured; then 12sp in pixels is used, e.g. 24px at
    // density 2.
    val minTextSize: Int = when (val cur = TextViewCompat.getAutoSizeMinTextSize(this)) {
        -1 -> TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, resources.displayMetrics).roundToInt()
        else -> cur
    }
    // Scaled by density only, so the user's font scale does not raise the maximum. Example: 18dp
    // at density 3 gives 54px.
    val dpInPx = value * resources.displayMetrics.density
    // Unit 0 is pixels. The maximum must exceed the minimum, or the call throws.
    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, minTextSize, dpInPx.roundToInt(), 1, 0)
}
