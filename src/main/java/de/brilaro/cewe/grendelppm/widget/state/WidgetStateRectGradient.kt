/*
 * Enlarges a wrapped rectangle by the pattern size and moves its origin back by an animated
 * offset. Build only rebuilds the wrapped rect, so the offsets change only when
 * updateAnimationFrame is called.
 */
package de.brilaro.cewe.grendelppm.widget.state

import de.brilaro.cewe.grendelppm.context.BuildContext
import de.brilaro.cewe.grendelppm.util.UtilAnimationOffset

class WidgetStateRectGradient(
    private val decorateRect : WidgetStateRect ,
    val gradientPatternWidth : Double= 1000.0,
    val gradientPatternHeight:Double = 1000.0
) : WidgetStateRect {

    override val x: Number
        get() = decorateRect.x.toDouble() - offsetX
    override val y: Number
        get() = decorateRect.y.toDouble() - offsetY
    override val width: Number
        get() = decorateRect.width.toDouble() + gradientPatternWidth
    override val height: Number
        get() = decorateRect.height.toDouble() + gradientPatternHeight


    var offsetX = 0.0
    var offsetY = 0.0
    fun updateAnimationFrame() {
        UtilAnimationOffset.apply {
            // Each offset is the helper's result times the pattern size. A result of 0.25 with the
            // default width gives 250, so a wrapped x of 10 becomes -240.
            offsetX = getCurrentAnimationOffset(-0.05) * gradientPatternWidth
            offsetY = getCurrentAnimationOffset(-0.03) * gradientPatternHeight
        }
    }

    override fun build(buildContext: BuildContext) {
        decorateRect.build(buildContext)
    }
}
