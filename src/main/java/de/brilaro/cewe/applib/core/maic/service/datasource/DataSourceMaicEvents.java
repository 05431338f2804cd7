/*
 * Exposes MAIC events as a virtual directory data source that sits on top of the media store.
 * execute fetches the "mediastore" data source the first time it is needed. It then runs each
 * procedure inside one of that source's transactions, wrapped in a DataSourceMaicEventsTransaction
 * that answers event queries itself and forwards media lookups. Ids move between the two sources
 * by having their data source id set through wrap and unwrap. An optional per-instance DTO cache,
 * keyed by each DTO's DTId, holds media DTOs already enriched with their parent event, so later
 * queries can skip the media store.
 */
package de.brilaro.cewe.applib.core.maic.service.datasource;

import android.content.Context;

import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.cewe.applib.core.maic.service.model.MaicEvent;
import de.brilaro.ds.mediastore.DTLocation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import std.Function;
import std.Optional;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.VFS;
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
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSIdMirroredLocalFileSystem;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.implementations.DataSourceCache;

public class DataSourceMaicEvents implements DataSource {
    public static final String ID = "MaicEvents";
    /**
     * Prefix of an event id's first segment: createEventId adds it, and the transaction's isEvent
     * and eventIdFromId test for it and strip it.
     */
    public static final String EVENT_ID_PREFIX = "MaicEvents::";
    /**
     * Empty id of this source; the transaction treats exactly this id as the root directory that
     * lists all events.
     */
    public static final Id ROOT_ID = Id.createEmpty(ID);
    private final Capabilities mCapabilities;
    private DataSource mMediaStore;
    private Context context;
    private boolean mUseInternalCache;
    /**
     * Keyed by the DTId stored inside each DTO. It is read and written only while
     * mUseInternalCache is true, but clearCache empties it regardless of the flag.
     */
    private Map<Id, DTO> mDTOCache = new ConcurrentHashMap<>();

    public DataSourceMaicEvents(Context context) {
        this(context,true);
    }

