package de.obberix.calvin.layout.distribution.internal

import de.obberix.calvin.data.Coordinate
import de.obberix.calvin.data.distanceTo
import de.obberix.calvin.layout.distribution.data.DistributionItem
import de.obberix.calvin.layout.distribution.data.DoublePage
import de.obberix.calvin.layout.distribution.data.Page
import de.obberix.calvin.layout.distribution.internal.data.Cluster
import de.obberix.calvin.layout.distribution.internal.data.PageConstraintsExtended
import de.obberix.calvin.layout.distribution.internal.data.assignedDoublePages
import de.obberix.calvin.layout.distribution.internal.data.averageMediaOnPage
import de.obberix.calvin.layout.distribution.internal.data.distanceSpatial
import de.obberix.calvin.layout.distribution.internal.data.distanceTime
import de.obberix.calvin.layout.distribution.internal.data.editablePages
import de.obberix.calvin.layout.distribution.internal.data.isDoublePage
import de.obberix.calvin.layout.distribution.internal.data.maxMediaItemsPerDoublePage
import de.obberix.calvin.layout.distribution.internal.data.maxMediaItemsPerPage
import de.obberix.calvin.layout.distribution.internal.data.size
import de.obberix.calvin.layout.distribution.internal.util.normalizedPdf
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln as log
import kotlin.math.max
import kotlin.math.min

/**
 * helper and main class to create double pages out of a list of already formed page clusters.
 */
internal class DoublePageCreator {

    /**
     * formulate a list of clusters into double pages
     */
    internal fun create(items: List<Cluster>, constraints: PageConstraintsExtended): List<DoublePage> =
        items.flatMap { cluster ->
            cluster.toDoublePages(constraints)
        }

    /**
     * this function tries to group media items into a pair of two pages. This specifies a double page.
     *
     * 1. initial variance/distribution to ensure that the basics of pages are respected.
     * 2. get the positions where media items [start, end] are to be combined to a double page
     * 3. the spatial -or time based clustering is made on all the media items: 1, 2, 3, 4, 5, 6 which is split by the positions of (3)
     * 4. convert the input position/indices list from (2) into a list of sub-pages
     */
    private fun Cluster.toDoublePages(constraints: PageConstraintsExtended): List<DoublePage> {
        // go through distribution, calculate for each page/each sublist the energy and choose the division with the minimal cost

        val pages = assignedDoublePages(constraints)
        return if (pages == 1) {
            listOf(toDoublePage(mediaItems, constraints, isFirst, isLast))
        } else {
            var indices = calculateInitialDistribution(constraints).toList()

            // go through each possible page item split
            for (i in 1 until (indices.size - 1)) {
                // Only inner boundaries are moved; 0 and size stay fixed. Boundaries are optimised
                // once each, left to right, and each search sees the result of the previous one.
                indices = calculateBestSplit(i, indices, constraints)
            }

            // generate the sublist from the start-end indices (from the [lastDistribution])
            val ranges = mutableListOf<List<DistributionItem>>()

            for ((start, end) in indices.zipWithNext()) {
                val subList = mediaItems.subList(start, end)
                ranges.add(subList)
            }

            // Only the first sublist inherits isFirst and only the last inherits isLast.
            ranges.mapIndexed { i, subList ->
                toDoublePage(subList, constraints, i == 0 && isFirst, i == ranges.size - 1 && isLast)
            }
        }
    }

    /**
     * finds the best insert-index to split a page in half.
     * mediaItems from [prev distribution] are pages and the energy is calculated between the pages
     *
     * @param index     the current first index of the sublist, used to identify which page to split.
     * @param distribution the current distribution sublist indices
     *
     * @return the new extended distribution sublist indices
     */
    private fun Cluster.calculateBestSplit(
        index: Int, distribution: List<Int>, constraints: PageConstraintsExtended
    ): List<Int> {
        val bestDistribution = distribution
        val lastDistribution = distribution.toMutableList()

        val halfPageItemCount = ceil(
            averageMediaOnPage(constraints, includeDoublePages = isDoublePage(index, index))
        ).toInt()

        // The search window spans halfPageItemCount positions on each side, clamped to [0, size].
        // For example, boundary 10 with an average of 3.2 rounds up to 4, giving positions 6..14.
        val range = (distribution[index] - halfPageItemCount).coerceIn(0, mediaItems.size) ..
                (distribution[index] + halfPageItemCount).coerceIn(0, mediaItems.size)

        // Each candidate position is written into lastDistribution in place. Positions that fail
        // the check yield null. If none pass, the input distribution is returned unchanged.
        return range.asSequence().map { position ->
            lastDistribution[index] = position

            val check = checkConditionForSplit(lastDistribution, constraints)

            if (!check) return@map null

            val isDoublePage = { start: Int, end: Int -> isDoublePage(start, end) }
            val weight = { start: Int, end: Int ->
                val pages = abs(end - start)
                val isDoublePage = isDoublePage(start, end)
                val meanPage = averageMediaOnPage(constraints, isDoublePage)

                if (isDoublePage) {
                    // Deviating from the mean costs more on double pages (factor 0.3) than on
                    // single pages (0.1).
                    exp(penaltyForDoublePage(pages.toDouble(), meanPage) * .3)
                } else {
                    exp(penaltyForPage(pages.toDouble(), meanPage) * .1)
                }
            }

            // The copy is needed because lastDistribution is overwritten by the next position.
            // Without it, every pair would hold the last position tried.
            energy(mediaItems, lastDistribution, isDoublePage, weight) to lastDistribution.toList()
        }.filterNotNull().minByOrNull { it.first }?.second ?: bestDistribution
    }

