/*
 * Draws a production background image placed by a matrix that is worked out fresh on every build.
 * The build finds the enclosing project scope and takes the data source pool from its image
 * decoder. It asks the area's alignment for the inner matrix and writes it into a matrix state
 * object that the wrapped image-with-matrix widget also holds. Only then does it hand drawing to
 * that child.
 */
package de.brilaro.cewe.grendelppm.widget

import de.brilaro.cewe.grendelppm.context.BuildContext
import de.brilaro.cewe.grendelppm.context.decoder.model.DataSourcePoolProvider
import de.brilaro.cewe.grendelppm.context.scope.BuildScope
import de.brilaro.cewe.grendelppm.context.scope.BuildScopeProject
import de.brilaro.cewe.grendelppm.util.toDoubleArray
import de.brilaro.cewe.grendelppm.widget.state.WidgetStateMatrix
import de.brilaro.cewe.grendelppm.widget.state.WidgetStateRectArea
import de.brilaro.cewe.grendelppm.widget.state.WidgetStateResourceImage
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground
import de.brilaro.grendel.xml.Container

class WidgetImageProductionBackgroundByInnerMatrixCalc(private val areaProductionBackground: AreaProductionBackground) :
    Widget {

    /**
     * Holds no value until the first build() assigns it, so reading it any earlier throws.
     */
    private val backgroundInnerMatrix = object : WidgetStateMatrix {
        override lateinit var matrix: DoubleArray
    }

    /**
     * Shares backgroundInnerMatrix, so the child reads whatever matrix the latest build() stored.
     */
    val child =
        WidgetImageWithMatrix(
            WidgetStateRectArea(areaProductionBackground.area),
            backgroundInnerMatrix,
            WidgetStateResourceImage { areaProductionBackground.background },
            true)

    override fun build(buildContext: BuildContext, container: Container): Boolean {
        // walk up the context chain to the enclosing project scope
        val buildScope = requireNotNull(generateSequence<BuildContext>(buildContext) { it.parent }.find {
            it is BuildScopeProject} as BuildScope?)

        // Throws ClassCastException if the project's imageDecoder is not a DataSourcePoolProvider.
        val dsp = ((buildScope as BuildScopeProject).imageDecoder as DataSourcePoolProvider).dsp
        val matrix = areaProductionBackground.alignment.getInnerMatrix(dsp, areaProductionBackground)

        backgroundInnerMatrix.matrix = matrix.toDoubleArray()


        // Must run after the assignment above, or the child would draw with the previous build's
        // matrix or fail on the unset lateinit.
        return child.build(buildContext, container)
    }
}
