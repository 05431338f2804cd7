/*
 * Adapts a media store data source to the generic data source transaction interface by handing out
 * adapters for reading by id, querying and resolving local files. Each adapter asks
 * `dataSource.getMediaStore()` for an iterator of DTOs, then either lends it to a caller's
 * function or reads one entry from it. The iterator is released in a finally block, so it is freed
 * whether the call returns or throws. Media store errors are turned into `DSErr` values through
 * `wrapErr`. Queries are matched against a fixed sequence of query kinds; the first kind that
 * matches decides which media store lookup runs.
 */
package de.brilaro.ds.mediastore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import std.ExceptionalFunction;
import std.Function;
import std.Lang;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTLocalFile;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.ImmutableDataTransfer;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdMirroredLocalFileSystem;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.cts.queries.QueryByFilterIdChildrenSortDisplayNameAsc;
import std.datasource.cts.queries.QueryByFilterIdChildrenSortDisplayNameDsc;
import std.datasource.cts.queries.QueryByFilterTimeIntervalSortTakenAt;
import std.datasource.cts.queries.QueryByFilterTimeIntervalSortTakenAtAsc;
import std.datasource.cts.queries.QueryByFilterTimeIntervalSortTakenAtDsc;

/**
 * Holds no state of its own beyond the data source, and `getAbstraction` builds a new adapter on
 * each call.
 */
public class DataSourceMediaStoreTransaction implements DataSourceTransaction {

    /**
     * Source whose media store backs every adapter; adapters read it when they are called, not
     * when they are created.
     */
    private DataSourceMediaStore dataSource;

