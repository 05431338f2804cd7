/*
 * Orders media items to pick a cover image. After preprocessing, each item is wrapped in a
 * CoverRankingItem that gets a media rank from MediaRanking and a label score from frequent label
 * sets found with Apriori. All items are then sorted by these values together with resolution and
 * shape flags. internalRank must call applyMediaRanking and applyLabelScore before it sorts,
 * because both fill the mutable fields that the comparator reads.
 */
package de.obberix.calvin.selection.ranking

import de.obberix.calvin.data.MediaItem
import de.obberix.calvin.data.isLandscape
import de.obberix.calvin.data.isLowRes
import de.obberix.calvin.internal.freeze
import de.obberix.calvin.selection.internal.MediaRanking
import de.obberix.calvin.selection.internal.SmartSelectionPreprocessor
import de.obberix.calvin.selection.internal.UsefulLabel
import de.obberix.calvin.selection.internal.apriori.Apriori
import de.obberix.calvin.selection.internal.data.ClusteredMediaItem
import de.obberix.calvin.selection.internal.isPanorama
import de.obberix.calvin.selection.internal.isPrimaryMediaItem
import de.obberix.calvin.selection.internal.tree.PhotoSelectionStrategy
import de.obberix.calvin.selection.internal.tree.PickStrategy
import de.obberix.calvin.selection.internal.tree.SortStrategyLeaf
import de.obberix.calvin.selection.internal.tree.SortStrategyNode

class CoverRanking internal constructor() {
    init {
        freeze()
    }

    /**
     * The checks run in order, so a negative count throws even for an empty list, and an empty
     * list returns empty even when maxResultCount exceeds its size.
     */
    fun rank(mediaItems: List<MediaItem>, maxResultCount: Int): List<RankedValue<MediaItem>> {
        if (maxResultCount < 0) throw IllegalArgumentException("Requested element count $maxResultCount is less than zero.")
        if (mediaItems.isEmpty()) return emptyList()
        if (maxResultCount == 0) return emptyList()
        if (maxResultCount > mediaItems.size) throw IllegalArgumentException("Can't request items above the given list size of `mediaItems`.")

        // take also copes with a ranked list shorter than maxResultCount.
        return internalRank(mediaItems).take(maxResultCount)
    }

    private fun internalRank(mediaItems: List<MediaItem>): List<RankedValue<MediaItem>> {
        val preprocessedMediaItems = SmartSelectionPreprocessor.process(mediaItems)
        val coverRankingItems = preprocessedMediaItems.map { CoverRankingItem(it) }

        applyMediaRanking(coverRankingItems)
        applyLabelScore(coverRankingItems)

        // At most one item has labelScore 1, so that item comes first. Ties are broken by putting
        // non-low-res items first, then landscape, then non-panorama, and finally by ascending
        // media rank. Ranks are the sorted positions, starting at 0.
        return coverRankingItems
            .sortedWith(
                compareByDescending<CoverRankingItem> { it.labelScore }
                    .thenBy { it.lowRes }
                    .thenByDescending { it.landscape }
                    .thenBy { it.panorama }
                    .thenBy{ it.mediaRank }
            )
            .mapIndexed { index, item -> RankedValue(index, item.mediaItem.value) }
    }

    private fun applyMediaRanking(coverRankingItems: List<CoverRankingItem>) {
        val mediaRanking = MediaRanking(MEDIA_RANKING_STRATEGY)
        val clusteredMediaItems = coverRankingItems.map { it.mediaItem }

        val mediaRankingMap =
            mediaRanking.rank(clusteredMediaItems).associate { it.value.value.id to it.rank }

        // getValue throws if an item's id is missing from the ranking result. For duplicate ids,
        // associate keeps the last rank.
        coverRankingItems.forEach { it.mediaRank = mediaRankingMap.getValue(it.mediaItem.value.id) }
    }

    private fun findMinSupportForLabels(labelsPerMediaItem: List<List<String>>): Float {
        val frequencyPerLabel = labelsPerMediaItem
            .flatten()
            .groupBy { it }
            .values
            .map { it.size }

        // The minimum support is the average label frequency minus one, relative
        // to the number of media items: max(0.1, (average - 1) / size)
        if (frequencyPerLabel.isEmpty()) return 0.1f
        // For example, the label lists [a,b], [a] and [a,c] give frequencies 3, 1 and 1. The
        // average is about 1.667, so the result is 0.667 / 3, about 0.222. If every label appears
        // only once, the formula gives 0, so 0.1 is used.
        return Math.max(
            0.1f,
            (frequencyPerLabel.average().toFloat() - 1) / labelsPerMediaItem.size
        )
    }

