/*
 * Exposes Android raw resources and assets as a read-only data source. The constructor reflects
 * over the given classes in parallel jobs, adding a directory entry per class and a regular entry
 * per int field to a shared map, then freezes that map into an in-memory source. Each transaction
 * from execute is wrapped in MyTx, which serves DSIdRead itself by opening an asset or raw
 * resource stream and passes any other abstraction to the wrapped transaction.
 */
package com.brilaro.datasource.androidresource;

import android.content.Context;

import de.brilaro.core.concurrent.Forked;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import std.ExceptionalFunction;
import std.Function;
import std.Panic;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdRead;

public class DataSourceAndroidRes implements DataSource {

    /**
     * Changes only the DSIdRead abstraction of the delegate transaction; listing and metadata
     * still come from the in-memory entries.
     */
    private class MyTx implements DataSourceTransaction {
        private final DataSourceTransaction mDelegate;

        private final DSIdRead mRead = new DSIdRead() {
            @Override
            public <Res> Result<Res, DSErr> read(
                    Id id,
                    ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> fn) {
                InputStream in = null;
                try {

                    // The first segment picks assets or raw resources, so at least one more
                    // segment is needed to name what to open.
                    if (id.getSegmentCount() < 2) {
                        return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
                    }

                    // "asset" ids point into the assets folder, all others carry a raw resource id
                    switch (id.getSegment(0)) {
                        case "asset":
                            Id addr = id.relativeTo(getId(), Id.create(getId(), "asset"));
                            String assetName = addr.join("/");
                            in = mContext.getAssets().open(assetName.substring(1));
                            break;
                        default:
                            // A second segment that is not a decimal int throws
                            // NumberFormatException, which is reported below as ResourceNotFound.
                            int resId = Integer.parseInt(id.getSegment(1));
                            in = mContext.getResources().openRawResource(resId);
                            break;
                    }

                    try {
                        return fn.apply(in);
                    } finally {
                        in.close();
                    }
                } catch (IOException | NumberFormatException e) {
                    // Failures from opening, from fn or from closing all become ResourceNotFound
                    // with the cause attached.
                    return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, e));
                }
            }
        };

        MyTx(DataSourceTransaction delegate) {
            mDelegate = delegate;
        }


        @Override
        public <T> Result<T, DSErr> getAbstraction(Class<T> clazz) {
            if (clazz == DSIdRead.class) {
                // The unchecked cast holds because clazz was just checked to be DSIdRead.class.
                return Result.ok((T) mRead);
            }

            return mDelegate.getAbstraction(clazz);
        }
    }

    /**
     * Used by every read to reach assets and resources; held for the life of this source.
     */
    private final Context mContext;
    /**
     * Built once in the constructor; every transaction runs against it.
     */
    private final DataSource mSrc;

    public DataSourceAndroidRes(Context context, long timestamp, String revision, Class<?>... types) {
        mContext = context;
        // One timestamp and one revision are shared by every entry created below.
        DTLastMod lastMod = new DTLastMod(timestamp);
        DTRevision rev = new DTRevision(revision);

        // Filled concurrently by the jobs, so every put is synchronized on the map itself.
        Map<Id, DTO> map = new HashMap<>();


        List<Forked.Job> jobs = new ArrayList<>(8);
        for (Class<?> type : types) {
            jobs.add(() -> {
                String typeName = type.getSimpleName();
                // A class's entry sits under the root and is keyed by its simple name, so two
                // classes with the same simple name replace each other's entry.
                DTO typeDto = DTOBuilder.define(getId())
                        .put(DTId.class, new DTId(Id.create(getId(), typeName)))
                        .put(DTParentId.class, new DTParentId(Id.create(getId())))
                        .put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Directory))
                        .put(DTLastMod.class, lastMod)
                        .put(DTRevision.class, rev)
                        .create();
                synchronized (map) {
                    map.put(typeDto.get(DTId.class, null), typeDto);
                }

                List<Forked.Job> resTypeJobs = new ArrayList<>(32);

                for (Field attr : type.getFields()) {
                    // Only int fields become entries; fields of any other type are ignored.
                    if (attr.getType() != int.class) {
                        continue;
                    }
                    resTypeJobs.add(() -> {
                        try {
                            // The id comes from the field's value, so two fields with the same
                            // value in one class map to one id and only one of their entries is
                            // kept.
                            Id attrId = createResId(typeName, attr.getInt(null));
                            DTO attrDto = DTOBuilder.define(getId())
                                    .put(DTId.class, new DTId(attrId))
                                    .put(DTDisplayName.class, new DTDisplayName(attr.getName()))
                                    .put(DTParentId.class, new DTParentId(typeDto.get(DTId.class, null)))
                                    .put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Regular))
                                    .put(DTLastMod.class, lastMod)
                                    .put(DTRevision.class, rev)
                                    .create();

                            synchronized (map) {
                                map.put(attrId, attrDto);
                            }
                        } catch (IllegalAccessException e) {
                            throw new Panic(e);
                        }
                    });
                }

                Forked.forked(resTypeJobs, 4);
            });
        }

        try {
            Forked.forked(jobs, 4);
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the source is built from whatever entries were
            // added before the interruption.
            Thread.currentThread().interrupt();
        }

        mSrc = DS.asDataSource(getId(), map.isEmpty() ? new ArrayList<>() : new ArrayList<>(map.values()));
    }

    public static Id createResId(String type, int resID) {
        // For example createResId("raw", 7) gives the segments andr, raw, 7.
        return Id.create("andr", type, Integer.toString(resID));
    }

    public static Id createAssetId(String path) {
        // Both "fonts/a.ttf" and "/fonts/a.ttf" become "asset/fonts/a.ttf", so a leading slash
        // makes no difference.
        if (!path.startsWith("/")) {
            path = "asset/" + path;
        } else {
            path = "asset" + path;
        }
        Path assetPath = Path.parse(path).get();
        return assetPath.toId("andr");
    }

    @Override
    public String getId() {
        // Same prefix that createResId and createAssetId put first in their ids.
        return "andr";
    }

    @Override
    public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> function) {
        return mSrc.execute(isolationLevel, dataSourceTransaction -> function.apply(new MyTx(dataSourceTransaction)));
    }

}
