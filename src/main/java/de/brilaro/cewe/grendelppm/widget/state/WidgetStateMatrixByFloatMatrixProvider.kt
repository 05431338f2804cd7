/*
 * Turns a float matrix, which a callback writes into a reused nine-element buffer, into the double
 * matrix this state exposes; each build refills the buffer and copies it index by index, keeping
 * the order.
 */
package de.brilaro.cewe.grendelppm.widget.state

import de.brilaro.cewe.grendelppm.context.BuildContext

/**
 * The WidgetStateMatrixByFloatMatrixProvider provides a general (Double)matrix from a given
 * float matrix provider.
 */
open class WidgetStateMatrixByFloatMatrixProvider(
    private val matrixFProvider: (matrix: FloatArray) -> Unit
) : WidgetStateMatrix {
    private val tmpFMatrix = FloatArray(9)

    override var matrix: DoubleArray = DoubleArray(9)

    override fun build(buildContext: BuildContext) {
        matrixFProvider(tmpFMatrix)
        var i = 0
        for (f in tmpFMatrix) {
            matrix[i++] = f.toDouble()
        }

        super.build(buildContext)
    }
}
