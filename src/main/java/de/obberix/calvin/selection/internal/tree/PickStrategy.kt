/*
 * Chooses what a tree node yields next: leaf nodes hand out media items in stored order, and inner
 * nodes pick a child by rotating past currentIndex, optionally preferring children whose share of
 * picks lags their weight. All of them read the node's picks counter, and the enum extensions map
 * strategies to these functions.
 */
package de.obberix.calvin.selection.internal.tree

import de.obberix.calvin.selection.internal.data.ClusteredMediaItem
import kotlin.reflect.KFunction

fun pickByMediaByScore(node: Node<ClusteredMediaItem>): ClusteredMediaItem? {
    if (node.picks < node.leafs.size) {
        node.currentIndex = node.picks
        return node.leafs[node.picks];
    }
    return null;
}

/**
 * True when the child's share of the parent's picks is below its weight: 2 of 10 picks with weight
 * 0.3 gives 0.2 < 0.3.
 */
private fun <T> isUnderweight(node: Node<T>, parentPickCount: Int) =
    (node.picks.toFloat() / parentPickCount < node.weight)

fun <E> pickByRoundRobin(node: Node<Node<E>>): Node<E>? {
    if (node.picks == 0) {
        return node.children.first();
    }

    if (node.picks < node.leafs.size) {
        // Takes the first child in rotation order whose peek yields an item; first() throws if no
        // child does.
        return node.permutateRoundRobin()
            .map { child -> child to child.peek() }
            .filter { (_, peeked) -> peeked != null }
            .map { (child, peeked) -> child to peeked!! }
            .first()
            .first
    }
    return null;
}


fun <E> pickByEqualDistribution(node: Node<Node<E>>): Node<E>? {
    if (node.picks == 0) {
        return node.children.first();
    }

    if (node.picks < node.leafs.size) {
        val possibleLeafs = node.permutateRoundRobin()
            .map { child -> child to child.peek() }
            .filter { (_, peeked) -> peeked != null }
            .map { (child, peeked) -> child to peeked!! }

        val remaining = possibleLeafs
            .filter { (child, _) -> isUnderweight(child, node.picks) }

        // An underweight child wins; otherwise any child still holding an item is taken, or null
        // if there is none.
        return if (remaining.isEmpty())
            possibleLeafs.firstOrNull()?.first
        else
            remaining.firstOrNull()?.first
    }
    return null;
}

fun <T> Node<T>.permutateRoundRobin(): List<T> {
    return if (currentIndex == children.size) {
        children
    } else {
        // With 4 children and currentIndex 1 the order is 2, 3, 0, 1, so the last used child is
        // tried last.
        children.subList(currentIndex + 1, children.size) + children.subList(0, currentIndex + 1)
    }
}

fun <E> PickStrategy.toStrategy(): (Node<Node<E>>) -> Node<E>? {
    return when (this) {
        PickStrategy.PICK_BY_ROUND_ROBIN -> ::pickByRoundRobin
        PickStrategy.PICK_BY_EQUAL_DISTRIBUTION -> ::pickByEqualDistribution
    }
}

fun PickStrategyLeaf.toStrategy(): (Node<ClusteredMediaItem>) -> ClusteredMediaItem? {
    return when (this) {
        PickStrategyLeaf.PICK_BY_MEDIA_SCORE -> ::pickByMediaByScore
    }
}
