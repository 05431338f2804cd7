package de.obberix.calvin.data

import de.obberix.calvin.internal.freeze
import de.obberix.calvin.internal.generateId

/**
 * Represents the id of a [Scene].
 */
data class SceneId(val value: String) : Comparable<SceneId> {
    init {
        // Whitespace-only values are rejected as well as empty ones.
        if (value.isBlank()) {
            throw IllegalArgumentException("Requires a non blank String as identifier")
        }
        freeze(this)
    }

    companion object {
        /**
         * Create a new [SceneId] from a list of media file ids
         */
        fun from(mediaIds: List<MediaId>): SceneId {
            // Generate an id from a list of media ids
            return SceneId(mediaIds.generateId())
        }
    }

    /**
     * Ordering is by char value of the raw string, so "Z" sorts before "a".
     */
    override fun compareTo(other: SceneId): Int = value.compareTo(other.value)
}
