/*
 * Supplies the list adapter configuration for device storage photos. Its manipulator first sorts
 * the entries through DTOPhotoSelectionManipulator with NameAsc and DateDesc. It then completes
 * regular entries that lack a rotated pixel dimension through MediaCollector.updateDTO, and leaves
 * the order untouched.
 */
package de.brilaro.cewe.applib.core.states.photoselection.sdcard

import de.brilaro.cewe.applib.core.maic.service.MediaCollector
import de.brilaro.cewe.applib.core.states.photoselection.DSListRecyclerViewAdapter
import de.brilaro.cewe.applib.core.states.photoselection.DSListRecyclerViewAdapterCache
import de.brilaro.cewe.applib.core.states.photoselection.DTOPhotoSelctionComparator
import de.brilaro.cewe.applib.core.states.photoselection.DTOPhotoSelectionManipulator
import de.brilaro.cewe.applib.core.states.photoselection.ds.FragmentDSPhotoSelection
import std.datasource.DTO
import std.datasource.DataSourcePool
import std.datasource.abstractions.dao.DTEntryType
import std.datasource.abstractions.dao.DTPixelRotatedDimension
import std.datasource.abstractions.dao.Id

class FragmentDSPhotoSelectionSDCard : FragmentDSPhotoSelection() {
    override fun getAdaptertConfig(
        pool: DataSourcePool,
        parent: Id,
        cache: DSListRecyclerViewAdapterCache
    ):
            DSListRecyclerViewAdapter.Config {
        val sorting = DTOPhotoSelectionManipulator(
            DTOPhotoSelctionComparator.Sorting.NameAsc,
            DTOPhotoSelctionComparator.Sorting.DateDesc
        )
        // A device file not yet scanned by the media collector has no pixel size: it is read as
        // for the photos shared into the app, so its cell takes the photo's aspect ratio.
        val manipulator = object : DSListRecyclerViewAdapterCache.Manipulator {
            override fun manipulate(parent: Id, dtos: List<DTO>): List<DTO> = sorting.manipulate(parent, dtos).map {
                // An entry with no type, a non-regular type, or a dimension already set passes
                // through unchanged. If updateDTO throws or returns null, the original entry is
                // kept, so one unreadable file cannot fail the whole list.
                if (it[DTEntryType::class.java].getOrNull() != DTEntryType.EntryType.Regular || it[DTPixelRotatedDimension::class.java].isOk) it
                else runCatching { MediaCollector.updateDTO(it) }.getOrNull() ?: it
            }
        }
        return DSListRecyclerViewAdapter.Config(pool, parent, cache, manipulator)
    }

}
