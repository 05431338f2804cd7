/*
 * Answers queries for MAIC events and their media on top of a media store transaction. Query
 * requests go to withEntries. It serves the root and event entries from MaicService events. For
 * media, get or getForParent instead return an AskMediaStore error carrying the ids to resolve.
 * askMediaStore then queries the wrapped media store one id at a time, reuses or fills the
 * source's DTO cache, and enriches each result with its parent event. Read and local-file
 * abstractions are forwarded with ids retargeted to the media store.
 */
package de.brilaro.cewe.applib.core.maic.service.datasource;

import android.content.Context;

import de.brilaro.cewe.applib.core.maic.service.MaicService;
import de.brilaro.cewe.applib.core.maic.service.model.MaicEvent;
import de.brilaro.cewe.applib.core.maic.service.model.MaicMedia;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import std.Collections;
import std.ExceptionalFunction;
import std.Function;
import std.Lang;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTRepresentatives;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.DTTakenAt;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSIdMirroredLocalFileSystem;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;

public class DataSourceMaicEventsTransaction implements DataSourceTransaction {
    private Context context;
    private DataSourceMaicEvents source;
    /**
     * The media store transaction this one wraps; every delegated abstraction comes from it.
     */
    private DataSourceTransaction transaction;
    public DataSourceMaicEventsTransaction(Context context,DataSourceMaicEvents source, DataSourceTransaction transaction) {
        this.source = source;
        this.transaction = transaction;
        this.context = context;
    }
    @Override
    public <T> Result<T, DSErr> getAbstraction(Class<T> clazz) {
        // Query support is taken over rather than forwarded: the media store's DSQuery is kept
        // only so askMediaStore can query it, and capabilities come from the MAIC source.
        if (clazz == DSQuery.class) {
            Result<T, DSErr> r = transaction.getAbstraction(clazz);
            if (r.isOk()) {
                T originalImpl = r.get();
                r = Result.ok((T) new DSQuery() {
                    @Override
                    public Result<Capabilities, DSErr> getCapabilities() {
                        return Result.ok(source.getCapabilities());
                    }

                    @Override
                    public <T> Result<T, DSErr> withEntries(Query query, Function<Result<T, DSErr>, Iterator<DTO>> function) {
                        return DataSourceMaicEventsTransaction.this.withEntries(query, function, (DSQuery) originalImpl);
                    }
                });
            }
            return r;
        }

        // For id-based reads and local files, the ids passed in belong to this source and are
        // retargeted with wrap to the media store before delegating. If the media store returns an
        // object of neither type, control falls through to invalidAbstraction.
        if (clazz == DSIdRead.class || clazz == DSIdMirroredLocalFileSystem.class) {

            Result<T, DSErr> r = transaction.getAbstraction(clazz);
            if (!r.isOk()) {
                return r;
            }
            T originalImpl = r.get();
            if (originalImpl instanceof DSIdRead) {
                return Result.ok((T) new DSIdRead() {
                    @Override
                    public <Res> Result<Res, DSErr> read(Id id, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> exceptionalFunction) {
                        Id unwrapped = wrap(id);
                        return ((DSIdRead) originalImpl).read(unwrapped, exceptionalFunction);
                    }
                });
            }

            if (originalImpl instanceof DSIdMirroredLocalFileSystem) {
                return Result.ok((T) new DSIdMirroredLocalFileSystem() {
                    @Override
                    public Result<File, DSErr> getLocalFile(Id id) {
                        Id unwrapped = wrap(id);
                        return ((DSIdMirroredLocalFileSystem) originalImpl).getLocalFile(unwrapped);
                    }
                });
            }

        }



        // Every other abstraction is refused here, including these two types when the media store
        // lacks a matching implementation.
        return Result.err(DSErr.invalidAbstraction(clazz));
    }

