/*
 * Places one image resource into a container as a single positioned image element, tinted with a
 * surface color. Each build refreshes the color, resource and rectangle states, in that order, and
 * copies their values onto one image element that it reuses. The element is added only when the
 * resource is loaded, or failed but is still usable.
 */
package de.brilaro.cewe.grendelppm.widget

import de.brilaro.cewe.grendelppm.context.BuildContext
import de.brilaro.cewe.grendelppm.context.bindings.LoadingState
import de.brilaro.cewe.grendelppm.util.setSurfaceColor
import de.brilaro.cewe.grendelppm.widget.state.WidgetStateColor
import de.brilaro.cewe.grendelppm.widget.state.WidgetStateRect
import de.brilaro.cewe.grendelppm.widget.state.WidgetStateResource
import de.brilaro.grendel.xml.Container
import de.brilaro.grendel.xml.Image

open class WidgetImageSimple(
        private val rect: WidgetStateRect,
        private val resource: WidgetStateResource,
        private val surfaceColor: WidgetStateColor = WidgetStateColor.OPAQUE) : Widget {

    /**
     * Created on the first build that gets past the color and id checks, then reused and updated
     * on later builds.
     */
    internal var grendelImage: Image? = null

    override fun build(buildContext: BuildContext, container: Container): Boolean {
        surfaceColor.build(buildContext)
        // fully transparent surface color: nothing to draw
        if ((surfaceColor.color shr 24 and 0xff) == 0) {
            return false
        }


        resource.build(buildContext)

        // A missing id returns before any image element is created.
        val resourceId = resource.id ?: return false

        if (grendelImage == null) {
            grendelImage = Image(buildContext.grendelContext)
        }

        rect.build(buildContext)
        grendelImage!!.x = rect.x.toDouble()
        grendelImage!!.y = rect.y.toDouble()
        grendelImage!!.width = rect.width.toDouble()
        grendelImage!!.height = rect.height.toDouble()
        grendelImage!!.id = resourceId
        grendelImage!!.setSurfaceColor(surfaceColor.color)

        //add only on Success and on ErrorButAvailable
        val loadingState = buildContext.makeAvailable(resource)
        // While the resource is Loading or in Error, the element stays configured but is left out
        // of the container for this build.
        when (loadingState) {
            is LoadingState.Success -> {
                container.add(grendelImage!!)
            }
            is LoadingState.ErrorButAvailable -> {
                container.add(grendelImage!!)
            }
            is LoadingState.Loading -> {
                //NOP
            }
            is LoadingState.Error -> {
                //NOP
            }
        }

        // Returns false on every path, even when the image was added.
        return false
    }
}
