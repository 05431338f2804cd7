package de.brilaro.cewe.grendelppm

import de.brilaro.cewe.grendelppm.touch.TouchEventAuthentic

/**
 * Dispatches a touch event right away if nothing needs the rendered elements, otherwise queues it for the next render.
 */
internal class AuthenticTouchEventJob(val widget: TextureViewWidget, val touchEvent: TouchEventAuthentic) : Runnable {
    override fun run() {
        // Queue also when events are already pending, so this one is not delivered ahead of them.
        // Otherwise it is dispatched at once with no elements.
        if (touchEvent.hasSelectiveListeners || widget.touchEvents.isNotEmpty()){
            widget.touchEvents.add(touchEvent)
            val tmpContext = widget.buildContextWidgetTree
            if (tmpContext != null) {
                val handler = requireNotNull(widget.findTouchableScope(tmpContext))
                handler.touchPoints?.add(touchEvent.touchPoint)
            }
            widget.needsRebuild = true
        }
        else touchEvent.dispatch()
    }
}
