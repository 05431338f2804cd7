package de.obberix.calvin.data

import de.obberix.calvin.internal.freeze
import de.obberix.calvin.internal.generateId

/** A generated, immutable identifier for an [Event]. */
@Poko
class EventId internal constructor(val value: String) : Comparable<EventId> {
    /**
     * Blank identifiers are rejected at construction.
     */
    init {
        require(value.isNotBlank()) { "Requires a non blank String as identifier" }
        freeze()
    }

    /**
     * Plain lexicographic ordering of the String value.
     */
    override fun compareTo(other: EventId): Int {
        return value.compareTo(other.value)
    }

    companion object {
        /** Computes an identifier for an event based on the provided media IDs. */
        fun from(mediaIds: List<MediaId>) = EventId(mediaIds.generateId())
    }
}
