/*
 * Exposes a zip archive, opened through Zip64, as a data source. The constructor opens the
 * archive, declares a fixed set of supported queries, isolation levels, abstractions and
 * projections, and builds one transaction object bound to this source. execute checks the
 * requested isolation level, then runs the caller's unit of work against that shared transaction,
 * and getZip64 hands out the archive as a Result.
 */
package de.brilaro.zip64;

import java.io.File;

import net.lingala.zip4j.exception.ZipException;

import std.Function;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSIdWrite;
import std.datasource.abstractions.ds.DSPathDelete;
import std.datasource.abstractions.ds.DSPathMkDir;
import std.datasource.abstractions.ds.DSPathMove;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSPathWrite;
import std.datasource.abstractions.ds.DSPathWriteDeflate;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.cts.queries.QueryByFilterPath;
import std.datasource.cts.queries.QueryByFilterPathChildren;

public class DataSourceZip64 implements DataSource {
  /**
   * Returned by getId as this source's identifier.
   */
  public static final String      ID     = "DataSourceZip64";


  /**
   * Assigned only in the constructor here; getZip64 still checks it for null and reports a
   * ProtocolError instead of handing out null.
   */
  private        Zip64                       zip;
  private final  Capabilities                capabilities;
  /**
   * One instance per data source, passed to every execute call, so all units of work share it.
   */
  private final  DataSourceZip64Transaction  transaction;




  public DataSourceZip64(File file) throws ZipException {

    // The archive is opened first; if Zip64 throws ZipException, the constructor fails before any
    // capabilities or the transaction exist.
    zip = new Zip64(file);

    // Every entry is declared guaranteed; the resulting Capabilities tell callers which queries,
    // isolation levels, abstractions and projections this source supports.
    Capabilities.CapabilitiesBuilder b = Capabilities.CapabilitiesBuilder.declare();

    b.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterId.class)));
    b.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterIdChildren.class)));
    b.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterPath.class)));
    b.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterPathChildren.class)));

    // Only Default and Best are declared, although execute also accepts None.
    b.addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.Default));
    b.addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.Best));

    b.addAbstraction(Capabilities.Cap.guaranteed(DSIdRead.class));
    b.addAbstraction(Capabilities.Cap.guaranteed(DSPathRead.class));
    b.addAbstraction(Capabilities.Cap.guaranteed(DSIdWrite.class));
    b.addAbstraction(Capabilities.Cap.guaranteed(DSPathWrite.class));
    b.addAbstraction(Capabilities.Cap.guaranteed(DSPathWriteDeflate.class));
    b.addAbstraction(Capabilities.Cap.guaranteed(DSPathDelete.class));
    b.addAbstraction(Capabilities.Cap.guaranteed(DSPathMove.class));
    b.addAbstraction(Capabilities.Cap.guaranteed(DSPathMkDir.class));

    b.addProjection(Capabilities.Cap.guaranteed(DTId.class));
    b.addProjection(Capabilities.Cap.guaranteed(DTParentId.class));
    b.addProjection(Capabilities.Cap.guaranteed(DTParentPath.class));
    b.addProjection(Capabilities.Cap.guaranteed(DTPath.class));
    b.addProjection(Capabilities.Cap.guaranteed(DTLastMod.class));
    b.addProjection(Capabilities.Cap.guaranteed(DTEntryType.class));
    b.addProjection(Capabilities.Cap.guaranteed(DTRevision.class));
    capabilities = b.create();

    // Created last, once capabilities are built, and given a reference to this source.
    transaction = new DataSourceZip64Transaction(this);

  }



  @Override
  public String getId() {
    return ID;
  }



  @Override
  public <T> Result<T, DSErr> execute (
      IsolationLevel isolationLevel,
      Function<Result<T, DSErr>, DataSourceTransaction> unit) {

    // Any level other than None, Default or Best returns an invalidIsolationLevel error without
    // running the unit.
    if (    isolationLevel != IsolationLevel.None
            && isolationLevel != IsolationLevel.Default 
            && isolationLevel != IsolationLevel.Best) {
      return Result.err(DSErr.invalidIsolationLevel(isolationLevel));
    }

    // The unit's own Result is returned unchanged; nothing here wraps, commits or rolls it back.
    return unit.apply(transaction);
  }



  public Capabilities getCapabilities() {
    return capabilities;
  }



  /**
   * A missing archive becomes an error value rather than a null for callers in this package or
   * subclasses.
   */
  protected Result<Zip64, DSErr> getZip64() {
    if (zip != null) return Result.ok(zip);
    return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, "Zip64 is null"));
  }
}
