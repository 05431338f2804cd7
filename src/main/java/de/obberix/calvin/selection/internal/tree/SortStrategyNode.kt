/*
 * Builds comparators that order media items by score and tree nodes by properties of their leaf
 * items, so the preferred entries sort first. The enum extensions map each sort strategy to one of
 * these comparators, and the near-duplicate strategy chains two of them.
 */
package de.obberix.calvin.selection.internal.tree

import de.obberix.calvin.selection.internal.data.ClusteredMediaItem
import de.obberix.calvin.selection.internal.score
import kotlin.comparisons.then

fun compareByScore(): Comparator<ClusteredMediaItem> = compareByDescending { it.value.score() }

/**
 * Negating the leaf count makes larger nodes sort first.
 */
fun <E> compareByMediaSize(): Comparator<Node<E>> = compareBy { -it.leafs.size }

fun <E> compareByMaxMediaScore(): Comparator<Node<E>> =
    compareByDescending { it.leafs.maxByOrNull { it.value.score() }?.value?.let { it.score() } }

fun <E> compareByInterestContent(): Comparator<Node<E>> = compareBy {
    -(it.leafs
        .count {
            it.value.visionAttributes?.aestheticsAttributes?.let { it.interestingContent > 0.7 } == true
                    && it.value.visionAttributes?.aestheticsScore?.let { it > 0.7 } == true
        })
}

/**
 * Gives the span between the earliest and latest timestamp. groupBy never yields an empty group,
 * so first() and last() always find an element.
 */
private fun timePeriod(list: List<ClusteredMediaItem>): Long {
    val sortedList = list
        .sortedBy { it.value.metadata.timestamp }
    return sortedList.last().value.metadata.timestamp - sortedList.first().value.metadata.timestamp
}

/**
 * Counts series whose items span more than 200 timestamp units, so a series from 1000 to 1300
 * counts. Nodes with more such series sort first.
 */
fun <E> compareByNearDuplicateSize(): Comparator<Node<E>> = compareBy {
    -it.leafs
        .filter { it.seriesId != null }
        .groupBy { it.seriesId }
        .values
        .count { timePeriod(it) > 200 }
}

fun <E> SortStrategyNode.toComparator(): Comparator<Node<E>> {
    return when (this) {
        SortStrategyNode.COMPARE_BY_INTEREST_CONTANT_DESC -> de.obberix.calvin.selection.internal.tree.compareByInterestContent()
        SortStrategyNode.COMPARE_BY_PRIMARY_SIZE_DESC -> de.obberix.calvin.selection.internal.tree.compareByMediaSize()
        SortStrategyNode.COMPARE_BY_NEAR_DUPLICATES_AND_INTEREST_CONTENT_DESC -> de.obberix.calvin.selection.internal.tree
            .compareByNearDuplicateSize<E>()
            .then(de.obberix.calvin.selection.internal.tree.compareByInterestContent<E>())

        SortStrategyNode.COMPARE_BY_MAX_MEDIA_SCORE -> de.obberix.calvin.selection.internal.tree.compareByMaxMediaScore()
    }
}

fun SortStrategyLeaf.toComparator(): Comparator<ClusteredMediaItem> {
    return when (this) {
        SortStrategyLeaf.COMPARE_BY_MEDIA_SCORE_DESC -> de.obberix.calvin.selection.internal.tree.compareByScore()
    }
}
