/*
 * Sets up the photo selection list for this source with a manipulator given two different
 * orderings, ascending name first and ascending date second. It hands that manipulator, together
 * with the pool, parent id and cache, to the adapter config.
 */
package de.brilaro.cewe.applib.core.states.photoselection.synology

import de.brilaro.cewe.applib.core.states.photoselection.DSListRecyclerViewAdapter
import de.brilaro.cewe.applib.core.states.photoselection.DSListRecyclerViewAdapterCache
import de.brilaro.cewe.applib.core.states.photoselection.DTOPhotoSelctionComparator
import de.brilaro.cewe.applib.core.states.photoselection.DTOPhotoSelectionManipulator
import de.brilaro.cewe.applib.core.states.photoselection.ds.FragmentDSPhotoSelection
import std.datasource.DataSourcePool
import std.datasource.abstractions.dao.Id

class FragmentDSPhotoSelectionSynology : FragmentDSPhotoSelection() {
    override fun getAdaptertConfig(pool: DataSourcePool, parent: Id, cache: DSListRecyclerViewAdapterCache): DSListRecyclerViewAdapter.Config {
        // Argument order matters here: swapping the two values would exchange which ordering uses
        // name and which uses date.
        val manipulator = DTOPhotoSelectionManipulator(DTOPhotoSelctionComparator.Sorting.NameAsc, DTOPhotoSelctionComparator.Sorting.DateAsc)
        return DSListRecyclerViewAdapter.Config(pool, parent, cache, manipulator)
    }
}