    /**
     * Handles only the two query kinds declared in the capabilities: a filter on a single id and a
     * filter on a parent id; anything else yields invalidQuery. Locally built results are passed
     * to function and destroyed afterwards. An AskMediaStore error is not returned but turned into
     * a media store lookup.
     */
    private <T> Result<T, DSErr> withEntries(DSQuery.Query query, Function<Result<T, DSErr>, Iterator<DTO>> function, DSQuery originalImpl) {
        Optional<QueryByFilterId.QueryByFilterIdAccess> q = Queries.getMaster(QueryByFilterId.class).apply(query);
        if (q.isPresent()) {
            Result<Iterator<DTO>, DSErr> iterator = get(q.get().getId());
            if(iterator.isOk()){
                // The finally block destroys the iterator whether function returns normally or
                // throws.
                try {
                    return function.apply(iterator.get());
                } finally {
                    if(iterator.isOk()) Lang.destroy(iterator.get());
                }
            }
            DSErr err = iterator.getErr();
            // AskMediaStore is an internal signal, not a failure. A single-id query has no known
            // parent, so null is passed and askMediaStore searches for the parent event itself.
            if( err instanceof AskMediaStore){
                Result<Iterator<DTO>, DSErr> r = askMediaStore(((AskMediaStore) err).ids,null, query,originalImpl);
                if(r.isOk()){
                    return function.apply(r.get());
                }
                return Result.err(r.getErr());
            }
            return Result.err(err);
        }

        Optional<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess> c = Queries.getMaster(QueryByFilterIdChildren.class).apply(query);
        if (c.isPresent()) {
            Result<Iterator<DTO>, DSErr> iterator = getForParent(c.get().getParentId());
            if(iterator.isOk()){
                try{
                    return function.apply(iterator.get());
                } finally {
                    if(iterator.isOk()) Lang.destroy(iterator.get());
                }
            }

            final DSErr err = iterator.getErr();
            if( err instanceof AskMediaStore){
                // Here the queried event is the parent, so every media DTO receives it directly
                // and no findParent search runs.
                Result<Iterator<DTO>, DSErr> r = askMediaStore(((AskMediaStore) err).ids,c.get().getParentId(), query,originalImpl);
                if(r.isOk()){
                    return function.apply(r.get());
                }
                return Result.err(r.getErr());
            }

            return Result.err(err);
        }

        return Result.err(DSErr.invalidQuery(query));

    }

    /**
     * Resolves each id in order and stops at the first error. A DTO found in the source's cache is
     * used as is. Otherwise the media store is queried with the caller's projection, sorting,
     * grouping, limit and page size, but filtered on this id retargeted to the media store. Each
     * result is unwrapped back to this source, given its parent event, and cached.
     */
    private Result<Iterator<DTO>, DSErr> askMediaStore(List<Id> parentedIds, Id parent, DSQuery.Query query, DSQuery originalImpl) {
        List<DTO> list = new ArrayList<>();
        for(Id maic: parentedIds){
            final DTO dto = source.getDTO(maic);
            if(dto != null){
                list.add(dto);
                continue;
            }

            DSQuery.Filter filter = DSQuery.FilterBuilder.declare().where(DTId.class).is(wrap(maic)).finish();
            Result<List<DTO>, DSErr> dtos = originalImpl.withEntries(DSQuery.Query.create(query.getProjection(), filter, query.getSorting(), query.getGrouping(), query.getLimit(), query.getPageSize()), iterator -> {
                List<DTO> l = new ArrayList<>();
                // Reads until move fails or reports that it took no step; entries whose getCurrent
                // fails are skipped rather than ending the loop.
                while (true) {
                    Result<Long, DSErr> r = iterator.move(1);
                    if (!r.isOk() || r.get() <= 0) {
                        break;
                    }

                    Result<DTO, DSErr> current = iterator.getCurrent();
                    if (current.isOk()) {
                        l.add(current.get());
                    }
                }
                return Result.ok(l);
            });

            if (dtos.isOk()) {
                for (DTO r : dtos.get()) {
                    Id id = unwrap(r.get(DTId.class).get());
                    // When no parent was passed, the first event that findParent finds is stored
                    // in parent, so later ids in the same call reuse it without another search.
                    if(parent == null) {
                        Result<Id, DSErr> p = findParent(id,context);
                        if (p.isOk()) {
                            parent = p.get();
                        } else {
                            // A media item that belongs to no event is still returned, with parent
                            // left null; any other failure, such as ServiceUnavailable, aborts the
                            // whole lookup.
                            if (!p.getErr().getType().equals(DSErr.DSErrType.ResourceNotFound)) {
                                return Result.err(p.getErr());
                            }
                        }
                    }
                    DTO dto1 = enrich(r, id,parent);
                    source.putDTO(dto1);
                    list.add(dto1);

                }


            } else {
                return Result.err(dtos.getErr());
            }
        }

        return Result.ok(DS.iteratorFrom(list));

    }

