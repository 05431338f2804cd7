package de.obberix.calvin.selection.internal.apriori

/**
 * A set of items with its support (share of transactions holding all of them), its confidence and
 * lift. Equal sets are equal whatever their measures, so one set reached in different orders
 * collapses into one.
 */
class ItemSet<T>(
    val values: Set<T>,
    val support: Float,
    val confidence: Float = 1f,
    val lift: Float = 1f,
) : Set<T> by values {

    override fun equals(other: Any?): Boolean = other is ItemSet<*> && values == other.values

    override fun hashCode(): Int = values.hashCode()

    override fun toString(): String = "ItemSet(values=$values, support=$support, confidence=$confidence, lift=$lift)"
}
