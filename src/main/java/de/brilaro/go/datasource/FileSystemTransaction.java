/*
 * Answers abstraction requests for a file system data source with the transaction itself when it
 * implements the requested interface; any other request gets an invalidAbstraction error.
 */
package de.brilaro.go.datasource;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.ds.DSRemote;

/**
 * A transaction of a {@link FileSystemDataSource}; it serves the abstractions it implements.
 */
public class FileSystemTransaction implements DataSourceTransaction, DSRemote {
    private final FileSystemDataSource dataSource;

    public FileSystemTransaction(FileSystemDataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public <T> Result<T, DSErr> getAbstraction(Class<T> abstraction) {
        // This matches DataSourceTransaction, DSRemote and their supertypes, so the unchecked cast
        // below is backed by this test.
        if (abstraction.isInstance(this)) {
            return Result.ok((T) this);
        }
        DSErr err = DSErr.invalidAbstraction(abstraction);
        // The source's id tells the caller which source refused the abstraction.
        err.setDataSourceId(dataSource.getId());
        return Result.err(err);
    }
}
