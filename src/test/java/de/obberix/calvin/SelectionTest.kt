package de.obberix.calvin

import de.obberix.calvin.data.MediaItem
import de.obberix.calvin.data.MobileNetFeaturePrint
import de.obberix.calvin.data.VisionAttributes
import de.obberix.calvin.selection.SmartSelection
import de.obberix.calvin.selection.ranking.CoverRanking
import de.obberix.calvin.vision.similarity.SeriesDetector
import kotlin.math.cos
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class SelectionTest {
    private val start = 1_700_000_000_000L

    /** A print pointing along axis [axis]: equal axes are near duplicates, others are unrelated. */
    private fun MediaItem.withPrint(axis: Int) = copy(
        visionAttributes = VisionAttributes(featurePrint = MobileNetFeaturePrint(List(1280) { if (it == axis) 1f else 0f })),
    )

    @Test
    fun recommendedCountIsOneItemPerScene() {
        // 40 photos of one moment: 30 scenes, the first ten of them shot twice.
        val axes = (0 until 10).flatMap { listOf(it, it) } + (10 until 30)
        val items = axes.mapIndexed { i, axis -> photo("p$i", start + i * MINUTE, HAMBURG).withPrint(axis) }

        val result = SmartSelection().analyse(items)

        assertEquals(30, result.recommendedCount)
        assertEquals((0 until 40).toList(), result.values.map { it.rank }.sorted())
        // Ten scenes in 20 items: the count is raised to the smaller of 26 and the item count.
        assertEquals(20, SmartSelection().analyse(items.take(20)).recommendedCount)
    }

    @Test
    fun coverRankingPrefersSharpLandscapes() {
        val portrait = photo("portrait", start, width = 3000, height = 4000)
        val landscape = photo("landscape", start + MINUTE)
        val panorama = photo("panorama", start + 2 * MINUTE, width = 8000, height = 2000)
        val lowRes = photo("lowres", start + 3 * MINUTE, width = 1200, height = 900)

        val ranked = CoverRanking().rank(listOf(lowRes, portrait, panorama, landscape), 4)

        assertEquals(listOf("landscape", "panorama", "portrait", "lowres"), ranked.map { it.value.id.value })
        assertEquals(listOf(0, 1, 2, 3), ranked.map { it.rank })
        assertThrows(IllegalArgumentException::class.java) { CoverRanking().rank(listOf(portrait), 2) }
    }

    @Test
    fun nearDuplicateChainsFormOneSeries() {
        // Prints 25 degrees apart are near duplicates, 50 apart are not: p0, p2, p3 and p1 form one
        // chain, two photos per timestamp.
        val items = listOf(0.0, 75.0, 25.0, 50.0).mapIndexed { i, degrees ->
            val angle = Math.toRadians(degrees)
            val print = List(1280) { if (it == 0) cos(angle).toFloat() else if (it == 1) sin(angle).toFloat() else 0f }
            photo("p$i", start + i / 2 * MINUTE).copy(visionAttributes = VisionAttributes(featurePrint = MobileNetFeaturePrint(print)))
        }

        val series = SeriesDetector<MediaItem>({ it.id }, { it.metadata.timestamp }, { it.visionAttributes?.featurePrint }).process(items)

        assertEquals(listOf(listOf("p0", "p1", "p2", "p3")), series.map { s -> s.values.map { it.id.value }.sorted() })
    }
}
