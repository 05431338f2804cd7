/*
 * Builds a five-level selection tree from a flat list of items: root, logical days, daytimes,
 * moments and scenes, with items as leaves. The day and daytime levels first group items by
 * momentId and then place each whole moment by the day or daytime of its first item, so one moment
 * stays inside a single day and daytime. Every node gets its level's sort and pick functions from
 * PhotoSelectionStrategy and a weight relative to its parent's items.
 */
@file:JvmName("NodeKt")

package de.obberix.calvin.selection.internal.tree

import de.obberix.calvin.selection.internal.data.ClusteredMediaItem
import de.obberix.calvin.selection.internal.data.datetime
import de.obberix.calvin.selection.internal.data.daytime
import de.obberix.calvin.selection.internal.data.logicalDay

fun List<ClusteredMediaItem>.toDayNodes(strategy: PhotoSelectionStrategy): MutableList<Node<Node<Node<Node<ClusteredMediaItem>>>>> {
    // Each moment is keyed by its first item's time, so later items of the same moment never form
    // a separate group.
    return groupBy { it.momentId }.entries.groupBy {
        logicalDay(it.value.first().value.datetime())
    }.map {
        val list = it.value.flatMap { it.value }
        Node(
            list.toDaytimeNodes(strategy),
            list.weight(this),
            strategy.initialSortDaytime.toComparator(),
            strategy.pickStrategyDaytime.toStrategy()
        )
    }.toMutableList()
}

fun List<ClusteredMediaItem>.toDaytimeNodes(strategy: PhotoSelectionStrategy): MutableList<Node<Node<Node<ClusteredMediaItem>>>> {
    return groupBy { it.momentId }.entries.groupBy {
        daytime(it.value.first().value.datetime())
    }.map {
        val list = it.value.flatMap { it.value }
        Node(
            list.toMomentNodes(strategy),
            list.weight(this),
            strategy.initialSortMoments.toComparator(),
            strategy.pickStrategyMoments.toStrategy()
        )
    }.toMutableList()
}

fun List<ClusteredMediaItem>.toMomentNodes(strategy: PhotoSelectionStrategy): MutableList<Node<Node<ClusteredMediaItem>>> {
    return groupBy { it.momentId }.entries.map {
        Node(
            it.value.toSceneNodes(strategy),
            it.value.weight(this),
            strategy.initialSortScenes.toComparator(),
            strategy.pickStrategyScenes.toStrategy()
        )
    }.toMutableList()
}


fun List<ClusteredMediaItem>.toSceneNodes(strategy: PhotoSelectionStrategy): MutableList<Node<ClusteredMediaItem>> {
    return groupBy { it.sceneId }.values.map {
        Node(
            it.toMutableList(),
            it.weight(this),
            strategy.initialSortMedias.toComparator(),
            strategy.pickStrategyMedias.toStrategy()
        )
    }.toMutableList()
}

/**
 * Gives the group's share of its parent's items, e.g. 3 of 12 items gives 0.25. Groups are taken
 * from their parent, so the value lies above 0 and at most 1.
 */
fun List<ClusteredMediaItem>.weight(parent: List<ClusteredMediaItem>): Float {
    return size.toFloat() / parent.size.toFloat()
}

fun List<ClusteredMediaItem>.toRootNode(strategy: PhotoSelectionStrategy): Node<Node<Node<Node<Node<ClusteredMediaItem>>>>> {
    return Node(
        toDayNodes(strategy),
        1f,
        strategy.initialSortDays.toComparator(),
        strategy.pickStrategyDays.toStrategy()
    )
}

fun Node<Node<Node<Node<Node<ClusteredMediaItem>>>>>.pick(n: Int): List<ClusteredMediaItem> {
    // Calls pick n times and drops the nulls, so fewer than n items come back once the tree runs
    // out; an n of 0 or less gives an empty list.
    return (0..<n).map { pick() }.filterNotNull()
}
