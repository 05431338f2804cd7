/*
 * Presents a Picasa node as a positioned cursor of DTOs. In the Self and SelfRoot kinds the cursor
 * holds the node itself as a single entry, and in the Children kind it walks a folder's children.
 * The child list is fetched from the folder on first need and then cached. The position starts at
 * -1, so move must be called before getCurrent yields data. Each entry is turned into a picasa DTO
 * by nodeAsDTO, and revalidate re-queries the session for a changed node. toJSon and fromJson
 * persist every field except the position.
 */
package de.brilaro.ds.picasa;

import com.brilaro.wdg.MetaTags;
import com.brilaro.wdg.ds.DTTypedExif;

import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.picasa.File;
import de.brilaro.picasa.Folder;
import de.brilaro.picasa.MetaData;
import de.brilaro.picasa.Node;
import de.brilaro.picasa.NodeList;
import de.brilaro.picasa.PicasaErr;
import de.brilaro.picasa.Session;

import std.Optional;
import std.Panic;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTCreatedAt;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.DTPixelRotatedDimension;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.DTTakenAt;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

class NodeListIterator implements Iterator<DTO> {

    /**
     * Self and SelfRoot yield exactly one entry, the node itself, and SelfRoot maps it to the root
     * path with an empty id. Children walks the folder's child list. Ordinals are stored by
     * toJSon, so reordering these constants changes how saved iterators are read back.
     */
    enum IteratorKind {
        Self, SelfRoot, Children
    }

    private final Node mNode;
    private Session mSession;
    private String mQuery;
    private long mLastModified;
    private Node.NodeKind mNodeKind;
    private final IteratorKind mKind;
    private NodeList mChildren;
    /**
     * -1 means before the first entry. For the Self kinds the only valid position is 0; for
     * Children it is an index into mChildren.
     */
    private long mChildrenPosition = -1;
    private String mNodeId;

    /**
     * Takes session, query, timestamp, kind and id from the node itself; the children stay
     * unloaded until getChildren runs.
     */
    NodeListIterator(Node node, IteratorKind kind) {
        mNode = node;
        mKind = kind;
        mSession = node.getSession();
        mQuery = node.getQuery();
        mLastModified = node.getLastModifiedAt();
        mNodeKind = node.getKind();
        mNodeId = node.getId();
    }

    /**
     * Restores every field except the position, which stays at -1, and reuses an already loaded
     * child list.
     */
    NodeListIterator(Node node, IteratorKind kind, NodeList nodeList, Session session, String query, long lastModified, Node.NodeKind nodeKind, String nodeId) {
        mNode = node;
        mKind = kind;
        mChildren = nodeList;
        mSession = session;
        mQuery = query;
        mLastModified = lastModified;
        mNodeKind = nodeKind;
        mNodeId = nodeId;
    }

    /**
     * Only reached for Children, where mNode is cast to Folder. The first successful fetch is
     * cached, so later calls and the size hint see the same list. A failed fetch is not cached, so
     * the next call tries again.
     */
    private Result<NodeList, DSErr> getChildren() {
        if (mKind == null) {
            return Result.err(new DSErr(DSErr.DSErrType.NoData));
        }
        switch (mKind) {
            case SelfRoot:
            case Self:
                throw new Panic();
            case Children:
                if (mChildren == null) {
                    Result<NodeList, PicasaErr> result = ((Folder) mNode).getChildren();
                    if (result.isOk()) {
                        mChildren = result.get();
                        return Result.ok(mChildren);
                    } else {
                        return Result.castErr(DataSourcePicasa.mapErr(result));
                    }
                } else {
                    return Result.ok(mChildren);
                }
            default:
                throw new Panic();
        }
    }

    @Override
    public Result<Long, DSErr> getSizeHint() {
        if (mKind == null) {
            return Result.ok((long) 0);
        }
        switch (mKind) {
            case SelfRoot:
            case Self:
                return Result.ok((long) 1);
            case Children:
                // Forces the child list to load, so a fetch error surfaces here as an error result
                // instead of a size.
                return getChildren().ifOk(list -> Result.ok((long) list.getSize()));
            default:
                throw new Panic();
        }
    }

