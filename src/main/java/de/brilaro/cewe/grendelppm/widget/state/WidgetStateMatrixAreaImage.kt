/*
 * Wraps the area image's float matrix, kept in its own order, as a matrix state.
 */
package de.brilaro.cewe.grendelppm.widget.state

import de.brilaro.cewe.wdyppm.v1.AreaImage

class WidgetStateMatrixAreaImage(
    areaImage: AreaImage
) : WidgetStateMatrixByFloatMatrixProvider({ target ->
    areaImage.getImageMatrix(target)
})
