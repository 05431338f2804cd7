/*
 * Sets up the photo selection list for this source. It gives the adapter a manipulator that sorts
 * files by ascending date and leaves the manipulator's other sorting argument at its default.
 */
package de.brilaro.cewe.applib.core.states.photoselection.sharing

import de.brilaro.cewe.applib.core.states.photoselection.DSListRecyclerViewAdapter
import de.brilaro.cewe.applib.core.states.photoselection.DSListRecyclerViewAdapterCache
import de.brilaro.cewe.applib.core.states.photoselection.DTOPhotoSelctionComparator
import de.brilaro.cewe.applib.core.states.photoselection.DTOPhotoSelectionManipulator
import de.brilaro.cewe.applib.core.states.photoselection.ds.FragmentDSPhotoSelection
import std.datasource.DataSourcePool
import std.datasource.abstractions.dao.Id

class FragmentDSPhotoSelectionSharing : FragmentDSPhotoSelection() {
    override fun getAdaptertConfig(pool: DataSourcePool, parent: Id, cache: DSListRecyclerViewAdapterCache): DSListRecyclerViewAdapter.Config {
        // first sorting keeps its default, only the second one is set
        val manipulator = DTOPhotoSelectionManipulator(fileSorting = DTOPhotoSelctionComparator.Sorting.DateAsc)
        // The pool, parent id and cache pass through unchanged, so only the manipulator shapes the
        // resulting list.
        return DSListRecyclerViewAdapter.Config(pool, parent, cache, manipulator)
    }
}
