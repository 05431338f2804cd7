/*
 * Adapts an iterator of file-system entries into an iterator of DTOs for one data source id and
 * one parent path. Positioning, size hints and errors pass straight through to the wrapped
 * iterator, and only getCurrent converts, by handing the current entry to asDTO. asDTO builds each
 * DTO from the entry name plus values read from the entry's sys box. The parent path, parent id
 * and entry-type objects are built once and shared by all DTOs. revalidate returns a fresh adapter
 * around the revalidated source, so the per-instance caches start over.
 */
package de.brilaro.go.datasource;

import android.content.Context;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.ds.DTImageInfo;

import de.brilaro.cewe.std.Box;
import de.brilaro.cewe.std.StrMap;
import de.brilaro.cewe.vfs.Entry;
import de.brilaro.fatlib.R;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.DTTakenAt;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * A generic Iterator to map an {@link Iterator} of {@link Entry} to our unified DataTransfer-Objects.
 *
 */
public class DTOIterator implements Iterator<DTO> {
    /**
     * Wrapped source; the cursor position lives only here, so move, getCurrent and getSizeHint all
     * delegate to it.
     */
    private final Iterator<Entry> it;
    private final String id;
    private final Path parent;
    /**
     * May be null, in which case directory names are not translated.
     */
    private Context context;
    /**
     * Built once in initCache from parent and id and put into every DTO, since all entries share
     * the same parent.
     */
    private DTParentPath cachedDTParentPath;
    private DTParentId cachedDTParentId;

    /**
     * One shared instance per entry type, put into each DTO instead of a new object per row.
     */
    private DTEntryType cachedDirectory = new DTEntryType(DTEntryType.EntryType.Directory);
    private DTEntryType cachedRegular = new DTEntryType(DTEntryType.EntryType.Regular);
    /**
     * Last DTImageInfo created by snoopImageInfo, reused while consecutive entries have the same
     * resolution.
     */
    private DTImageInfo cachedLastImageInfo;

    /**
     * Instantiates a new Iterator. The path refers to the parent path of the database table, not the path of the rows.
     */
    public DTOIterator(String id, Context context, Path parent, Iterator<Entry> it) {
        this.it = it;
        this.id = id;
        this.context = context;
        this.parent = parent;
        // Must run after id and parent are assigned, because both caches are derived from them.
        initCache();
    }

    private void initCache() {
        cachedDTParentPath = new DTParentPath(parent);
        cachedDTParentId = new DTParentId(Id.create(id, parent));
    }

    /**
     * Returns the parent path of the iterated entries.
     */
    public Path getContextPath() {
        return parent;
    }


