/*
 * Pairs a value with its zero-based position in a ranked result.
 */
package de.obberix.calvin.selection.ranking

import de.obberix.calvin.internal.freeze

data class RankedValue<T> internal constructor(
    val rank: Int,
    val value: T,
) {
    init {
        freeze()
    }
}
