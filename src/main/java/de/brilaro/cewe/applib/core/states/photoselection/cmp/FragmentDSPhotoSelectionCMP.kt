package de.brilaro.cewe.applib.core.states.photoselection.cmp

import de.brilaro.cewe.applib.core.states.photoselection.DSListRecyclerViewAdapter
import de.brilaro.cewe.applib.core.states.photoselection.DSListRecyclerViewAdapterCache
import de.brilaro.cewe.applib.core.states.photoselection.DTOPhotoSelctionComparator
import de.brilaro.cewe.applib.core.states.photoselection.DTOPhotoSelectionFilter
import de.brilaro.cewe.applib.core.states.photoselection.ds.FragmentDSPhotoSelection
import de.brilaro.ds.cmp.DataSourceCeweMyPhotos

import std.datasource.DTO
import std.datasource.DataSourcePool
import std.datasource.abstractions.dao.Id

/**
 * Supplies the list adapter for CMP data sources with a manipulator that first drops DTOs rejected
 * by DTOPhotoSelectionFilter.allowed. It then sorts the rest with a two-key
 * DTOPhotoSelctionComparator chosen from the parent id's path prefix.
 */
class FragmentDSPhotoSelectionCMP : FragmentDSPhotoSelection() {

    override fun getAdaptertConfig(
        pool: DataSourcePool,
        parent: Id,
        cache: DSListRecyclerViewAdapterCache
    ): DSListRecyclerViewAdapter.Config {
        return DSListRecyclerViewAdapter.Config(
            pool,
            parent,
            cache,
            object : DSListRecyclerViewAdapterCache.Manipulator {
                override fun manipulate(parent: Id, dtos: MutableList<DTO>): MutableList<DTO> {
                    // filter builds a new list, so the dtos passed in are left unmodified.
                    val result = dtos.filter {
                        DTOPhotoSelectionFilter.allowed(it)
                    }.toMutableList()
                    // The event prefix is tested first, so a path matching both prefixes gets
                    // event sorting. Example: under the event path the keys are DateDesc then
                    // DateAsc; under the collections path they are NameAsc then DateAsc.
                    if (parent.toPath().startsWith(DataSourceCeweMyPhotos.EVENT_ID.toPath())) {
                        result.sortWith(
                            DTOPhotoSelctionComparator(
                                DTOPhotoSelctionComparator.Sorting.DateDesc,
                                DTOPhotoSelctionComparator.Sorting.DateAsc,
                            )
                        )
                    } else if (parent.toPath().startsWith(DataSourceCeweMyPhotos.COLLECTIONS_ID.toPath())) {
                        result.sortWith(
                            DTOPhotoSelctionComparator(
                                DTOPhotoSelctionComparator.Sorting.NameAsc,
                                DTOPhotoSelctionComparator.Sorting.DateAsc,
                            )
                        )
                    } else {
                        // Any other parent uses DateDesc for both keys.
                        result.sortWith(
                            DTOPhotoSelctionComparator(
                                DTOPhotoSelctionComparator.Sorting.DateDesc, DTOPhotoSelctionComparator.Sorting.DateDesc
                            )
                        )
                    }
                    return result
                }
            }
        )
    }

}
