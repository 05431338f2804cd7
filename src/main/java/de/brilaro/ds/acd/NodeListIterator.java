/*
 * Exposes an ACD node, obtained from a callable, as a cursor of DTOs. revalidate calls the
 * callable. If the node is a folder, it loads the folder's children into nodeList. Otherwise the
 * iterator stays in single-node mode and yields the node itself. move shifts the shared position,
 * and getCurrent reads the node at that position and converts it with nodeAsDTO, which maps path,
 * name, revision, ids and file metadata into DTO fields. The constructor runs revalidate once, so
 * a new instance is either already loaded or has thrown.
 */
package de.brilaro.ds.acd;

import com.brilaro.wdg.MetaTags;
import com.brilaro.wdg.ds.DTTypedExif;

import de.brilaro.acd.ACDErr;
import de.brilaro.acd.File;
import de.brilaro.acd.Folder;
import de.brilaro.acd.MetaData;
import de.brilaro.acd.Node;
import de.brilaro.acd.NodeList;

import std.Callable;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.DTTakenAt;
import std.datasource.abstractions.dao.Id;

public class NodeListIterator implements Iterator<DTO> {

    /**
     * Source of the root node, called again on every revalidate, so its result can differ between
     * loads.
     */
    private Callable<Result<Node, ACDErr>> nodeCallable;
    private Node node = null;
    private NodeList nodeList = null;
    /**
     * Cursor index, where -1 means before the first entry. In list mode it indexes nodeList; in
     * single-node mode only -1 and 0 occur.
     */
    private long position = -1;

    public NodeListIterator(Callable<Result<Node, ACDErr>> nodeCallable) throws NodeListIteratorException {
        this.nodeCallable = nodeCallable;
        // A failed first load becomes a checked exception, so a constructed iterator has always
        // completed one successful load.
        Result<Iterator<DTO>, DSErr> result = revalidate();
        if (result.hasErr()) {
            throw new NodeListIteratorException(result.getErr());
        }
    }

    @Override
    public Result<Long, DSErr> getSizeHint() {
        // Single-node mode reports 1 even when the callable returned a null node, although
        // getCurrent then yields NoData.
        if(isSingleNode()){
            return Result.ok(1L);
        }
        else {
            return Result.ok((long) nodeList.getSize());
        }
    }

    @Override
    public Result<DTO, DSErr> getCurrent() {
        Node n;
        if(isSingleNode()){
            // In single-node mode the position is not consulted, so the node is returned whether
            // or not move has been called.
            n = node;
        }
        else {
            // The long position is narrowed to int for the list lookup, and list errors are mapped
            // to a DSErr.
            Result<Node, ACDErr> result = nodeList.get((int) position);
            if (result.isOk()) {
                n = result.get();
            } else {
                return Result.castErr(DataSourceACD.mapErr(result));
            }
        }
        // A null node, whether it comes from the callable or from the list, becomes a NoData error
        // instead of a DTO.
        if(n == null){
            return Result.err(new DSErr(DSErr.DSErrType.NoData));
        }
        return nodeAsDTO(n);
    }

    @Override
    public Result<Long, DSErr> move(long l) {
        // moved keeps this -1 only for a backward step from 0 to -1 in single-node mode, which
        // reports one step back.
        long moved = -1;
        if(isSingleNode()){
            if (l > 0) {
                // Any positive step from -1 lands on the single node and counts as one step,
                // however large l is.
                if(position == -1){
                    position = 0;
                    moved = 1;
                }
                else{
                    moved = 0;
                }
            }
            else if (l < 0) {
                if(position == 0) {
                    position = -1;
                }
                else{
                    moved = 0;
                }
            }
            else {
                moved = 0;
            }
        }
        else {
            // Forward moves clamp at the last index. For example, with size 3 and position -1,
            // move(5) gives 4 >= 3, so position becomes 2 and 3 is returned. With an empty list,
            // move(1) sets position to -1 and returns 0.
            if (l > 0) {
                long cpos = position;
                if ((cpos + l) >= nodeList.getSize()) {
                    position = nodeList.getSize() - 1;
                } else {
                    position += l;
                }
                moved = position - cpos;
            } else {
                moved = 0;
            }
            // Backward moves clamp at 0, so the cursor cannot return to -1 once it is on an entry.
            // For example, position 2 with move(-5) sets 0 and returns -2, while from -1 a
            // backward move does nothing.
            if (l < 0 && position >= 0) {
                long cpos = position;

                if (cpos + l <= 0) {
                    position = 0;
                } else {
                    position = cpos + l;
                }
                moved = position - cpos;
            }
        }
        return Result.ok(moved);
    }

