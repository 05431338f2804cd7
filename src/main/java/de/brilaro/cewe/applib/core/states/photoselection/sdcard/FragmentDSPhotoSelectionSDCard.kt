package de.brilaro.cewe.applib.core.states.photoselection.sdcard

import de.brilaro.cewe.applib.core.states.photoselection.DSListRecyclerViewAdapter
import de.brilaro.cewe.applib.core.states.photoselection.DSListRecyclerViewAdapterCache
import de.brilaro.cewe.applib.core.states.photoselection.DTOPhotoSelctionComparator
import de.brilaro.cewe.applib.core.states.photoselection.DTOPhotoSelectionManipulator
import de.brilaro.cewe.applib.core.states.photoselection.ds.FragmentDSPhotoSelection
import std.datasource.DataSourcePool
import std.datasource.abstractions.dao.Id

class FragmentDSPhotoSelectionSDCard : FragmentDSPhotoSelection() {
    override fun getAdaptertConfig(
        pool: DataSourcePool,
        parent: Id,
        cache: DSListRecyclerViewAdapterCache
    ):
            DSListRecyclerViewAdapter.Config {
        // Orders by name ascending, then date descending, the same order the Google Photos
        // fragment gives its auto-backup parent.
        val manipulator = DTOPhotoSelectionManipulator(
            DTOPhotoSelctionComparator.Sorting.NameAsc,
            DTOPhotoSelctionComparator.Sorting.DateDesc
        )
        return DSListRecyclerViewAdapter.Config(pool, parent, cache, manipulator)
    }

}
