/*
 * Splits time-sorted distribution items into clusters of neighbouring items and sizes each
 * cluster's double pages so the total matches the book. `cluster` first sorts the items and
 * returns one cluster if every item fits. Otherwise it starts with one cluster per moment and
 * merges neighbours through `merge`, which always joins the qualifying pair with the smallest time
 * gap. It then moves spare double pages to dense clusters and takes them back from sparse ones.
 * Merging and page adjustment change the `Cluster` objects in place. When the totals still
 * disagree, it falls back to a single cluster.
 */
package de.obberix.calvin.layout.distribution.internal

import de.obberix.calvin.data.MomentId
import de.obberix.calvin.layout.distribution.data.DistributionItem
import de.obberix.calvin.layout.distribution.internal.data.Cluster
import de.obberix.calvin.layout.distribution.internal.data.assignedDoublePages
import de.obberix.calvin.layout.distribution.internal.data.density
import de.obberix.calvin.layout.distribution.internal.data.editablePages
import de.obberix.calvin.layout.distribution.internal.data.size
import de.obberix.calvin.layout.distribution.internal.data.distanceTime
import de.obberix.calvin.layout.distribution.internal.data.timestamp
import de.obberix.calvin.layout.distribution.internal.data.PageConstraintsExtended
import de.obberix.calvin.layout.distribution.internal.data.averageMediaItemsPerPage
import de.obberix.calvin.layout.distribution.internal.data.countOfDoublePages
import de.obberix.calvin.layout.distribution.internal.data.countOfPages
import de.obberix.calvin.layout.distribution.internal.data.maxMediaItemsPerPage
import kotlin.math.abs
import kotlin.math.ceil

/**
 * Clusters [DistributionItem]s such that:
 * * Initially each cluster holds only items of the same moment ([MomentId]).
 * * Neighbouring clusters whose items are closest to each other in time are merged first.
 * * The clusters fit into the available double pages of the book.
 */
internal class DistributionItemClusterer {
    /**
     * Groups the items into one [Cluster] per moment, then merges neighbouring clusters until they fit into the
     * available double pages and finally distributes the remaining double pages among the clusters.
     */
    internal fun cluster(mediaItems: List<DistributionItem>, constraints: PageConstraintsExtended): List<Cluster> {
        // The id tie-break gives items with equal timestamps a fixed order, so clustering is
        // repeatable.
        val sortedMediaItems = mediaItems.sortedWith(compareBy(DistributionItem::timestamp).thenBy { it.mediaItem.id })
        // For example, 10 items with 12 pages stay in a single cluster, which gets all double pages.
        if (sortedMediaItems.size + 2 <= constraints.countOfPages()) return listOf(
            Cluster(
                mediaItems = sortedMediaItems,
                isLast = true,
                isFirst = true
            ).apply { extraDoublePages = constraints.countOfDoublePages() - assignedDoublePages(constraints) }
        )

        // `groupBy` keeps keys in first-seen order, so clusters are ordered by their earliest
        // item. All items of a moment go into one cluster even if other moments' items fall
        // between them in time.
        val initialClusters =
            sortedMediaItems.groupBy { it.momentId }.values.mapIndexed { index, mediaItemsOfOneMoment ->
                Cluster(
                    mediaItems = mediaItemsOfOneMoment,
                    isFirst = index == 0,
                    isLast = index == sortedMediaItems.groupBy { it.momentId }.size - 1
                )
            }

        var currentClusters = initialClusters
        // Each pass merges pairs whose gap is below the current average gap, and recomputes that
        // average from the merged clusters.
        while (currentClusters.assignedDoublePages(constraints) > constraints.countOfDoublePages()) {
            // merge neighbouring clusters that are closer than average while more double pages are assigned than available
            val averageDistanceBetweenAllClusters = currentClusters.averageDistanceBetweenItems()
            // The second condition re-reads the list as it is being merged, so a pass stops
            // merging as soon as the clusters fit.
            val mergedClusters = currentClusters.merge { first, second, allClusters ->
                distanceTime(
                    start = second.mediaItems.first(),
                    end = first.mediaItems.last()
                ) < averageDistanceBetweenAllClusters && allClusters.assignedDoublePages(constraints) > constraints.countOfDoublePages()
            }
            // A pass that finds no pair returns the same elements, so this break ends the loop
            // instead of repeating forever.
            if (currentClusters == mergedClusters) break
            else currentClusters = mergedClusters
        }

        // Absorbs clusters with fewer items than an average page into a neighbour, closest gap
        // first, whether or not pages are short.
        currentClusters = currentClusters.merge { first, second, _ ->
            minOf(first.size, second.size) < constraints.averageMediaItemsPerPage
        }
        if (currentClusters.size > constraints.countOfDoublePages()) {
            // Merges the closest neighbours until no cluster would be left without a double page.
            currentClusters = currentClusters.merge { _, _, allClusters ->
                allClusters.size > constraints.countOfDoublePages()
            }
        }
        // Adding runs before reducing. Spare pages go to dense clusters, then pages are taken from
        // the least dense clusters that can give one up.
        currentClusters.distributeExtraPages(constraints)
        currentClusters.reduceExtraPages(constraints)

        // fall back to a single cluster covering all double pages
        return if (currentClusters.assignedDoublePages(constraints) != constraints.countOfDoublePages()) listOf(
            Cluster(sortedMediaItems, isFirst = true, isLast = true).apply { extraDoublePages = constraints.countOfDoublePages() - assignedDoublePages(constraints) }
        ) else currentClusters
    }

