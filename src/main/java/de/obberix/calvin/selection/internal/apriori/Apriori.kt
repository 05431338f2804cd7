/*
 * Finds frequent item sets in a list of transactions with an Apriori-style search. It first finds
 * the single items that reach the minimum support. Each round then grows every set from the
 * previous round by one of those items, scores it, and keeps the ones that still reach the
 * support. Rounds repeat until one yields nothing, and all kept sets are ranked and cut to a
 * limit.
 */
package de.obberix.calvin.selection.internal.apriori

import kotlin.math.min

class Apriori<ItemType : Comparable<ItemType>> {

    fun findItemSets(transactions: List<List<ItemType>>, minSupport: Float = 0.5f, limit: Int = 1): List<ItemSet<ItemType>> {
        // Turning each transaction into a set means an item repeated within one transaction counts
        // only once toward support.
        val transactionSets = transactions.map { it.toSet() }
        val frequencyItemSets: MutableList<ItemSet<ItemType>> = ArrayList()

        val singleFrequencyCandidates = generateFrequencyCandidates(transactionSets, minSupport)
        var prevFrequencyItemSets = singleFrequencyCandidates

        // Each round adds one item to every set, so there are at most as many rounds as frequent
        // single items.
        do {
            val newFrequencyItemSets = generateNewFrequencySets(
                prevItemSets = prevFrequencyItemSets,
                candidateItems = singleFrequencyCandidates,
                transactionSets = transactionSets,
                minSupport = minSupport,
            )
            prevFrequencyItemSets = newFrequencyItemSets
            // Only merged sets are collected, so single-item sets never reach the result.
            frequencyItemSets.addAll(prevFrequencyItemSets)

        } while (prevFrequencyItemSets.isNotEmpty())

        // Largest sets come first, ties go to higher support and then higher confidence, and only
        // the first limit sets are returned.
        return frequencyItemSets
            .sortedWith(compareByDescending<ItemSet<ItemType>> { it.size }
            .thenByDescending { it.support }
            .thenByDescending { it.confidence })
            .take(limit)
    }

    /**
     * Gives the share of transactions that contain every item of the set, so 3 of 4 gives 0.75.
     * With no transactions, 0f/0 gives NaN, which fails every minimum-support test.
     */
    private fun calculateSupport(transactionSets: List<Set<ItemType>>, itemSet: Set<ItemType>): Float {
        return transactionSets.count { transaction: Set<ItemType> ->
            transaction.containsAll(itemSet)
        }.toFloat() / (transactionSets.size)
    }

    /**
     * Example: a pair support of 0.3 with single supports 0.6 and 0.5 gives 0.3 / 0.5 = 0.6.
     */
    private fun calculateConfidence(first: ItemSet<ItemType>, second: ItemSet<ItemType>, pairSupport: Float) =
        pairSupport / min(first.support, second.support)

    /**
     * With the same numbers, 0.3 / (0.6 * 0.5) = 1.0.
     */
    private fun calculateLift(first: ItemSet<ItemType>, second: ItemSet<ItemType>, pairSupport: Float) =
        (pairSupport) / (first.support * second.support)

    private fun generateFrequencyCandidates(
        transactionSets: List<Set<ItemType>>,
        minSupport: Float
    ): List<ItemSet<ItemType>> {
        val singleFrequencyCandidates: MutableList<ItemSet<ItemType>> = ArrayList()

        val items = transactionSets.flatten().toSet()

        items.forEach { item ->
            setOf(item).let { itemSet ->
                val support = calculateSupport(transactionSets, itemSet)
                (if (support >= minSupport) ItemSet(values = itemSet, support = support) else null)?.let {
                    singleFrequencyCandidates.add(it)
                }
            }
        }
        return singleFrequencyCandidates
    }

    private fun generateNewFrequencySets(
        prevItemSets: List<ItemSet<ItemType>>,
        candidateItems: List<ItemSet<ItemType>>,
        transactionSets: List<Set<ItemType>>,
        minSupport: Float,
    ): List<ItemSet<ItemType>> {
        val allNewItems = prevItemSets.flatMap { item ->
            candidateItems
                .filter { !item.containsAll(it) }
                .map { nextItem ->

                    val items = mergeItems(item, nextItem)
                    val support = calculateSupport(transactionSets, items)
                    val confidence = calculateConfidence(item, nextItem, support)
                    val lift = calculateLift(item, nextItem, support)

                    ItemSet(values = items, support = support, confidence = confidence, lift = lift)
                }
        }.toSet()

        return allNewItems
            .filter { it.support >= minSupport }
            .toList()
    }

    private fun mergeItems(first: ItemSet<ItemType>, second: ItemSet<ItemType>): Set<ItemType> = first + second
}
