/*
 * Supplies the list adapter configuration for a photo selection screen backed by a data source
 * pool. The returned config bundles the pool, the parent id, the cache and a manipulator for that
 * parent's entries. The manipulator drops entries rejected by DTOPhotoSelectionFilter and sorts
 * the rest with a comparator built from NameAsc and a date order. The date direction depends on
 * whether the parent is the auto-backup folder.
 */
package de.brilaro.cewe.applib.core.states.photoselection.googlephotos

import de.brilaro.cewe.applib.core.states.photoselection.DSListRecyclerViewAdapter
import de.brilaro.cewe.applib.core.states.photoselection.DSListRecyclerViewAdapterCache
import de.brilaro.cewe.applib.core.states.photoselection.DSListRecyclerViewAdapterConstants
import de.brilaro.cewe.applib.core.states.photoselection.DTOPhotoSelctionComparator
import de.brilaro.cewe.applib.core.states.photoselection.DTOPhotoSelectionFilter
import de.brilaro.cewe.applib.core.states.photoselection.ds.FragmentDSPhotoSelection
import std.datasource.DTO
import std.datasource.DataSourcePool
import std.datasource.abstractions.dao.Id

class FragmentDSPhotoSelectionGooglePhotos : FragmentDSPhotoSelection() {
    override fun getAdaptertConfig(
        pool: DataSourcePool,
        parent: Id,
        cache: DSListRecyclerViewAdapterCache
    ):
            DSListRecyclerViewAdapter.Config {
        val manipulator = object : DSListRecyclerViewAdapterCache.Manipulator {
            override fun manipulate(
                parent: Id,
                dtos: MutableList<DTO>
            ):
                    MutableList<DTO> {
                // Filtering and then toMutableList yield a new list, so the sort below never
                // reorders the caller's dtos.
                return dtos.filter { DTOPhotoSelectionFilter.allowed(it) }
                    .toMutableList()
                    .apply {
                        // Only the auto-backup parent uses descending dates. Every other parent,
                        // including any unknown one, falls to ascending dates.
                        if (parent == DSListRecyclerViewAdapterConstants.googlePhotosAutoBackup()) {
                            sortWith(
                                DTOPhotoSelctionComparator(
                                    DTOPhotoSelctionComparator.Sorting.NameAsc,
                                    DTOPhotoSelctionComparator.Sorting.DateDesc
                                )
                            )
                        } else {
                            sortWith(
                                DTOPhotoSelctionComparator(
                                    DTOPhotoSelctionComparator.Sorting.NameAsc,
                                    DTOPhotoSelctionComparator.Sorting.DateAsc
                                )
                            )
                        }
                    }
            }
        }
        return DSListRecyclerViewAdapter.Config(pool, parent, cache, manipulator)
    }
}
