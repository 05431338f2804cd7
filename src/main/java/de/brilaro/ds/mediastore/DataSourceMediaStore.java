/*
 * Declares a data source over the device media store. The constructor builds the media store
 * access object, the capability set and one transaction, and execute runs callers' functions
 * against that transaction. The capabilities list the supported queries, isolation levels,
 * abstractions and projected fields, with location offered only on older Android versions. getId
 * and getCapabilities return fixed values set up here.
 */
package de.brilaro.ds.mediastore;

import android.content.Context;
import android.os.Build;

import std.Function;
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
import std.datasource.abstractions.dao.DTPixelRotatedDimension;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.DTTakenAt;
import std.datasource.abstractions.ds.DSIdMirroredLocalFileSystem;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.cts.queries.QueryByFilterIdChildrenSortDisplayNameAsc;
import std.datasource.cts.queries.QueryByFilterIdChildrenSortDisplayNameDsc;
import std.datasource.cts.queries.QueryByFilterTimeIntervalSortTakenAtAsc;
import std.datasource.cts.queries.QueryByFilterTimeIntervalSortTakenAtDsc;
import std.datasource.cts.queries.QueryGroupingYear;

public class DataSourceMediaStore implements DataSource {
    /**
     * Built once per data source from the context passed to the constructor.
     */
    private final MediaStore mediaStore;
    private final Capabilities capabilities;
    /**
     * One transaction instance serves every execute call at either accepted isolation level, so
     * all callers share it.
     */
    private final DataSourceMediaStoreTransaction transaction;

    public DataSourceMediaStore(Context context) {
        mediaStore = new MediaStore(context);
        Capabilities.CapabilitiesBuilder builder = Capabilities.CapabilitiesBuilder.declare();

        // Queries declared as guaranteed: lookups by id and by parent id, children sorted by
        // display name in both directions, time ranges sorted by capture time in both directions,
        // and grouping by year.
        builder.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterId.class)));
        builder.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterIdChildren.class)));
        builder.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterIdChildrenSortDisplayNameAsc.class)));
        builder.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterIdChildrenSortDisplayNameDsc.class)));
        builder.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterTimeIntervalSortTakenAtAsc.class)));
        builder.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterTimeIntervalSortTakenAtDsc.class)));
        builder.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryGroupingYear.class)));

        // Transaction Levels
        builder.addIsolation(Capabilities.Cap.guaranteed(DataSource.IsolationLevel.None));
        // Only None and Default are declared, matching the two levels that execute accepts.
        builder.addIsolation(Capabilities.Cap.guaranteed(DataSource.IsolationLevel.Default));

        // Abstraction Levels

        builder.addAbstraction(Capabilities.Cap.guaranteed(DSIdRead.class));
        builder.addAbstraction(Capabilities.Cap.guaranteed(DSIdMirroredLocalFileSystem.class));

        //Projection Capabilities
        builder.addProjection(Capabilities.Cap.guaranteed(DTId.class));
        builder.addProjection(Capabilities.Cap.guaranteed(DTParentId.class));
        builder.addProjection(Capabilities.Cap.guaranteed(DTEntryType.class));
        builder.addProjection(Capabilities.Cap.guaranteed(DTLastMod.class));
        builder.addProjection(Capabilities.Cap.guaranteed(DTRevision.class));
        builder.addProjection(Capabilities.Cap.guaranteed(DTDisplayName.class));
        builder.addProjection(Capabilities.Cap.guaranteed(DTBlobSize.class));
        builder.addProjection(Capabilities.Cap.guaranteed(DTPixelRotatedDimension.class));
        builder.addProjection(Capabilities.Cap.guaranteed(DTTakenAt.class));
        // The local file field is declared optional, and the reason is stored with the capability.
        builder.addProjection(Capabilities.Cap.optional(DTLocalFile.class, "Only available for Images and Videos, not for Buckets or Audio."));

        // Location is declared only below Android Q (API level 29); from Q on it is left out of
        // the projections.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            builder.addProjection(Capabilities.Cap.guaranteed(DTLocation.class));
        }

        capabilities = builder.create();

        // The transaction is created last, so mediaStore and capabilities are already assigned
        // when it receives this.
        transaction = new DataSourceMediaStoreTransaction(this);
    }

    @Override
    public <T> Result<T, DSErr> execute(IsolationLevel iso, Function<Result<T, DSErr>, DataSourceTransaction> function) {
        // Both accepted levels pass the same shared transaction straight to the function and
        // return its result unchanged; no commit or rollback step follows here.
        if (iso == IsolationLevel.None){
            return function.apply(transaction);
        }
        if (iso == IsolationLevel.Default){
            // Default is handled the same way as None
            return function.apply(transaction);
        }
        // Any other level, including null, gets an invalid-isolation error without the function
        // being run.
        return Result.err(DSErr.invalidIsolationLevel(iso));
    }

    public Capabilities getCapabilities() {
        return capabilities;
    }

    @Override
    public String getId() {
        // Fixed identifier of this source.
        return "mediastore";
    }

    public MediaStore getMediaStore() {
        return mediaStore;
    }
}
