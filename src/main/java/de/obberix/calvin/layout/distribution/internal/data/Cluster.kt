/*
 * Groups distribution items into clusters and estimates how many double pages each cluster needs
 * under the page constraints. The estimate flows in one direction. neededPages feeds
 * neededDoublePages, and that plus the mutable extraDoublePages gives assignedDoublePages.
 * editablePages, averageMediaOnPage and density all build on that result. A cluster flagged
 * isFirst or isLast loses one single page, at the start or at the end.
 */
package de.obberix.calvin.layout.distribution.internal.data

import de.obberix.calvin.layout.distribution.data.DistributionItem
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

internal data class Cluster(
    var mediaItems: List<DistributionItem>,
    var extraDoublePages: Int = 0,
    val isFirst: Boolean = false,
    var isLast: Boolean = false
)

internal val Cluster.size: Int get() = mediaItems.size

/**
 * Returns false only for index 0 of a first cluster, or for a range ending at size in a last
 * cluster, because those ranges touch the single start or end page.
 */
internal fun Cluster.isDoublePage(index: Int, endIndex: Int) : Boolean = (!isFirst || index != 0) && (!isLast || endIndex != mediaItems.size)


internal fun List<Cluster>.assignedDoublePages(constraints: PageConstraintsExtended) = this.sumOf { it.assignedDoublePages(constraints) }
/**
 * Never below 1, even when the needed count is 0 or extraDoublePages is negative.
 */
internal fun Cluster.assignedDoublePages(constraints: PageConstraintsExtended) = max(neededDoublePages(constraints) + extraDoublePages, 1)
internal fun Cluster.neededDoublePages(constraints: PageConstraintsExtended) = ceil(neededPages(constraints) / 2.0).toInt()

internal fun Cluster.neededPages(constraints: PageConstraintsExtended) : Int {
    val avgMediaItemsPerPage = constraints.averageMediaItemsPerPage
    val mediaItemsPerPage = min(constraints.maxMediaItemsPerPage.toDouble(), ceil(avgMediaItemsPerPage))
    // Worked example with 9 items, max 4 and average 3.5: per page is min(4, 4) = 4 and floor(9/4)
    // = 2. The modulo is 9 - 8 = 1, which adds 1 for 3 pages. isFirst makes it 4, which is already
    // even.
    var maxPossiblePagesForCluster = floor(size / mediaItemsPerPage).toInt()
    val modulo = size - (maxPossiblePagesForCluster * constraints.maxMediaItemsPerPage)
    if (modulo > 0) {
        maxPossiblePagesForCluster += ceil((modulo.toFloat() / constraints.maxMediaItemsPerPage)).toInt()
    }
    // We assume that this cluster have to produce single page
    // one for start and one for the end of each cluster
    maxPossiblePagesForCluster += (if (isFirst) 1 else 0) + (if (isLast) 1 else 0)
    // Rounding up to an even count lets the pages fill whole double pages.
    return if (maxPossiblePagesForCluster % 2 != 0) maxPossiblePagesForCluster+1 else maxPossiblePagesForCluster
}

internal fun Cluster.editablePages(constraints: PageConstraintsExtended): Int {
    val assignedDoublePages = assignedDoublePages(constraints)
    val assignedPages = assignedDoublePages * 2
    // For example, 2 double pages in a first cluster leave 3 editable pages.
    return assignedPages - (if (this.isFirst) 1 else 0) - (if (this.isLast) 1 else 0)
}

internal fun Cluster.averageMediaOnPage(constraints: PageConstraintsExtended, includeDoublePages: Boolean): Double {
    return if (includeDoublePages) {
        // Divides by half the editable pages, so 6 items on 3 pages give 4.0 here and 2.0 in the
        // other branch.
        this.size / (editablePages(constraints) / 2.0)
    } else {
        this.size / this.editablePages(constraints).toDouble()
    }

}

/**
 * Matches averageMediaOnPage without double pages. Zero editable pages, from one double page with
 * both flags set, gives Infinity, or NaN when the cluster is empty.
 */
internal fun Cluster.density(constraints: PageConstraintsExtended): Double {
    return this.size / editablePages(constraints).toDouble()
}
