package de.obberix.calvin

import de.obberix.calvin.clustering.EventClusterer
import de.obberix.calvin.clustering.MomentClusterer
import de.obberix.calvin.clustering.util.HomeLocation
import de.obberix.calvin.data.Coordinate
import de.obberix.calvin.data.Event
import de.obberix.calvin.data.EventId
import de.obberix.calvin.data.Moment
import de.obberix.calvin.data.distanceTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ClusteringTest {
    private val start = 1_700_000_000_000L

    @Test
    fun eventsSplitAtDaysApartTripsAndMomentsAtTimeGaps() {
        // Hamburg: a morning and an afternoon walk; Rome five days later.
        val hamburg = (0 until 4).map { photo("h$it", start + it * 3 * MINUTE, HAMBURG) } +
            (0 until 3).map { photo("a$it", start + 5 * HOUR + it * 3 * MINUTE, HAMBURG) }
        val rome = (0 until 5).map { photo("r$it", start + 5 * DAY + it * 4 * MINUTE, ROME) }

        val events = EventClusterer().cluster((rome + hamburg).shuffled())

        assertEquals(2, events.size)
        assertEquals(hamburg.map { it.id }.toSet(), events[0].mediaItems.map { it.id }.toSet())
        assertEquals(listOf(4, 3), events[0].moments.map { it.mediaItems.size })
        assertEquals(listOf(5), events[1].moments.map { it.mediaItems.size })
    }

    @Test
    fun momentsSplitWhereThePhotographerMovedFar() {
        val away = Coordinate(HAMBURG.lat + 0.2, HAMBURG.lon)
        val items = (0 until 3).map { photo("p$it", start + it * 3 * MINUTE, HAMBURG) } +
            (3 until 6).map { photo("p$it", start + it * 3 * MINUTE, away) }

        val moments = MomentClusterer().cluster(items)

        assertEquals(listOf(listOf("p0", "p1", "p2"), listOf("p3", "p4", "p5")), moments.map { m -> m.mediaItems.map { it.id.value } })
    }

    @Test
    fun homeIsTheMostVisitedPlaceOfTheLastYear() {
        val now = System.currentTimeMillis()
        val home = Coordinate(53.1435, 8.2146)
        val items = (1..5).flatMap { day ->
            (0 until 3).map { photo("d$day-$it", now - day * 7 * DAY + it * MINUTE, home) }
        } + (0 until 4).map { photo("trip$it", now - 3 * DAY + it * MINUTE, ROME) }

        val estimate = HomeLocation.estimate(items)

        assertTrue(estimate!!.distanceTo(home) < 0.2)
        // Fewer than four visits to one place give no estimate.
        assertNull(HomeLocation.estimate(items.filter { it.id.value.startsWith("trip") }))
    }

    @Test
    fun aGapIsWeighedAgainstTheMeanOfItsWholeWindow() {
        // Gaps of 90 min and 1 min: the mean is (ln 90 + ln 1) / 2, and 90 min stays below the
        // threshold ln 12 + mean.
        val moments = listOf(0L, 90 * MINUTE, 91 * MINUTE).mapIndexed { i, t -> Moment.from(listOf(photo("m$i", start + t))) }

        assertEquals(1, EventClusterer().clusteringWeighted(moments).size)
    }

    @Test
    fun aReopenedEventKeepsTheClustersAddedToIt() {
        // p0 and p3 near Hamburg, p2 20 km east of it, p1 in Rome. p2 joins p0's event after
        // Rome; p3 is too far from p2 but close to p0 and joins that event as well.
        fun event(id: String, t: Long, at: Coordinate) = Event(EventId(id), listOf(Moment.from(listOf(photo(id, start + t, at)))))
        val events = listOf(
            event("p0", 0, HAMBURG),
            event("p1", 2 * HOUR, ROME),
            event("p2", 6 * HOUR, Coordinate(HAMBURG.lat, HAMBURG.lon + 0.3)),
            event("p3", 30 * HOUR, Coordinate(HAMBURG.lat, HAMBURG.lon - 0.2)),
        )

        val merged = EventClusterer().mergeClusterWithSameLocation(events, null)

        assertEquals(listOf(listOf("p0", "p2", "p3"), listOf("p1")), merged.map { e -> e.mediaItems.map { it.id.value } })
    }
}
