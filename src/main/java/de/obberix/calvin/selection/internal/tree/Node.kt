/*
 * Hands out media items one at a time from a sorted tree. Children are sorted once in init. pick
 * descends through the current child to a leaf item, counts the pick and asks pickStrategy which
 * child comes next, while peek follows the same path without moving. A node is exhausted once
 * picks reaches the number of leaf items beneath it.
 */
package de.obberix.calvin.selection.internal.tree

import de.obberix.calvin.selection.internal.data.ClusteredMediaItem

open class Node<E>(
    val children: MutableList<E>,
    val weight: Float,
    comparator: Comparator<E>,
    private val pickStrategy: (Node<E>) -> E?
) {
    /**
     * Starts at 0, so the first pick goes to the first child after sorting.
     */
    var currentIndex = 0

    var picks = 0
        private set

    /**
     * Decided by the type of the first child only; an empty node has no leafs, so pick returns
     * null at once.
     */
    val leafs: List<ClusteredMediaItem>

    init {
        children.sortWith(comparator)
        leafs = when (children.firstOrNull()) {
            is ClusteredMediaItem -> children.filterIsInstance<ClusteredMediaItem>()
            is Node<*> -> children.filterIsInstance<Node<*>>().flatMap { it.leafs }
            else -> emptyList()
        }
    }

    fun peek(): ClusteredMediaItem? {
        return when (val current = current()) {
            is ClusteredMediaItem -> current
            is Node<*> -> current.peek()
            else -> null
        }
    }

    fun pick(): ClusteredMediaItem? {
        val current = current()
        return when (current) {
            is ClusteredMediaItem -> current
            is Node<*> -> current.pick()
            else -> null
        }.also {
            if (current != null) {
                picks++
                findNextChild()
            }
        }
    }

    private fun hasNext(): Boolean {
        // For example, three leafs allow three picks, and the fourth pick returns null.
        return picks < leafs.size
    }

    private fun findNextChild(): E? {
        return if (hasNext()) {
            // The chosen child is located by equality in children, and a null choice sets the
            // index to -1.
            currentIndex = pickStrategy(this)?.let { children.indexOf(it) } ?: -1
            current()
        } else {
            null
        }
    }

    private fun current(): E? {
        return if (hasNext()) children[currentIndex] else null
    }
}
