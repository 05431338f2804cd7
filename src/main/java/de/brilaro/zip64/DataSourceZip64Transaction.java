/*
 * Serves a zip archive as a data source. getAbstraction hands out query, read, write, delete, move
 * and mkdir handlers, each of which fetches the archive from the owning source and turns an
 * IOException into a DSErr. Paths become entry names through fileName and folderName. A folder
 * counts as present either through its own "a/" entry or as the prefix of other entries. Queries
 * collect matching entries as DTOs before passing them to the consumer, and writes reach the
 * archive through a temporary file.
 */
package de.brilaro.zip64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.lingala.zip4j.model.FileHeader;

import std.ExceptionalFunction;
import std.Function;
import std.None;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSIdWrite;
import std.datasource.abstractions.ds.DSPathDelete;
import std.datasource.abstractions.ds.DSPathMkDir;
import std.datasource.abstractions.ds.DSPathMove;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSPathWrite;
import std.datasource.abstractions.ds.DSPathWriteDeflate;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.cts.queries.QueryByFilterPath;
import std.datasource.cts.queries.QueryByFilterPathChildren;
import std.datasource.implementations.CopyOption;

/**
 * The one transaction of a DataSourceZip64. Paths map to entry names ("a/b.txt"); a folder is a
 * "a/" entry or only the common prefix of its entries. Ids carry the path as their segments.
 */
public class DataSourceZip64Transaction implements DataSourceTransaction {

  /**
   * Each operation asks this source for the archive anew; getZip64 returns a Result, so its error
   * passes through flatMap unchanged.
   */
  private final DataSourceZip64 ds;



  public DataSourceZip64Transaction(DataSourceZip64 ds) {
    this.ds = ds;
  }



  /**
   * Single-method abstractions are served by method references cast to their interface,
   * DSPathWriteDeflate by an instance with no methods of its own, and any other class by an
   * invalidAbstraction error.
   */
  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  public <T> Result<T, DSErr> getAbstraction(Class<T> abstraction) {
    Object res = null;
    if (abstraction == DSQuery.class) res = new Query();
    else if (abstraction == DSIdRead.class) res = (DSIdRead) this::readId;
    else if (abstraction == DSPathRead.class) res = (DSPathRead) this::read;
    else if (abstraction == DSIdWrite.class) res = (DSIdWrite) this::writeId;
    else if (abstraction == DSPathWrite.class) res = (DSPathWrite) this::write;
    else if (abstraction == DSPathWriteDeflate.class) res = new DSPathWriteDeflate() { };
    else if (abstraction == DSPathDelete.class) res = (DSPathDelete) this::delete;
    else if (abstraction == DSPathMove.class) res = (DSPathMove) this::move;
    else if (abstraction == DSPathMkDir.class) res = (DSPathMkDir) this::mkdir;
    if (res == null) return Result.err(DSErr.invalidAbstraction(abstraction));
    return Result.ok((T) res);
  }



  private class Query implements DSQuery {

    @Override
    public Result<Capabilities, DSErr> getCapabilities() {
      return Result.ok(ds.getCapabilities());
    }

    @Override
    public <T> Result<T, DSErr> withEntries(DSQuery.Query query, Function<Result<T, DSErr>, Iterator<DTO>> consumer) {
      // Query forms are tried in order: by id, by path, children by id, children by path. Ids are
      // turned into paths so that both routes share entry and children.
      Optional<QueryByFilterId.QueryByFilterIdAccess> byId = Queries.getMaster(QueryByFilterId.class).apply(query);
      if (byId.isPresent()) return entry(byId.get().getId().toPath(), consumer);

      Optional<QueryByFilterPath.QueryByFilterPathAccess> byPath = Queries.getMaster(QueryByFilterPath.class).apply(query);
      if (byPath.isPresent()) return entry(byPath.get().getPath(), consumer);

      Optional<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess> children = Queries.getMaster(QueryByFilterIdChildren.class).apply(query);
      if (children.isPresent()) return children(children.get().getParentId().toPath(), consumer);

      Optional<QueryByFilterPathChildren.QueryByFilterPathChildrenAccess> pathChildren = Queries.getMaster(QueryByFilterPathChildren.class).apply(query);
      if (pathChildren.isPresent()) return children(pathChildren.get().getParentPath(), consumer);

      return Result.err(DSErr.invalidQuery(query));
    }
  }



  /** Entry names have no leading slash; Path.join puts one before every segment. */
  private static String fileName(Path path) {
    // For the path a, b.txt, join gives "/a/b.txt" and the result is "a/b.txt".
    return path.join("/").substring(1);
  }



  private static String folderName(Path path) {
    // The root maps to "", which every entry name starts with; the path a gives "a/".
    return path.getSegmentCount() == 0 ? "" : fileName(path) + "/";
  }



