/*
 * Presents a virtual FileSystem under the DataSource interface for one data source id. The
 * constructor declares, once, which queries, isolation levels, abstractions and projections are
 * supported, and getCapabilities returns that fixed declaration. Work runs through execute, which
 * hands each callback a new FileSystemTransaction bound to this source and does not read the
 * requested isolation level. The static helpers turn Vfs exceptions into DSErr values tagged with
 * a data source id and turn path strings into Path values. An Android Context can be attached
 * later through setContext.
 */
package de.brilaro.go.datasource;

import android.content.Context;

import de.brilaro.cewe.vfs.FileSystem;
import de.brilaro.cewe.vfs.Vfs;

import std.Function;
import std.Optional;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTLocalFile;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdCreate;
import std.datasource.abstractions.ds.DSIdDelete;
import std.datasource.abstractions.ds.DSIdMkDir;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSIdWrite;
import std.datasource.abstractions.ds.DSImageThumbnails;
import std.datasource.abstractions.ds.DSPathDelete;
import std.datasource.abstractions.ds.DSPathId;
import std.datasource.abstractions.ds.DSPathMkDir;
import std.datasource.abstractions.ds.DSPathMove;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSPathTransactionRoot;
import std.datasource.abstractions.ds.DSPathWrite;
import std.datasource.abstractions.ds.DSPathWriteFSync;
import std.datasource.abstractions.ds.DSRemote;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.cts.queries.QueryByFilterPath;
import std.datasource.cts.queries.QueryByFilterPathChildren;

/**
 * This is the wrapper to meet the interface of a {@link std.datasource.DataSource}
 * to use the {@link de.brilaro.cewe.vfs.FileSystem} essentially.
 *
 */
public class FileSystemDataSource implements std.datasource.DataSource, DSRemote {
    /**
     * Built once in the constructor and never replaced.
     */
    private final Capabilities capabilities;
    private final FileSystem fileSystem;
    private final String id;
    /**
     * Package-private and null until setContext is called.
     */
    Context context;

    public FileSystemDataSource(FileSystem fileSystem, String id) {
        super();
        this.fileSystem = fileSystem;
        this.id = id;

        // Capabilities are collected in a builder and fixed by create at the end of the
        // constructor.
        Capabilities.CapabilitiesBuilder decl = Capabilities.CapabilitiesBuilder.declare();
        // All four lookups, by id or by path and for the entry itself or for its children, are
        // declared guaranteed.
        decl.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterId.class)));
        decl.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterIdChildren.class)));
        decl.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterPath.class)));
        decl.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterPathChildren.class)));

        // Access without isolation is always available, while Serializable is only optional and
        // tied to the transaction-root condition in its note.
        decl.addIsolation(Capabilities.Cap.guaranteed(DataSource.IsolationLevel.None));
        decl.addIsolation(Capabilities.Cap.optional(DataSource.IsolationLevel.Serializable,
                "only if you have configured a transaction root and your transaction is within that root"));

        // Path-based and id-based read, write, mkdir and delete, along with move, fsync,
        // transaction root, remote access and thumbnails, are all declared guaranteed.
        decl.addAbstraction(Capabilities.Cap.guaranteed(DSPathRead.class));
        decl.addAbstraction(Capabilities.Cap.guaranteed(DSPathMkDir.class));
        decl.addAbstraction(Capabilities.Cap.guaranteed(DSPathDelete.class));
        decl.addAbstraction(Capabilities.Cap.guaranteed(DSPathMove.class));
        decl.addAbstraction(Capabilities.Cap.guaranteed(DSPathId.class));
        decl.addAbstraction(Capabilities.Cap.guaranteed(DSPathWrite.class));
        decl.addAbstraction(Capabilities.Cap.guaranteed(DSPathWriteFSync.class));
        decl.addAbstraction(Capabilities.Cap.guaranteed(DSPathTransactionRoot.class));
        decl.addAbstraction(Capabilities.Cap.guaranteed(DSIdCreate.class));
        decl.addAbstraction(Capabilities.Cap.guaranteed(DSIdRead.class));
        decl.addAbstraction(Capabilities.Cap.guaranteed(DSIdWrite.class));
        decl.addAbstraction(Capabilities.Cap.guaranteed(DSIdDelete.class));
        decl.addAbstraction(Capabilities.Cap.guaranteed(DSIdMkDir.class));
        decl.addAbstraction(Capabilities.Cap.guaranteed(DSRemote.class));
        decl.addAbstraction(Capabilities.Cap.guaranteed(DSImageThumbnails.class));

        // Each DTO field listed here is declared as a guaranteed projection.
        decl.addProjection(Capabilities.Cap.guaranteed(DTId.class));
        decl.addProjection(Capabilities.Cap.guaranteed(DTParentId.class));
        decl.addProjection(Capabilities.Cap.guaranteed(DTPath.class));
        decl.addProjection(Capabilities.Cap.guaranteed(DTParentPath.class));
        decl.addProjection(Capabilities.Cap.guaranteed(DTLastMod.class));
        decl.addProjection(Capabilities.Cap.guaranteed(DTEntryType.class));
        decl.addProjection(Capabilities.Cap.guaranteed(DTRevision.class));
        decl.addProjection(Capabilities.Cap.guaranteed(DTDisplayName.class));
        decl.addProjection(Capabilities.Cap.guaranteed(DTLocalFile.class));
        decl.addProjection(Capabilities.Cap.guaranteed(DTBlobSize.class));
        this.capabilities= decl.create();
    }

    public void setContext(Context context) {
        // Replaces any earlier context.
        this.context = context;
    }

    /**
     * Returns the id of this data source.
     */
    @Override
    public String getId() {
        return id;
    }



    @Override
    public <T> Result<T, DSErr> execute(DataSource.IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> cb) {
        //we don't care about isolation here
        return cb.apply(new FileSystemTransaction(this));
    }

    /**
     * The internal file system.
     */
    public FileSystem getFileSystem() {
        return fileSystem;
    }

    @Override
    public Capabilities getCapabilities() {
        return capabilities;
    }


    /**
     * This is a little helper method to create dsErrs in the backend world implementations.
     */
    public static DSErr auto(Exception e, String dataSourceId) {

        // The Vfs error code is narrowed to int before it is compared.
        int nativeCode = (int) Vfs.getErrCode(e);
        DSErr err = null;
        // Native code 253 is reported as AuthenticationDenied, and every other code falls through
        // to DSErr.auto.
        if (nativeCode == 253) {
            err = new DSErr(DSErr.DSErrType.AuthenticationDenied, e);
        }

        if (err == null) {
            err = DSErr.auto(e);
        }

        // The given id is filled in only when the error has none, so an id already set on the
        // error is kept.
        if (err.getDataSourceId().isEmpty()) {
            err.setDataSourceId(dataSourceId);
        }

        return err;
    }

    /**
     * Parses the given path; an empty value or "/" denotes the root.
     */
    static Path parse(String s) {
        // Empty text and a lone slash both map to the root before Path.parse sees them.
        if (s.isEmpty() || s.equals("/")) {
            return Path.getRoot();
        }

        Optional<Path> parse = Path.parse(s);
        if (!parse.isPresent()) {
            // An unparseable string throws an unchecked RuntimeException instead of yielding a
            // DSErr, so callers get no Result here.
            throw new RuntimeException("unsupported path format: " + s);
        }
        return parse.get();
    }
}