    /**
     * Joins one pair per step: the first cluster takes the second's items and `isLast`, and the
     * second is removed.
     */
    private fun List<Cluster>.merge(
        decide: (Cluster, Cluster, List<Cluster>) -> Boolean
    ): List<Cluster> {
        tailrec fun mergeRec(currentClusters: MutableList<Cluster>): MutableList<Cluster> {
            val findMergeClusters = currentClusters.findMergeableNeighbours(decide) ?: return currentClusters
            findMergeClusters.first.mediaItems += findMergeClusters.second.mediaItems
            findMergeClusters.first.isLast = findMergeClusters.second.isLast
            currentClusters.remove(findMergeClusters.second)
            return mergeRec(currentClusters)
        }

        // The working list is a copy, but the clusters in it are the same objects as the caller's.
        return mergeRec(toMutableList())
    }


    private fun List<Cluster>.distributeExtraPages(constraints: PageConstraintsExtended) {
        // For example, with 10 double pages and 8 assigned, two rounds each give one page to the
        // densest cluster that may grow. The loop stops early if no cluster qualifies.
        var extraPages = constraints.countOfDoublePages() - this.assignedDoublePages(constraints)
        while (extraPages > 0) {
            val cluster = findClusterWithHighDensity(constraints) ?: break
            extraPages--

            // one extra page in one of the cluster is justified
            cluster.extraDoublePages += 1
        }
    }

    private fun List<Cluster>.reduceExtraPages(constraints: PageConstraintsExtended) {
        // `abs` makes the count positive whichever side is larger, so this loop removes pages in
        // both cases.
        var pagesToReduce = abs(this.assignedDoublePages(constraints) - constraints.countOfDoublePages())
        while (pagesToReduce > 0) {
            val cluster = findClusterWithLowDensity(constraints) ?: break
            pagesToReduce--

            // one extra page in one of the cluster is too much
            cluster.extraDoublePages -= 1
        }
    }

    /**
     * Uses the gap from each cluster's last item to the next cluster's first item. With fewer than
     * two clusters the list is empty, the average is NaN, and no "closer than average" test can
     * pass.
     */
    private fun List<Cluster>.averageDistanceBetweenItems(): Double =
        zipWithNext { current, next ->
            distanceTime(
                start = next.mediaItems.first(),
                end = current.mediaItems.last()
            )
        }
            .sorted()
            .average()

    private fun List<Cluster>.findMergeableNeighbours(
        decide: (Cluster, Cluster, List<Cluster>) -> Boolean
    ): Pair<Cluster, Cluster>? =
        zipWithNext { first, second ->
            val firstSecondDistance = distanceTime(
                start = second.mediaItems.first(),
                end = first.mediaItems.last()
            )
            // Keeps the pair together with its gap so that `minByOrNull` picks the closest
            // candidates. On equal gaps it picks the earlier pair.
            if (decide(first, second, this)) first to second to firstSecondDistance else null
        }
            .filterNotNull()
            .minByOrNull(Pair<Pair<Cluster, Cluster>, Double>::second)
            ?.first

    private fun List<Cluster>.findClusterWithHighDensity(constraints: PageConstraintsExtended): Cluster? {
        val mergeableCluster = mapNotNull { cluster -> cluster.takeIf { it.canAddDoublePage(constraints) } }
        return mergeableCluster.maxByOrNull { it.density(constraints) }
    }

    private fun List<Cluster>.findClusterWithLowDensity(constraints: PageConstraintsExtended): Cluster? {
        val mergeableCluster = mapNotNull { cluster -> cluster.takeIf { it.canReduceDoublePages(constraints) } }
        return mergeableCluster.minByOrNull { it.density(constraints) }
    }

    private fun Cluster.canAddDoublePage(constraints: PageConstraintsExtended): Boolean {
        // For example, with 6 editable pages a cluster needs at least 8 items to earn another
        // double page.
        val mediaItemsForAdditionalPage = editablePages(constraints) + 2
        return size >= mediaItemsForAdditionalPage
    }

    /**
     * Allowed only above one double page and only if the items, spread over two fewer pages, stay
     * within the maximum per page. For example, 20 items on 6 editable pages gives ceil(20 / 4) =
     * 5.
     */
    private fun Cluster.canReduceDoublePages(constraints: PageConstraintsExtended) =
        assignedDoublePages(constraints) > 1 &&
                ceil(size / (editablePages(constraints).toDouble() - 2)) <= constraints.maxMediaItemsPerPage
}
