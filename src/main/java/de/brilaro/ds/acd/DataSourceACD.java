/*
 * Exposes a remote drive, reached through an ACD Session, as a DataSource whose features are
 * handed out as abstractions by a transaction object. execute accepts only the None and Default
 * isolation levels and passes a new transaction to the caller's function. The transaction's
 * getAbstraction returns the shared query, id-read, thumbnail and logout instances, or new
 * authentication and validation helpers bound to this data source. The query, id-read and
 * thumbnail abstractions read the acdSession field, which the authentication helper sets through
 * setAcdSession and logout clears, so they report AuthenticationDenied until a session has been
 * stored. Errors from the ACD layer are translated to DSErr by mapErr.
 */
package de.brilaro.ds.acd;

import de.brilaro.acd.ACDErr;
import de.brilaro.acd.ACDErrorType;
import de.brilaro.acd.File;
import de.brilaro.acd.Node;
import de.brilaro.acd.Session;
import de.brilaro.core.collections.Collections;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import std.Callable;
import std.Err;
import std.ExceptionalFunction;
import std.Function;
import std.None;
import std.Optional;
import std.Panic;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DSStatic00PublicDeclarations;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.DTTakenAt;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSApiDataValidation;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSImageThumbnails;
import std.datasource.abstractions.ds.DSLogout;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.abstractions.ds.DSQueryTimeout;
import std.datasource.abstractions.ds.DSRemote;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.cts.queries.QueryByFilterPath;

/**
 * This {@link DataSource} grants access to the Amazon Cloud Drive.
 */
public class DataSourceACD implements DataSource {

    /**
     * Current session; null means not logged in. Each abstraction copies it into a local before
     * use, so the null check and the later calls work on the same reference even if the field is
     * changed meanwhile.
     */
    private Session acdSession = null;

    /**
     * Reads a file's content by id: the last segment of the Id is used as the ACD node id, and
     * only nodes of kind FILE are streamed; folders yield ResourceNotFound.
     */
    private final DSIdRead mDSIdRead = new DSIdRead() {
        @Override
        public <Res> Result<Res, DSErr> read(Id id, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> function) {
            Session s = acdSession;
            if (s == null) {
                return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied));
            }

            String nodeId = id.getLastSegment();

            Result<Node, ACDErr> node = s.getNode(nodeId);
            // Any lookup error, including authorization errors, is reported as ResourceNotFound
            // here instead of going through mapErr.
            if (!node.isOk()) {
                return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
            }

