/*
 * A static facade over data source handles: most operations come in overloads for a transaction, a
 * data source, a pool and the handle interfaces. The handle overloads pick a concrete overload
 * with Lang.match and unwrap the delegate classes. The data source overloads run the transaction
 * overload inside DS.executeTransaction at the Default isolation level, except readUTF8, which
 * uses None. The transaction overloads fetch a capability with getAbstraction (DSIdRead,
 * DSPathWrite and so on) and call it, so a missing capability comes back as its error. Errors are
 * tagged on the way out with the id, path and data source id. Pool reads and gets try the pool's
 * cache before the owning data source.
 */
package std.datasource;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import io.IOErr;
import io.Streams;
import std.ExceptionalFunction;
import std.Function;
import std.HashCalculator;
import std.Lang;
import std.None;
import std.Optional;
import std.Result;
import std.concurrent.Progress;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTLocalFile;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdDelete;
import std.datasource.abstractions.ds.DSIdMirroredLocalFileSystem;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSIdWrite;
import std.datasource.abstractions.ds.DSPathDelete;
import std.datasource.abstractions.ds.DSPathMkDir;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSPathWrite;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.abstractions.ds.DSRemote;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterPath;
import std.datasource.implementations.DataSourceCache;

/**
 * The facade of all data source operations: list, read, write, copy, delete, get, query ... on
 * transactions, data sources and pools.
 */
public final class DS extends DSStatic04List {
	private DS () {
	}

	/*
	 * Query operations: the consumer receives the iterator over the matching entries.
	 */
	public static <T> Result<T, DSErr> query (DataSourceTransaction dsAtomic, DSQuery.Query query, Function<Result<T, DSErr>, Iterator<DTO>> consumer) {
		// The consumer is given the query's iterator inside this transaction, so it must finish
		// with the entries before returning.
		return dsAtomic.getAbstraction(DSQuery.class).flatMap(it -> it.withEntries(query, consumer));
	}

	public static <T> Result<T, DSErr> query (DataSource dsLocal, DSQuery.Query query, Function<Result<T, DSErr>, Iterator<DTO>> consumer) {
		// Opens a Default-isolation transaction only for this query; the consumer's result becomes
		// the transaction's result.
		return DS.executeTransaction(dsLocal, DataSource.IsolationLevel.Default, dsAtomic -> query(dsAtomic, query, consumer));
	}

	/**
	 * All matching entries as a list.
	 */
	public static Result<List<DTO>, DSErr> query (DataSource dsLocal, DSQuery.Query query) {
		// Same as DS.list with the same arguments; this overload only offers the list form under
		// the query name.
		return DS.list(dsLocal, query);
	}

	/*
	 * Operations that derive a value from an entry: its parent and the hash of its blob.
	 */
	/**
	 * The parent as the entry names it (DTParentId), else the id without its last segment.
	 */
	public static Result<Id, DSErr> getParent (DataSourcePool dsPool, Id id) {
		// Any error from looking up the entry, including not found, is returned as is before any
		// parent is derived.
		Result<DTO, DSErr> dto = DS.get(dsPool, id);
		if (dto.hasErr()) return Result.castErr(dto);
		Result<Id, DSErr> parent = dto.get().get(DTParentId.class);
		// The entry's own DTParentId wins over the id structure; the structural parent is used
		// only when the entry has no readable DTParentId.
		if (parent.isOk()) return parent;
		if (id.getStructuralParent().isPresent()) return Result.ok(id.getStructuralParent().get());
		// Reached when the entry has no DTParentId and the id has no structural parent.
		DSErr err = new DSErr(DSErr.DSErrType.ResourceNotFound, "no parent");
		err.setId(id);
		return Result.err(err);
	}

	/**
	 * Hashes the blob's bytes; the hash is hex text.
	 */
	public static Result<String, DSErr> getHash (DataSource dsLocal, Id id, HashCalculator.HashAlgorithm algorithm) {
		// The whole blob is consumed inside the read callback, so the stream is open only while
		// hashing.
		return DS.read(dsLocal, id, (InputStream in) -> {
			HashCalculator calculator = HashCalculator.create(algorithm);
			byte[] buffer = new byte[64 * 1024];
			int n;
			// Reads until read returns -1; a read of 0 bytes just adds nothing and loops again.
			while ((n = in.read(buffer)) >= 0) {
				calculator.update(buffer, 0, n);
			}
			return Result.ok(calculator.getHash());
		});
	}

