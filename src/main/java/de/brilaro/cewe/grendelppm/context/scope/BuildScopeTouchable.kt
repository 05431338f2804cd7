package de.brilaro.cewe.grendelppm.context.scope

import de.brilaro.cewe.grendelppm.touch.TouchPoint
import de.brilaro.cewe.grendelppm.touch.TouchedElement
import java.util.LinkedList

/**
 * Build scope that records touch points and the elements touched at them.
 */
abstract class BuildScopeTouchable : BuildScope {

    var drawTouchableRectBorders = false

    /**
     * All available [TouchPoint]s.
     */
    val touchPoints = mutableListOf<TouchPoint>()

    /**
     * Links each touch point with the elements touched at it. A single touch point can hold multiple elements.
     */
    val touchedElements = mutableMapOf<TouchPoint, LinkedList<TouchedElement>>()

    /**
     * Appends in call order; adding the same element twice at one point stores it twice.
     */
    fun touchElement(point: TouchPoint, element: TouchedElement) {
        // The list is created on the first touch of a point, so every key maps to a non-empty
        // list.
        if (!touchedElements.containsKey(point))
            touchedElements[point] = LinkedList()
        touchedElements[point]?.add(element)
    }
}
