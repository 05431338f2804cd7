package de.obberix.calvin.internal

/**
 * Repeats the receiver [times] times, or endlessly if [times] is null.
 */
internal fun <T> T.repeat(times: Int?) = sequence {
    var i = 0
    while (times == null || i++ < times) {
        yield(this@repeat)
    }
}

/**
 * Yields all combinations of [r] elements of the list, allowing elements to repeat if [replace] is set.
 */
fun <T> List<T>.combinations(r: Int, replace: Boolean = false): Sequence<List<T>> {
    val source = this
    val n = source.size
    // Returns nothing when r exceeds the list size, even if replace is set.
    if (r > n) return emptySequence()

    return sequence {
        val indexes = if (replace) 0.repeat(r).toMutableList() else (0 until r).toMutableList()
        yield(indexes.map { source[it] })

        while (true) {
            val i = (r - 1 downTo 0).firstOrNull {
                // Finds the rightmost position that can still grow: n - 1 with replacement,
                // otherwise it + n - r. For n = 4, r = 2: [0,1], [0,2], [0,3], [1,2], and so on.
                if (replace) indexes[it] != (n - 1) else indexes[it] != it + n - r
            } ?: break
            if (replace) {
                // Positions from i onwards take the incremented value, keeping indexes
                // non-decreasing. For n = 3: [0,2] becomes [1,1].
                val newIndexes = indexes.take(i) + (indexes[i] + 1).repeat(r - i)
                indexes.clear()
                indexes.addAll(newIndexes)
            } else {
                indexes[i]++
                for (j in i + 1 until r) indexes[j] = indexes[j - 1] + 1
            }
            yield(indexes.map { source[it] })
        }
    }
}
