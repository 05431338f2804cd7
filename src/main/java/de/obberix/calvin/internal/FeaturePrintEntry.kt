/*
 * Groups the SQLDelight column adapter that stores a FeaturePrint as a String.
 */
package de.obberix.calvin.internal

import com.squareup.sqldelight.ColumnAdapter
import de.obberix.calvin.data.FeaturePrint

internal class FeaturePrintEntry {
    class Adapter(
        val featurePrintAdapter: ColumnAdapter<FeaturePrint, String>
    )
}
