package std.datasource;

import io.IOErr;
import io.Streams;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import std.Optional;
import std.Result;
import std.concurrent.Progress;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTLocalFile;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdMirroredLocalFileSystem;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSPathMkDir;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSPathWrite;
import std.datasource.cts.Capabilities;
import std.datasource.implementations.DataSourceCache;

/**
 * Copy and provisioning helpers that move blob contents between data sources.
 */
class DSStatic08Copy extends DSStatic07Write {
    /**
     * The source stream is passed straight into the target write, so both stay open for the whole
     * transfer. The result is the byte count that Streams.transfer reports. If either abstraction
     * is missing, the error is returned before any stream is opened.
     */
    public static Result<Long, DSErr> copyBlob(DataSourceTransaction srcDst, Path srcPath, DataSourceTransaction trg, Path trgPath) {
        return srcDst.getAbstraction(DSPathRead.class)
                .flatMap(read -> trg.getAbstraction(DSPathWrite.class)
                        .flatMap(write -> read.read(srcPath, inputStream ->
                                write.write(trgPath, outputStream -> Result.ok(Streams.transfer(inputStream, outputStream))))
                        )
                );
    }

    /**
     * The target transaction is nested inside the source transaction, so both stay open until the
     * copy finishes.
     */
    public static Result<Long, DSErr> copyBlob(DataSource src, Path srcPath, DataSource trg, Path trgPath){
        return DS.executeTransaction(src, DataSource.IsolationLevel.Default, srcDst -> {
            return DS.executeTransaction(trg, DataSource.IsolationLevel.Default, trgTransaction -> {
                return copyBlob(srcDst, srcPath, trgTransaction, trgPath);
            });
        });
    }

    /**
     * Same as the path variant, but the source blob is addressed by Id through DSIdRead.
     */
    public static Result<Long, DSErr> copyBlob(DataSourceTransaction srcDst, Id srcId, DataSourceTransaction trg, Path trgPath) {
        return srcDst.getAbstraction(DSIdRead.class)
                .flatMap(read -> trg.getAbstraction(DSPathWrite.class)
                        .flatMap(write -> read.read(srcId, inputStream ->
                                write.write(trgPath, outputStream -> Result.ok(Streams.transfer(inputStream, outputStream))))
                        )
                );
    }

    public static Result<Long, DSErr> copyDirectory(DataSource src, Path srcPath, DataSource trg, Path trgPath, Progress<Float> progress) {
        return DS.executeTransaction(src, DataSource.IsolationLevel.Default, srcDst -> {
            return DS.executeTransaction(trg, DataSource.IsolationLevel.Default, trgTransaction -> {
                return copyDirectory(srcDst, srcPath, trgTransaction, trgPath, progress);
            });
        });
    }

    /**
     * Lists the whole tree first so that the total size is known before any byte is copied. The
     * first failing entry aborts the copy, and entries already copied stay in the target.
     */
    public static Result<Long, DSErr> copyDirectory(DataSourceTransaction src, Path srcPath, DataSourceTransaction trg, Path trgPath, Progress<Float> progress) {
        ArrayList<DTO> list = new ArrayList();
        Result<?, DSErr> err = DSStatic04List.listRecursive(src, srcPath, list);
        if (err.hasErr()) {
            return Result.castErr(err);
        }
        // Entries without DTBlobSize count as 0, so directories add nothing to the total.
        long maxSize = 0;
        for (DTO dto : list) {
            maxSize += dto.get(DTBlobSize.class, (long) 0);
        }

        long currentSize = 0;
        for (DTO dto : list) {
            Result<DTEntryType, DSErr> dst = dto.getAbstraction(DTEntryType.class);
            if (dst.hasErr()) {
                return Result.castErr(dst);
            }
            Result<DTPath, DSErr> dPath = dto.getAbstraction(DTPath.class);
            if (dPath.hasErr()) {
                return Result.castErr(dPath);
            }
            // The entry's path relative to srcPath is appended to trgPath, so the tree layout is
            // kept under the target root.
            Path path = Path.merge(trgPath, dPath.get().getValue().relativeTo(srcPath));

            // Every entry that is not Regular is treated as a directory and created, not copied.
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
            if (progress != null) {
                if (maxSize > 0) {
                    progress.publishProgress((float) currentSize / (float) maxSize);
                }
                // Interruption is checked only between files, never in the middle of a transfer.
                if (progress.isInterrupted()) {
                    return Result.err(new DSErr(DSErr.DSErrType.ChannelError, new DSErr.DSChannelErr(DSErr.DSChannelErrType.Io, new IOErr(IOErr.IOErrType.Interrupt))));
                }
            }
        }
        // Returns the sum of declared sizes, not the byte counts that copyBlob returned.
        return Result.ok(currentSize);
    }

    /**
     * Prefers a local file mirrored by the owning source. Otherwise it falls back to the pool
     * cache, copying the blob there first if it is absent. Failures surface as IOException.
     */
    public static File provideLocalFile(DataSourcePool sources, Id id) throws IOException {
        final Optional<DataSource> source = sources.getDataSource(id);

        if (source.isPresent()) {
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
        Result<Capabilities, DSErr> caps = DS.getCapabilities(cacheOpt.get());
        if (caps.hasErr()) {
            throw new IOException("caps missing");
        }
        // The cache must guarantee DTLocalFile, because both return paths below assert that the
        // projection is present.
        if (!caps.get().hasProjection(Capabilities.AvailabilityCategory.Guaranteed, DTLocalFile.class)) {
            throw new IOException("the cache needs to guarantee DTLocalFile");
        }

        // do we have something in the cache
        Path cachePath = DataSourceCache.getCachePath(id, DataSourceCache.CacheElement.Blob);
        Result<DTO, DSErr> dto = DS.get(cacheOpt.get(), cachePath);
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

            // The source transaction is outer and the cache transaction inner, so the read and the
            // write overlap.
            Result<?, DSErr> copyResult = DS.executeTransaction(dstSource.get(), DataSource.IsolationLevel.Default, s -> {
                return cacheOpt.get().execute(DataSource.IsolationLevel.Default, t -> copyBlob(s, id, t, cachePath));
            });
            if (copyResult.hasErr()) {
                // The Id is attached only when the error names neither an Id nor a data source, so
                // an origin that is already recorded is kept.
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
}
