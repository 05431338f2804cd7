/*
 * Sets up the photo selection list for this source with a manipulator that sorts by ascending
 * name, and builds the adapter config from the given pool, parent id and cache.
 */
package de.brilaro.cewe.applib.core.states.photoselection.smb

import de.brilaro.cewe.applib.core.states.photoselection.DSListRecyclerViewAdapter
import de.brilaro.cewe.applib.core.states.photoselection.DSListRecyclerViewAdapterCache
import de.brilaro.cewe.applib.core.states.photoselection.DTOPhotoSelctionComparator
import de.brilaro.cewe.applib.core.states.photoselection.DTOPhotoSelectionManipulator
import de.brilaro.cewe.applib.core.states.photoselection.ds.FragmentDSPhotoSelection
import std.datasource.DataSourcePool
import std.datasource.abstractions.dao.Id

class FragmentDSPhotoSelectionSMB : FragmentDSPhotoSelection() {
    override fun getAdaptertConfig(pool: DataSourcePool, parent: Id, cache: DSListRecyclerViewAdapterCache): DSListRecyclerViewAdapter.Config {
        val sorting = DTOPhotoSelctionComparator.Sorting.NameAsc

        // The same NameAsc value fills both sorting arguments, so both orderings the manipulator
        // takes use ascending names.
        val manipulator = DTOPhotoSelectionManipulator(sorting, sorting)
        return DSListRecyclerViewAdapter.Config(pool, parent, cache, manipulator)
    }
}
