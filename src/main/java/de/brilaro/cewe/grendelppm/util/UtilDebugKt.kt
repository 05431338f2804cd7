/*
 * Debug helpers that draw outlined Rectangles into a Container, one per touch point or one for a
 * widget state rect. Both route styling through setRect and draw nothing when the context is null.
 */
@file:JvmName("UtilDebugKt")

package de.brilaro.cewe.grendelppm.util

import de.brilaro.cewe.grendelppm.touch.TouchPoint
import de.brilaro.cewe.grendelppm.widget.state.WidgetStateRect
import de.brilaro.grendel.Context
import de.brilaro.grendel.xml.Container
import de.brilaro.grendel.xml.Rectangle

fun List<TouchPoint>.drawOn(container: Container, context: Context?) {
    if (isEmpty()) return
    if (context == null) return
    this@drawOn.forEach { tp ->
        Rectangle(context).apply {
            setRect(tp.x.toDouble(), tp.y.toDouble(), 0.0, 0.0)
            container.add(this)
        }
    }
}

fun WidgetStateRect.drawOn(container: Container, context: Context?) {
    if (context == null) return
    Rectangle(context).apply {
        setRect(
                this@drawOn.x.toDouble(),
                this@drawOn.y.toDouble(),
                this@drawOn.width.toDouble(),
                this@drawOn.height.toDouble()
        )
        container.add(this)
    }
}

private fun Rectangle.setRect(x: Double, y: Double, width: Double, height: Double) {
    strokeWidth = 15.0
    // Grows the rect by half the stroke on each side: a point at (100, 200) becomes x 92.5, y
    // 192.5, width and height 15.
    this.x = x - strokeWidth / 2.0F
    this.y = y - strokeWidth / 2.0F
    this.width = width + strokeWidth
    this.height = height + strokeWidth
    setFillColor(0.0F, 0.0F, 0.0F, 0.0F)
    setStrokeColor(0xFF0000FF.toInt())
}