    public DataSourceMaicEvents(Context context,boolean useInternalCache) {
        this.context = context;
        this.mUseInternalCache = useInternalCache;
        // These capabilities are also what the DSQuery wrapper in DataSourceMaicEventsTransaction
        // reports, so both places describe the same set.
        final Capabilities.CapabilitiesBuilder b = Capabilities.CapabilitiesBuilder.declare();
        b.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterId.class)));
        b.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterIdChildren.class)));
        b.addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.None));
        b.addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.Default));
        b.addAbstraction(Capabilities.Cap.guaranteed(DSIdRead.class));
        b.addAbstraction(Capabilities.Cap.guaranteed(DSIdMirroredLocalFileSystem.class));
        b.addProjection(Capabilities.Cap.guaranteed(DTId.class));
        b.addProjection(Capabilities.Cap.optional(DTParentId.class, "dont know parent of image"));
        b.addProjection(Capabilities.Cap.guaranteed(DTEntryType.class));
        b.addProjection(Capabilities.Cap.guaranteed(DTLastMod.class));
        b.addProjection(Capabilities.Cap.guaranteed(DTRevision.class));
        b.addProjection(Capabilities.Cap.guaranteed(DTDisplayName.class));
        b.addProjection(Capabilities.Cap.guaranteed(DTBlobSize.class));
        b.addProjection(Capabilities.Cap.guaranteed(DTPixelRotatedDimension.class));
        b.addProjection(Capabilities.Cap.guaranteed(DTLocation.class));
        b.addProjection(Capabilities.Cap.guaranteed(DTTakenAt.class));
        b.addProjection(Capabilities.Cap.optional(DTLocalFile.class, "Only available for Images and Videos, not for Buckets or Audio."));

        mCapabilities = b.create();

    }

    public Capabilities getCapabilities() {
        return mCapabilities;
    }

    @Override
    public <T> Result<T, DSErr> execute(IsolationLevel iso, Function<Result<T, DSErr>, DataSourceTransaction> procedure) {

        // The media store is required: if it cannot be obtained, its error is returned and
        // procedure never runs.
        final Result<DataSource, DSErr> m = mediaStore();
        if (m.hasErr()) {
            return Result.err(m.getErr());
        }
        // Each media store transaction r is wrapped before procedure sees it, so abstractions
        // requested inside procedure go through the MAIC translation first.
        return m.get().execute(iso, r -> procedure.apply(new DataSourceMaicEventsTransaction(context, this, r)));

    }

    /**
     * Synchronized so callers are served one at a time and only one stored instance is kept. A
     * failed lookup is not stored, so the next call asks the source manager again.
     */
    private synchronized Result<DataSource, DSErr> mediaStore() {
        if (mMediaStore != null) {
            return Result.ok(mMediaStore);
        }

        final Result<DataSource, DSErr> ms = SourceManager.getDSP().get("mediastore");
        if(ms.isOk()) mMediaStore = ms.get();
        return ms;
    }



    /**
     * Retargets an id to the media store by setting its data source id to mediastore; unwrap sets
     * it back to this source's ID.
     */
    public static Id wrap(Id id) {
        return id.setDataSourceId("mediastore");
    }

    public static Id unwrap(Id id) {
        return id.setDataSourceId(ID);
    }

    /**
     * The value is EVENT_ID_PREFIX followed by the event's own id; for example, event id 7 gives
     * MaicEvents::7 under this source.
     */
    public static Id createEventId(MaicEvent m) {
        return Id.create(ID, EVENT_ID_PREFIX + m.getId());
    }

    /**
     * Takes the DTO for id from the shared VFS cache under its media store id and enriches it with
     * the event as parent, which also appends the event id to its revision. An error from the
     * cache lookup is returned unchanged and nothing is stored. The enriched DTO also goes into
     * the internal cache of the DataSourceMaicEvents registered under ID, if there is one, so
     * later transactions can answer it without querying the media store.
     */
    public static Result<DTO, DSErr> createMediaDTO(MaicEvent event, Id id) {
        final Id mediaId = wrap(id);
        final Result<DTO, DSErr> dto = DataSourceCache.getDTO(VFS.getCache(), mediaId);
        if (dto.hasErr()) {
            return dto;
        }

        DTO retDTO = DataSourceMaicEventsTransaction.enrich(dto.get(),id, createEventId(event));

        Optional<ISourceManager.ISource> sourceOpt = SourceManager.get().getSourceBySourceId(ID);
        if(sourceOpt.isPresent()) {
            DataSource dataSource = sourceOpt.get().getDataSource();
            if(dataSource instanceof DataSourceMaicEvents) {
                ((DataSourceMaicEvents) dataSource).putDTO(retDTO);
            }
        }

        return Result.ok(retDTO);
    }
    public boolean isInternalCacheEnabled(){
        return mUseInternalCache;
    }
    public void setInternalCache(boolean flag){
        mUseInternalCache = flag;
    }
    /**
     * Returns null when caching is off, id is null, or nothing is stored; callers treat null as a
     * cache miss.
     */
    public DTO getDTO(Id id){
        DTO ret = null;
        if(mUseInternalCache && id != null) {
            ret = mDTOCache.get(id);
        }
        return ret;
    }
    /**
     * The key is read from the DTO's own DTId, so value must carry one.
     */
    public void putDTO(DTO value){

        if(mUseInternalCache && value != null) {
            mDTOCache.put(value.get(DTId.class).get(),value);
        }
    }
    public void clearCache(){
        mDTOCache.clear();
    }
    public static String eventIdFromId(Id id){
        return DataSourceMaicEventsTransaction.eventIdFromId(id);
    }

    /**
     * Returns the event that lists this media id among its media. Gives ResourceNotFound when no
     * event does, or passes on the events lookup error, such as ServiceUnavailable when MAIC is
     * disabled.
     */
    public static Result<Id,DSErr> eventFromId(Id id, Context context){
        return DataSourceMaicEventsTransaction.findParent(id,context);
    }



    @Override
    public String getId() {
        return ID;
    }
}
