/*
 * Pairs PageConstraints with the total media count and derives the page figures used by cluster
 * estimates.
 */
package de.obberix.calvin.layout.distribution.internal.data

import de.obberix.calvin.layout.distribution.data.PageConstraints
import kotlin.math.ceil

internal data class PageConstraintsExtended(
   val pageConstraints: PageConstraints,
   val countOfMediaItems: Int
)

/**
 * Uses the unextended page count, so 30 items over 10 pages give 3.0.
 */
internal val PageConstraintsExtended.averageMediaItemsPerPage: Double get() = countOfMediaItems / pageConstraints.countOfPages.toDouble()
/**
 * Adds two pages, so 10 becomes 12 and gives 6 double pages, while 11 becomes 13 and gives 7.
 */
internal fun PageConstraintsExtended.countOfPages() = pageConstraints.countOfPages + 2
internal fun PageConstraintsExtended.countOfDoublePages() = ceil(countOfPages() / 2.0).toInt()
internal val PageConstraintsExtended.maxMediaItemsPerDoublePage get() = pageConstraints.maxMediaItemsPerPage * 2
internal val PageConstraintsExtended.maxMediaItemsPerPage get() = pageConstraints.maxMediaItemsPerPage
