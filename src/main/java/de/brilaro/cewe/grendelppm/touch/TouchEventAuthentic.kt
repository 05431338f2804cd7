package de.brilaro.cewe.grendelppm.touch

import android.view.MotionEvent
import de.brilaro.cewe.grendelppm.TextureViewWidget

/**
 * This class represents an authentic TouchEvent that comes from Android
 * It holds the original input MotionEvent and lazily calculates the TouchPoint
 * It is the responsibility of this class to dispatch a TouchEvent to all TouchListeners
 * It supports the [hasSelectiveListeners] property, which is evaluated lazily
 */
class TouchEventAuthentic(
        private val event: MotionEvent,
        listeners: List<TextureViewWidget.TouchListener>
) : TouchEvent {
    override val touchPoint: TouchPoint by lazy { TouchPoint(event.x, event.y) }
    /**
     * isSelective is asked once per listener at construction, so dispatch and
     * hasSelectiveListeners see the same answer.
     */
    private val listeners = listeners.map { Pair(it, it.isSelective(event)) }
    val hasSelectiveListeners: Boolean by lazy { this.listeners.any { it.second } }

    override fun dispatch(touchedElements: List<TouchedElement>) {
        // Non-selective listeners always get an empty list, even when elements were touched.
        listeners.forEach { (listener, isSelective) ->
            listener.onTouch(
                    event,
                    isSelective,
                    elements = if (isSelective) touchedElements else emptyList()
            )
        }
    }

}
