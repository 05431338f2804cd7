/*
 * Pairs a media item with the moment, scene and optional series it was grouped into, and with
 * whether it represents its series.
 */
package de.obberix.calvin.selection.internal.data

import de.obberix.calvin.data.MediaItem
import de.obberix.calvin.data.MomentId
import de.obberix.calvin.data.SceneId
import de.obberix.calvin.data.SeriesId

data class ClusteredMediaItem(
    val value: MediaItem,
    val momentId: MomentId,
    val sceneId: SceneId,
    val seriesId: SeriesId?,
    val representsSeries: Boolean,
)