    /**
     * calculates the initial distribution indices (sublists) basing upon the [constraints] rules.
     * The media items are spread evenly over the editable pages: the first and last page of the cluster
     * are single pages, all others are double pages. Remaining items are added to the pages from the front.
     */
    private fun Cluster.calculateInitialDistribution(constraints: PageConstraintsExtended): List<Int> {
        val list = mediaItems

        val distribution = mutableListOf<Int>()

        var pages = editablePages(constraints)
        var index = 0

        val nominalAveragePageItemCount = floor(averageMediaOnPage(constraints, includeDoublePages = false)).toInt()
        val nominalAverageDoublePageItemCount = nominalAveragePageItemCount * 2

        // Example: 20 items over 6 editable pages at 3 per page leaves 2 extra. The first page
        // gets 4, the last page starts at 16, and one middle boundary lands at 10. After sorting
        // this gives 0,4,10,16,20.
        var extraItemsRemaining = list.size - nominalAveragePageItemCount * pages
        distribution.add(index)

        if (isFirst) {
            index += nominalAveragePageItemCount
            --pages
            if (extraItemsRemaining > 0) {
                ++index
                --extraItemsRemaining
            }

            distribution.add(index)
        }

        if (isLast) {
            var lastIndex = list.size - nominalAveragePageItemCount
            --pages

            if (extraItemsRemaining > 0) {
                --lastIndex
                --extraItemsRemaining
            }
            distribution.add(lastIndex)
        }

        // The loop stops at two or fewer pages. The items left over fall into the segment that
        // ends at the last page's start or at list.size.
        while (pages > 2) {
            index += nominalAverageDoublePageItemCount

            if (extraItemsRemaining > 0) {
                val extraMediaItems = min(2, extraItemsRemaining)
                index += extraMediaItems
                extraItemsRemaining -= extraMediaItems
            }

            distribution.add(index)
            pages -= 2
        }

        distribution.add(list.size)
        // Sorting is required because the last page's start is appended before the middle
        // boundaries.
        distribution.sort()

        return distribution
    }

    /**
     * energy function to calculate how good/bad the distribution of given media items is.
     */
    private fun energy(
        mediaItems: List<DistributionItem>,
        distribution: List<Int>,
        isDoublePage: (Int, Int) -> Boolean,
        weight: (start: Int, end: Int) -> Double,
    ): Double {
        val coordinates = mediaItems.mapNotNull {
            it.mediaItem.metadata.coordinate
        }

        // mapNotNull drops missing coordinates, so spatial distance is used only when every item
        // has one and the coordinates are not all in one place.
        val isSpatial = coordinates.size >= mediaItems.size && !coordinates.isSamePlace()

        return distribution.zipWithNext().map { (start, end) ->
            val isDoublePage = isDoublePage(start, end)
            val subList = mediaItems.subList(start, end)

            (if (isSpatial) {
                distanceSpatial(subList, isDoublePage)
            } else {
                distanceTime(subList, isDoublePage)
            }) * weight(start, end)
        }.sum()
    }

    // the penalty grows the further the item count is from the preferred count on the page.
    private fun penaltyForPage(pages: Double, meanPage: Double): Double {
        val std = meanPage * 0.25
        // std is a quarter of the mean, and the curve is centred one std below or above the mean
        // on the side the count lies. For mean 4 the centres are 3 and 5.
        return 1 - if (pages < meanPage) normalizedPdf(pages, mean = meanPage - std, std = std)
        else normalizedPdf(pages, mean = meanPage + std, std = std)
    }

    /**
     * This curve is centred on the mean, with a spread equal to the mean.
     */
    private fun penaltyForDoublePage(pages: Double, meanPage: Double) = 1 - normalizedPdf(pages, mean = meanPage, std = meanPage)

    private fun List<Coordinate>.isSamePlace(): Boolean {
        val maxDistance = this.zipWithNext().map { (a, b) ->
            a distanceTo b
        }.maxOrNull()

        // With fewer than two coordinates the maximum is null, so they do not count as the same
        // place.
        return maxDistance != null && maxDistance <= 1.0
    }

