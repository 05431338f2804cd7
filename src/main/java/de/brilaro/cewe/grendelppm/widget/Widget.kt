package de.brilaro.cewe.grendelppm.widget

import de.brilaro.cewe.grendelppm.context.BuildContext
import de.brilaro.grendel.xml.Container

/**
 * A part of the scene: adds its elements to the container on each build.
 */
interface Widget {
    /**
     * @return true when the widget wants to be built again for the next frame (e.g. an animation)
     */
    fun build(buildContext: BuildContext, container: Container): Boolean

    fun destroy() {}
}
