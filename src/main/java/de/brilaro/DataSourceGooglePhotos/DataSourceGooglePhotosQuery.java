/*
 * Answers data-source queries against a photos service by declaring a fixed capability set and
 * serving two query shapes: a lookup of one entry by id and a listing of a parent's children.
 * withEntries first gets the client from the owning data source and reports an auth-denied error
 * when none is available. A by-id query wraps the single entry, fetched through the data source's
 * cache, in an iterator for the caller's function. A children query passes an iterator built from
 * the parent id, and any other query yields QueryNotSupported.
 */
package de.brilaro.DataSourceGooglePhotos;

import de.brilaro.google.exceptions.GoogleException;
import de.brilaro.googlephotos.PhotosClient;

import java.util.ArrayList;
import java.util.Arrays;

import std.Err;
import std.Function;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSImageThumbnails;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.abstractions.ds.DSRemote;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;

public class DataSourceGooglePhotosQuery implements DSQuery
{
    private static final Capabilities mCapabilities;

    /**
     * Built once at class load and shared by every instance, so getCapabilities always returns the
     * same object.
     */
    static
    {
        Capabilities.CapabilitiesBuilder builder = Capabilities.CapabilitiesBuilder.declare();

        // The two query masters declared here are exactly the two shapes withEntries tests for
        // below.
        builder.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterId.class)));
        builder.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterIdChildren.class)));
        builder.addIsolation(Capabilities.Cap.guaranteed(DataSource.IsolationLevel.Default));
        builder.addIsolation(Capabilities.Cap.guaranteed(DataSource.IsolationLevel.Best));
        builder.addAbstraction(Capabilities.Cap.guaranteed(DSRemote.class));
        builder.addAbstraction(Capabilities.Cap.guaranteed(DSIdRead.class));
        builder.addAbstraction(Capabilities.Cap.guaranteed(DSImageThumbnails.class));
        builder.addProjection(Capabilities.Cap.guaranteed(DTId.class));
        builder.addProjection(Capabilities.Cap.guaranteed(DTParentId.class));

        builder.addProjection(Capabilities.Cap.guaranteed(DTLastMod.class));
        builder.addProjection(Capabilities.Cap.guaranteed(DTEntryType.class));
        builder.addProjection(Capabilities.Cap.guaranteed(DTRevision.class));

        builder.addProjection(Capabilities.Cap.guaranteed(DTDisplayName.class));

        mCapabilities = builder.create();
    }

    /**
     * The client and cache are read from this on each call rather than stored, so the query
     * follows the data source's current state.
     */
    private DataSourceGooglePhotos dataSource;

    public DataSourceGooglePhotosQuery(DataSourceGooglePhotos dataSource)
    {
        this.dataSource = dataSource;
    }

    @Override
    public Result<Capabilities, DSErr> getCapabilities()
    {
        return Result.ok(mCapabilities);
    }

    @Override
    public <T> Result<T, DSErr> withEntries(DSQuery.Query query, Function<Result<T, DSErr>, Iterator<DTO>> f)
    {
        PhotosClient photosClient = dataSource.getPhotosClient();
        // A null client means there is no usable session; the error is created without a cause
        // exception.
        if (photosClient == null)
        {
            return Result.err(ExceptionMapper.createAuthDenied(null));
        }

        // asNullable gives null when the query is not of this shape, so the by-id form is tried
        // first and the children form only after it fails to match.
        QueryByFilterId.QueryByFilterIdAccess sid = Queries.getMaster(QueryByFilterId.class).apply(query).asNullable();
        if (sid != null)
        {
            try
            {
                // The single entry becomes a one-element iterator, so the caller handles both
                // query shapes through the same iterator interface.
                Iterator<DTO> itr = DS.iteratorFrom(Arrays.asList(new DTO[]{GooglePhotosDTO.getSingleDto(photosClient, sid.getId(), dataSource.getCache())}));
                return f.apply(itr);
            }
            catch (GoogleException e)
            {
                DSErr err = ExceptionMapper.mapException(e);
                // A missing id becomes an empty iteration rather than an error, so the caller sees
                // zero entries; every other mapped error is returned as is.
                if (err.getType().equals(DSErr.DSErrType.ResourceNotFound))
                {
                    Iterator<DTO> itr = DS.iteratorFrom(new ArrayList<DTO>());
                    return f.apply(itr);
                }
                return Result.err(err);
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag that catching the exception cleared, so code further
                // up the stack still sees it.
                Thread.currentThread().interrupt();
                return Result.err(DSErr.auto(e));
            }
        }

        QueryByFilterIdChildren.QueryByFilterIdChildrenAccess sipid = Queries.getMaster(QueryByFilterIdChildren.class).apply(query).asNullable();
        if (sipid != null)
        {
            // Unlike the by-id branch, no exception handling wraps this call, and f's result is
            // returned unchanged.
            return f.apply(GooglePhotosDTO.getDtoIterator(photosClient, sipid.getParentId(), dataSource.getCache()));
        }

        return Result.err(new DSErr(DSErr.DSErrType.QueryNotSupported));
    }

}