    @Override
    public Result<Iterator<DTO>, DSErr> revalidate() {
        // All state is cleared first, so a failed reload leaves an empty single-node iterator
        // rather than stale entries.
        node = null;
        nodeList = null;
        position = -1;

        Result<Node,ACDErr> result = nodeCallable.call();
        if(result.isOk()){
            this.node = result.get();
            // A null node counts as success; the iterator stays in single-node mode and getCurrent
            // reports NoData.
            if(node == null){
                return Result.ok(this);
            }
            switch(node.getKind()){
                // Only folders switch to list mode; files and any other kind are served as a
                // single node.
                case FOLDER:
                    Folder folder = (Folder)node;
                    Result<NodeList,ACDErr> resultNodeList = folder.getChildren();
                    if(resultNodeList.isOk()){
                        nodeList = resultNodeList.get();
                    }
                    else{
                        return Result.castErr(DataSourceACD.mapErr(resultNodeList));
                    }
                    break;
                default:
                    break;
            }
            return Result.ok(this);
        }
        else{
            return Result.castErr(DataSourceACD.mapErr(result));
        }
    }

    private boolean isSingleNode(){
        return nodeList == null;
    }

    /**
     * Static, so the result depends only on the node passed in; the DTO is tagged with the source
     * name acd.
     */
    public static Result<DTO, DSErr> nodeAsDTO(Node n){
        DTOBuilder b = DTO.define("acd");
        b.put(DTPath.class, new DTPath(n.getPath()));
        b.put(DTDisplayName.class, new DTDisplayName(n.getName()));
        b.put(DTRevision.class, new DTRevision(String.valueOf(n.getVersion())));
        b.put(DTLastMod.class, new DTLastMod(n.getLastModifiedAt()));
        Id parentId;
        // A null parent id gives the DTO an empty parent id, an id created without the node's own
        // id, and no parent path.
        if (n.getParentId() != null) {
            // An empty but non-null parent id string also yields an empty parent Id, yet the node
            // id and parent path are still set.
            if(n.getParentId().isEmpty()){
                parentId = Id.createEmpty("acd");
            }
            else{
                parentId = Id.create("acd", n.getParentId());
            }
            b.put(DTId.class, new DTId(Id.create("acd", n.getId())));
            // The parent path is unwrapped with get(), so a node with a non-null parent id is
            // expected to have a path with a parent.
            b.put(DTParentPath.class, new DTParentPath(n.getPath().getParent().get()));
        } else {
            parentId = Id.createEmpty("acd");
            b.put(DTId.class, new DTId(Id.create("acd")));
        }

        b.put(DTParentId.class, new DTParentId(parentId));

        // Kinds other than FILE and FOLDER get no entry type.
        switch (n.getKind()) {
            case FILE:
                b.put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Regular));
                File obj = (File) n;
                // If the metadata lookup fails, the DTO is still returned, just without blob size
                // or EXIF fields.
                Result<MetaData, ACDErr> res = obj.getMetaData();
                if (res.isOk()) {
                    MetaData md = res.get();
                    b.put(DTBlobSize.class, new DTBlobSize(md.getSize()));
                    if (md.getExif().isPresent()) {
                        MetaTags.IExifRead metaDataIExifRead = md.getExif().get();
                        b.put(DTTypedExif.class, new DTTypedExif(new MetaTags.TypedExif(metaDataIExifRead)));
                        // The capture time is taken from the EXIF original date-time.
                        b.put(DTTakenAt.class, new DTTakenAt(metaDataIExifRead.getDateTimeOriginal()));
                    }
                }
                break;
            case FOLDER:
                b.put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Directory));
                break;
        }

        return Result.ok(b.create());
    }
}
