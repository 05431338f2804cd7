/*
 * Pairs one media item with its rank while keeping its moment, scene and series grouping private,
 * and passes itself to freeze when constructed.
 */
package de.obberix.calvin.selection

import de.obberix.calvin.data.MediaItem
import de.obberix.calvin.data.MomentId
import de.obberix.calvin.data.SceneId
import de.obberix.calvin.data.SeriesId
import de.obberix.calvin.internal.freeze

data class AnalysedValue(
    val value: MediaItem,
    val rank: Int,
    private val momentId: MomentId,
    private val sceneId: SceneId,
    private val seriesId: SeriesId?,
    private val representsSeries: Boolean,
) {
    init {
        freeze(this)
    }
}
