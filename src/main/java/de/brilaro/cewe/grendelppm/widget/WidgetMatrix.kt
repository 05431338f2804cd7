/*
 * Wraps child widgets in a transform. When the state matrix is not the identity, a Matrix node is
 * added to the container and the children build into it. Otherwise the children build straight
 * into the given container.
 */
package de.brilaro.cewe.grendelppm.widget

import de.brilaro.cewe.grendelppm.context.BuildContext
import de.brilaro.cewe.grendelppm.widget.state.WidgetStateMatrix
import de.brilaro.grendel.xml.Container
import de.brilaro.grendel.xml.Matrix

open class WidgetMatrix(private val matrix: WidgetStateMatrix, vararg children: Widget) :
    WidgetContainer(*children) {
    private var grendelMatrix: Matrix? = null
    override fun build(buildContext: BuildContext, container: Container): Boolean {
        matrix.build(buildContext)
        // if its the identity matrix anyway, don't bother
        if (matrix.isIdentity()) {
            return super.build(buildContext, container)
        }

        // The node is created on the first non-identity build and reused afterwards; later builds
        // only refresh its transform.
        val grendelMatrix = grendelMatrix ?: Matrix(buildContext.grendelContext).also {
            grendelMatrix = it
        }
        grendelMatrix.setTransform(matrix.matrix)
        container.add(grendelMatrix)
        return super.build(buildContext, grendelMatrix)
    }
}
