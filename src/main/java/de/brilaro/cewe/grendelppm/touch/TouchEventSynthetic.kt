/*
 * Touch event built from a given point; dispatch just forwards the touched elements to the stored
 * callback.
 */
package de.brilaro.cewe.grendelppm.touch

import de.brilaro.cewe.grendelppm.TextureViewWidget

class TouchEventSynthetic(override val touchPoint: TouchPoint, private val callback: TextureViewWidget.TouchCallback) : TouchEvent {
    override fun dispatch(touchedElements: List<TouchedElement>) = callback.invoke(touchedElements)

}
