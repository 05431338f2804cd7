/*
 * Groups media items into photo-book spreads. It first raises the per-page item limit, where
 * needed, so that every item fits within the requested page count. The adjusted constraints and
 * the item count then go to the clusterer, and the double-page creator turns its clusters into
 * spreads.
 */
package de.obberix.calvin.layout.distribution

import de.obberix.calvin.internal.freeze
import de.obberix.calvin.layout.distribution.data.DistributionItem
import de.obberix.calvin.layout.distribution.data.DoublePage
import de.obberix.calvin.layout.distribution.data.PageConstraints
import de.obberix.calvin.layout.distribution.internal.DistributionItemClusterer
import de.obberix.calvin.layout.distribution.internal.DoublePageCreator
import de.obberix.calvin.layout.distribution.internal.data.PageConstraintsExtended
import kotlin.math.ceil
import kotlin.math.max

class SmartPhotoDistributor {

    init {
        freeze(this)
    }

    fun distribute(mediaItems: List<DistributionItem>, constraints: PageConstraints): List<DoublePage> {
        if (mediaItems.isEmpty()) return emptyList()
        val adjustedPageConstraint = adjustPageConstraint(pageConstraints = constraints, mediaItemsCount = mediaItems.size)
        val pageConstraintsExtended = PageConstraintsExtended(pageConstraints = adjustedPageConstraint, countOfMediaItems = mediaItems.size)
        val clusters = DistributionItemClusterer().cluster(mediaItems = mediaItems, constraints = pageConstraintsExtended)
        return DoublePageCreator().create(clusters, pageConstraintsExtended)
    }

    private fun adjustPageConstraint(pageConstraints: PageConstraints, mediaItemsCount: Int): PageConstraints {
        // Smallest per-page limit that fits every item into countOfPages pages, e.g. 10 items over
        // 3 pages gives ceil(3.33) = 4.
        val minimumMaxMediaItemsPerPageGivenPageCount = ceil(mediaItemsCount.toDouble() / pageConstraints.countOfPages).toInt()
        // The caller's limit is only raised, never lowered: a limit of 6 stays 6, while a limit of
        // 3 becomes 4.
        val adjustedMaxMediaItems = max(minimumMaxMediaItemsPerPageGivenPageCount, pageConstraints.maxMediaItemsPerPage)
        return pageConstraints.copy(maxMediaItemsPerPage = adjustedMaxMediaItems)
    }

}