  private <T> Result<T, DSErr> entry(Path path, Function<Result<T, DSErr>, Iterator<DTO>> consumer) {
    return ds.getZip64().flatMap(zip -> {
      try {
        List<DTO> found = new ArrayList<>();
        // The root has no entry name of its own, so it is never looked up.
        FileHeader file = path.getSegmentCount() == 0 ? null : zip.getEntry(fileName(path));
        // A regular entry gives a file DTO. The root, a directory entry found under the plain
        // name, or a folder implied by its prefix gives a folder DTO, whose header comes from the
        // "a/" entry or is null when there is none.
        if (file != null && !file.isDirectory()) {
          found.add(dto(path, file));
        } else if (path.getSegmentCount() == 0 || file != null || isFolder(zip, path)) {
          found.add(dto(path, zip.getEntry(folderName(path))));
        } else {
          return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, fileName(path)));
        }
        return consumer.apply(DS.iteratorFrom(found));
      } catch (IOException e) {
        return Result.err(DSErr.auto(e));
      }
    });
  }



  private static boolean isFolder(Zip64 zip, Path path) throws IOException {
    String prefix = folderName(path);
    // Any entry beginning with "a/", including "a/" itself, makes a a folder; the scan is linear
    // over all entries.
    for (FileHeader h : zip.getEntries()) {
      if (h.getFileName().startsWith(prefix)) return true;
    }
    return false;
  }



  /**
   * The direct children of the folder, folders named by the first segment below it, sorted by
   * name.
   */
  private <T> Result<T, DSErr> children(Path parent, Function<Result<T, DSErr>, Iterator<DTO>> consumer) {
    return ds.getZip64().flatMap(zip -> {
      try {
        // With prefix "a/", the entry "a/x.txt" becomes file x.txt and "a/sub/y" becomes folder
        // sub. The entry "a/" itself is skipped as the parent's own entry.
        String prefix = folderName(parent);
        Map<String, FileHeader> files = new TreeMap<>();
        Map<String, FileHeader> folders = new TreeMap<>();
        for (FileHeader h : zip.getEntries()) {
          String name = h.getFileName();
          if (!name.startsWith(prefix) || name.length() == prefix.length()) continue;
          String rest = name.substring(prefix.length());
          int slash = rest.indexOf('/');
          if (slash < 0) {
            files.put(rest, h);
          } else {
            String child = rest.substring(0, slash);
            // The folder's own entry, if it has one, gives its time.
            if (slash == rest.length() - 1 || !folders.containsKey(child)) {
              folders.put(child, slash == rest.length() - 1 ? h : folders.get(child));
            }
          }
        }
        // An error only when a non-root folder has no content and no entry of its own; an empty
        // root or an empty folder with its own entry gives an empty list.
        if (files.isEmpty() && folders.isEmpty() && parent.getSegmentCount() > 0 && zip.getEntry(folderName(parent)) == null) {
          return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, prefix));
        }
        List<DTO> found = new ArrayList<>();
        // Folders come before files, and each group is in TreeMap name order.
        for (Map.Entry<String, FileHeader> e : folders.entrySet()) found.add(dto(Path.createChild(parent, e.getKey()), e.getValue()));
        for (Map.Entry<String, FileHeader> e : files.entrySet()) found.add(dto(Path.createChild(parent, e.getKey()), e.getValue()));
        return consumer.apply(DS.iteratorFrom(found));
      } catch (IOException e) {
        return Result.err(DSErr.auto(e));
      }
    });
  }



  /**
   * A folder without an entry of its own has no time and no revision.
   */
  private DTO dto(Path path, FileHeader header) {
    // A null header means a folder known only by prefix. Such a folder, like the root, has no
    // parent fields when the path has no parent.
    boolean folder = header == null || header.isDirectory();
    DTOBuilder b = DTOBuilder.define(DataSourceZip64.ID)
        .put(DTId.class, new DTId(Id.create(DataSourceZip64.ID, path)))
        .put(DTPath.class, new DTPath(path))
        .put(DTEntryType.class, new DTEntryType(folder ? DTEntryType.EntryType.Directory : DTEntryType.EntryType.Regular));
    Optional<Path> parent = path.getParent();
    if (parent.isPresent()) {
      b.put(DTParentId.class, new DTParentId(Id.create(DataSourceZip64.ID, parent.get())));
      b.put(DTParentPath.class, new DTParentPath(parent.get()));
    }
    if (header != null) {
      b.put(DTLastMod.class, new DTLastMod(header.getLastModifiedTimeEpoch()));
      // The revision joins the CRC in hex with the uncompressed size; a CRC of 0x1a2b and a size
      // of 10 give "1a2b-10". Only files get a blob size.
      b.put(DTRevision.class, new DTRevision(Long.toHexString(header.getCrc()) + "-" + header.getUncompressedSize()));
      if (!folder) b.put(DTBlobSize.class, new DTBlobSize(header.getUncompressedSize()));
    }
    return b.create();
  }



  private <Res> Result<Res, DSErr> readId(Id id, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> consumer) {
    return read(id.toPath(), consumer);
  }



  private <Res> Result<Res, DSErr> read(Path path, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> consumer) {
    return ds.getZip64().flatMap(zip -> {
      try {
        FileHeader header = zip.getEntry(fileName(path));
        // A missing name and a directory entry both report ResourceNotFound. The stream is closed
        // as soon as the consumer returns, so the consumer must finish reading inside the call.
        if (header == null || header.isDirectory()) {
          return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, fileName(path)));
        }
        try (InputStream in = zip.read(header)) {
          return consumer.apply(in);
        }
      } catch (IOException e) {
        return Result.err(DSErr.auto(e));
      }
    });
  }



  private <Res> Result<Res, DSErr> writeId(Id id, ExceptionalFunction<Result<Res, DSErr>, OutputStream, IOException> consumer) {
    return write(id.toPath(), consumer);
  }



  /**
   * The bytes go to a temporary file first and into the archive only when the consumer succeeds.
   */
  private <Res> Result<Res, DSErr> write(Path path, ExceptionalFunction<Result<Res, DSErr>, OutputStream, IOException> consumer) {
    return ds.getZip64().flatMap(zip -> {
      File tmp = null;
      try {
        // The output stream is closed before the archive reads the temporary file. The entry is
        // added deflated, replacing any entry of that name, and only for an ok result. finally
        // removes the temporary file whether the write succeeds or fails.
        tmp = File.createTempFile("zip64", ".part");
        Result<Res, DSErr> res;
        try (OutputStream out = new FileOutputStream(tmp)) {
          res = consumer.apply(out);
        }
        if (res.isOk()) zip.write(fileName(path), tmp, true);
        return res;
      } catch (IOException e) {
        return Result.err(DSErr.auto(e));
      } finally {
        if (tmp != null) tmp.delete();
      }
    });
  }



  private Result<None, DSErr> mkdir(Path path) {
    return ds.getZip64().flatMap(zip -> {
      try {
        // Every folder on the way gets its entry, as a file system's mkdirs makes them.
        for (int i = 1; i <= path.getSegmentCount(); i++) {
          String[] segments = new String[i];
          for (int s = 0; s < i; s++) segments[s] = path.getSegment(s);
          zip.mkdir(folderName(Path.create(segments)));
        }
        return Result.none();
      } catch (IOException e) {
        return Result.err(DSErr.auto(e));
      }
    });
  }



  /**
   * A file, or a folder with everything in it.
   */
  private Result<None, DSErr> delete(Path path) {
    return ds.getZip64().flatMap(zip -> {
      try {
        List<String> names = names(zip, path);
        if (names.isEmpty()) return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, fileName(path)));
        // Longest names first, so a folder's entry goes after its content.
        names.sort((a, b) -> b.length() - a.length());
        for (String name : names) {
          // Each name is checked again before removal, so one already gone is skipped and not
          // passed to remove.
          if (zip.getEntry(name) != null) zip.remove(name);
        }
        return Result.none();
      } catch (IOException e) {
        return Result.err(DSErr.auto(e));
      }
    });
  }



  /**
   * Each name under src has its src prefix replaced: moving a to b turns "a/x.txt" into "b/x.txt",
   * "a/" into "b/" and "a" into "b", longest names first as in delete.
   */
  private Result<None, DSErr> move(Path src, Path dst, CopyOption... options) {
    return ds.getZip64().flatMap(zip -> {
      try {
        List<String> names = names(zip, src);
        if (names.isEmpty()) return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, fileName(src)));
        String from = fileName(src);
        String to = fileName(dst);
        names.sort((a, b) -> b.length() - a.length());
        for (String name : names) {
          if (zip.getEntry(name) != null) zip.rename(name, to + name.substring(from.length()));
        }
        return Result.none();
      } catch (IOException e) {
        return Result.err(DSErr.auto(e));
      }
    });
  }



  /** The entry of the path itself and, for a folder, all entries in it. */
  private static List<String> names(Zip64 zip, Path path) throws IOException {
    List<String> names = new ArrayList<>();
    // The trailing slash on the folder prefix keeps the path a from matching "ab.txt" while still
    // matching "a" and everything under "a/".
    String file = fileName(path);
    String folder = folderName(path);
    for (FileHeader h : zip.getEntries()) {
      String name = h.getFileName();
      if (name.equals(file) || name.startsWith(folder)) names.add(name);
    }
    return names;
  }
}