    public DataSourceMediaStoreTransaction(DataSourceMediaStore dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Must only be called on a failing result, because it reads `getErr()` unconditionally.
     * `InvalidId` and `NotFound` both become `ResourceNotFound`. `NoCursor` goes through
     * `DSErr.auto` with the error's exception form. Every other type becomes `ProtocolError`, and
     * only that branch tags the error with the "mediastore" source id.
     */
    private <T> Result<T, DSErr> wrapErr(Result<T, MediaStoreError> result) {
        switch (result.getErr().getType()) {
            case InvalidId:
            case NotFound:
                return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, result.getErr()));

            case PermissionDenied:
                return Result.err(new DSErr(DSErr.DSErrType.PermissionDenied, result.getErr()));

            case NoCursor:
                return Result.err(DSErr.auto(result.getErr().asException()));

            default:
                DSErr err = new DSErr(DSErr.DSErrType.ProtocolError, result.getErr());
                err.setDataSourceId("mediastore");
                return Result.err(err);
        }
    }

    @Override
    public <T> Result<T, DSErr> getAbstraction(Class<T> aClass) {
        // Classes are compared by identity, so a subtype or any other interface falls through to
        // `invalidAbstraction`. The unchecked cast holds because `res` is only set when `aClass`
        // names exactly the adapter built.
        Object res = null;
        if (aClass == DSIdRead.class) {
            res = DSIdRead();
        }

        if (aClass == DSQuery.class) {
            res = createDSQuery();
        }

        if (aClass == DSIdMirroredLocalFileSystem.class) {
            res = mirroredLocalFileSystem();
        }

        if (res != null) {
            return Result.ok((T) res);
        }

        return Result.err(DSErr.invalidAbstraction(aClass));
    }

    private DSQuery createDSQuery() {
        return new DSQuery() {
            @Override
            public Result<Capabilities, DSErr> getCapabilities() {
                return Result.ok(dataSource.getCapabilities());
            }

            @Override
            public <T> Result<T, DSErr> withEntries(Query query, Function<Result<T, DSErr>, Iterator<DTO>> fn) {
                Optional<QueryByFilterId.QueryByFilterIdAccess> opt;
                // Yields a present value only when the query has the single-id filter shape; the
                // checks that follow run only if this one did not match.
                opt = Queries.getMaster(QueryByFilterId.class).apply(query);
                if (opt.isPresent()) {
                    List<Class<? extends ImmutableDataTransfer>> projections = query.getProjection().getProjections();
                    // Looks up the single entry for the id; the result is still an iterator, which
                    // is destroyed with `Lang.destroy` once `fn` has run.
                    Result<Iterator<DTO>, MediaStoreError> entry = dataSource.getMediaStore().getMediaEntryForId(opt.get().getId(), projections, null);
                    if (entry.isOk()) {
                        Iterator<DTO> iterator = entry.get();
                        try {
                            return fn.apply(iterator);
                        } finally {
                            if (entry.isOk()) {
                                Lang.destroy(entry.get());
                            }
                        }
                    } else {
                        return Result.castErr(wrapErr(entry));
                    }
                }

                Optional<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess> other = Queries.getMaster(QueryByFilterIdChildren.class).apply(query);
                if (other.isPresent()) {
                    List<Class<? extends ImmutableDataTransfer>> projections = query.getProjection().getProjections();
                    // The two flags pair with the query kind: plain children pass false, false,
                    // ascending display-name sort passes true, false, and descending passes true,
                    // true.
                    Result<std.datasource.Iterator<DTO>, MediaStoreError> entry = dataSource.getMediaStore().getMediaEntriesForParentId(other.get().getParentId(), projections, null, false, false);
                    if (entry.isOk()) {
                        try {
                            return fn.apply(entry.get());
                        } finally {
                            // Children iterators are released through
                            // `UtilMediaStore.closeIterator`, unlike the single-id branch, which
                            // uses `Lang.destroy`.
                            UtilMediaStore.closeIterator(entry.get());
                        }
                    } else {
                        return Result.castErr(wrapErr(entry));
                    }
                }

                Optional<QueryByFilterIdChildrenSortDisplayNameAsc> other2 = Queries.getMaster(QueryByFilterIdChildrenSortDisplayNameAsc.class).apply(query);
                if (other2.isPresent()) {
                    List<Class<? extends ImmutableDataTransfer>> projections = query.getProjection().getProjections();
                    Result<std.datasource.Iterator<DTO>, MediaStoreError> entry = dataSource.getMediaStore().getMediaEntriesForParentId(other2.get().getParentId(), projections, null, true, false);
                    if (entry.isOk()) {
                        try {
                            return fn.apply(entry.get());
                        } finally {
                            UtilMediaStore.closeIterator(entry.get());
                        }
                    } else {
                        return Result.castErr(wrapErr(entry));
                    }
                }

                Optional<QueryByFilterIdChildrenSortDisplayNameDsc> other3 = Queries.getMaster(QueryByFilterIdChildrenSortDisplayNameDsc.class).apply(query);
                if (other3.isPresent()) {
                    List<Class<? extends ImmutableDataTransfer>> projections = query.getProjection().getProjections();
                    Result<std.datasource.Iterator<DTO>, MediaStoreError> entry = dataSource.getMediaStore().getMediaEntriesForParentId(other3.get().getParentId(), projections, null, true, true);
                    if (entry.isOk()) {
                        try {
                            return fn.apply(entry.get());
                        } finally {
                            UtilMediaStore.closeIterator(entry.get());
                        }
                    } else {
                        return Result.castErr(wrapErr(entry));
                    }
                }


                Optional<QueryByFilterTimeIntervalSortTakenAtAsc> f5 = Queries.getMaster(QueryByFilterTimeIntervalSortTakenAtAsc.class).apply(query);
                if (f5.isPresent()) {
                    List<Class<? extends ImmutableDataTransfer>> projections = query.getProjection().getProjections();
                    // Interval start and stop come straight from the query; the final flag is
                    // false here for ascending taken-at order and true in the descending branch
                    // below.
                    Result<MediaStoreIterator, MediaStoreError> entry = dataSource.getMediaStore().getMediaEntriesIntervalSortTakenAt(f5.get().getIntervalStart(), f5.get().getIntervalStop(), projections, null, false);
                    if (entry.isOk()) {
                        MediaStoreIterator iterator = entry.get();
                        try {
                            // `MediaStoreIterator` is cast to the generic iterator type for `fn`
                            // and closed directly afterwards.
                            return fn.apply((std.datasource.Iterator<DTO>) iterator);
                        } finally {
                            iterator.close();
                        }
                    } else {
                        return Result.castErr(wrapErr(entry));
                    }
                }

                Optional<QueryByFilterTimeIntervalSortTakenAtDsc> f6 = Queries.getMaster(QueryByFilterTimeIntervalSortTakenAtDsc.class).apply(query);
                if (f6.isPresent()) {
                    List<Class<? extends ImmutableDataTransfer>> projections = query.getProjection().getProjections();
                    Result<MediaStoreIterator, MediaStoreError> entry = dataSource.getMediaStore().getMediaEntriesIntervalSortTakenAt(f6.get().getIntervalStart(), f6.get().getIntervalStop(), projections, null, true);
                    if (entry.isOk()) {
                        MediaStoreIterator iterator = entry.get();
                        try {
                            return fn.apply((std.datasource.Iterator<DTO>) iterator);
                        } finally {
                            iterator.close();
                        }
                    } else {
                        return Result.castErr(wrapErr(entry));
                    }
                }

                // Reached only when none of the six query kinds above matched.
                return Result.err(DSErr.invalidQuery(query));
            }
        };
    }

    /**
     * Returns an adapter that streams the local file behind an id, opening it only when exactly
     * one entry matches.
     */
    private DSIdRead DSIdRead() {
        return new DSIdRead() {
            @Override
            public <Res> Result<Res, DSErr> read(Id id, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> fn) {
                // Only the local-file projection is requested, because nothing else is read from
                // the entry.
                List<Class<? extends ImmutableDataTransfer>> projections = new ArrayList<>();
                projections.add(DTLocalFile.class);
                Result<std.datasource.Iterator<DTO>, MediaStoreError> entry = dataSource.getMediaStore().getMediaEntryForId(id, projections, null);
                if (entry.isOk()) {
                    std.datasource.Iterator<DTO> iterator = entry.get();
                    // Example: a size hint of 1 reads the file; 2 or more gives `ResourceNotFound`
                    // carrying the id; 0 destroys the iterator and falls through to the final
                    // `ResourceNotFound`. The size hint is assumed to be present.
                    if (iterator.getSizeHint().get() == 1) {
                        // Moves onto the first entry before `getCurrent`; the result of the move
                        // is not checked here.
                        iterator.move(1);
                        Result<DTLocalFile, ?> lf = iterator.getCurrent().get().getAbstraction(DTLocalFile.class);
                        if (lf.isOk()) {
                            final ImmutableDataTransfer<File> lfo = lf.get();

                            try {
                                // If opening the file throws, the outer catch destroys the
                                // iterator and maps the `IOException` through `DS.mapDSErr` with
                                // the file path.
                                FileInputStream fin = new FileInputStream(lfo.getValue());
                                try {
                                    return fn.apply(fin);
                                } catch (IOException e) {
                                    // An `IOException` thrown by the consumer becomes a channel
                                    // I/O error, while the stream close and iterator release still
                                    // run in the finally block.
                                    return Result.err(DSErr.channelIoErr("the consumer failed to apply", e, "mediastore", Path.fromFile(lfo.getValue())));
                                } finally {
                                    fin.close();
                                    Lang.destroy(iterator);
                                }
                            } catch (IOException e) {
                                Lang.destroy(iterator);
                                return Result.err(DS.mapDSErr(e, "failed to read data: " + id, "mediastore", Path.fromFile(lfo.getValue())));
                            }
                        } else {
                            Lang.destroy(iterator);
                            // The entry exists but has no local-file abstraction; this error
                            // carries no id.
                            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
                        }
                    } else if (iterator.getSizeHint().get() > 1) {
                        Lang.destroy(iterator);
                        return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, id.toString()));
                    } else {
                        Lang.destroy(iterator);
                    }
                }
                // A failed media store lookup also ends here without `wrapErr`, so even a
                // permission error is reported as `ResourceNotFound`.
                return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, id.toString()));

            }
        };
    }

    private DSIdMirroredLocalFileSystem mirroredLocalFileSystem() {
        return new DSIdMirroredLocalFileSystem() {
            @Override
            public Result<File, DSErr> getLocalFile(Id id) {
                Result<std.datasource.Iterator<DTO>, MediaStoreError> entry = dataSource.getMediaStore().getMediaEntryForId(id, DSQuery.ProjectionBuilder.all().getProjections(), null);
                try {
                    if (entry.hasErr()) {
                        return Result.castErr(wrapErr(entry));
                    } else {
                        Result<?, ? extends DSErr> move = entry.get().move(1);
                        if (move.hasErr()) {
                            return Result.err(move.getErr());
                        }
                        Result<DTO, ? extends DSErr> current = entry.get().getCurrent();
                        if (current.hasErr()) {
                            return Result.err(current.getErr());
                        }
                        // Returns the `File` held by the entry's local-file field, or that
                        // accessor's own error.
                        return current.get().get(DTLocalFile.class);

                    }
                } finally {
                    if (entry.isOk()) {
                        Lang.destroy(entry.get());
                    }
                }
            }
        };
    }
}
