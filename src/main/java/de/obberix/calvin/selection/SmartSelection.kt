/*
 * Runs the selection pipeline: raw items are preprocessed into clustered items, ranked in full,
 * and each clustered item becomes an analysed value carrying its rank. The result also carries a
 * recommended count, taken from the number of scenes that hold primary items and clamped between a
 * lower and an upper bound.
 */
package de.obberix.calvin.selection

import de.obberix.calvin.data.MediaItem
import de.obberix.calvin.internal.freeze
import de.obberix.calvin.selection.internal.MediaRanking
import de.obberix.calvin.selection.internal.SmartSelectionPreprocessor
import de.obberix.calvin.selection.internal.data.ClusteredMediaItem
import de.obberix.calvin.selection.internal.isPrimaryMediaItem

class SmartSelection {
    init {
        freeze(this)
    }

    fun analyse(mediaItems: List<MediaItem>): SmartSelectionResult {
        val preprocessed = SmartSelectionPreprocessor.process(mediaItems)
        val rankedValues = MediaRanking().rank(preprocessed)
        // Ranks are keyed by media item id, and a repeated id keeps its last rank; getValue below
        // throws if a preprocessed item has no rank.
        val rankedValuesById = rankedValues.associate { it.value.value.id to it.rank }
        val analysedValues = preprocessed.map { it.toAnalysedValue(rankedValuesById.getValue(it.value.id)) }

        return SmartSelectionResult(analysedValues, recommendedCount(preprocessed))
    }

    private fun recommendedCount(preprocessed: List<ClusteredMediaItem>): Int {
        // The lower bound never exceeds the number of available items.
        val minRecommendCount = minOf(26, preprocessed.size)
        val maxRecommendCount = 375

        // One item per scene, counting primary media items only.
        val primaryMediaItems = preprocessed.filter { it.value.isPrimaryMediaItem(it.representsSeries) }
        val primaryMediaItemsPerSceneId = primaryMediaItems.groupBy { it.sceneId }
        // Example: 40 scenes with primary items among 100 items give 40, and 10 such scenes give
        // 26. With only 5 items and 3 scenes, the lower bound drops to 5, so the result is 5.
        return primaryMediaItemsPerSceneId.size.coerceIn(minRecommendCount, maxRecommendCount)
    }

    private fun ClusteredMediaItem.toAnalysedValue(rank: Int) = AnalysedValue(
        value = value,
        rank = rank,
        momentId = momentId,
        sceneId = sceneId,
        seriesId = seriesId,
        representsSeries = representsSeries,
    )
}
