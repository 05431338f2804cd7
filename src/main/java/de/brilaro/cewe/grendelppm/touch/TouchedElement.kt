package de.brilaro.cewe.grendelppm.touch

/**
 * A TouchedElement is an abstraction of an element that was touched on the screen
 * It holds a mapped (see [TouchPoint]) touch point
 * The implementing class provides the touched [element]
 */
sealed class TouchedElement(
        val mappedTouchPoint: TouchPoint
) {
    /**
     * containsElement and get compare this with ==, so its equals decides matches.
     */
    abstract val element: Any?
}
