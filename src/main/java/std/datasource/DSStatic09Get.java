package std.datasource;

import std.Lang;
import std.Optional;
import std.Result;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterPath;
import std.datasource.implementations.DataSourceCache;

/**
 * Lookup helpers that resolve a DTO by Id or Path for each kind of handle.
 */
class DSStatic09Get extends DSStatic08Copy {
    //  T = DTO
    public static Result<DTO, DSErr> get(DSHandle handle, Id id) {
        // Dispatches on the runtime handle type. Delegates are unwrapped to their inner handle,
        // and any other type yields unsupportedInstance.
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

    /**
     * Path lookup accepts only local handles. Pools are not among the matched cases, so they fall
     * to unsupportedInstance.
     */
    public static Result<DTO, DSErr> get(DSHandleLocal handle, Path path) {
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

    /**
     * Only ResourceNotFound maps to false. Every other error is passed on, so an error result does
     * not mean the path is absent.
     */
    public static Result<Boolean, DSErr> exists(DataSourceTransaction source, Path path) {
        return get(source, path)
                .map((dto) -> {
                    return true;
                })
                .recoverIf((err) -> {
                    return err.getType() == DSErr.DSErrType.ResourceNotFound;
                }, false);
    }

    public static Result<Boolean, DSErr> exists(DataSource source, Path path) {
        return DS.executeTransaction(source, DataSource.IsolationLevel.Default, t -> {
            return exists(t, path);
        });
    }

    /**
     * Only DataSource and DataSourceTransaction are handled, and delegate wrappers are not
     * unwrapped here.
     */
    public static Result<Boolean, DSErr> exists(DSHandleLocal local, Path path) {
        if (local instanceof DataSource) {
            return exists((DataSource) local, path);
        } else if (local instanceof DataSourceTransaction) {
            return exists((DataSourceTransaction) local, path);
        } else {
            return DSStatic00PublicDeclarations.unsupportedInstance(local);
        }
    }

    /**
     * The cache is tried first, and a cache miss or cache error falls through to the owning
     * source. A successful source read is written back to the cache. Errors from that write are
     * only logged and never change the result.
     */
    public static Result<DTO, DSErr> get(DataSourcePool pool, Id id) {
        Optional<DataSource> cacheResult = pool.getCache();
        if (cacheResult.isPresent()) {
            Result<DTO, DSErr> r = DataSourceCache.getDTO(cacheResult.get(), pool, id);
            if (r.isOk()) {
                return r;
            }
        }

        Optional<DataSource> ds = pool.getDataSource(id);
        if (ds.isPresent()) {
            Result<DTO, DSErr> r = get(ds.get(), id);
            if (cacheResult.isPresent() && r.isOk()) {
                DataSourceCache.putDTO(cacheResult.get(), r.get()).logErr();
            }
            return r;
        }
        DSErr e = new DSErr(DSErr.DSErrType.ResourceNotFound, "the data source is unkown: '" + id.getDataSourceId() + "'");
        e.setId(id);
        return Result.err(e);
    }

    /**
     * Tags the error with the Id and the source id, so callers can see which source failed.
     */
    public static Result<DTO, DSErr> get(DataSource source, Id id) {
        Result<DTO, DSErr> r = get(source, DSQuery.ProjectionBuilder.all(), id);
        r.onErr(naErr -> {
            naErr.setId(id);
            naErr.setDataSourceId(source.getId());
        });
        return r;
    }

    public static Result<DTO, DSErr> get(DataSourceTransaction source, Id id) {
        return get(source, DSQuery.ProjectionBuilder.all(), id);
    }

    /**
     * Takes only the first result of the Id query. NoData is rewrapped as ResourceNotFound so that
     * callers see a uniform not-found error.
     */
    public static Result<DTO, DSErr> get(DataSourceTransaction source, DSQuery.Projection projection, Id id) {
        Result<DTO, DSErr> r = DSStatic01Query.query(source, Queries.getMaster(QueryByFilterId.class).create(projection, id), it -> {
            return it.move(1).flatMap(m -> notFoundForNoData(it.getCurrent()));
        });
        // Every error from this lookup carries the requested Id.
        r.onErr(err -> {
            err.setId(id);
        });
        return r;
    }

    public static Result<DTO, DSErr> get(DataSource source, DSQuery.Projection projection, Id id) {
        return DS.executeTransaction(source, DataSource.IsolationLevel.Default, t -> {
            return get(t, projection, id);
        });
    }

    public static Result<DTO, DSErr> get(DataSource source, Path path) {
        return DS.executeTransaction(source, DataSource.IsolationLevel.Default, t -> {
            return get(t, path);
        });
    }

    public static Result<DTO, DSErr> get(DataSourceTransaction source, Path path) {
        return get(source, DSQuery.ProjectionBuilder.all(), path);
    }

    /**
     * Only the first match is used. NoData is rewrapped as ResourceNotFound so that callers see a
     * uniform not-found error.
     */
    public static Result<DTO, DSErr> get(DataSourceTransaction source, DSQuery.Projection projection, Path path) {
        return DSStatic01Query.query(source, Queries.getMaster(QueryByFilterPath.class).create(projection, path), it -> {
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
        return Lang.match(result.getErr(),
                Lang.unmatched(e -> Result.err(result.getErr())),
                Lang.is(DSErr.class, DSErr.DSErrType.NoData, (e) -> {
                    return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, result.getErr()));
                })
        );
    }
}
