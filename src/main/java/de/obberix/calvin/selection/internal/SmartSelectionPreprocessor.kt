/*
 * Labels every media item with three groupings computed over the whole list: moment ids from
 * MomentClusterer, scene ids from SceneDetector, which also weighs the moment, and series ids from
 * SeriesDetector. Each grouping becomes a map from media id, joined back onto the items in their
 * input order.
 */
package de.obberix.calvin.selection.internal

import de.obberix.calvin.clustering.MomentClusterer
import de.obberix.calvin.data.MediaItem
import de.obberix.calvin.selection.internal.data.ClusteredMediaItem
import de.obberix.calvin.vision.similarity.SceneDetector
import de.obberix.calvin.vision.similarity.SeriesDetector

/**
 * Assigns each media item its moment, its scene (similar neighbouring photos within a moment) and
 * its series (near duplicates). The best scored item of a series represents it; items outside a
 * series represent themselves.
 */
internal object SmartSelectionPreprocessor {

    fun process(mediaItems: List<MediaItem>): List<ClusteredMediaItem> {
        // If one id ends up in two moments, toMap keeps the later pair.
        val momentIds = MomentClusterer().cluster(mediaItems)
            .flatMap { moment -> moment.mediaItems.map { it.id to moment.id } }
            .toMap()
        val sceneIds = SceneDetector<MediaItem>(
            idProvider = { it.id },
            timestampProvider = { it.metadata.timestamp },
            momentIdProvider = { momentIds[it.id] },
            featurePrintProvider = { it.visionAttributes?.featurePrint },
        ).process(mediaItems)
            .flatMap { scene -> scene.values.map { it.id to scene.id } }
            .toMap()
        val series = SeriesDetector<MediaItem>(
            idProvider = { it.id },
            timestampProvider = { it.metadata.timestamp },
            featurePrintProvider = { it.visionAttributes?.featurePrint },
        ).process(mediaItems)
        val seriesIds = series.flatMap { s -> s.values.map { it.id to s.id } }.toMap()
        // Each series must hold at least one item or the !! throws; maxByOrNull keeps the first of
        // equal scores, e.g. scores 0.4, 0.7, 0.7 make the second item the representative.
        val representatives = series.map { s -> s.values.maxByOrNull { it.score() }!!.id }.toSet()

        return mediaItems.map {
            // getValue throws NoSuchElementException when an item got no moment or scene, so both
            // groupings must cover every item.
            ClusteredMediaItem(
                value = it,
                momentId = momentIds.getValue(it.id),
                sceneId = sceneIds.getValue(it.id),
                seriesId = seriesIds[it.id],
                representsSeries = seriesIds[it.id] == null || it.id in representatives,
            )
        }
    }
}
