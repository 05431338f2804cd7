/*
 * Builds the adapter configuration for a data-source photo selection fragment: the pool, parent id
 * and cache supplied by the base fragment are passed on unchanged, plus a manipulator created from
 * a name-ascending and a date-ascending sorting.
 */
package de.brilaro.cewe.applib.core.states.photoselection.adobecc

import de.brilaro.cewe.applib.core.states.photoselection.DSListRecyclerViewAdapter
import de.brilaro.cewe.applib.core.states.photoselection.DSListRecyclerViewAdapterCache
import de.brilaro.cewe.applib.core.states.photoselection.DTOPhotoSelctionComparator
import de.brilaro.cewe.applib.core.states.photoselection.DTOPhotoSelectionManipulator
import de.brilaro.cewe.applib.core.states.photoselection.ds.FragmentDSPhotoSelection
import std.datasource.DataSourcePool
import std.datasource.abstractions.dao.Id

class FragmentDSPhotoSelectionAdobeCC : FragmentDSPhotoSelection() {

    /**
     * Only the manipulator differs between subclasses; the other three arguments come straight
     * from the caller.
     */
    override fun getAdaptertConfig(pool: DataSourcePool, parent: Id, cache: DSListRecyclerViewAdapterCache): DSListRecyclerViewAdapter.Config {
        val modifier = DTOPhotoSelectionManipulator(DTOPhotoSelctionComparator.Sorting.NameAsc, DTOPhotoSelctionComparator.Sorting.DateAsc)
        return DSListRecyclerViewAdapter.Config(pool, parent, cache, modifier)
    }

}
