/*
 * Exposes a PhotoBucket as a read-only data source with a fixed capability set. The bucket is
 * attached later through setPhotoBucket, and execute fails until then. Each execute call wraps the
 * current bucket in a new DataSourcePhotoBucketTransaction, which resolves queries and reads. That
 * transaction reads its capabilities back from this instance.
 */
package de.brilaro.cewe.applib.core.photobucket;

import de.brilaro.cewe.applib.core.ui.views.filepicker.PhotoBucket;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import std.Function;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;

/**
 * A Datasource representing the {@link PhotoBucket}
 */

public class DataSourcePhotoBucket implements DataSource {
    public static final String ID = "PhotoBucket";
    /**
     * Id of the synthetic root directory. The transaction compares ids against it to tell the root
     * from bucket entries, and it sets it as the parent of every delegated entry.
     */
    public static final Id ROOT_ID = Id.createEmpty(ID);
    private final Capabilities mCapabilities;
    private PhotoBucket mBucket;
    private boolean mUseInternalCache;
    private Map<Id,DTO> mDTOCache = new ConcurrentHashMap<>();

    public DataSourcePhotoBucket() {
        // The no-argument constructor turns the internal cache flag on.
        this(true);
    }

    public DataSourcePhotoBucket(boolean useInternalCache) {
        mUseInternalCache = useInternalCache;
        // statically declare the capabilities of this DataSource
        Capabilities.CapabilitiesBuilder builder = Capabilities.CapabilitiesBuilder.declare();


        // the queries which are guaranteed to be available
        QueryByFilterId qf = Queries.getMaster(QueryByFilterId.class);
        // The declared set covers lookup of a single id and of the children of an id, Default and
        // Best isolation, DSIdRead, and five projected fields.
        builder.addQuery(Capabilities.Cap.guaranteed(qf));

        QueryByFilterIdChildren qfc = Queries.getMaster(QueryByFilterIdChildren.class);
        builder.addQuery(Capabilities.Cap.guaranteed(qfc));

        // supported isolation levels
        builder.addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.Default));
        builder.addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.Best));

        // what abstractions do we have?
        builder.addAbstraction(Capabilities.Cap.guaranteed(DSIdRead.class));

        // what can we project?
        builder.addProjection(Capabilities.Cap.guaranteed(DTId.class));
        builder.addProjection(Capabilities.Cap.guaranteed(DTParentId.class));
        builder.addProjection(Capabilities.Cap.guaranteed(DTLastMod.class));
        builder.addProjection(Capabilities.Cap.guaranteed(DTEntryType.class));
        builder.addProjection(Capabilities.Cap.guaranteed(DTRevision.class));
        // Built once per instance and returned unchanged by getCapabilities.
        mCapabilities = builder.create();
    }

    public Capabilities getCapabilities() {
        return mCapabilities;
    }

    @Override
    public <T> Result<T, DSErr> execute(IsolationLevel requestedIsolation, Function<Result<T, DSErr>, DataSourceTransaction> block) {
        // The field is read once, so the null check and the new transaction use the same bucket
        // even if setPhotoBucket runs in between.
        PhotoBucket bucket = mBucket;
        if (bucket == null){
            // Without a bucket the block is never run and a ResourceNotFound error is returned.
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound,"No bucket available"));
        }
        return block.apply(new DataSourcePhotoBucketTransaction(this,requestedIsolation,bucket));
    }

    @Override
    public String getId() {
        return ID;
    }


    public void setPhotoBucket(PhotoBucket bucket){
        mBucket = bucket;
    }

    public PhotoBucket getBucket(){
        return mBucket;
    }


}
