/*
 * Answers queries and reads for the photo bucket by combining one synthetic root directory with
 * entries owned by other data sources. Queries for the root id are served locally. Queries for any
 * other id, and for the children of the root, produce an internal QueryOriginalSource error that
 * carries the ids. withEntries then re-queries each of those ids in its own data source through
 * SourceManager and re-parents the results under the root. Reads and local-file lookups are
 * forwarded in the same way to the source that owns the id, under this transaction's isolation
 * level.
 */
package de.brilaro.cewe.applib.core.photobucket;

import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.cewe.applib.core.ui.views.filepicker.PhotoBucket;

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
import std.datasource.DTOBuilder;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSIdMirroredLocalFileSystem;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;

/**
 * Datasource {@link DSQuery} implementation of the {@link DataSourcePhotoBucket}
 */
public class DataSourcePhotoBucketTransaction implements DataSourceTransaction{

    private DataSourcePhotoBucket source;
    private DataSource.IsolationLevel isolationLevel;
    /**
     * The bucket captured when the transaction was created; getForParent reads its id list.
     */
    private PhotoBucket mBucket;

    public DataSourcePhotoBucketTransaction(DataSourcePhotoBucket source,DataSource.IsolationLevel isolationLevel, PhotoBucket bucket){
        this.source = source;
        this.isolationLevel = isolationLevel;
        mBucket = bucket;
    }

    @Override
    public <T> Result<T, DSErr> getAbstraction(Class<T> abstraction) {
        if(abstraction == DSQuery.class) {

            // The query view forwards to the private withEntries and passes DSQuery.class, so
            // delegated queries ask the owning source for the same abstraction.
            return Result.ok((T) new DSQuery() {
                @Override
                public Result<Capabilities, DSErr> getCapabilities() {
                    return Result.ok(source.getCapabilities());
                }

                @Override
                public <T> Result<T, DSErr> withEntries(Query query, Function<Result<T, DSErr>, Iterator<DTO>> block) {
                    return DataSourcePhotoBucketTransaction.this.withEntries(query,block,abstraction);
                }
            });
        }else if(abstraction == DSIdRead.class) {
            DSIdRead abs = new DSIdRead() {
                @Override
                public <R> Result<R, DSErr> read(Id id, ExceptionalFunction<Result<R, DSErr>, InputStream, IOException> block) {
                    // Looks up the data source named by the id and opens a nested transaction
                    // there at the same isolation level. The read runs inside that transaction and
                    // its result is returned as is.
                    DataSource sds = SourceManager.getDSP().get(id.getDataSourceId()).get();
                    return sds.execute(isolationLevel,
                            transaction -> {
                        Object read = transaction.getAbstraction(abstraction).get();
                        if(read instanceof DSIdRead){
                            DSIdRead idRead = (DSIdRead) read;
                            return idRead.read(id,block);

                        }else
                            return Result.err(DSErr.invalidAbstraction(abstraction));
                    });
                }
            };

            return Result.ok((T) abs);
        }
        // delegate the local file access to the original data source of the id
        else if(abstraction == DSIdMirroredLocalFileSystem.class){
            DSIdMirroredLocalFileSystem abs = (id) -> {
                DataSource pds = SourceManager.getDSP().get(id.getDataSourceId()).get();
                return pds.execute(isolationLevel, transaction -> {
                    Object mirrored = transaction.getAbstraction(abstraction).get();
                    // The nested transaction must offer DSIdMirroredLocalFileSystem too; otherwise
                    // an invalid-abstraction error is returned.
                    if(mirrored instanceof DSIdMirroredLocalFileSystem){
                        DSIdMirroredLocalFileSystem local = (DSIdMirroredLocalFileSystem) mirrored;
                        return local.getLocalFile(id);

                    }else
                        return Result.err(DSErr.invalidAbstraction(abstraction));
                });
            };
           return Result.ok((T)abs);
        }
        // Any abstraction other than the three handled above is refused.
        return Result.err(DSErr.invalidAbstraction(abstraction));
    }

    private <T> Result<T,DSErr> withEntries(DSQuery.Query query, Function<Result<T, DSErr>,
            Iterator<DTO>> block,
            Class<?> c) {
        // check if it is a query for a single entry first, then for the children of an entry
        QueryByFilterId qf2 = Queries.getMaster(QueryByFilterId.class);
        Optional<QueryByFilterId.QueryByFilterIdAccess> qf2Opt = qf2.apply(query);
        if (qf2Opt.isPresent()) {
            QueryByFilterId.QueryByFilterIdAccess qf = qf2Opt.get();

            Id id = qf.getId();
            // For the root id, get returns a one-entry iterator. For any other id it returns a
            // QueryOriginalSource error holding just that id.
            Result<Iterator<DTO>,DSErr> result = get(id);
            if(result.isOk()){
                Iterator<DTO> iterator = result.get();
                try{
                    return block.apply(iterator);
                }finally {
                    // Destroys the locally built iterator whether the block returns or throws.
                    if(result.isOk()){
                        Lang.destroy(result.get());
                    }
                }
            }else{
                // there is an original source: query it
                DSErr err = result.getErr();
                // QueryOriginalSource is an internal signal, not a real failure: its ids are
                // fetched from their own sources and handed to the block as one iterator. Other
                // errors pass through unchanged.
                if(err instanceof  QueryOriginalSource){
                    QueryOriginalSource src = (QueryOriginalSource) err;
                    Result<Iterator<DTO>,DSErr> listofDTO =  queryOriginalSource(src.ids,query,c);
                    if(listofDTO.isOk())
                        return block.apply(listofDTO.get());
                    else
                        return Result.err(listofDTO.getErr());
                }
                return Result.err(err);
            }

        }

        QueryByFilterIdChildren qfc = Queries.getMaster(QueryByFilterIdChildren.class);
        Optional<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess> qfcOpt = qfc.apply(query);
        if (qfcOpt.isPresent()) {
            QueryByFilterIdChildren.QueryByFilterIdChildrenAccess qf = qfcOpt.get();
            Id parentId = qf.getParentId();
            // The children of the root are every id in the bucket, always fetched from their
            // sources. The children of any other id form an empty list served locally.
            Result<Iterator<DTO>,DSErr> result = getForParent(parentId);
            if(result.isOk()){
                Iterator<DTO> iterator = result.get();
                try{
                    return block.apply(iterator);
                }finally {
                    if(result.isOk()){
                        Lang.destroy(result.get());
                    }
                }
            }else{
                // there is an original source: query it
                DSErr err = result.getErr();
                if(err instanceof  QueryOriginalSource){
                    QueryOriginalSource src = (QueryOriginalSource) err;
                    Result<Iterator<DTO>,DSErr> listofDTO =  queryOriginalSource(src.ids,query,c);
                    if(listofDTO.isOk())
                        return block.apply(listofDTO.get());
                    else
                        return Result.err(listofDTO.getErr());
                }
                return Result.err(err);
            }
        }

        // Reached only when the query matches neither the single-id shape nor the children shape.
        return Result.err(DSErr.invalidQuery(query));
    }

