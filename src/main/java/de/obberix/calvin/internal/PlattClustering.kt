package de.obberix.calvin.internal

/**
 * Splits the list into clusters of neighbouring items.
 *
 * For each pair of neighbours the [distance] is computed; a new cluster is started whenever [predicate] holds
 * for that distance, the distances within [halfWidth] around it and the two neighbours.
 */
fun <T, R> List<T>.plattClustered(halfWidth: Int, distance: (T, T) -> R, predicate: (R, List<R>, T, T) -> Boolean): List<List<T>> {
    if (isEmpty()) return emptyList()
    // A single item forms one cluster.
    if (size == 1) return listOf(this)
    var current = mutableListOf<T>()
    val result = mutableListOf(current)
    // Window i holds the distances from i - halfWidth to i + halfWidth, clipped at both ends.
    zipWithNext(distance)
        .windowed(halfWidth)
        .forEachIndexed { i, window ->
            val first = this[i]
            val last = this[i + 1]
            current.add(first)
            val dist = distance(first, last)
            // The split falls between first and last, because first has already been added to the
            // closed cluster.
            if (predicate(dist, window, first, last)) {
                current = mutableListOf()
                result += current
            }
            // Each step adds only the first item of its pair, so the final item is added here.
            if (i + 1 == lastIndex)
                current.add(last)
        }
    return result
}

private fun <T> List<T>.windowed(radius: Int) =
    mapIndexed { index, _ ->
        subList((index - radius).coerceAtLeast(0), (index + radius + 1).coerceAtMost(size))
    }