    @Override
    public Result<Long, DSErr> getSizeHint() {
        return it.getSizeHint();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Result<DTO, DSErr> getCurrent() {
        Result<Entry, DSErr> current = it.getCurrent();
        // An error is passed on by casting the raw Result, since the error type DSErr is the same
        // on both sides and an error result carries no Entry.
        if (current.hasErr()) {
            Result.castErr(current);
            return (Result<DTO, DSErr>) (Result) current;
        }

        // Children are resolved against the parent path given at construction.
        return Result.ok(asDTO(getContextPath(), current.get()));
    }

    @SuppressWarnings("unchecked")
    @Override
    public Result<Long, DSErr> move(long i) {
        return it.move(i);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Result<Iterator<DTO>, DSErr> revalidate() {
        Result<Iterator<Entry>, DSErr> result = it.revalidate();
        if (result.hasErr()) {
            Result.castErr(result);
            return (Result<Iterator<DTO>, DSErr>) (Result) result;
        }

        // A new adapter with the same id, context and parent wraps the revalidated source, and its
        // caches, including the last image info, are rebuilt.
        return Result.ok(new DTOIterator(id, context, parent, result.get()));
    }

    public DTO asDTO(Path contextPath, Entry entry) {
        // The row path is the context path plus the entry name, and the row id is derived from the
        // data source id and that path.
        Path path = Path.createChild(contextPath, entry.name());
        DTOBuilder dtoBuilder = DTOBuilder.define(id);
        dtoBuilder.put(DTPath.class, new DTPath(path));
        dtoBuilder.put(DTId.class, new DTId(Id.create(id, path)));
        dtoBuilder.put(DTParentPath.class, cachedDTParentPath);
        dtoBuilder.put(DTParentId.class, cachedDTParentId);
        // Size falls back to 0 when sys gives no positive size.
        dtoBuilder.put(DTBlobSize.class, new DTBlobSize(snoopSize(entry.sys())));
        DTImageInfo imgInf = snoopImageInfo(entry.sys());
        if (imgInf != null) {
            dtoBuilder.put(DTImageInfo.class, imgInf);
        }

        if (entry.isDir()){
            // Directories with a well-known name get a localized display name first.
            String translatedAlbumName = snoopTranslatedAlbumName(entry.name());
            if (translatedAlbumName != null) {
                dtoBuilder.put(DTDisplayName.class, new DTDisplayName(translatedAlbumName));
            }
        }

        // A name from sys is put after the translated name, under the same DTDisplayName key.
        String displayName = snoopDisplayName(entry.sys());
        if (displayName != null) {
            dtoBuilder.put(DTDisplayName.class, new DTDisplayName(displayName));
        }

        if (entry.isDir()) {
            dtoBuilder.put(DTEntryType.class, cachedDirectory);
        } else {
            dtoBuilder.put(DTEntryType.class, cachedRegular);
        }
        long time = snoopTakenAt(entry.sys());
        // A value of 0 from snoopTakenAt means no time was found, so no DTTakenAt is put.
        if (time != 0) {
            dtoBuilder.put(DTTakenAt.class, new DTTakenAt(time));
        }
        // snoopRevision falls back to the current time and never returns null, so every DTO gets a
        // DTRevision.
        String revision = snoopRevision(entry.sys());
        if (revision != null) {
            dtoBuilder.put(DTRevision.class, new DTRevision(revision));
        }
        return dtoBuilder.create();
    }

    private String snoopTranslatedAlbumName(String albumName) {
        // Without a context no resource strings can be loaded, so nothing is translated.
        if (context == null) {
            return null;
        }
        // Only these exact names map to string resources; any other name yields null, and the DTO
        // then gets no translated name.
        switch (albumName) {
            case "timeline":
                return context.getString(R.string.album_timeline);
            case "albums":
                return context.getString(R.string.album_albums);
            case "folders":
                return context.getString(R.string.album_folders);
            case "sharedWithMe":
                return context.getString(R.string.album_sharedwithme);
            case "concepts":
                return context.getString(R.string.album_concepts);
            case "geo":
                return context.getString(R.string.album_geo);
            case "tags":
                return context.getString(R.string.album_tags);
            case "faces":
                return context.getString(R.string.album_faces);
        }
        return null;
    }

    private static String snoopRevision(Box sys) {
        if (sys == null) {
            return fakeRevision();
        }
        StrMap map = sys.asStrMap();
        if (map == null) {
            return fakeRevision();
        }
        // The sys "time" value doubles as the revision; if it is missing or empty, the current
        // time in milliseconds is used, so such an entry may get a new revision on each read.
        String[] sizeVarnames = new String[]{"time"};

        for (int i = 0; i < sizeVarnames.length; i++) {
            String s = map.string(sizeVarnames[i]);
            if (s != null) {
                if (!s.isEmpty()) {
                    return s;
                }
            }
        }
        return fakeRevision();
    }

    private static long snoopTakenAt(Box sys) {
        if (sys == null) {
            return 0;
        }
        StrMap map = sys.asStrMap();
        if (map == null) {
            return 0;
        }
        String[] sizeVarnames = new String[]{"time"};
        // Read as a 64-bit integer; asDTO treats 0 as absent.
        return map.int64(sizeVarnames[0]);
    }

    private static String fakeRevision() {
        // Current wall-clock time in milliseconds, as decimal text.
        return Long.toString(System.currentTimeMillis());
    }

    private static long snoopSize(Box sys) {
        if (sys == null) {
            return 0;
        }
        StrMap map = sys.asStrMap();
        if (map == null) {
            return 0;
        }
        // Keys are tried in this order and the first positive value wins, e.g. size 0 and length
        // 512 give 512; if none is positive, 0 is returned.
        String[] sizeVarnames = new String[]{"size", "Size", "length", "Length", "filesize"};

        for (int i = 0; i < sizeVarnames.length; i++) {
            long s = map.int64(sizeVarnames[i]);
            if (s > 0) {
                return s;
            }
        }
        return 0;
    }

    private static String snoopDisplayName(Box sys) {
        if (sys == null) {
            return null;
        }
        StrMap map = sys.asStrMap();
        if (map == null) {
            return null;
        }
        // A non-empty filename takes precedence over name.
        String[] sizeVarnames = new String[]{"filename"};

        for (int i = 0; i < sizeVarnames.length; i++) {
            String s = map.string(sizeVarnames[i]);
            if (s != null) {
                if (!s.isEmpty()) {
                    return s;
                }
            }
        }

        String name = map.string("name");
        if (name == null || name.isEmpty()) {
            return null;
        }
        // Only the part after the last slash is kept, e.g. albums/Trip becomes Trip.
        if (name.contains("/")) {
            name = name.substring(name.lastIndexOf("/") + 1);
        }
        // When item_count is present it is appended, e.g. Trip with item_count 12 becomes Trip
        // (12).
        if (map.has("item_count")) {
            name += " (" + map.int32("item_count") + ")";
        }
        return name;
    }

    private DTImageInfo snoopImageInfo(Box sys) {
        if (sys == null) {
            return null;
        }
        StrMap map = sys.asStrMap();
        if (map == null) {
            return null;
        }
        // The resolution sits at additional.resolution, and a missing level at any depth gives
        // null.
        StrMap additional = map.strMap("additional");
        if (additional == null) {
            return null;
        }
        StrMap resolution = additional.strMap("resolution");
        if (resolution == null) {
            return null;
        }

        int width = resolution.int32("width");
        int height = resolution.int32("height");

        // A non-positive width or height means there is no usable resolution, so null is returned.
        if (width > 0 && height > 0) {
            // reuse the previous instance if the dimensions are the same
            if (cachedLastImageInfo != null) {
                int lastWidth = cachedLastImageInfo.getValue().getRotatedSize().getWidth();
                int lastHeight = cachedLastImageInfo.getValue().getRotatedSize().getHeight();
                // Only the most recent instance is compared, e.g. rows of 4000x3000, 4000x3000,
                // 3000x4000, 4000x3000 create three objects, with the second row sharing the first
                // one's object.
                if (lastHeight == height && lastWidth == width) {
                    return cachedLastImageInfo;
                }
            }
            DTImageInfo dtImageInfo = new DTImageInfo(new ImageInfo(new Dimension(width, height)));
            // Remembered for comparison with the next entry.
            cachedLastImageInfo = dtImageInfo;
            return dtImageInfo;
        }

        return null;
    }

}