    @Override
    public Result<DTO, DSErr> getCurrent() {
        if (mKind == null) {
            return Result.err(new DSErr(DSErr.DSErrType.NoData));
        }

        switch (mKind) {
            case SelfRoot:
            case Self:
                // The node itself is returned only after move has placed the cursor on 0.
                if (mChildrenPosition != 0) {
                    return Result.err(new DSErr(DSErr.DSErrType.NoData));
                }
                return nodeAsDTO(mNode, null, mKind);
            case Children:
                if (mChildrenPosition == -1) {
                    return Result.err(new DSErr(DSErr.DSErrType.NoData));
                }
                Result<NodeList, DSErr> result = getChildren();
                if (result.hasErr()) {
                    return Result.castErr(result);
                }
                // Looks up the child at the current index and maps any Picasa error to a DSErr.
                // This folder's id is passed on as the child's parent id.
                Result<Node, DSErr> result1 = DataSourcePicasa.mapErr(result.get().get((int) mChildrenPosition));
                if (result1.hasErr()) {
                    return Result.castErr(result1);
                }
                return nodeAsDTO(result1.get(), mNodeId, mKind);
            default:
                throw new Panic();
        }
    }

    @Override
    public Result<Long, DSErr> move(long delta) {
        if (mKind == null) {
            return Result.ok((long) 0);
        }
        switch (mKind) {
            case SelfRoot:
            case Self:
                // Only the step from -1 to 0 (delta 1) succeeds. Any other delta, including moving
                // back from 0, reports 0 steps and leaves the position unchanged.
                if (delta == 0 || mChildrenPosition + delta != 0) {
                    return Result.ok((long) 0);
                } else {
                    mChildrenPosition = 0;
                    return Result.ok((long) 1);
                }
            case Children:
                Result<NodeList, DSErr> result = getChildren();
                if (result.hasErr()) {
                    return Result.castErr(result);
                }
                // Clamps the target into 0..size-1 and returns how far the cursor moved. For
                // example, with 5 children at position 3, a delta of 10 lands on 4 and returns 1.
                // With an empty list the upper bound -1 wins, so the position stays -1 and the
                // distance is 0.
                long minPos = Math.min(result.get().getSize() - 1, Math.max(0, mChildrenPosition + delta));
                long distance = Math.abs(minPos - mChildrenPosition);
                mChildrenPosition = minPos;
                return Result.ok(distance);
            default:
                throw new Panic();
        }
    }

    @Override
    public Result<Iterator<DTO>, DSErr> revalidate() {
        // Without a query the node cannot be re-fetched, so the current state is copied as is.
        if (mQuery != null) {
            Result<Node, PicasaErr> opt = mSession.getNode(mQuery, mNodeKind);
            if (opt.hasErr()) {
                return Result.err(DataSourcePicasa.mapErr(opt).getErr());
            }

            // A newer modification time means the node changed. The new iterator reloads its
            // children lazily and starts at -1.
            if (opt.get().getLastModifiedAt() > mLastModified) {
                return Result.ok(new NodeListIterator(opt.get(), mKind));
            }
        }

        // For an unchanged node the copy keeps the cached child list but starts again before the
        // first entry.
        return Result.<Iterator<DTO>, DSErr>ok(new NodeListIterator(mNode, mKind, mChildren, mSession, mQuery, mLastModified, mNodeKind, mNodeId));
    }

