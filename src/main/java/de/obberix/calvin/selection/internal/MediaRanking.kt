/*
 * Orders clustered media items into a ranking and numbers the positions from zero. Items are
 * sorted by timestamp and id, then split into screenshots, low-resolution items and regular items;
 * the regular items are split again into primary, secondary and remaining items. The best primary
 * item of each scene leads the list. It is followed by the other primary items, then the remaining
 * items, secondary items, low-resolution items and screenshots. The strategy's tree orders each
 * group except the remaining items.
 */
package de.obberix.calvin.selection.internal

import de.obberix.calvin.data.isLowRes
import de.obberix.calvin.selection.internal.data.ClusteredMediaItem
import de.obberix.calvin.selection.internal.tree.PhotoSelectionStrategy
import de.obberix.calvin.selection.internal.tree.pick
import de.obberix.calvin.selection.internal.tree.toComparator
import de.obberix.calvin.selection.internal.tree.toRootNode
import de.obberix.calvin.selection.ranking.RankedValue

internal class MediaRanking(private val strategy: PhotoSelectionStrategy = PhotoSelectionStrategy()) {

    fun rank(mediaItems: List<ClusteredMediaItem>, count: Int = mediaItems.size): List<RankedValue<ClusteredMediaItem>> {
        // Empty input or a zero count returns early, before the size check, so a count above the
        // list size fails only for non-empty input.
        if (mediaItems.isEmpty() || count == 0) {
            return emptyList()
        } else {
            require(count <= mediaItems.size) {
                "Can't request items above the given list size of `mediaItems`."
            }
        }

        // Sorting happens before partitioning, so every group below starts in chronological order
        // until it is re-sorted.
        val (screenshots, nonScreenshots) = mediaItems
            // Sort by timestamp, then by id
            .sortedWith(compareBy<ClusteredMediaItem> { it.value.metadata.timestamp }.thenBy { it.value.id })
            .partition { it.value.metadata.screenshot }

        val (lowResItems, regularItems) = nonScreenshots
            .partition { it.value.isLowRes() }

        val (primaryMediaItems, nonPrimaryMediaItems) = regularItems
            .partition { it.value.isPrimaryMediaItem(it.representsSeries) }

        val (secondaryMediaItems, remainingItems) = nonPrimaryMediaItems
            .partition { it.value.isSecondaryMediaItem(it.representsSeries) }

        // The best primary item of each scene, ordered by the strategy
        val pickedPrimaryMediaItems = primaryMediaItems.groupBy { it.sceneId }.map {
            // groupBy yields no empty groups, so first() always finds an item.
            it.value.sortedWith(strategy.initialSortMedias.toComparator()).first()
        }
            .let { sortByStrategy(it, strategy) }

        val otherPrimaryMediaItems = primaryMediaItems
            .filter { !pickedPrimaryMediaItems.contains(it) }

        // Ascending by convenience classification confidence
        val sortedRemainingItems = remainingItems
            .sortedBy { it.value.visionAttributes?.convenienceClassification?.confidence ?: 0.0f }

        return pickedPrimaryMediaItems
            .plus(
                sortByStrategy(otherPrimaryMediaItems, strategy)
                    .plus(sortedRemainingItems)
                    .plus(sortByStrategy(secondaryMediaItems, strategy))
                    .plus(sortByStrategy(lowResItems, strategy))
                    .plus(sortByStrategy(screenshots, strategy)),
            )
            .take(count).mapIndexed { index, value -> RankedValue(rank = index, value = value) }
    }

    private fun sortByStrategy(list: List<ClusteredMediaItem>, strategy: PhotoSelectionStrategy): List<ClusteredMediaItem> {
        // Builds a tree from the group and requests as many items as the group holds.
        return list.toRootNode(strategy).pick(list.size)
    }
}
