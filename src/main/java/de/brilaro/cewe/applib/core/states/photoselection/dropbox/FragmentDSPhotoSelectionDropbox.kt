/*
 * A photo selection fragment whose only change from FragmentDSPhotoSelection is the adapter
 * configuration. Entries are listed from the given pool under the parent Id, reuse the supplied
 * cache and are ordered by name ascending.
 */
package de.brilaro.cewe.applib.core.states.photoselection.dropbox

import de.brilaro.cewe.applib.core.states.photoselection.DSListRecyclerViewAdapter
import de.brilaro.cewe.applib.core.states.photoselection.DSListRecyclerViewAdapterCache
import de.brilaro.cewe.applib.core.states.photoselection.DTOPhotoSelctionComparator
import de.brilaro.cewe.applib.core.states.photoselection.DTOPhotoSelectionManipulator
import de.brilaro.cewe.applib.core.states.photoselection.ds.FragmentDSPhotoSelection
import std.datasource.DataSourcePool
import std.datasource.abstractions.dao.Id

class FragmentDSPhotoSelectionDropbox : FragmentDSPhotoSelection() {

    override fun getAdaptertConfig(
        pool: DataSourcePool,
        parent: Id,
        cache: DSListRecyclerViewAdapterCache
    ): DSListRecyclerViewAdapter.Config {
        // NameAsc is passed for both sorting arguments of the manipulator, so this listing has no
        // second ordering of its own.
        return DSListRecyclerViewAdapter.Config(
            pool,
            parent,
            cache,
            DTOPhotoSelectionManipulator(
                DTOPhotoSelctionComparator.Sorting.NameAsc,
                DTOPhotoSelctionComparator.Sorting.NameAsc
            )
        )
    }
}
