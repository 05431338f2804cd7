package de.obberix.calvin.layout.distribution.data

import de.obberix.calvin.data.MediaItem
import de.obberix.calvin.data.MomentId
import de.obberix.calvin.internal.freeze

/**
 * Represents a photo with its corresponding [momentId].
 */
public data class DistributionItem(
    val mediaItem: MediaItem,
    val momentId: MomentId
) {

    /**
     * Runs for every instance, including those made by data-class copy.
     */
    init {
        freeze(this)
    }
}