    private fun distanceTime(subList: List<DistributionItem>, isDoublePage: Boolean) = when {
        // Small double pages have their first-to-last distance floored at 14400, and a single item
        // costs log(7200). Splitting a cluster into small pieces therefore always has a cost.
        isDoublePage && subList.size <= 2 -> {
            val longDistance = 14400.0
            log(max(subList.first() distanceTime subList.last(), longDistance))
        }

        !isDoublePage && subList.size == 1 -> {
            val mediumDistance = 7200.0
            log(mediumDistance)
        }

        else -> {
            subList.zipWithNext().sumOf { (date1, date2) ->
                val minDistance = 1.0
                // The floor of 1.0 keeps each term at zero or above, so equal timestamps never
                // yield a negative or infinite logarithm.
                log(max(minDistance, date1 distanceTime date2))
            }
        }
    }

    private fun distanceSpatial(subList: List<DistributionItem>, isDoublePage: Boolean) = when {
        isDoublePage && subList.size <= 2 -> {
            val longDistance = 2000.0
            // The floored distance is doubled, so a small double page costs at least log(4000),
            // more than a single item's log(2000).
            log(max(subList.first() distanceSpatial subList.last(), longDistance) * 2)
        }

        !isDoublePage && subList.size == 1 -> {
            val mediumDistance = 2000.0
            log(mediumDistance)
        }

        else -> {
            subList.zipWithNext().sumOf { (date1, date2) ->
                val minDistance = 1.0
                log(max(minDistance, date1 distanceSpatial date2))
            }
        }
    }

    /**
     * checks if the [distribution] match all conditions:
     * - each start and end must be in the range [0, max]
     * - each start must be smaller than the end point of the page window
     * - each page must have at least the minimum and not more than the maximum of media items
     */
    private fun Cluster.checkConditionForSplit(
        distribution: List<Int>, constraints: PageConstraintsExtended
    ): Boolean {
        return checkConditionForSplit(
            distribution = distribution,
            constraints = constraints,
            max = size,
            isSinglePage = { start, end ->
                // the first and last page of the cluster stand alone
                isFirst && start == 0 || isLast && end == mediaItems.size
            }
        )
    }

    /**
     * By default every segment counts as a single page, which fits splitting one double page into
     * left and right.
     */
    private fun checkConditionForSplit(
        distribution: List<Int>,
        constraints: PageConstraintsExtended,
        max: Int,
        isSinglePage: (Int, Int) -> Boolean = { _, _ -> true }
    ): Boolean = distribution.zipWithNext().map { (start, end) ->
        val singlePage = isSinglePage(start, end)

        val maximumItemCount = when {
            singlePage -> constraints.maxMediaItemsPerPage
            else -> constraints.maxMediaItemsPerDoublePage
        }

        val minimumItemCount = when {
            singlePage -> 1
            else -> 2
        }

        // Counts come from half-open ranges. A single page needs 1 to max items; a double page
        // needs 2 to max.
        val size = minimumItemCount <= (end - start) && maximumItemCount >= (end - start)
        val range = start >= 0 && end <= max
        val order = start < end

        range && order && size
    }.all { it }

    /**
     * converts the given [list] to a double page.
     */
    private fun toDoublePage(
        list: List<DistributionItem>,
        constraints: PageConstraintsExtended,
        isFirst: Boolean,
        isLast: Boolean,
    ) = when {
        // isFirst is checked before isLast, so a segment that is both becomes a right page only.
        isFirst -> DoublePage(
            rightPage = Page(list)
        )

        isLast -> DoublePage(
            leftPage = Page(list)
        )

        // Two items go one per page without searching.
        list.size == 2 -> DoublePage(
            Page(listOf(list.first())), Page(listOf(list.last()))
        )

        else -> {
            val isDoublePage = { _: Int, _: Int -> false }
            var distribution = listOf(0, list.size / 2, list.size)
            val mean = list.size.toDouble() / 2.0

            // Every split 0..size is tried. The ends fail the check because each page needs at
            // least one item.
            val result = (0..list.size).map { index ->
                val extendedDistribution = distribution.toMutableList()
                extendedDistribution[1] = index

                if (checkConditionForSplit(extendedDistribution, constraints, list.size)) {
                    val weight = { start: Int, end: Int ->
                        exp(penaltyForPage((end - start).toDouble(), mean) * .1)
                    }

                    energy(
                        list,
                        extendedDistribution,
                        isDoublePage,
                        weight,
                    ) to extendedDistribution.toList()
                } else null
            }.filterNotNull().minByOrNull { it.first }

            // If no split passes, the halfway split is kept.
            result?.second?.let {
                distribution = it
            }

            val ranges = mutableListOf<List<DistributionItem>>()
            for ((start, end) in distribution.zipWithNext()) {
                val subList = list.subList(start, end)
                ranges.add(subList)
            }

            DoublePage(Page(ranges.first()), Page(ranges.last()))
        }
    }
}