    private fun applyLabelScore(coverRankingItems: List<CoverRankingItem>) {
        val coverRankingItemsWithLabels = coverRankingItems.filter {
            it.mediaItem.value.visionAttributes?.labels?.isNotEmpty() == true
        }

        // Only primary items that have labels take part. All other items keep labelScore 0.
        val selectedMediaItems = coverRankingItemsWithLabels
            .filter { it.mediaItem.value.isPrimaryMediaItem(it.mediaItem.representsSeries) }

        // A label counts only if its confidence is above 0.6 and it is not blacklisted. An item
        // can therefore contribute an empty list.
        val labelsPerMediaItem = selectedMediaItems.map {
            it.mediaItem
                .value
                .visionAttributes
                ?.labels
                ?.filter { item -> item.confidence > 0.6f && !LABEL_BLACKLIST.contains(item.label) }
                ?.map { item -> item.label }
                .orEmpty()
        }

        // The list is empty only when no primary item has labels. In that case no label score is
        // set.
        if (labelsPerMediaItem.isEmpty()) return
        val minSupport = findMinSupportForLabels(labelsPerMediaItem)
        val frequentItemSets = Apriori<String>().findItemSets(labelsPerMediaItem, minSupport)
        val frequentMediaItems = frequentItemSets
            .map { itemSet ->
                selectedMediaItems
                    .filter {
                        // Matching uses all of the item's labels, without the confidence and
                        // blacklist filters used when mining the sets.
                        it.mediaItem.value.visionAttributes?.labels?.map { item -> item.label }
                            .orEmpty()
                            .containsAll(itemSet)
                    }
                    .sortedWith(
                        compareByDescending<CoverRankingItem> { it.landscape && !it.panorama }
                            .thenByDescending { it.mediaItem.value.visionAttributes?.aestheticsScore }
                    )
                    .firstOrNull()
            }

        // Only the pick for the first returned item set is marked. If that set matched no item, no
        // item gets a score.
        frequentMediaItems.firstOrNull()?.labelScore = 1
    }

    /**
     * lowRes, landscape and panorama are computed once, when the wrapper is built from the media
     * item.
     */
    private data class CoverRankingItem(
        val mediaItem: ClusteredMediaItem,
        var labelScore: Int = 0,
        var mediaRank: Int = 0,
        val lowRes: Boolean = mediaItem.value.isLowRes(),
        val landscape: Boolean = mediaItem.value.isLandscape,
        val panorama: Boolean = mediaItem.value.isPanorama()
    )

    private companion object {
        /**
         * Labels with these names are dropped before frequent sets are mined.
         */
        private val LABEL_BLACKLIST = listOf(
            UsefulLabel.FACE,
            UsefulLabel.SMILE,
            UsefulLabel.EYES_OPEN,
            UsefulLabel.BLEEDED_FACE,
            UsefulLabel.JACKET,
            UsefulLabel.FUN,
            UsefulLabel.JEANS,
            UsefulLabel.EATING,
            UsefulLabel.MEAL,
            UsefulLabel.FAST_FOOD,
            UsefulLabel.FOOD,
            UsefulLabel.CHAIR,
            UsefulLabel.SITTING,
            UsefulLabel.SKY,
            UsefulLabel.VEHICLE,
            UsefulLabel.EYELASH,
            UsefulLabel.FLESH,
            UsefulLabel.MOUTH,
            UsefulLabel.PILLOW,
            UsefulLabel.SKIN,
            UsefulLabel.SLEEP,
            UsefulLabel.ROOM,
        ).map { it.label }

        /**
         * This strategy is passed to MediaRanking. The rank it produces is the last tie-breaker in
         * the cover order.
         */
        private val MEDIA_RANKING_STRATEGY = PhotoSelectionStrategy(
            SortStrategyNode.COMPARE_BY_PRIMARY_SIZE_DESC,
            SortStrategyNode.COMPARE_BY_PRIMARY_SIZE_DESC,
            SortStrategyNode.COMPARE_BY_PRIMARY_SIZE_DESC,
            SortStrategyNode.COMPARE_BY_PRIMARY_SIZE_DESC,
            SortStrategyLeaf.COMPARE_BY_MEDIA_SCORE_DESC,
            PickStrategy.PICK_BY_EQUAL_DISTRIBUTION,
            PickStrategy.PICK_BY_EQUAL_DISTRIBUTION,
            PickStrategy.PICK_BY_EQUAL_DISTRIBUTION,
            PickStrategy.PICK_BY_EQUAL_DISTRIBUTION,
        )
    }
}