	/*
	 * Delete operations. Errors name the id or path they are about.
	 */
	public static Result<None, DSErr> delete (DSHandleLocal ds, Path path) {
		// Only local handles are accepted; any other handle type, pool handles included, gets the
		// unsupportedInstance error.
		return Lang.match(ds,
			Lang.unmatched (it -> unsupportedInstance(ds)),
			Lang.is        (DataSourceTransaction.class,         dsAtomic      -> delete(dsAtomic, path)),
			Lang.is        (DelegateDataSourceTransaction.class, dsAtomicDeleg -> delete(dsAtomicDeleg.getDataSourceTransaction(), path)),
			Lang.is        (DataSource.class,                    dsLocal       -> delete(dsLocal, path)),
			Lang.is        (DelegateDataSource.class,            dsLocalDeleg  -> delete(dsLocalDeleg.getDataSource(), path))
		);
	}

	public static Result<None, DSErr> delete (DataSource dsLocal, Path path) {
		// The transaction overload already tags the path, so an error from here carries both the
		// path and this data source's id.
		var result = DS.executeTransaction(dsLocal, DataSource.IsolationLevel.Default, dsAtomic -> delete(dsAtomic, path));
		result.onErr($ -> $.setDataSourceId(dsLocal.getId()));
		return result;
	}

	public static Result<None, DSErr> delete (DataSourceTransaction dsAtomic, Path path) {
		// Fails with the getAbstraction error when the transaction has no DSPathDelete capability.
		var result = dsAtomic.getAbstraction(DSPathDelete.class).flatMap(it -> it.delete(path));
		result.onErr($ -> $.setPath(path));
		return result;
	}

	public static Result<None, DSErr> delete (DataSource dsLocal, Id id) {
		// Errors carry the id from the inner overload and this data source's id from the outer
		// one.
		var result = DS.executeTransaction(dsLocal, DataSource.IsolationLevel.Default, dsAtomic -> delete(dsAtomic, id));
		result.onErr($ -> $.setDataSourceId(dsLocal.getId()));
		return result;
	}

	public static Result<None, DSErr> delete (DataSourceTransaction dsAtomic, Id id) {
		var result = dsAtomic.getAbstraction(DSIdDelete.class).flatMap(it -> it.delete(id));
		result.onErr($ -> $.setId(id));
		return result;
	}

	/*
	 * Creates a directory together with its missing parents.
	 */
	public static Result<None, DSErr> mkdirs (DataSource dsLocal, Path path) {
		// Errors carry the path from the inner overload plus this data source's id.
		var result = DS.executeTransaction(dsLocal, DataSource.IsolationLevel.Default, dsAtomic -> mkdirs(dsAtomic, path));
		result.onErr($ -> $.setDataSourceId(dsLocal.getId()));
		return result;
	}

	public static Result<None, DSErr> mkdirs (DataSourceTransaction dsAtomic, Path path) {
		// Creating the parents is left to DSPathMkDir.createDirectory; this method only forwards
		// the path and tags its errors.
		var result = dsAtomic.getAbstraction(DSPathMkDir.class).flatMap(it -> it.createDirectory(path));
		result.onErr($ -> $.setPath(path));
		return result;
	}

