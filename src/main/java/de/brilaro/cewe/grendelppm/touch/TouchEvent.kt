/*
 * Contract for touch events: a point plus dispatch to touched elements.
 */
package de.brilaro.cewe.grendelppm.touch

interface TouchEvent {
    val touchPoint: TouchPoint
    fun dispatch(touchedElements: List<TouchedElement> = emptyList())

}
