/*
 * Wraps a non-blank string as a frozen, comparable series identifier whose equality, hash and
 * ordering all come from that string alone.
 */
package de.obberix.calvin.data

import de.obberix.calvin.internal.freeze
import de.obberix.calvin.internal.generateId

public class SeriesId(
    private val value: String
) : Comparable<SeriesId> {
    public companion object {
        /**
         * Sorting inside generateId means the same media ids in any order give an equal SeriesId,
         * while a duplicated id changes it.
         */
        public fun from(mediaIds: List<MediaId>): SeriesId {
            return mediaIds.generateId().let(::SeriesId)
        }
    }

    init {
        require(value.isNotBlank()) { "Requires a non blank String as identifier" }
        freeze()
    }

    override fun compareTo(other: SeriesId): Int {
        return value.compareTo(other.value)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SeriesId) return false

        return value == other.value
    }

    override fun hashCode(): Int {
        return value.hashCode()
    }

    override fun toString(): String {
        return "SeriesId(value=$value)"
    }
}
