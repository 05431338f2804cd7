/*
 * Touched element whose element is an Area, with its mapped touch point.
 */
package de.brilaro.cewe.grendelppm.touch

import de.brilaro.cewe.wdyppm.v1.Area

class TouchedArea(
        override val element: Area,
        mappedTouchPoint: TouchPoint
) : TouchedElement(mappedTouchPoint)
