package de.brilaro.cewe.applib.core.states.photoselection;

import java.util.List;

import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

/**
 * Lists the entries of a folder for the photo selection, possibly from a cache.
 */
public interface DSListRecyclerViewAdapterCache {

    /**
     * Filters or orders the entries of a folder after they were listed.
     */
    interface Manipulator {
        /**
         * @return the entries to show, or null to keep the given ones
         */
        List<DTO> manipulate(Id parent, List<DTO> dtos);
    }

    /**
     * The entries of the folder, passed through the manipulator when one is given.
     */
    List<DTO> list(DataSourcePool pool, Id parent, Manipulator manipulator) throws InterruptedException;

    /**
     * Forgets what was listed from the given data sources.
     */
    void clear(String... dataSourceId);
}
