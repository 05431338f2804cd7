package de.obberix.calvin.layout.distribution.data

import de.obberix.calvin.internal.freeze

/**
 * Represents a single Page in a photobook
 */
public data class Page(
    val mediaItems: List<DistributionItem> = emptyList()
) {

    /**
     * The item list defaults to empty, so a Page may hold nothing.
     */
    init {
        freeze(this)
    }
}
