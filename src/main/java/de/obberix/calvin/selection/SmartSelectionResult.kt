/*
 * Holds the analysed values and the recommended count, and passes itself to freeze when
 * constructed.
 */
package de.obberix.calvin.selection

import de.obberix.calvin.internal.freeze

data class SmartSelectionResult(val values: List<AnalysedValue>, val recommendedCount: Int) {
    init {
        freeze(this)
    }
}