    private static Id wrap(Id id) {
        return DataSourceMaicEvents.wrap(id);
    }

    private static Id unwrap(Id id) {
        return DataSourceMaicEvents.unwrap(id);
    }

    private static Id toId(MaicEvent m) {
        return DataSourceMaicEvents.createEventId(m);
    }

    /**
     * Removes every occurrence of the prefix from the first segment; for example, MaicEvents::7
     * becomes 7.
     */
    protected static String eventIdFromId(Id id) {
        return id.getSegment(0).replace(DataSourceMaicEvents.EVENT_ID_PREFIX, "");
    }

    private static boolean isRoot(Id id) {
        return DataSourceMaicEvents.ROOT_ID.equals(id);
    }

    /**
     * Null ids and ids without segments never count as events.
     */
    private static boolean isEvent(Id id) {
        return id != null && id.getSegmentCount() != 0 && id.getSegment(0).startsWith(DataSourceMaicEvents.EVENT_ID_PREFIX);
    }

    /**
     * The root id yields a single Directory entry for itself. An event id yields that event's DTO,
     * or ResourceNotFound if events no longer lists it. Any other id is treated as media and
     * handed back as AskMediaStore holding just that id.
     */
    private Result<Iterator<DTO>, DSErr> get(Id id) {
        if (isRoot(id)) {
            List<DTO> dtos = new ArrayList<>();
            DTOBuilder builder = DTOBuilder.define(DataSourceMaicEvents.ID);
            builder.put(DTId.class, new DTId(Id.createEmpty(DataSourceMaicEvents.ID)));
            builder.put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Directory));
            dtos.add(builder.create());