            if (node.get().getKind() == Node.NodeKind.FILE) {
                // transfer wraps the caller's Result inside the ACD Result; on success the inner
                // Result is returned unchanged, so errors produced by the caller's function pass
                // straight through.
                Result<Result<Res, DSErr>, ACDErr> transferred = ((File) node.get()).transfer(function);
                if (transferred.isOk()) {
                    return transferred.get();
                } else {
                    // The raw type lets the mapped error Result be returned as the declared Result
                    // type; since transferred is not ok, mapErr takes its error branch here.
                    Result dsErrResult = mapErr(transferred);
                    Result.err(dsErrResult);
                    return dsErrResult;
                }
            }

            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
        }
    };


    /**
     * Logging out only drops the session reference; no remote call is made, and later requests
     * fail with AuthenticationDenied until a new session is set.
     */
    private final DSLogout mDSLogout = new DSLogout() {
        @Override
        public Result<None, DSErr> logout() {
            acdSession = null;

            return Result.none();
        }
    };


    /**
     * Maps requested sizes onto the ACD view-box sizes and streams scaled thumbnails of file
     * nodes.
     */
    private final DSImageThumbnails mDSImageThumbnails = new DSImageThumbnails() {

        // Filled on the first mapSize call with one entry per ViewBoxSize, each holding a
        // ThumbnailMapping whose id is that size.
        private HashMap<File.ViewBoxSize, Optional<ThumbnailMapping>> thumbnailMapping;
        private final File.ViewBoxSize[] VALUES = File.ViewBoxSize.values();

        @Override
        public std.Optional<ThumbnailMapping> mapSize(int width, int height) {
            // Only exact matches are supported: the larger of width and height must equal a
            // ViewBoxSize's size. For example, if some ViewBoxSize had size 250, a 250x180 request
            // maps to it, while 251x180 yields none.
            if (thumbnailMapping == null) {
                thumbnailMapping = new HashMap<>();
                for (File.ViewBoxSize values : File.ViewBoxSize.values()) {
                    thumbnailMapping.put(values, Optional.some(ThumbnailMapping.createWithId(values.getSize())));
                }
            }

            int side = Math.max(width, height);
            // convert returns null when no size matches, and HashMap.get(null) then finds no
            // entry, which leads to the none branch.
            if (thumbnailMapping.get(convert(side)) != null) {
                return thumbnailMapping.get(convert(side));
            } else {
                return Optional.none();
            }
        }

        private File.ViewBoxSize convert(int side) {
            for (File.ViewBoxSize viewBoxSize : File.ViewBoxSize.values()) {
                if (viewBoxSize.getSize() == side) {
                    return viewBoxSize;
                }
            }

            return null;
        }

        // Turns the ThumbnailMapping back into a ViewBoxSize by comparing its id with each size,
        // so only ids equal to a view-box size are accepted; any other mapping causes a Panic.
        @Override
        public <Res> Result<Res, DSErr> read(Id id, ThumbnailMapping thumbnailMapping, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> fun) {
            Session s = acdSession;
            if (s == null) {
                return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied));
            }
            File.ViewBoxSize vbs = null;
            for (File.ViewBoxSize value : VALUES) {
                if (value.getSize() == thumbnailMapping.getId()) {
                    vbs = value;
                    break;
                }
            }

            if (vbs == null) {
                throw new Panic("not implemented: " + thumbnailMapping);
            }


            String nodeId = id.getLastSegment();

            // Here lookup errors go through mapErr, so an authorization failure keeps its own
            // error kind, unlike in the id-read path.
            Result<Node, DSErr> node = mapErr(s.getNode(nodeId));
            if (!node.isOk()) {
                Result.err(node);
                // The raw cast reuses the error Result as the caller's Result type; its ok value
                // is never read because it holds an error.
                return (Result) node;
            }


            if (node.get().getKind() != Node.NodeKind.FILE) {
                return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
            }

            // SCALE is the only view-box mode used; fun::apply adapts the caller's function to the
            // parameter type transferThumbnail expects.
            Result<Result<Res, DSErr>, ACDErr> transferred = ((File) node.get()).transferThumbnail(File.ViewBox.SCALE, vbs, fun::apply);
            if (transferred.isOk()) {
                return transferred.get();
            } else {
                Result dsErrResult = mapErr(transferred);
                Result.err(dsErrResult);
                return dsErrResult;
            }
        }
    };

    /**
     * Answers queries by trying, in order, filter by id, filter by path and filter by children of
     * an id; the first kind that matches is served and any other query is rejected as invalid.
     */
    private final DSQuery mDSQuery = new DSQuery() {


        @Override
        public Result<Capabilities, DSErr> getCapabilities() {
            // Returns the capabilities built once in the constructor; every call gets the same
            // Result instance.
            return mCapabilities;
        }

        @Override
        public <T> Result<T, DSErr> withEntries(Query query, Function<Result<T, DSErr>, Iterator<DTO>> fun) {
            Session s = acdSession;
            if (s == null) {
                return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied));
            }


            // getMaster(...).apply(query) gives a present Optional only when the query is of that
            // kind.
            Optional<QueryByFilterId.QueryByFilterIdAccess> filterId = Queries.getMaster(QueryByFilterId.class).apply(query);
            if (filterId.isPresent()) {
                String id = filterId.get().getId().getLastSegment();

                // An empty last segment denotes the root, which is answered with a synthetic entry
                // without contacting the service.
                if (id.isEmpty()) {
                    List<DTO> objects = new ArrayList<>();
                    objects.add(createFakeRootDTO());

                    return fun.apply(new DSStatic00PublicDeclarations.ListIterator<>(objects));
                }

                Result<Node, ACDErr> node = s.getNode(id);
                // A failed lookup yields an empty listing rather than an error, so the function
                // sees zero entries.
                if (!node.isOk()) {
                    return fun.apply(new DSStatic00PublicDeclarations.ListIterator<>(new ArrayList<DTO>()));
                }
                // A conversion failure is returned to the caller without calling fun.
                Result<DTO, DSErr> dto = NodeListIterator.nodeAsDTO(node.get());
                if (dto.isOk()) {
                    List<DTO> l = new ArrayList<>(1);
                    l.add(dto.get());
                    return fun.apply(DS.iteratorFrom(l));
                } else {
                    Result.err(dto);
                    return (Result) dto;
                }
            }

            Optional<QueryByFilterPath.QueryByFilterPathAccess> filterPath = Queries.getMaster(QueryByFilterPath.class).apply(query);
            if (filterPath.isPresent()) {
                // A path with no segments is the root, answered with the synthetic entry.
                if (filterPath.get().getPath().getSegmentCount() == 0) {
                    return fun.apply(new DSStatic00PublicDeclarations.ListIterator<>(Collections.asList(createFakeRootDTO())));
                }

                // Only the last path segment is used, as a node id; the other segments are not
                // checked, so a path resolves to whichever node carries that id.
                String id = filterPath.get().getPath().getSegment(filterPath.get().getPath().getSegmentCount() - 1);
                Result<Node, ACDErr> node = s.getNode(id);
                if (!node.isOk()) {
                    // Unlike the id branch, a failed lookup goes through getEmptyIterator, which
                    // passes the failed Result to the EmptyIterator.
                    return getEmptyIterator(fun, node);
                }
                Result<DTO, DSErr> dto = NodeListIterator.nodeAsDTO(node.get());
                if (dto.isOk()) {
                    List<DTO> l = new ArrayList<>(1);
                    l.add(dto.get());
                    return fun.apply(DS.iteratorFrom(l));
                } else {
                    Result.err(dto);
                    return (Result) dto;
                }
            }


            Optional<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess> filterIdChildren = Queries.getMaster(QueryByFilterIdChildren.class).apply(query);
            if (filterIdChildren.isPresent()) {
                String parentId = filterIdChildren.get().getParentId().getLastSegment();

                final Result<Node, ACDErr> folderResult;
                // A null or empty parent id selects the ACD root folder, so the children of the
                // synthetic root entry can be listed.
                if (parentId == null || parentId.length() == 0) {
                    folderResult = s.getRootNodeAsNode();
                } else {
                    folderResult = s.getNode(parentId);
                }

                if (folderResult.isOk()) {
                    if (folderResult.get().getKind() == Node.NodeKind.FOLDER) {
                        try {
                            // NodeListIterator receives the already fetched folder through a
                            // Callable; if a NodeListIteratorException escapes while it is built
                            // or used inside fun, its error is returned instead of the function's
                            // result.
                            return fun.apply(new NodeListIterator(new Callable<Result<Node, ACDErr>>() {
                                @Override
                                public Result<Node, ACDErr> call() {
                                    return folderResult;
                                }
                            }));
                        } catch (NodeListIteratorException e) {
                            return Result.err(e.getErr());
                        }
                    } else {
                        // A node that is not a folder gets an empty listing instead of an error.
                        return getEmptyIterator(fun, folderResult);
                    }
                } else {
                    // A failed folder lookup also gets an empty listing, with the failed Result
                    // handed to the EmptyIterator.
                    return getEmptyIterator(fun, folderResult);
                }
            }

            // Reached only when none of the three query kinds matched.
            return Result.err(DSErr.invalidQuery(query));
        }
    };

    /**
     * Built once by the constructor and returned by getCapabilities.
     */
    private final Result<Capabilities, DSErr> mCapabilities;


    /**
     * Declares the supported queries, isolation levels, abstractions and projections; DTTakenAt is
     * declared optional, with its reason text given to the builder.
     */
    public DataSourceACD() {
        Capabilities.CapabilitiesBuilder builder = Capabilities.CapabilitiesBuilder.declare();

        builder.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterId.class)));
        builder.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterIdChildren.class)));

        // These two levels are the same ones execute accepts; any other level is refused there.
        builder.addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.None));
        builder.addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.Default));

        builder.addAbstraction(Capabilities.Cap.guaranteed(DSRemote.class));
        builder.addAbstraction(Capabilities.Cap.guaranteed(DSIdRead.class));
        builder.addAbstraction(Capabilities.Cap.guaranteed(DSAuthenticationOAuth2.class));
        builder.addAbstraction(Capabilities.Cap.guaranteed(DSApiDataValidation.class));
        builder.addAbstraction(Capabilities.Cap.guaranteed(DSQueryTimeout.class));

        builder.addProjection(Capabilities.Cap.guaranteed(DTId.class));
        builder.addProjection(Capabilities.Cap.guaranteed(DTPath.class));
        builder.addProjection(Capabilities.Cap.guaranteed(DTParentId.class));
        builder.addProjection(Capabilities.Cap.guaranteed(DTParentPath.class));
        builder.addProjection(Capabilities.Cap.guaranteed(DTLastMod.class));
        builder.addProjection(Capabilities.Cap.guaranteed(DTEntryType.class));
        builder.addProjection(Capabilities.Cap.guaranteed(DTRevision.class));
        builder.addProjection(Capabilities.Cap.optional(DTTakenAt.class, "Only for Images with EXIF"));

        mCapabilities = Result.ok(builder.create());
    }

    /**
     * Builds the synthetic root entry with an empty acd Id, an empty Path, entry type Directory
     * and fixed revision and last-modified values, so the root can be returned without a service
     * call.
     */
    static DTO createFakeRootDTO() {
        DTOBuilder dtoBuilder = DTOBuilder.define("acd");

        Id id = Id.createEmpty("acd");
        dtoBuilder.put(DTId.class, new DTId(id));
        dtoBuilder.put(DTRevision.class, new DTRevision("1"));
        dtoBuilder.put(DTLastMod.class, new DTLastMod(1L));
        dtoBuilder.put(DTPath.class, new DTPath(Path.create()));
        dtoBuilder.put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Directory));

        return dtoBuilder.create();
    }

    /**
     * Hands fun an EmptyIterator built around the given Result; a NodeListIteratorException thrown
     * during the call becomes an error Result.
     */
    private <T> Result<T, DSErr> getEmptyIterator(Function<Result<T, DSErr>, Iterator<DTO>> fun, final Result<Node, ACDErr> folderResult) {
        try {
            return fun.apply(new EmptyIterator(new Callable<Result<Node, ACDErr>>() {
                @Override
                public Result<Node, ACDErr> call() {
                    return folderResult;
                }
            }));
        } catch (NodeListIteratorException e) {
            return Result.err(e.getErr());
        }
    }

    @Override
    public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> fun) {
        // Any level besides None and Default is refused before a transaction is created.
        if ((isolationLevel != IsolationLevel.None) && (isolationLevel != IsolationLevel.Default)) {
            return Result.err(DSErr.invalidIsolationLevel(isolationLevel));
        }
        // Each call gets a new transaction, but the abstractions it hands out share this data
        // source's session and shared instances.
        return fun.apply(new PicasaTransaction());
    }

    /**
     * Converts an ACD Result into a DSErr Result: ok values pass through, and each ACDErrorType is
     * grouped into a DSErr kind. For example, TooManyRequests becomes a throttle error carrying
     * the description text, and Unauthorized becomes AuthenticationDenied.
     */
    public static <T> Result<T, DSErr> mapErr(Result<T, ACDErr> acdErrResult) {
        if (acdErrResult.isOk()) {
            return Result.ok(acdErrResult.get());
        }

        DSErr dsErr;

        ACDErr acdErr = acdErrResult.getErr();
        ACDErrorType errorType = acdErr.getType();
        // An absent description becomes an empty string; only the throttle case uses it.
        String description = acdErr.getDescription().isPresent() ? acdErr.getDescription().get() : "";
        switch (errorType) {
            case InvalidAuthToken:
            case Unauthorized:
                dsErr = new DSErr(DSErr.DSErrType.AuthenticationDenied, acdErr);
                break;
            case ResourceNotFound:
                dsErr = new DSErr(DSErr.DSErrType.ResourceNotFound, acdErr);
                break;
            case Http:
            case BrokenChannel:
            case LoadingInterruptedByApp:
            case Other:
                dsErr = DSErr.channelIoErr(acdErr);
                break;
            case TooManyRequests:
                dsErr = DSErr.throttleErr(description);
                break;
            case InvalidGrant:
            case ServiceDownRetryLater:
            case ServiceUnavailable:
                // InvalidGrant is grouped with the outage cases, so it is reported as a down error
                // rather than as AuthenticationDenied.
                dsErr = DSErr.downErr(acdErr.asException());
                break;
            case ProtocolError:
            case Conflict:
                dsErr = new DSErr(DSErr.DSErrType.ProtocolError, acdErr);
                break;
            default:
                // Any error type not listed above panics instead of returning an error.
                throw new Panic("implement me " + errorType);

        }


        return Result.err(dsErr);
    }

    /**
     * Called by the authentication helper with a new session after a token exchange, or with null
     * when the exchange fails.
     */
    protected void setAcdSession(Session acdSession) {
        this.acdSession = acdSession;
    }

    @Override
    public String getId() {
        // The same identifier as the one used for the synthetic root's Id and DTO.
        return "acd";
    }

    /**
     * Transaction passed to execute's function; it implements DSRemote and DSQueryTimeout itself,
     * so requests for those abstractions return this object.
     */
    private class PicasaTransaction implements DataSourceTransaction, DSRemote, DSQueryTimeout {
        @Override
        public <T> Result<T, DSErr> getAbstraction(Class<T> abstraction) {
            // Query, thumbnail, id-read and logout abstractions are shared instances, while the
            // authentication and validation helpers are created anew on each request.
            if (abstraction == DSQuery.class) {
                return Result.ok((T) mDSQuery);
            }
            if (abstraction == DSImageThumbnails.class) {
                return Result.ok((T) mDSImageThumbnails);
            }
            if (abstraction == DSRemote.class || abstraction == DSQueryTimeout.class) {
                return Result.ok((T) this);
            }
            if (abstraction == DSAuthenticationOAuth2.class) {
                return Result.ok((T) new DataSourceACDAuthentication(DataSourceACD.this));
            }
            if (abstraction == DSApiDataValidation.class) {
                return Result.ok((T) new DatasourceACDApiDataValidation(DataSourceACD.this));
            }
            if (abstraction == DSIdRead.class) {
                return Result.ok((T) mDSIdRead);
            }
            if (abstraction == DSLogout.class) {
                return Result.ok((T) mDSLogout);
            }
            // Any abstraction not handled above is reported as invalid.
            return Result.err(DSErr.invalidAbstraction(abstraction));
        }
    }
}
