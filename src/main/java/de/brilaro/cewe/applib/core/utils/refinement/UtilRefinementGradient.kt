/*
 * Builds the diagonal, repeating linear gradient for a refinement type's colors, shifted by an
 * animation offset and the device tilt, so calling it on each frame makes the pattern move.
 */
package de.brilaro.cewe.applib.core.utils.refinement

import android.graphics.LinearGradient
import android.graphics.Shader
import de.brilaro.cewe.grendelppm.util.UtilAnimationOffset
import de.brilaro.cewe.wdyppm.v1.RefinementColors
import de.brilaro.cewe.wdyppm.v1.RefinementType

object UtilRefinementGradient {
    /**
     * Gradient is stretched by size.toFloat()
     * Position is set by:
     * ((animationOffset - pitch) * size,
     * (animationOffset - roll) * size)
     */
    @JvmStatic
    @JvmOverloads
    fun getCurrentFrameDiagonalRefinementGradient(refinementType: RefinementType,
                                                  size: Number,
                                                  pitch: Float = 0f,
                                                  roll: Float = 0f,
                                                  animationOffset: Float = UtilAnimationOffset.getCurrentAnimationOffset(0.05).toFloat()): LinearGradient? =
            when (refinementType) {
                // NONE has no gradient, and a null result lets callers clear the shader.
                RefinementType.NONE -> null
                else -> {
                    val refinementColors = RefinementColors.getRefinementColors(refinementType)
                    // Example: size 1000, offset 0.3, pitch 0.1, roll 0 give a start of (200, 300)
                    // and an end of (1200, 1300). REPEAT tiles the pattern beyond that span, so
                    // moving the start moves the whole pattern. Because the default offset is
                    // evaluated on each call, it follows the current animation time.
                    val size = size.toFloat()

                    ((animationOffset - pitch) * size).let { x0 ->
                        ((animationOffset - roll) * size).let { y0 ->
                            LinearGradient(
                                    x0,
                                    y0,
                                    x0 + size,
                                    y0 + size,
                                    refinementColors,
                                    null,
                                    Shader.TileMode.REPEAT)
                        }
                    }
                }
            }
}
