/*
 * Wraps a non-blank string as a media identifier, checked and frozen on construction.
 */
package de.obberix.calvin.data

import de.obberix.calvin.internal.freeze

/** Identifier of a media item. */
@Poko
class MediaId internal constructor(val value: String) : Comparable<MediaId> {
    init {
        require(value.isNotBlank()) { "Requires a non blank String as identifier" }
        freeze()
    }

    /**
     * Orders by String.compareTo, which compares UTF-16 code units, so "B" sorts before "a".
     */
    override fun compareTo(other: MediaId) = this.value.compareTo(other.value)
}
