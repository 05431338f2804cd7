/*
 * Lists with no caching: every call fetches from the pool and then applies the optional
 * manipulator.
 */
package de.brilaro.cewe.applib.core.states.photoselection

import std.datasource.DS
import std.datasource.DTO
import std.datasource.DataSourcePool
import std.datasource.abstractions.dao.Id

object DSListRecyclerViewAdapterCacheNone : DSListRecyclerViewAdapterCache
{
    override fun list(pool: DataSourcePool, parent: Id, manipulator: DSListRecyclerViewAdapterCache.Manipulator?): List<DTO>
    {
        var foundDTOs = DS.list(pool, parent).get()

        if (manipulator != null)
        {
            manipulator.manipulate(parent, foundDTOs)?.also {
                foundDTOs = it
            }
        }
        return foundDTOs
    }

    override fun clear(vararg dataSourceId: String)
    {
        // nothing to do
    }
}
