/*
 * Checks that SmartPhotoDistributor spreads photos grouped into moments over a book's double
 * pages. Every item must appear once and in input order, no double page may hold more than two
 * pages' worth, and the book's first page stays free. The second test checks that a few photos are
 * spread out to the end of the book rather than packed at its start.
 */
package de.obberix.calvin

import de.obberix.calvin.data.Moment
import de.obberix.calvin.layout.distribution.SmartPhotoDistributor
import de.obberix.calvin.layout.distribution.data.DistributionItem
import de.obberix.calvin.layout.distribution.data.PageConstraints
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DistributionTest {
    @Test
    fun photosFillTheBooksDoublePagesInOrder() {
        val start = 1_700_000_000_000L
        // Four moments of five photos, a day apart.
        val items = (0 until 4).flatMap { m ->
            val photos = (0 until 5).map { photo("m$m-$it", start + m * DAY + it * MINUTE, HAMBURG) }
            // All photos of one moment share its id, which each DistributionItem carries.
            val moment = Moment.from(photos)
            photos.map { DistributionItem(it, moment.id) }
        }

        val doublePages = SmartPhotoDistributor().distribute(items, PageConstraints(countOfPages = 10, maxMediaItemsPerPage = 4))

        // 10 pages plus the single first and last page make 6 double pages.
        assertEquals(6, doublePages.size)
        val placed = doublePages.flatMap { it.leftPage.mediaItems + it.rightPage.mediaItems }
        // Flattening the left, then the right page of every double page must give back exactly the
        // input list, so order is kept and nothing is dropped or repeated.
        assertEquals(items, placed)
        // 8 is two pages of maxMediaItemsPerPage = 4.
        assertTrue(doublePages.all { (it.leftPage.mediaItems + it.rightPage.mediaItems).size <= 8 })
        assertTrue(doublePages.first().leftPage.mediaItems.isEmpty())
    }

    @Test
    fun fewerPhotosThanPagesSpanTheWholeBook() {
        val photos = (0 until 6).map { photo("p$it", 1_700_000_000_000L + it * MINUTE, HAMBURG) }
        val moment = Moment.from(photos)
        val items = photos.map { DistributionItem(it, moment.id) }

        val doublePages = SmartPhotoDistributor().distribute(items, PageConstraints(countOfPages = 10, maxMediaItemsPerPage = 4))

        // every double page of the 10 pages, the last photo on the book's last page
        assertEquals(6, doublePages.size)
        assertEquals(items, doublePages.flatMap { it.leftPage.mediaItems + it.rightPage.mediaItems })
        assertEquals(listOf(items.last()), doublePages.last().leftPage.mediaItems)
    }
}
