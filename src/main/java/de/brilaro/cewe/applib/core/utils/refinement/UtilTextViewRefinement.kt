/*
 * Stores a TextView's refinement type in a view tag and, when the type is set, puts a gradient
 * shader on the text paint. It then starts an endless Animation whose per-frame callback rebuilds
 * the shader from the current sensor tilt, so the effect moves.
 */
package de.brilaro.cewe.applib.core.utils.refinement

import android.graphics.ComposeShader
import android.graphics.LinearGradient
import android.graphics.PorterDuff
import android.graphics.Shader
import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.TextView
import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.wdyppm.v1.RefinementType

/**
 * Sets single shader for current frame on TextView
 */
private fun TextView.setCurrentFrameRefinement(refinementType: RefinementType) {
    // The sensor is read only when a refinement is active, and a null rotation falls back to no
    // tilt.
    val rotation = when (refinementType) {
        RefinementType.NONE -> null
        else -> DeviceRotationSensorManager.getCurrentSensorRotation()
    } ?: floatArrayOf(0f, 0f)
    val pitch = rotation[0]
    val roll = rotation[1]

    // The gradient span is always 1000 pixels, whatever the view's size.
    var refinement: Shader? =
            UtilRefinementGradient.getCurrentFrameDiagonalRefinementGradient(
                    refinementType,
                    1000,
                    pitch,
                    roll)

    // A gradient whose two stops are both the text color acts as a solid fill, and SRC_ATOP draws
    // the refinement over that fill only where the fill itself is drawn.
    if (refinement != null && refinementType == RefinementType.DIGITAL_EMBOSSING) {
        val currentTextColor = currentTextColor
        refinement = ComposeShader(
                LinearGradient(
                        0f,
                        0f,
                        0f,
                        0f,
                        intArrayOf(currentTextColor, currentTextColor),
                        null,
                        Shader.TileMode.REPEAT),
                refinement,
                PorterDuff.Mode.SRC_ATOP)
    }

    paint.shader = refinement

    // Triggers a redraw so the new shader is visible.
    invalidate()
}

/**
 * Sets animation for current refinementType
 */
private fun TextView.animateRefinementType() {
    setCurrentFrameRefinement(refinementType)

    setLayerType(View.LAYER_TYPE_SOFTWARE, paint)

    when (refinementType) {
        RefinementType.NONE -> animation = null
        else -> startAnimation(object : Animation() {
            // Runs on every animation frame and reads the tag again, so a later change of type
            // takes effect.
            override fun applyTransformation(interpolatedTime: Float, t: Transformation?) =
                    setCurrentFrameRefinement(refinementType)

            init {
                repeatCount = Animation.INFINITE // forever
            }
        })
    }
}

/**
 * Sets and gets refinement type of TextView:
 * [RefinementType.NONE] refinement is deactivated
 */
var TextView.refinementType: RefinementType
    get() = getTag(R.id.view_refinement_type) as? RefinementType
            ?: RefinementType.NONE
    set(value) {
        // The tag must be stored first, because animateRefinementType reads it back through the
        // getter.
        setTag(R.id.view_refinement_type, value)
        animateRefinementType()
    }
