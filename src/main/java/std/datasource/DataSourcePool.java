/*
 * Holds a list of data sources, each looked up by its id string, plus an optional cache source and
 * a list of observers. Transactions, reads and queries resolve an Id through its data source id to
 * the first matching source and then delegate to DS. Every read and change of the list is guarded
 * by synchronizing on the list itself. Static create and merge build new pools from existing ones,
 * dropping sources whose id is already present. add and remove change a pool in place and tell the
 * observers.
 */
package std.datasource;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import std.ExceptionalFunction;
import std.Function;
import std.Optional;
import std.Result;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;

public class DataSourcePool implements AccessId, DSHandle {

    /**
     * Also the monitor for every read and change of the list; scans return the first source whose
     * id matches.
     */
    private final List<DataSource> mSources;
    private final List<DataSourcePoolObserver> mObservers;
    private Optional<DataSource> mCacheDataSource;

    private DataSourcePool(List<DataSource> sources) {
        mSources = sources;
        mObservers = new ArrayList<>();
        mCacheDataSource = Optional.none();
    }

    public <T> Result<T, DSErr> execute(Id id, Function<Result<T, DSErr>, DataSourceTransaction> closure) {
        // The lock is held for the whole transaction, so add, remove and lookups on this pool wait
        // until the closure finishes.
        synchronized (mSources) {
            for (DataSource s : mSources) {
                if (s.getId().equals(id.getDataSourceId())) {
                    return DS.executeTransaction(s, DataSource.IsolationLevel.Default, closure);
                }
            }
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "no datasource to resolve " + id));
        }
    }

    @Override
    public <T> Result<T, DSErr> read(Id id, ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> closure) {
        // Resolves the source through get, which releases the pool lock before the read runs.
        return get(id.getDataSourceId()).flatMap(ds -> DS.read(ds, id, closure));
    }

    public Result<List<DTO>, DSErr> query(Id id, DSQuery.Query query) {
        return get(id.getDataSourceId()).flatMap(ds -> DS.query(ds,query));
    }

    public Result<DataSource, DSErr> get(String id) {
        synchronized (mSources) {
            for (DataSource s : mSources) {
                if (s.getId().equals(id)) {
                    return Result.ok(s);
                }
            }
        }
        return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "data source not available" + id));
    }

    public Optional<DataSource> getCache(){
        return mCacheDataSource;
    }

    public void setCache(DataSource dataSource){
        mCacheDataSource = Optional.some(dataSource);
    }

    /**
     * Starts from a snapshot of prev and appends each given source whose id is not already in
     * prev; the check is against prev only, so two new sources sharing an id are both added. The
     * new pool shares prev's cache but starts with no observers.
     */
    public static DataSourcePool create(DataSourcePool prev, DataSource... dataSources) {
        List<DataSource> prevSources = prev.getDataSources();
        List<DataSource> sources = new ArrayList<>(prevSources);

        for (DataSource source : dataSources) {

            boolean add = true;
            for (DataSource sourceInPrev: prevSources) {
                if (sourceInPrev.getId().equals(source.getId()) ){
                    add = false;
                    break;
                }
            }
            if( add ){
                sources.add(source);
            }
        }

        DataSourcePool n = new DataSourcePool(sources);
        n.mCacheDataSource = prev.mCacheDataSource;
        return n;
    }

    public static DataSourcePool merge(DataSourcePool... pools){
        List<DataSource> sources = new ArrayList<>();
        DataSource cacheSource = null;
        // If several pools have a cache, the last one in argument order wins: pools A (cache X), B
        // (none) and C (cache Y) give Y.
        for (DataSourcePool source: pools) {
            sources.addAll(source.getDataSources());
            if (source.getCache().isPresent()){
                cacheSource = source.getCache().get();
            }
        }

        List<DataSource> unique = new ArrayList<>();

        // Keeps the first source seen for each id, so earlier pools take precedence over later
        // ones with the same id.
        outer: for (DataSource a: sources) {
            for (DataSource b: unique) {
                if (a.getId().equals(b.getId())){
                    continue outer;
                }
            }
            unique.add(a);
        }

        DataSourcePool pool = new DataSourcePool(unique);
        pool.mCacheDataSource = Optional.some(cacheSource);
        return pool;
    }

    public boolean canResolve(String id) {
        return getDataSource(id).isPresent();
    }

    public boolean canResolve(Id id) {
        return getDataSource(id).isPresent();
    }

    /**
     * No duplicate-id check here, unlike add.
     */
    public static DataSourcePool create(DataSource... dataSources) {
        List<DataSource> sources = new ArrayList<>();
        for (DataSource source : dataSources) {
            sources.add(source);
        }
        return new DataSourcePool(sources);
    }

    public Optional<DataSource> getDataSource(String id) {
        // A null id returns none without taking the lock.
        if (id==null){
            return Optional.none();
        }
        synchronized (mSources) {
            for (DataSource s : mSources) {
                if (s.getId().equals(id)) {
                    return Optional.some(s);
                }
            }
        }
        return Optional.none();
    }

    public Optional<DataSource> getDataSource(Id id) {
        return getDataSource(id.getDataSourceId());
    }

    /**
     * Rejects a source whose id is already present and returns false; on success, observers are
     * notified while the list lock is still held, so their callbacks run inside it.
     */
    public boolean add(DataSource dataSource) {
        synchronized (mSources) {
            String dataSourceId = dataSource.getId();

            for (DataSource s : mSources) {
                if (s.getId().equals(dataSourceId)) {
                    return false;
                }
            }

            mSources.add(dataSource);
            notifyAdd(dataSource);
            return true;
        }
    }

    /**
     * Iterates a snapshot of the other pool, and add skips each source whose id is already here.
     */
    public void addAll(DataSourcePool pool) {
        for (DataSource source : pool.getDataSources()) {
            add(source);
        }
    }

    /**
     * Returns a copy, so callers can iterate without holding the lock.
     */
    public List<DataSource> getDataSources() {
        synchronized (mSources) {
            return new ArrayList<>(mSources);
        }
    }

    /**
     * Removes only the first source with this id and notifies observers before returning it.
     */
    public Optional<DataSource> remove(String id) {
        synchronized (mSources) {
            Iterator<DataSource> it = mSources.iterator();
            while (it.hasNext()) {
                DataSource ds = it.next();
                if (ds.getId().equals(id)) {
                    it.remove();
                    notifyRemove(ds);
                    return Optional.some(ds);
                }
            }
            return Optional.none();
        }
    }

    private void notifyAdd(DataSource dataSource) {
        // Taken after the list lock in add and remove, so observers are always reached in that
        // lock order.
        synchronized (mObservers) {
            for (DataSourcePoolObserver obs : mObservers) {
                obs.onDataSourceAdded(this, dataSource);
            }
        }
    }

    private void notifyRemove(DataSource dataSource) {
        synchronized (mObservers) {
            for (DataSourcePoolObserver obs : mObservers) {
                obs.onDataSourceRemoved(this, dataSource);
            }
        }
    }

    public interface DataSourcePoolObserver {
        void onDataSourceAdded(DataSourcePool sources, DataSource dataSource);

        void onDataSourceRemoved(DataSourcePool sources, DataSource dataSource);
    }
}
