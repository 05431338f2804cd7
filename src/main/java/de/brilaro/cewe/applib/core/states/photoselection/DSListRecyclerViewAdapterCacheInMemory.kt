/*
 * Caches listing results in memory, keyed first by data source id and then by parent Id. On a
 * miss, list fetches from the pool and stores the raw listing. For some data sources it then swaps
 * entries for instances held in the pool's DTO cache, and finally applies an optional manipulator.
 * Neither the swap nor the manipulator result is stored, so both are applied again on every call.
 * A login status listener drops a source's entries, and clear drops entries for the given sources
 * or for all of them.
 */
package de.brilaro.cewe.applib.core.states.photoselection

import de.brilaro.android.sourcemanager.SM
import de.brilaro.core.concurrent.Interrupt
import java.util.concurrent.ConcurrentHashMap
import org.slf4j.LoggerFactory
import std.datasource.DS
import std.datasource.DTO
import std.datasource.DataSource
import std.datasource.DataSourcePool
import std.datasource.abstractions.dao.DTId
import std.datasource.abstractions.dao.Id
import std.datasource.implementations.DataSourceCache

object DSListRecyclerViewAdapterCacheInMemory : DSListRecyclerViewAdapterCache
{
    // The outer key is the data source id, and the inner map goes from a parent Id to its listed
    // DTOs.
    private val cache =
        ConcurrentHashMap<String, ConcurrentHashMap<Id, List<DTO>>>()

    // unused but clears the cache on login status changes
    private val listener = SM.get().registerOnLoginStatusChangedListener { source, _ ->
        val id = source.dataSource?.id
        if (id != null)
        {
            clear(id)
        }
    }

    // If two threads create a map at the same time, putIfAbsent returns the one stored first and
    // both threads use it, so no entries are lost.
    fun getOrCreateCache(dataSourceId: String): ConcurrentHashMap<Id, List<DTO>>
    {
        var dataSourceMap = cache[dataSourceId]
        if (dataSourceMap == null)
        {
            dataSourceMap = ConcurrentHashMap()
            cache.putIfAbsent(dataSourceId, dataSourceMap)?.also {
                dataSourceMap = it
            }
        }
        return dataSourceMap!!
    }

    @Throws(InterruptedException::class)
    override fun list(pool: DataSourcePool, parent: Id, manipulator: DSListRecyclerViewAdapterCache.Manipulator?): List<DTO>
    {
        val dataSourceId = parent.dataSourceId
        val cache = getOrCreateCache(dataSourceId)

        // A hit skips the fetch entirely, so a listing stays stale until clear removes its data
        // source.
        var foundDTOs = cache[parent]
        if (foundDTOs == null)
        {
            foundDTOs = DS.list(pool, parent).get()
            // Checked after the fetch and before the result enters the cache.
            Interrupt.check()

            cache.putIfAbsent(parent, foundDTOs)?.also {
                foundDTOs = it
            }
        }


        (pool.cache.asNullable() as DataSource?)?.also {
            // This step runs only when the pool has a DTO cache and the parent's data source id is
            // in cacheIds, for example "mediastore".
            if (DSListRecyclerViewAdapterConstants.useDTOCache(parent))
            {
                // Each DTO is replaced by the cached instance with the same DTId. A DTO that is
                // not cached yet is put into the cache and kept as listed.
                foundDTOs = foundDTOs?.map { originDto ->
                    val cachedDTO = DataSourceCache.getDTO(it, originDto.get(DTId::class.java).get()).orNull
                    if (cachedDTO != null)
                    {
                        cachedDTO
                    }
                    else
                    {
                        DataSourceCache.putDTO(it, originDto, false)
                        originDto
                    }
                }
            }
        }

        if (manipulator != null)
        {
            manipulator.manipulate(parent, foundDTOs!!)?.also {
                foundDTOs = it
            }
        }
        return foundDTOs!!
    }

    override fun clear(vararg dataSourceId: String)
    {
        LoggerFactory.getLogger(DSListRecyclerViewAdapterCacheInMemory::class.java).debug("Clearing cache.")
        // With no arguments, clear() empties everything, while clear("a", "b") removes only those
        // two data sources.
        if (dataSourceId.isNullOrEmpty())
        {
            cache.clear()

        }
        else
        {
            dataSourceId.forEach {
                cache.remove(it)
            }
        }
    }
}
