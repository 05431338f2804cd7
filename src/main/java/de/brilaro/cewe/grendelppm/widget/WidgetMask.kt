/*
 * Clips a child widget's output with an alpha mask taken from a resource. The mask's rectangle is
 * placed in the container, and the child is built inside a matrix element nested in that mask.
 * When the resource has no id, the fallback widget is built straight into the outer container. If
 * the mask is still loading or has failed, it adds nothing and the child is not built.
 */
package de.brilaro.cewe.grendelppm.widget

import de.brilaro.cewe.grendelppm.context.BuildContext
import de.brilaro.cewe.grendelppm.context.bindings.LoadingState
import de.brilaro.cewe.grendelppm.widget.state.WidgetStateRect
import de.brilaro.cewe.grendelppm.widget.state.WidgetStateResource
import de.brilaro.grendel.xml.AlphaMask
import de.brilaro.grendel.xml.Container
import de.brilaro.grendel.xml.Matrix

open class WidgetMask(
        private val rect: WidgetStateRect,
        private val widgetStateResource: WidgetStateResource,
        private val child: Widget,
        private val childIfMaskResourceNotPresent: Widget? = child) : Widget {

    internal var grendelMask: AlphaMask? = null
    internal var grendelMaskContentMatrix: Matrix? = null

    override fun build(buildContext: BuildContext, container: Container): Boolean {
        widgetStateResource.build(buildContext)

        val maskResourceId = widgetStateResource.id

        if (maskResourceId == null) {
            return childIfMaskResourceNotPresent?.build(buildContext, container) ?: false
        }

        if (grendelMask == null) {
            grendelMask = AlphaMask(buildContext.grendelContext)
        }

        // The matrix is added to the mask only when it is first created, so the mask never gets a
        // second copy of it on later builds.
        if (grendelMaskContentMatrix == null) {
            grendelMaskContentMatrix = Matrix(buildContext.grendelContext)
            grendelMask!!.add(grendelMaskContentMatrix!!)
        }

        rect.build(buildContext)
        grendelMask!!.x = rect.x.toDouble()
        grendelMask!!.y = rect.y.toDouble()
        grendelMask!!.width = rect.width.toDouble()
        grendelMask!!.height = rect.height.toDouble()
        grendelMask!!.mask = maskResourceId

        // Cleared and reset before each translate so this build's content and offset replace the
        // previous build's instead of building up on them.
        grendelMaskContentMatrix!!.clear()
        grendelMaskContentMatrix!!.reset()
        // For a mask at x=100, y=50, this translates by (-100, -50), so a child point at (100, 50)
        // lands on the mask's origin.
        grendelMaskContentMatrix!!.translate(-grendelMask!!.x, -grendelMask!!.y)

        //add only on Success and on ErrorButAvailable
        val loadingState = buildContext.makeAvailable(widgetStateResource)
        when (loadingState) {
            is LoadingState.Success -> {
                container.add(grendelMask!!)
            }
            is LoadingState.ErrorButAvailable -> {
                container.add(grendelMask!!)
            }
            is LoadingState.Loading -> {
                //NOP
                return false
            }
            is LoadingState.Error -> {
                //NOP
                return false
            }
        }

        // The child is built into the mask's matrix, not into the outer container, and its result
        // becomes this widget's result.
        return child.build(buildContext, grendelMaskContentMatrix!!)
    }
}
