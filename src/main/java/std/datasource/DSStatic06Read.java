package std.datasource;

import io.Streams;

import java.io.IOException;
import java.io.InputStream;

import std.ExceptionalFunction;
import std.Lang;
import std.Result;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSRemote;
import std.datasource.implementations.DataSourceCache;

/**
 * Read operations. The consumer receives the blob's InputStream and produces the Result.
 */
class DSStatic06Read extends DSStatic05Mkdirs {

  /**
   * Dispatches on the handle type and unwraps delegates. Unknown handles yield the
   * unsupportedInstance error.
   */
  public static <T> Result<T, DSErr> read (DSHandle dsHandle, Id id, ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> consumer) {
    return Lang.match(dsHandle,
      Lang.unmatched (it -> unsupportedInstance(dsHandle)),
      Lang.is        (DataSourceTransaction.class,         dsAtomic      -> read(dsAtomic, id, consumer)),
      Lang.is        (DelegateDataSourceTransaction.class, dsAtomicDeleg -> read(dsAtomicDeleg.getDataSourceTransaction(), id, consumer)),
      Lang.is        (DataSource.class,                    dsLocal         -> read(dsLocal, id, consumer)),
      Lang.is        (DelegateDataSource.class,            dsLocalDeleg    -> read(dsLocalDeleg.getDataSource(), id, consumer)),
      Lang.is        (DataSourcePool.class,                dsPool          -> read(dsPool, id, consumer)),
      Lang.is        (DelegateDataSourcePool.class,        dsPoolDeleg     -> read(dsPoolDeleg.getDataSourcePool(), id, consumer))
    );
  }

  /**
   * Path reads have no pool branch, so pool handles get the unsupportedInstance error.
   */
  public static <T> Result<T, DSErr> read (DSHandle ds, Path path, ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> consumer) {
    return Lang.match(ds,
      Lang.unmatched (it -> unsupportedInstance(ds)),
      Lang.is        (DataSourceTransaction.class,         dsAtomic      -> read(dsAtomic, path, consumer)),
      Lang.is        (DelegateDataSourceTransaction.class, dsAtomicDeleg -> read(dsAtomicDeleg.getDataSourceTransaction(), path, consumer)),
      Lang.is        (DataSource.class,                    dsLocal         -> read(dsLocal, path, consumer)),
      Lang.is        (DelegateDataSource.class,            dsLocalDeleg    -> read(dsLocalDeleg.getDataSource(), path, consumer))
    );
  }

  /**
   * Runs in its own transaction at Default isolation. Errors are tagged with the id and the data
   * source id.
   */
  public static <T> Result<T, DSErr> read (DataSource dsLocal, Id id, ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> consumer) {
    var result = DS.executeTransaction (dsLocal, DataSource.IsolationLevel.Default, (dsAtomic) -> {
      return dsAtomic.getAbstraction(DSIdRead.class).flatMap(it -> it.read(id, consumer));
    });
    result.onErr($->{
      $.setId(id);
      $.setDataSourceId(dsLocal.getId());
    });
    return result;
  }

  /**
   * Reads a blob through the pool's cache when one is configured. A cache hit, or a cache error other
   * than {@code ResourceNotFound}, is returned directly. On a miss, the blob of a remote data source
   * ({@link DSRemote}) is first copied into the {@link DataSourceCache} and then read from there.
   * Otherwise the blob is read from the data source the id belongs to.
   */
  public static <T> Result<T, DSErr> read (DataSourcePool dsPool, Id id, ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> consumer) {
    var dsCache = dsPool.getCache();
    if (dsCache.isPresent()) {
      var resultOrigin = DataSourceCache.readBlob(dsCache.get(), id, consumer);
      // Only ResourceNotFound counts as a cache miss. Any other cache error is returned with no
      // fallback.
      if (
        resultOrigin.isOk() ||
        (resultOrigin.hasErr() && resultOrigin.getErr().getType() != DSErr.DSErrType.ResourceNotFound)
      ) {
        resultOrigin.onErr($->$.setId(id));
        return resultOrigin; 
      }
      var dsRemote = dsPool.getDataSource(id);
      if (dsRemote.isPresent() == false) return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "the data source is unkown: '"+id.getDataSourceId()+"'"));
      // An ok result means the data source offers DSRemote. Only then is the blob copied into the
      // cache.
      var remoteTest = DS.executeTransaction(dsRemote.get(), DataSource.IsolationLevel.Default, (dsAtomic) -> dsAtomic.getAbstraction(DSRemote.class));
      if (remoteTest.isOk()) {
        // The cache's output stream is filled by reading the blob from the remote source.
        var cacheResult = DataSourceCache.writeBlob(dsCache.get(), id, (outputStream) -> {
          return read(dsRemote.get(), id, (inputStream) -> {
            return Result.ok(Streams.transfer(inputStream, outputStream));
          });
        });
        // After the copy, the consumer reads the cached copy, not the remote one.
        if (cacheResult.isOk()) {
          var resultCache = DataSourceCache.readBlob(dsCache.get(), id, consumer);
          resultCache.onErr($->$.setId(id));
          return resultCache;
        }
        // A failed cache write is only logged. The read then falls back to the data source.
        cacheResult.logErr();
      }
    }
    var dsLocal = dsPool.getDataSource(id);
    if (dsLocal.isPresent()) {
      var result = read(dsLocal.get(), id, consumer);
      result.onErr($->$.setId(id));
      return result;
    }
    return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "the data source is unkown: '"+id.getDataSourceId()+"'"));
  }

  /**
   * Uses the caller's transaction and tags errors with the id only.
   */
  public static <T> Result<T, DSErr> read (DataSourceTransaction dsAtomic, Id id, ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> consumer) {
    var result = dsAtomic.<DSIdRead>getAbstraction(DSIdRead.class).flatMap(it -> it.read(id, consumer));
    result.onErr($->$.setId(id));
    return result;
  }

  public static <T> Result<T, DSErr> read (DataSource dsLocal, Path path, ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> consumer) {
    var result = DS.executeTransaction (dsLocal, DataSource.IsolationLevel.Default, (dsAtomic) -> {
      return dsAtomic.<DSPathRead>getAbstraction(DSPathRead.class).flatMap(it -> it.read(path, consumer));
    });
    result.onErr($->{
      $.setPath(path);
      $.setDataSourceId(dsLocal.getId());
    });
    return result;
  }

  /**
   * Uses the caller's transaction and tags errors with the path only.
   */
  public static <T> Result<T, DSErr> read (DataSourceTransaction dsAtomic, Path path, ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> consumer) {
    var result = dsAtomic.<DSPathRead>getAbstraction(DSPathRead.class).flatMap(it -> it.read(path, consumer));
    result.onErr($->$.setPath(path));
    return result;
  }

}
