/*
 * Rectangle state of origin and size; each center is the origin plus half the extent.
 */
package de.brilaro.cewe.grendelppm.widget.state

interface WidgetStateRect : WidgetState {
    val x: Number
    val y: Number
    val width: Number
    val height: Number

    val centerX: Double get() = x.toDouble() + width.toDouble() / 2.0
    val centerY: Double get() = y.toDouble() + height.toDouble() / 2.0
}
