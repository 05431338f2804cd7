/*
 * Requested page count and per-page item limit; the distributor may raise the limit.
 */
package de.obberix.calvin.layout.distribution.data

import de.obberix.calvin.internal.freeze

public data class PageConstraints(
    val countOfPages: Int,
    val maxMediaItemsPerPage: Int
) {
    init {
        freeze(this)
    }
}
