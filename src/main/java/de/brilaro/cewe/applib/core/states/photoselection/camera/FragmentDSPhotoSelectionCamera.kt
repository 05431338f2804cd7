/*
 * Configures the camera photo list so its adapter orders the parent's entries by date, newest
 * first, via DTOPhotoSelectionManipulator.
 */
package de.brilaro.cewe.applib.core.states.photoselection.camera

import de.brilaro.cewe.applib.core.states.photoselection.DSListRecyclerViewAdapter
import de.brilaro.cewe.applib.core.states.photoselection.DSListRecyclerViewAdapterCache
import de.brilaro.cewe.applib.core.states.photoselection.DTOPhotoSelctionComparator
import de.brilaro.cewe.applib.core.states.photoselection.DTOPhotoSelectionManipulator
import de.brilaro.cewe.applib.core.states.photoselection.ds.FragmentDSPhotoSelection

import std.datasource.DataSourcePool
import std.datasource.abstractions.dao.Id

class FragmentDSPhotoSelectionCamera : FragmentDSPhotoSelection() {
    /**
     * Pool, parent and cache pass through unchanged; only the manipulator's sorting is decided
     * here.
     */
    override fun getAdaptertConfig(pool: DataSourcePool, parent: Id, cache: DSListRecyclerViewAdapterCache): DSListRecyclerViewAdapter.Config {
        return DSListRecyclerViewAdapter.Config(pool,parent,cache,DTOPhotoSelectionManipulator(sorting = DTOPhotoSelctionComparator.Sorting.DateDesc))
    }
}
