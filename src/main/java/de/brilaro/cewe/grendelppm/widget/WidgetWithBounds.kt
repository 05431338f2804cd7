/*
 * Marks widgets that expose their bounding rectangle as a RectF.
 */
package de.brilaro.cewe.grendelppm.widget

import android.graphics.RectF

interface WidgetWithBounds : Widget {

    val bounds: RectF
}
