package de.obberix.calvin.data

import de.obberix.calvin.internal.freeze
import de.obberix.calvin.internal.generateId

/**
 * Represents the identification of an [Moment].
 */
data class MomentId(val value: String) : Comparable<MomentId> {
    init {
        // Whitespace-only values are rejected too, not just empty ones.
        if (value.isBlank()) {
            throw IllegalArgumentException("Requires a non blank String as identifier")
        }
        freeze(this)
    }

    companion object {
        /**
         * Create a new [MomentId] from a list of media file ids
         */
        fun from(mediaIds: List<MediaId>): MomentId {
            // Generate an id from a list of media ids
            return MomentId(mediaIds.generateId())
        }
    }

    /**
     * Plain String ordering by char value, so "B" sorts before "a".
     */
    override fun compareTo(other: MomentId): Int = value.compareTo(other.value)
}