            return Result.ok(DS.iteratorFrom(dtos));
        }

        if (isEvent(id)) {
            Result<List<MaicEvent>, DSErr> r = events(context);
            if (r.hasErr()) {
                return Result.err(r.getErr());
            }
            MaicEvent found = null;
            final String eventId =  eventIdFromId(id);
            for (MaicEvent e : r.get()) {
                if (eventId.equals(e.getId())) {
                    found = e;
                    break;
                }
            }

            if (found == null) {
                return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
            }
            List<DTO> dtos = new ArrayList<>();

            Result<DTO, DSErr> dto = dto(found,context);
            if (dto.hasErr()) {
                return Result.err(dto.getErr());
            }

            dtos.add(dto.get());
            return Result.ok(DS.iteratorFrom(dtos));
        }
        List<Id> parentedIds = new ArrayList<>();
        parentedIds.add(id);
        return Result.err(new AskMediaStore(parentedIds));


    }


    /**
     * Listing the root yields a Directory DTO for each event that events returns, and one failing
     * DTO fails the whole listing. Listing an event yields AskMediaStore with the ids of its
     * media, so withEntries fetches them with this event as parent. Any other parent has no
     * children here and gives an empty iterator.
     */
    private Result<Iterator<DTO>, DSErr> getForParent(Id id) {
        if (isRoot(id)) {
            Result<List<MaicEvent>, DSErr> events = events(context);
            if (events.hasErr()) {
                return Result.err(events.getErr());
            }

            List<DTO> mediaDtos = new ArrayList<>();

            for (MaicEvent f : events.get()) {
                Result<DTO, DSErr> dto = dto(f,context);
                if (dto.hasErr()) {
                    return Result.err(dto.getErr());
                }
                mediaDtos.add(dto.get());
            }

            return Result.ok(DS.iteratorFrom(mediaDtos));

        }

        if (isEvent(id)) {
            Result<List<MaicEvent>, DSErr> events = events(context);
            if (events.hasErr()) {
                return Result.err(events.getErr());
            }
            MaicEvent found = null;
            final String eventId =  eventIdFromId(id);
            for (MaicEvent e : events.get()) {
                if (eventId.equals(e.getId())) {
                    found = e;
                    break;
                }
            }

            if (found == null) {
                return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
            }
            return Result.err(new AskMediaStore(Collections.map(found.getMedia(), m -> m.getId())));


        }
        return Result.ok(DS.iteratorFrom(new ArrayList<>()));
    }

    /**
     * Builds an event's Directory entry under the root. The event id serves as revision, and the
     * start and end dates become taken-at and last-modified in milliseconds. A display name is
     * added only when MAIC is enabled, and an interruption while naming fails the whole DTO.
     */
    private static Result<DTO, DSErr> dto(MaicEvent m, Context context) {

        DTOBuilder builder = DTOBuilder.define(DataSourceMaicEvents.ID);
        builder.put(DTId.class, new DTId(toId(m)));
        builder.put(DTParentId.class, new DTParentId(Id.createEmpty(DataSourceMaicEvents.ID)));
        builder.put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Directory));
        builder.put(DTRevision.class, new DTRevision(m.getId()));

        builder.put(DTTakenAt.class, new DTTakenAt(m.getStartDate().getTime()));
        builder.put(DTLastMod.class, new DTLastMod(m.getEndDate().getTime()));

        if(MaicService.isMaicEnabled(context)) {
            try {
                builder.put(DTDisplayName.class, new DTDisplayName(MaicService.getInstance(context).name(m)));
            } catch (InterruptedException e) {
                return Result.err(DSErr.auto(e));
            }
        }
        // Only a single representative image is set, wrapped in a one-element list.
        if (m.getRepresentativeImage() != null) {
            Id rep = m.getRepresentativeImage();
            List<Id> reps = new ArrayList<>();
            reps.add(rep);
            builder.put(DTRepresentatives.class, new DTRepresentatives(reps));
        }
        return Result.ok(builder.create());
    }
    /**
     * Copies r under the given id. The revision gains a suffix naming the parent event: revision
     * 42 with a parent whose first segment is MaicEvents::7 becomes 42_7, and with no parent it
     * becomes 42_NoParentEvent. A missing revision counts as an empty string. The same media
     * therefore carries different revisions under different events.
     */
    public static DTO enrich(DTO r, Id id, Id parent) {
        DTOBuilder builder = DTOBuilder.define(r);
        builder.put(DTId.class, new DTId(id));

        String rev = r.get(DTRevision.class, "");
        if (parent != null) {
            builder.put(DTParentId.class, new DTParentId(parent));
            rev = rev + "_" + eventIdFromId(parent);
        } else{
            rev = rev + "_" +"NoParentEvent";
        }


        builder.put(DTRevision.class, new DTRevision(rev));
        return builder.create();
    }
    /**
     * Scans events in the order returned and gives the first event that lists a media whose id
     * equals mediaID; askMediaStore passes ids that are already unwrapped to this source.
     */
    protected static Result<Id, DSErr> findParent(Id mediaID, Context context) {
        Result<List<MaicEvent>, DSErr> events = events(context);
        if (events.hasErr()) {
            return Result.err(events.getErr());
        }

        for(MaicEvent e: events.get()){
            for(MaicMedia m:e.getMedia()){
                if(mediaID.equals(m.getId())){
                    return Result.ok(toId(e));
                }
            }
        }
        return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
    }

    /**
     * When showTopEventsOnly is set, only meaningful events are kept, in their original order;
     * otherwise all events are returned. A disabled MAIC service gives ServiceUnavailable, which
     * every caller here passes straight on.
     */
    private static Result<List<MaicEvent>, DSErr> events(Context context) {
        if(!MaicService.isMaicEnabled(context)){
            return Result.err(new DSErr(DSErr.DSErrType.ServiceUnavailable));
        }
        try {
            List<MaicEvent> maicEvents = Arrays.asList(MaicService.getInstance(context).getEvents());
                        List<MaicEvent> filteredEvents = new ArrayList<>();
            boolean onlyTop = MaicService.getInstance(context).showTopEventsOnly();
            for(MaicEvent e : maicEvents){
                if( onlyTop){
                    if(e.isMeaningful()){
                        filteredEvents.add(e);
                    }
                } else {
                    filteredEvents.add(e);
                }
            }
            return Result.ok(filteredEvents);
        } catch (InterruptedException e) {
            return Result.err(DSErr.auto(e));
        }
    }

    /**
     * Carries ids from get and getForParent back to withEntries, which checks for this type to
     * fall back to the media store. Its QueryNotSupported type never reaches callers, because
     * withEntries always replaces it with the result of askMediaStore.
     */
    private class AskMediaStore extends DSErr {
        public List<Id> ids;

        public AskMediaStore(List<Id> eventIds) {
            super(DSErr.DSErrType.QueryNotSupported);
            ids = eventIds;
        }
    }
}