    /**
     * Each id gets its own query, which keeps the caller's projection, sorting, grouping, limit
     * and page size but filters on DTId equal to that id. Results are joined in id order. For
     * example, bucket ids a, b and c give three delegate queries and up to three entries, with a's
     * entry first. The first source that fails ends the whole call with its error.
     */
    private <T> Result<Iterator<DTO>,DSErr> queryOriginalSource(List<Id> ids, DSQuery.Query query, Class<T> c) {
        List<DTO> queryResult = new ArrayList<>();

        for(Id id : ids){
            DSQuery.Filter filter  = DSQuery.FilterBuilder.declare().where(DTId.class).is(id).finish();
            DSQuery.Query delegateQuery = DSQuery.Query.create(query.getProjection(),filter,query.getSorting(),query.getGrouping(),query.getLimit(),query.getPageSize());
            // The id's data source comes from the data-source provider, and a nested transaction
            // there collects the matching entries.
            Result<List<DTO>,DSErr> resultList = SourceManager.getDSP().get(id.getDataSourceId()).get().execute(isolationLevel,
                    transaction -> {
                Object abs = transaction.getAbstraction(c).get();
                if(abs instanceof DSQuery){
                    DSQuery query1 = (DSQuery) abs;
                    return query1.withEntries(delegateQuery,iterator -> {
                        List<DTO> localList = new ArrayList<>();
                        while(true){
                            // Steps one entry at a time. A failed move, or a move of zero or
                            // fewer, ends the list. Entries whose getCurrent fails are skipped.
                            Result<Long,DSErr> moved = iterator.move(1L);
                            if(!moved.isOk() || moved.get()<=0){
                                return Result.ok(localList);
                            }else{
                                Result<DTO,DSErr> dto = iterator.getCurrent();
                                if(dto.isOk())
                                    localList.add(dto.get());
                            }
                        }
                    });
                }else
                    return Result.err(DSErr.auto(new Error("zonk")));

            });
            if(resultList.isOk()){
                for(DTO dto : resultList.get()){
                    // change the parent, because the entry resides under the "PhotoBucket" root
                    DTOBuilder builder = DTOBuilder.define(dto);
                    // Each DTO is copied and only its parent is replaced; every other field stays
                    // as the source returned it.
                    builder.put(DTParentId.class, new DTParentId(DataSourcePhotoBucket.ROOT_ID));
                    queryResult.add(builder.create());
                }
            }else {
                return Result.err(resultList.getErr());
            }
        }
        return Result.ok(DS.iteratorFrom(queryResult));
    }

    private static boolean isRoot(Id id){
        // Tests equality with ROOT_ID, the empty id of this data source.
        return DataSourcePhotoBucket.ROOT_ID.equals(id);
    }


    private Result<Iterator<DTO>,DSErr> get(Id id){
        if(isRoot(id)){
            List<DTO> list = new ArrayList<>();
            // The root is a directory entry with only an id and an entry type. Its id is built the
            // same way as ROOT_ID, so isRoot holds for it.
            DTOBuilder builder = DTOBuilder.define(DataSourcePhotoBucket.ID);
            builder.put(DTId.class, new DTId(Id.createEmpty(DataSourcePhotoBucket.ID)));
            builder.put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Directory));
            DTO root = builder.create();
            list.add(root);
            return Result.ok(DS.iteratorFrom(list));
        }else{
            List<Id> ids = new ArrayList<>();
            ids.add(id);
            return Result.err(new QueryOriginalSource(ids));
        }
    }

    private Result<Iterator<DTO>,DSErr> getForParent(Id parentId){
        if(isRoot(parentId)){
            // there is an original source: query it
            ArrayList<Id> ids = new ArrayList<Id>(mBucket.getIdList());
            return Result.err(new QueryOriginalSource(ids));
        }else{
            // other ids have no children here
            return Result.ok(DS.iteratorFrom(new ArrayList<DTO>()));
        }
    }

    /**
     * Internal DSErr subclass with the QueryNotSupported type. In this class it is always caught
     * in withEntries and replaced there by the delegated result or that result's error.
     */
    private class QueryOriginalSource extends DSErr{
        public List<Id> ids;
        public QueryOriginalSource(List<Id> ids){
            super(DSErrType.QueryNotSupported);
            this.ids = ids;
        }
    }
}