    /**
     * Builds one picasa DTO. When parentNodeId is given, it overrides the parent that would
     * otherwise be derived from the node's own id.
     */
    static Result<DTO, DSErr> nodeAsDTO(Node node, String parentNodeId, IteratorKind kind) {
        Id id;
        Path path;
        Id parentId = null;
        // SelfRoot maps to the root path with an empty id and leaves parentId null, whatever the
        // node's own id is.
        if (kind == IteratorKind.SelfRoot) {
            path = Path.getRoot();
            id = Id.createEmpty("picasa");

        } else {
            path = DataSourcePicasa.encodePicasaURL(node.getId());
            id = path.toId("picasa");
            //get parentID
            if (parentNodeId != null) {
                parentId = DataSourcePicasa.encodePicasaURL(parentNodeId).toId("picasa");
            } else {
                switch (node.getKind()) {
                    case PHOTO:
                        // Derives the album id from a photo id by cutting before the last
                        // "photoid" and the one character ahead of it. For example,
                        // "a/b/photoid/7" has "photoid" at index 4, so substring(0, 3) gives
                        // "a/b".
                        parentId = DataSourcePicasa.encodePicasaURL(node.getId().substring(0, node.getId().lastIndexOf("photoid") - 1)).toId("picasa");
                        break;
                    default:
                        // A non-photo node without a given parent gets an empty id as its parent.
                        parentId = Id.createEmpty("picasa");
                }
            }
        }

        DTOBuilder builder = DTO.define("picasa");
        builder.put(DTId.class, new DTId(id));
        builder.put(DTPath.class, new DTPath(path));
        builder.put(DTDisplayName.class, new DTDisplayName(node.getName()));
        builder.put(DTRevision.class, new DTRevision(String.valueOf(node.getVersion())));
        builder.put(DTLastMod.class, new DTLastMod(node.getLastModifiedAt()));
        builder.put(DTCreatedAt.class, new DTCreatedAt(node.getCreatedAt()));

        // Only the SelfRoot case leaves parentId null, so the root DTO carries no parent
        // attribute.
        if (parentId != null) {
            builder.put(DTParentId.class, new DTParentId(parentId));
        }
        switch (node.getKind()) {
            case ROOT:
            case ALBUM:
                builder.put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Directory));
                break;
            case PHOTO:
                builder.put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Regular));

                File file = (File) node;

                Result<MetaData, PicasaErr> metaData = file.getMetaData();
                // When the metadata cannot be read, the photo is still returned, only without
                // size, Exif and dimension attributes.
                if (metaData.isOk()) {
                    builder.put(DTBlobSize.class, new DTBlobSize(metaData.get().getSize()));

                    Optional<MetaTags.IExifRead> opt = metaData.get().getExif();
                    if (opt.isPresent()) {
                        builder.put(DTTakenAt.class, new DTTakenAt(opt.get().getDateTimeOriginal()));
                        builder.put(DTTypedExif.class, new DTTypedExif(new MetaTags.TypedExif(opt.get())));
                        builder.put(DTPixelRotatedDimension.class, new DTPixelRotatedDimension(new DTPixelRotatedDimension.Dimension(opt.get().getImageWidth(), opt.get().getImageHeight())));
                    }

                    // This is put after the Exif dimension, so when both are present the non-Exif
                    // one is the last value put for that key.
                    Optional<DTPixelRotatedDimension.Dimension> dim = metaData.get().getNonExifDimension();
                    if (dim.isPresent()) {
                        builder.put(DTPixelRotatedDimension.class, new DTPixelRotatedDimension(dim.get()));
                    }

                }

                // A JSONException while building the thumbnail links is printed, and the DTO is
                // still created without them.
                try {
                    DataSourcePicasa.DTPicasaThumbnailLinks thumbnailLinks = new DataSourcePicasa.DTPicasaThumbnailLinks(new DataSourcePicasa.CPicasaThumbnailLinks(file));
                    builder.put(DataSourcePicasa.DTPicasaThumbnailLinks.class, thumbnailLinks);

                } catch (JSONException e) {
                    e.printStackTrace();
                }


                break;

            default: // ignore
                break;
        }
        return Result.<DTO, DSErr>ok(builder.create());
    }

    public JSONObject toJSon() {
        JSONObject json = new JSONObject();

        // Kinds are written as ordinals, which fromJson reads back by array index. The cursor
        // position is not written.
        json.put("kind", mKind.ordinal());

        if (mNode != null) json.put("node", mNode.toJson());
        if (mChildren != null) json.put("children", mChildren.toJson());

        json.put("query", mQuery);
        json.put("lastMod", mLastModified);
        json.put("nodeKind", mNodeKind.ordinal());
        json.put("nodeId", mNodeId);

        return json;
    }

    public static NodeListIterator fromJson(Session session, JSONObject json) {
        Node node = null;
        IteratorKind kind;
        NodeList children = null;
        String query;
        long lastMod;
        Node.NodeKind nodeKind;
        String nodeId;

        if (json.has("node")) node = Node.fromJson(session, json.getJSONObject("node"));
        // The stored ordinals index the enum arrays. query is optional, while lastMod, nodeKind
        // and nodeId must be present in the JSON.
        kind = IteratorKind.values()[json.getInt("kind")];
        if (json.has("children")) children = NodeList.fromJson(session, json.getJSONObject("children"));
        query = json.has("query") ? json.getString("query") : null;
        lastMod = json.getLong("lastMod");
        nodeKind = Node.NodeKind.values()[json.getInt("nodeKind")];
        nodeId = json.getString("nodeId");

        // The restored iterator starts at -1 and does not refetch children that were saved with
        // it.
        return new NodeListIterator(node, kind, children, session, query, lastMod, nodeKind, nodeId);
    }

}
