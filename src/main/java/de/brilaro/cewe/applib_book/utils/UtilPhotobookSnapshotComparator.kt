/*
 * Orders items by snapshot timestamp, oldest first; each compared item must be a Snapshot or the
 * cast throws.
 */
package de.brilaro.cewe.applib_book.utils

import std.datasource.abstractions.dao.Snapshot

internal class UtilPhotobookSnapshotComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues(
            (o1 as Snapshot).timestamp, (o2 as Snapshot).timestamp)
    }
}
