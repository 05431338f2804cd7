package de.brilaro.cewe.applib.core.maic.views.detail

import de.brilaro.cewe.applib.core.maic.service.model.MaicMedia

/**
 * The order the detail view shows an event's photos in: by the time they were taken, photos of
 * the same time by id so the order stays the same.
 */
class MaicEventDetailViewDisplayComparator : Comparator<MaicMedia> {
    override fun compare(a: MaicMedia, b: MaicMedia): Int {
        val byTime = a.timestamp.compareTo(b.timestamp)
        return if (byTime != 0) byTime else a.id.toString().compareTo(b.id.toString())
    }
}