  public static <T> Result<T, DSErr> read (DSHandle dsHandle, Id id, ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> consumer) {
    // Unlike the path overload below, this one also accepts pools and their delegates, which go
    // through the cache-aware pool read.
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
   * Path reads are local only; pool handles fall to unsupportedInstance.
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

  public static <T> Result<T, DSErr> read (DataSource dsLocal, Id id, ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> consumer) {
    // The consumer runs inside the transaction, so the stream is valid only within the consumer.
    var result = DS.executeTransaction (dsLocal, DataSource.IsolationLevel.Default, (dsAtomic) -> {
      return dsAtomic.getAbstraction(DSIdRead.class).flatMap(it -> it.read(id, consumer));
    });
    // Both tags are set on any error, whether from the missing DSIdRead capability or from the
    // consumer.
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
    // Without a cache the method skips straight to reading from the owning data source.
    var dsCache = dsPool.getCache();
    if (dsCache.isPresent()) {
      var resultOrigin = DataSourceCache.readBlob(dsCache.get(), id, consumer);
      // Only a ResourceNotFound from the cache counts as a miss; for example a ChannelError from
      // the cache is returned here without trying the data source.
      if (
        resultOrigin.isOk() ||
        (resultOrigin.hasErr() && resultOrigin.getErr().getType() != DSErr.DSErrType.ResourceNotFound)
      ) {
        resultOrigin.onErr($->$.setId(id));
        return resultOrigin; 
      }
      var dsRemote = dsPool.getDataSource(id);
      // An unknown data source ends the read here, even though the fallback below would report the
      // same error.
      if (dsRemote.isPresent() == false) return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "the data source is unkown: '"+id.getDataSourceId()+"'"));
      // Whether the transaction offers DSRemote decides if the blob is copied into the cache; a
      // non-remote source is read directly below.
      var remoteTest = DS.executeTransaction(dsRemote.get(), DataSource.IsolationLevel.Default, (dsAtomic) -> dsAtomic.getAbstraction(DSRemote.class));
      if (remoteTest.isOk()) {
        // The cache write's consumer reads the remote blob and pipes it into the cache's stream,
        // so both streams are open at the same time.
        var cacheResult = DataSourceCache.writeBlob(dsCache.get(), id, (outputStream) -> {
          return read(dsRemote.get(), id, (inputStream) -> {
            return Result.ok(Streams.transfer(inputStream, outputStream));
          });
        });
        // After a successful copy the blob is read from the cache, so the consumer never sees the
        // remote stream directly.
        if (cacheResult.isOk()) {
          var resultCache = DataSourceCache.readBlob(dsCache.get(), id, consumer);
          resultCache.onErr($->$.setId(id));
          return resultCache;
        }
        // A failed copy is only logged; control falls through to reading the data source directly.
        cacheResult.logErr();
      }
    }
    // Reached with no cache, on a cache miss for a non-remote source, or after a failed cache
    // copy.
    var dsLocal = dsPool.getDataSource(id);
    if (dsLocal.isPresent()) {
      var result = read(dsLocal.get(), id, consumer);
      result.onErr($->$.setId(id));
      return result;
    }
    return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "the data source is unkown: '"+id.getDataSourceId()+"'"));
  }

  public static <T> Result<T, DSErr> read (DataSourceTransaction dsAtomic, Id id, ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> consumer) {
    // Only the id is tagged; the data source id is added by callers such as the data source
    // overload.
    var result = dsAtomic.<DSIdRead>getAbstraction(DSIdRead.class).flatMap(it -> it.read(id, consumer));
    result.onErr($->$.setId(id));
    return result;
  }

  public static <T> Result<T, DSErr> read (DataSource dsLocal, Path path, ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> consumer) {
    // As with the id read, the consumer works on the stream while the transaction is open.
    var result = DS.executeTransaction (dsLocal, DataSource.IsolationLevel.Default, (dsAtomic) -> {
      return dsAtomic.<DSPathRead>getAbstraction(DSPathRead.class).flatMap(it -> it.read(path, consumer));
    });
    result.onErr($->{
      $.setPath(path);
      $.setDataSourceId(dsLocal.getId());
    });
    return result;
  }

  public static <T> Result<T, DSErr> read (DataSourceTransaction dsAtomic, Path path, ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> consumer) {
    // Fails with the getAbstraction error when the transaction lacks DSPathRead.
    var result = dsAtomic.<DSPathRead>getAbstraction(DSPathRead.class).flatMap(it -> it.read(path, consumer));
    result.onErr($->$.setPath(path));
    return result;
  }

	/*
	 * Write operations. The consumer fills the blob's OutputStream and produces the Result.
	 */
	public static <T> Result<T, DSErr> write (DSHandleLocal ds, Path path, ExceptionalFunction<Result<T, DSErr>, OutputStream, IOException> consumer) {
		// Only local handles are accepted; others get the unsupportedInstance error.
		return Lang.match(ds,
			Lang.unmatched (it -> unsupportedInstance(ds)),
			Lang.is        (DataSourceTransaction.class,         dsAtomic      -> write(dsAtomic, path, consumer)),
			Lang.is        (DelegateDataSourceTransaction.class, dsAtomicDeleg -> write(dsAtomicDeleg.getDataSourceTransaction(), path, consumer)),
			Lang.is        (DataSource.class,                    dsLocal       -> write(dsLocal, path, consumer)),
			Lang.is        (DelegateDataSource.class,            dsLocalDeleg  -> write(dsLocalDeleg.getDataSource(), path, consumer))
		);
	}

	public static <T> Result<T, DSErr> write (DataSource dsLocal, Path path, ExceptionalFunction<Result<T, DSErr>, OutputStream, IOException> consumer) {
		// Errors carry the path from the inner overload plus this data source's id.
		var result = DS.executeTransaction(dsLocal, DataSource.IsolationLevel.Default, dsAtomic -> write(dsAtomic, path, consumer));
		result.onErr($ -> $.setDataSourceId(dsLocal.getId()));
		return result;
	}

	public static <T> Result<T, DSErr> write (DataSourceTransaction dsAtomic, Path path, ExceptionalFunction<Result<T, DSErr>, OutputStream, IOException> consumer) {
		// The consumer writes into the target stream; its Result is what this method returns on
		// success.
		var result = dsAtomic.<DSPathWrite>getAbstraction(DSPathWrite.class).flatMap(it -> it.write(path, consumer));
		result.onErr($ -> $.setPath(path));
		return result;
	}

	public static <T, E extends IOException> Result<T, DSErr> write (DataSource dsLocal, Id id, ExceptionalFunction<Result<T, DSErr>, OutputStream, E> consumer) {
		// The exception type parameter E lets callers pass consumers that throw a narrower
		// IOException subtype.
		var result = DS.executeTransaction(dsLocal, DataSource.IsolationLevel.Default, dsAtomic -> write(dsAtomic, id, consumer));
		result.onErr($ -> $.setDataSourceId(dsLocal.getId()));
		return result;
	}

	public static <T, E extends IOException> Result<T, DSErr> write (DataSourceTransaction dsAtomic, Id id, ExceptionalFunction<Result<T, DSErr>, OutputStream, E> consumer) {
		// The consumer is handed over as a method reference to its apply method.
		var result = dsAtomic.<DSIdWrite>getAbstraction(DSIdWrite.class).flatMap(it -> it.<T>write(id, consumer::apply));
		result.onErr($ -> $.setId(id));
		return result;
	}

    public static Result<Long, DSErr> copyBlob(DataSourceTransaction srcDst, Path srcPath, DataSourceTransaction trg, Path trgPath) {
        // Both capabilities are fetched before any data moves, so a missing DSPathRead or
        // DSPathWrite fails without opening a stream.
        return srcDst.getAbstraction(DSPathRead.class)
                .flatMap(read -> trg.getAbstraction(DSPathWrite.class)
                        .flatMap(write -> read.read(srcPath, inputStream ->
                                write.write(trgPath, outputStream -> Result.ok(Streams.transfer(inputStream, outputStream))))
                        )
                );
    }

    public static Result<Long, DSErr> copyBlob(DataSource src, Path srcPath, DataSource trg, Path trgPath){
        // The target transaction runs entirely inside the source transaction's callback, so the
        // source transaction stays open until the target one ends.
        return DS.executeTransaction(src, DataSource.IsolationLevel.Default, srcDst -> {
            return DS.executeTransaction(trg, DataSource.IsolationLevel.Default, trgTransaction -> {
                return copyBlob(srcDst, srcPath, trgTransaction, trgPath);
            });
        });
    }

    public static Result<Long, DSErr> copyBlob(DataSourceTransaction srcDst, Id srcId, DataSourceTransaction trg, Path trgPath) {
        // Same pipeline as the path copy, but the source is addressed by id through DSIdRead.
        return srcDst.getAbstraction(DSIdRead.class)
                .flatMap(read -> trg.getAbstraction(DSPathWrite.class)
                        .flatMap(write -> read.read(srcId, inputStream ->
                                write.write(trgPath, outputStream -> Result.ok(Streams.transfer(inputStream, outputStream))))
                        )
                );
    }

    public static Result<Long, DSErr> copyDirectory(DataSource src, Path srcPath, DataSource trg, Path trgPath, Progress<Float> progress) {
        // Nested like copyBlob: the target transaction lives inside the source transaction.
        return DS.executeTransaction(src, DataSource.IsolationLevel.Default, srcDst -> {
            return DS.executeTransaction(trg, DataSource.IsolationLevel.Default, trgTransaction -> {
                return copyDirectory(srcDst, srcPath, trgTransaction, trgPath, progress);
            });
        });
    }

    public static Result<Long, DSErr> copyDirectory(DataSourceTransaction src, Path srcPath, DataSourceTransaction trg, Path trgPath, Progress<Float> progress) {
        // listRecursive fills this list; any listing error aborts before anything is copied.
        ArrayList<DTO> list = new ArrayList();
        Result<?, DSErr> err = DSStatic04List.listRecursive(src, srcPath, list);
        if (err.hasErr()) {
            return Result.castErr(err);
        }
        // Total for the progress fraction; entries without a DTBlobSize count as 0.
        long maxSize = 0;
        for (DTO dto : list) {
            maxSize += dto.get(DTBlobSize.class, (long) 0);
        }

        long currentSize = 0;
        // Entries are handled in list order; the first failure stops the copy and returns its
        // error, leaving earlier copies in place.
        for (DTO dto : list) {
            Result<DTEntryType, DSErr> dst = dto.getAbstraction(DTEntryType.class);
            if (dst.hasErr()) {
                return Result.castErr(dst);
            }
            Result<DTPath, DSErr> dPath = dto.getAbstraction(DTPath.class);
            if (dPath.hasErr()) {
                return Result.castErr(dPath);
            }
            // The entry's path relative to srcPath is merged onto trgPath, so the tree keeps its
            // shape under the target.
            Path path = Path.merge(trgPath, dPath.get().getValue().relativeTo(srcPath));

            // Every entry type other than Regular is treated as a directory to create; nothing is
            // copied for it.
            if (dst.get().getValue() != DTEntryType.EntryType.Regular) {
                Result<?, DSErr> r = trg.getAbstraction(DSPathMkDir.class).flatMap(mkDir -> {
                    return mkDir.createDirectory(path);
                });
                if (r.isOk()) {
                    continue;
                }
                return Result.castErr(r);
            }
            // regular file

            Result<Long, DSErr> res = copyBlob(src, dPath.get().getValue(), trg, path);
            if (res.hasErr()) {
                return res;
            }

            // Progress advances only after regular files, by their declared size. For example,
            // files of 100, 200 and 700 bytes publish 0.1, 0.3 and 1.0. If every size is 0 or
            // absent, no fraction is published.
            currentSize += dto.get(DTBlobSize.class, (long) 0);
            // A null progress skips both publishing and the interrupt check, so the copy then
            // cannot be stopped here.
            if (progress != null) {
                if (maxSize > 0) {
                    progress.publishProgress((float) currentSize / (float) maxSize);
                }
                // Interruption is checked only after a regular file is fully copied; the error
                // wraps an Io channel error of type Interrupt.
                if (progress.isInterrupted()) {
                    return Result.err(new DSErr(DSErr.DSErrType.ChannelError, new DSErr.DSChannelErr(DSErr.DSChannelErrType.Io, new IOErr(IOErr.IOErrType.Interrupt))));
                }
            }
        }
        // The total of declared sizes of copied files, not a count of bytes transferred.
        return Result.ok(currentSize);
    }

    /**
     * Returns a local File for the blob, first from the owning source if it mirrors a local file
     * system, else from the cache, copying the blob there if needed; failures are thrown as
     * IOException.
     */
    public static File provideLocalFile(DataSourcePool sources, Id id) throws IOException {
        final Optional<DataSource> source = sources.getDataSource(id);

        if (source.isPresent()) {
            // Any error here, such as no DSIdMirroredLocalFileSystem capability, is not reported;
            // the cache path is tried instead.
            Result<File, DSErr> localFile = DS.executeTransaction(source.get(), DataSource.IsolationLevel.Default, t -> {
                return t.getAbstraction(DSIdMirroredLocalFileSystem.class)
                        .flatMap(dsIdMirroredLocalFileSystem -> dsIdMirroredLocalFileSystem.getLocalFile(id));
            });
            if (localFile.isOk()) {
                return localFile.get();
            }
        }

        // try the cache
        Optional<DataSource> cacheOpt = sources.getCache();
        if (!cacheOpt.isPresent()) {
            throw new IOException("expected to have a cache");
        }
        // The cache must report DTLocalFile as a guaranteed projection, else the File could not be
        // taken from its entries.
        Result<Capabilities, DSErr> caps = DS.getCapabilities(cacheOpt.get());
        if (caps.hasErr()) {
            throw new IOException("caps missing");
        }
        if (!caps.get().hasProjection(Capabilities.AvailabilityCategory.Guaranteed, DTLocalFile.class)) {
            throw new IOException("the cache needs to guarantee DTLocalFile");
        }

        // do we have something in the cache
        Path cachePath = DataSourceCache.getCachePath(id, DataSourceCache.CacheElement.Blob);
        Result<DTO, DSErr> dto = DS.get(cacheOpt.get(), cachePath);
        // Any error from this get, not only not found, leads to copying the blob into the cache.
        if (dto.isOk()) {
            Result<File, DSErr> result = dto.get().get(DTLocalFile.class);
            result.assertOk();
            return result.get();
        } else {
            // copy it into the cache
            final Optional<DataSource> dstSource = sources.getDataSource(id);
            if (!dstSource.isPresent()) {
                throw new IOException("no data source for id");
            }

            // The cache transaction is opened inside the source transaction, and copyBlob streams
            // the blob by id into the cache path.
            Result<?, DSErr> copyResult = DS.executeTransaction(dstSource.get(), DataSource.IsolationLevel.Default, s -> {
                return cacheOpt.get().execute(DataSource.IsolationLevel.Default, t -> copyBlob(s, id, t, cachePath));
            });
            if (copyResult.hasErr()) {
                // The id is added only when the error names neither an id nor a data source.
                if (!copyResult.getErr().getId().isPresent() && !copyResult.getErr().getDataSourceId().isPresent()) {
                    copyResult.getErr().setId(id);
                }
                throw new IOException(copyResult.getErr().asException());
            }
            // at this point we got something, reread again
            Result<DTO, DSErr> newDTO = DS.get(cacheOpt.get(), cachePath);

            Result<File, DSErr> result = newDTO.get().get(DTLocalFile.class);
            result.assertOk();
            return result.get();
        }
    }

	/*
	 * Lookup helpers that resolve a DTO by Id or Path for each kind of handle.
	 */
    //  T = DTO
    public static Result<DTO, DSErr> get(DSHandle handle, Id id) {
        // Dispatches on the concrete handle type; delegates are unwrapped and dispatched again to
        // the matching overload.
        return (Result<DTO, DSErr>) Lang.match(
                handle,
                Lang.unmatched((h) -> {
                    return DSStatic00PublicDeclarations.unsupportedInstance(handle);
                }),
                Lang.is(DataSourceTransaction.class, (s) -> {
                    return get(s, id);
                }),
                Lang.is(DelegateDataSourceTransaction.class, (s) -> {
                    return get(s.getDataSourceTransaction(), id);
                }),
                Lang.is(DataSource.class, (s) -> {
                    return get(s, id);
                }),
                Lang.is(DelegateDataSource.class, (s) -> {
                    return get(s.getDataSource(), id);
                }),
                Lang.is(DataSourcePool.class, (s) -> {
                    return get(s, id);
                }),
                Lang.is(DelegateDataSourcePool.class, (s) -> {
                    return get(s.getDataSourcePool(), id);
                })
        );
    }

    public static Result<DTO, DSErr> get(DSHandleLocal handle, Path path) {
        // Path lookups accept only local handles; a pool falls to unsupportedInstance.
        return (Result<DTO, DSErr>) Lang.match(
                handle,
                Lang.unmatched((h) -> {
                    return DSStatic00PublicDeclarations.unsupportedInstance(handle);
                }),
                Lang.is(DataSourceTransaction.class, (s) -> {
                    return get(s, path);
                }),
                Lang.is(DelegateDataSourceTransaction.class, (s) -> {
                    return get(s.getDataSourceTransaction(), path);
                }),
                Lang.is(DataSource.class, (s) -> {
                    return get(s, path);
                }),
                Lang.is(DelegateDataSource.class, (s) -> {
                    return get(s.getDataSource(), path);
                })
        );
    }

    public static Result<Boolean, DSErr> exists(DataSourceTransaction source, Path path) {
        // Any found entry maps to true and ResourceNotFound maps to false; every other error is
        // returned unchanged.
        return get(source, path)
                .map((dto) -> {
                    return true;
                })
                .recoverIf((err) -> {
                    return err.getType() == DSErr.DSErrType.ResourceNotFound;
                }, false);
    }

    public static Result<Boolean, DSErr> exists(DataSource source, Path path) {
        // Opens a Default-isolation transaction just for the check.
        return DS.executeTransaction(source, DataSource.IsolationLevel.Default, t -> {
            return exists(t, path);
        });
    }

    public static Result<Boolean, DSErr> exists(DSHandleLocal local, Path path) {
        // Only DataSource and DataSourceTransaction are checked; delegate handles are not
        // unwrapped here and get the unsupportedInstance error.
        if (local instanceof DataSource) {
            return exists((DataSource) local, path);
        } else if (local instanceof DataSourceTransaction) {
            return exists((DataSourceTransaction) local, path);
        } else {
            return DSStatic00PublicDeclarations.unsupportedInstance(local);
        }
    }

    public static Result<DTO, DSErr> get(DataSourcePool pool, Id id) {
        Optional<DataSource> cacheResult = pool.getCache();
        if (cacheResult.isPresent()) {
            // Any cache error, not only a miss, falls through to the data source.
            Result<DTO, DSErr> r = DataSourceCache.getDTO(cacheResult.get(), pool, id);
            if (r.isOk()) {
                return r;
            }
        }

        Optional<DataSource> ds = pool.getDataSource(id);
        if (ds.isPresent()) {
            Result<DTO, DSErr> r = get(ds.get(), id);
            // A fetched entry is stored in the cache; a failed store is only logged and the entry
            // is still returned.
            if (cacheResult.isPresent() && r.isOk()) {
                DataSourceCache.putDTO(cacheResult.get(), r.get()).logErr();
            }
            return r;
        }
        // Reached when the pool has no data source for the id's data source id.
        DSErr e = new DSErr(DSErr.DSErrType.ResourceNotFound, "the data source is unkown: '" + id.getDataSourceId() + "'");
        e.setId(id);
        return Result.err(e);
    }

    public static Result<DTO, DSErr> get(DataSource source, Id id) {
        Result<DTO, DSErr> r = get(source, DSQuery.ProjectionBuilder.all(), id);
        // Errors name both the id and this data source.
        r.onErr(naErr -> {
            naErr.setId(id);
            naErr.setDataSourceId(source.getId());
        });
        return r;
    }

    public static Result<DTO, DSErr> get(DataSourceTransaction source, Id id) {
        return get(source, DSQuery.ProjectionBuilder.all(), id);
    }

    public static Result<DTO, DSErr> get(DataSourceTransaction source, DSQuery.Projection projection, Id id) {
        // The consumer takes only the first match; the NoData rewrap applies to reading the
        // current entry, while an error from move itself is returned unchanged.
        Result<DTO, DSErr> r = query(source, Queries.getMaster(QueryByFilterId.class).create(projection, id), it -> {
            return it.move(1).flatMap(m -> notFoundForNoData(it.getCurrent()));
        });
        r.onErr(err -> {
            err.setId(id);
        });
        return r;
    }

    public static Result<DTO, DSErr> get(DataSource source, DSQuery.Projection projection, Id id) {
        // Runs the projected lookup in its own Default-isolation transaction.
        return DS.executeTransaction(source, DataSource.IsolationLevel.Default, t -> {
            return get(t, projection, id);
        });
    }

    public static Result<DTO, DSErr> get(DataSource source, Path path) {
        // Opens a Default-isolation transaction and looks up all projections.
        return DS.executeTransaction(source, DataSource.IsolationLevel.Default, t -> {
            return get(t, path);
        });
    }

    public static Result<DTO, DSErr> get(DataSourceTransaction source, Path path) {
        // Requests every projection, as the id overloads do.
        return get(source, DSQuery.ProjectionBuilder.all(), path);
    }

    /**
     * Only the first match is used. NoData is rewrapped as ResourceNotFound so that callers see a
     * uniform not-found error.
     */
    public static Result<DTO, DSErr> get(DataSourceTransaction source, DSQuery.Projection projection, Path path) {
        return query(source, Queries.getMaster(QueryByFilterPath.class).create(projection, path), it -> {
            // Here the rewrap covers both the move and the current-entry read, so no match from
            // either step becomes ResourceNotFound.
            return notFoundForNoData(it.move(1).flatMap(m -> it.getCurrent()));
        });
    }

    /**
     * Rewraps a NoData error as ResourceNotFound; any other result is returned unchanged.
     */
    private static Result<DTO, DSErr> notFoundForNoData(Result<DTO, DSErr> result) {
        if (result.isOk()) {
            return result;
        }
        // Only a DSErr whose type is NoData is rewrapped, keeping the original error as its cause;
        // other errors are returned as they are.
        return Lang.match(result.getErr(),
                Lang.unmatched(e -> Result.err(result.getErr())),
                Lang.is(DSErr.class, DSErr.DSErrType.NoData, (e) -> {
                    return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, result.getErr()));
                })
        );
    }

	/*
	 * Reads a whole blob into memory.
	 */
	public static Result<byte[], DSErr> readBytes (DataSource dsLocal, Path path) {
		// The whole blob is buffered in memory, so its size is limited by the heap.
		return DS.read(dsLocal, path, in -> {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Streams.transfer(in, out);
			return Result.ok(out.toByteArray());
		});
	}

    public static Result<String, DSErr> readUTF8(DataSourceTransaction source, Path path) {
        // Strips the final newline like readText by path.
        return readText(source, path, "UTF-8");
    }

    public static Result<String, DSErr> readUTF8(DataSource source, Path path) {
        // Unlike most data source overloads here, the read runs at IsolationLevel.None.
        return DS.executeTransaction(source, DataSource.IsolationLevel.None, t -> {
            return readText(t, path, "UTF-8");
        });
    }

    public static Result<None, DSErr> writeUTF8(DataSourceTransaction source, Path path, String text) {
        // A null text deletes the path instead of writing, as writeText does.
        return writeText(source, path, "UTF-8", text);
    }

    public static Result<None, DSErr> writeUTF8(DataSource source, Path path, String text) {
        // Writes at the Default isolation level.
        return DS.executeTransaction(source, DataSource.IsolationLevel.Default, t -> {
            return writeText(t, path, "UTF-8", text);
        });
    }

    public static Result<String, DSErr> readText(DataSourceTransaction source, Id id, String charsetName) {
        // Line ends are normalised and every line, the last included, is followed by "\n"; for
        // example "a\r\nb" yields "a\nb\n".
        return source.getAbstraction(DSIdRead.class).flatMap(r -> {
            return r.read(id, stream -> {
                // An unknown charset name throws inside the consumer.
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, charsetName));
                StringBuilder s = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    s.append(line);
                    s.append("\n");
                }
                return Result.ok(s.toString());
            });
        });
    }

    public static Result<String, DSErr> readText(DataSourceTransaction source, Path path, String charsetName) {
        // readLine turns "\n", "\r" and "\r\n" into line breaks, which are rebuilt as "\n".
        return source.getAbstraction(DSPathRead.class).flatMap(r -> {
            return r.read(path, stream -> {
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, charsetName));
                StringBuilder s = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    s.append(line);
                    s.append('\n');
                }

                // remove the last newline
                if (s.length() > 0 && s.charAt(s.length() - 1) == '\n') {
                    s.setLength(s.length() - 1);
                }
                return Result.ok(s.toString());
            });
        });
    }

    public static Result<None, DSErr> writeText(DataSourceTransaction source, Path path, String charsetName, String text) {
        // A null text deletes the path through DSPathDelete instead of writing an empty blob.
        if (text == null) {
            return source.getAbstraction(DSPathDelete.class).flatMap(
                    d -> d.delete(path)
            );
        }
        return source.getAbstraction(DSPathWrite.class).flatMap(w -> {
            return w.write(path, stream -> {
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream, charsetName));
                writer.write(text);
                // The flush pushes buffered characters into the stream before the consumer
                // returns; without it the text could stay in the writer's buffer.
                writer.flush();
                return Result.none();
            });
        });
    }
}
