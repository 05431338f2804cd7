/*
 * Reads the device's images from the Android media store through the content resolver and turns
 * rows into DTOs. parse turns an id into zero, one or two numbers (root, bucket, image). buckets
 * folds the image rows into one folder DTO per bucket, while images wraps a cursor in a
 * MediaStoreIterator that builds each DTO with image only as rows are read and can rerun the same
 * query. Each query goes through query, which turns permission failures, other runtime failures
 * and a missing cursor into a MediaStoreError.
 */
package de.brilaro.ds.mediastore;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import std.Result;
import std.datasource.DS;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTLocalFile;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTPixelRotatedDimension;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.DTTakenAt;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.ImmutableDataTransfer;

import static android.provider.MediaStore.Images.Media;

/**
 * The device's images as the Android media store lists them. Ids: the root has no segment, a
 * bucket (folder) has its bucket id, an image has its bucket id and its media id.
 */
public class MediaStore {
    private static final String DS_ID = "mediastore";
    private static final Uri IMAGES = Media.EXTERNAL_CONTENT_URI;
    /**
     * image reads columns by position (0 id, 1 file path, 2 bucket id, 4 name, 5 taken, 6
     * modified, 7 size, 8 and 9 width and height, 10 orientation), so this order must not change.
     */
    private static final String[] COLUMNS = {
            Media._ID, Media.DATA, Media.BUCKET_ID, Media.BUCKET_DISPLAY_NAME, Media.DISPLAY_NAME,
            Media.DATE_TAKEN, Media.DATE_MODIFIED, Media.SIZE, Media.WIDTH, Media.HEIGHT,
            Media.ORIENTATION, Media.MIME_TYPE
    };

    private final Context context;

    public MediaStore(Context context) {
        // The application context is kept when there is one, so this object does not hold on to a
        // shorter-lived context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * The one entry with the id: the root, a bucket or an image. An image id no row has gives an
     * empty iterator.
     */
    public Result<Iterator<DTO>, MediaStoreError> getMediaEntryForId(Id id, List<Class<? extends ImmutableDataTransfer>> projections, CancellationSignal signal) {
        Result<long[], MediaStoreError> parsed = parse(id);
        if (parsed.hasErr()) return Result.castErr(parsed);
        long[] ids = parsed.get();
        // The root entry is built without a query and has no parent.
        if (ids.length == 0) {
            List<DTO> root = new ArrayList<>();
            root.add(DTOBuilder.define(DS_ID)
                    .put(DTId.class, new DTId(Id.create(DS_ID)))
                    .put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Directory))
                    .create());
            return Result.ok(DS.iteratorFrom(root));
        }
        if (ids.length == 1) {
            // A bucket id is looked up by folding that bucket's rows; no rows means NotFound.
            Result<List<DTO>, MediaStoreError> buckets = buckets(ids[0], signal);
            if (buckets.hasErr()) return Result.castErr(buckets);
            if (buckets.get().isEmpty()) return Result.err(new MediaStoreError(MediaStoreError.Type.NotFound, id.toString()));
            return Result.ok(DS.iteratorFrom(buckets.get()));
        }
        // Both the media id (ids[1]) and the bucket id (ids[0]) must match, so an image under the
        // wrong bucket gives an empty iterator instead of NotFound.
        Result<MediaStoreIterator, MediaStoreError> images = images(Media._ID + "=? AND " + Media.BUCKET_ID + "=?",
                new String[]{String.valueOf(ids[1]), String.valueOf(ids[0])}, null, projections, signal);
        if (images.hasErr()) return Result.castErr(images);
        return Result.ok(images.get());
    }

    /**
     * The buckets under the root, the images of a bucket (by date taken, or by name when
     * sortByDisplayName), nothing under an image.
     */
    public Result<Iterator<DTO>, MediaStoreError> getMediaEntriesForParentId(Id parentId, List<Class<? extends ImmutableDataTransfer>> projections, CancellationSignal signal, boolean sortByDisplayName, boolean descending) {
        Result<long[], MediaStoreError> parsed = parse(parentId);
        if (parsed.hasErr()) return Result.castErr(parsed);
        long[] ids = parsed.get();
        if (ids.length == 0) {
            Result<List<DTO>, MediaStoreError> buckets = buckets(null, signal);
            if (buckets.hasErr()) return Result.castErr(buckets);
            return Result.ok(DS.iteratorFrom(buckets.get()));
        }
        // An image has no children; the empty iterator is returned without a query.
        if (ids.length == 2) {
            return Result.ok(DS.iteratorFrom(new ArrayList<>()));
        }
        // For example, sortByDisplayName false and descending true sorts by the date-taken column
        // followed by " DESC".
        String order = (sortByDisplayName ? Media.DISPLAY_NAME : Media.DATE_TAKEN) + (descending ? " DESC" : " ASC");
        Result<MediaStoreIterator, MediaStoreError> images = images(Media.BUCKET_ID + "=?",
                new String[]{String.valueOf(ids[0])}, order, projections, signal);
        if (images.hasErr()) return Result.castErr(images);
        return Result.ok(images.get());
    }

    /**
     * All images taken from start (inclusive) to stop (exclusive), sorted by the time taken.
     */
    public Result<MediaStoreIterator, MediaStoreError> getMediaEntriesIntervalSortTakenAt(long start, long stop, List<Class<? extends ImmutableDataTransfer>> projections, CancellationSignal signal, boolean descending) {
        // Start counts and stop does not, both in milliseconds: start 1000 and stop 2000 take 1000
        // to 1999; rows without a date taken never match.
        return images(Media.DATE_TAKEN + ">=? AND " + Media.DATE_TAKEN + "<?",
                new String[]{String.valueOf(start), String.valueOf(stop)},
                Media.DATE_TAKEN + (descending ? " DESC" : " ASC"), projections, signal);
    }

    private static Result<long[], MediaStoreError> parse(Id id) {
        // More than two segments can name nothing. Zero segments is the root, and each segment
        // must parse as a long, so a segment such as "x" gives InvalidId.
        if (id.getSegmentCount() > 2) {
            return Result.err(new MediaStoreError(MediaStoreError.Type.InvalidId, id.toString()));
        }
        long[] ids = new long[id.getSegmentCount()];
        try {
            for (int i = 0; i < ids.length; i++) ids[i] = Long.parseLong(id.getSegment(i));
        } catch (NumberFormatException e) {
            return Result.err(new MediaStoreError(MediaStoreError.Type.InvalidId, e));
        }
        return Result.ok(ids);
    }

    private Result<Cursor, MediaStoreError> query(String[] columns, String selection, String[] args, String order, CancellationSignal signal) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor;
        try {
            cursor = resolver.query(IMAGES, columns, selection, args, order, signal);
        } catch (SecurityException e) {
            return Result.err(new MediaStoreError(MediaStoreError.Type.PermissionDenied, e));
        } catch (RuntimeException e) {
            return Result.err(new MediaStoreError(MediaStoreError.Type.QueryFailed, e));
        }
        if (cursor == null) {
            return Result.err(new MediaStoreError(MediaStoreError.Type.NoCursor, "no cursor for " + IMAGES));
        }
        return Result.ok(cursor);
    }

    private Result<MediaStoreIterator, MediaStoreError> images(String selection, String[] args, String order, List<Class<? extends ImmutableDataTransfer>> projections, CancellationSignal signal) {
        Result<Cursor, MediaStoreError> cursor = query(COLUMNS, selection, args, order, signal);
        if (cursor.hasErr()) return Result.castErr(cursor);
        // The cursor passes to the iterator, which closes it, and the supplier reruns the same
        // query when the iterator revalidates.
        Supplier<Result<MediaStoreIterator, MediaStoreError>> again = () -> images(selection, args, order, projections, signal);
        return Result.ok(new MediaStoreIterator(cursor.get(), c -> image(c, projections), again));
    }

    /**
     * One DTO per bucket, in the order of their names; the bucket's newest change is its last
     * modification. Only the bucket with the given id when one is given.
     */
    private Result<List<DTO>, MediaStoreError> buckets(Long bucketId, CancellationSignal signal) {
        // Reads three columns of every image row and folds them here, one DTO per bucket.
        String[] columns = {Media.BUCKET_ID, Media.BUCKET_DISPLAY_NAME, Media.DATE_MODIFIED};
        Result<Cursor, MediaStoreError> res = bucketId == null
                ? query(columns, null, null, Media.BUCKET_DISPLAY_NAME + " ASC", signal)
                : query(columns, Media.BUCKET_ID + "=?", new String[]{String.valueOf(bucketId)}, null, signal);
        if (res.hasErr()) return Result.castErr(res);
        // LinkedHashMap keeps the cursor's order, so the root listing stays sorted by bucket name;
        // each value holds the name, the newest DATE_MODIFIED and the row count.
        Map<Long, Object[]> buckets = new LinkedHashMap<>();
        // try-with-resources closes the cursor even when reading a row throws.
        try (Cursor c = res.get()) {
            while (c.moveToNext()) {
                long id = c.getLong(0);
                long modified = c.getLong(2);
                Object[] bucket = buckets.get(id);
                if (bucket == null) {
                    buckets.put(id, new Object[]{c.getString(1), modified, 1});
                } else {
                    // For example, rows modified at 100 and 250 leave 250 and a count of 2.
                    bucket[1] = Math.max((Long) bucket[1], modified);
                    bucket[2] = (Integer) bucket[2] + 1;
                }
            }
        }
        List<DTO> dtos = new ArrayList<>();
        for (Map.Entry<Long, Object[]> e : buckets.entrySet()) {
            // DATE_MODIFIED is in seconds and DTLastMod is given milliseconds. The revision, for
            // example "250:2", changes when a newer change appears or when the number of images
            // changes.
            long modified = (Long) e.getValue()[1];
            dtos.add(DTOBuilder.define(DS_ID)
                    .put(DTId.class, new DTId(Id.create(DS_ID, String.valueOf(e.getKey()))))
                    .put(DTParentId.class, new DTParentId(Id.create(DS_ID)))
                    .put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Directory))
                    .put(DTDisplayName.class, new DTDisplayName((String) e.getValue()[0]))
                    .put(DTLastMod.class, new DTLastMod(modified * 1000))
                    .put(DTRevision.class, new DTRevision(modified + ":" + e.getValue()[2]))
                    .create());
        }
        return Result.ok(dtos);
    }

    private static DTO image(Cursor c, List<Class<? extends ImmutableDataTransfer>> projections) {
        long id = c.getLong(0);
        String bucket = String.valueOf(c.getLong(2));
        // DATE_MODIFIED is in seconds; it is scaled to milliseconds below and forms the revision
        // together with the size.
        long modified = c.getLong(6);
        long size = c.getLong(7);
        DTOBuilder b = DTOBuilder.define(DS_ID)
                .put(DTId.class, new DTId(Id.create(DS_ID, bucket, String.valueOf(id))))
                .put(DTParentId.class, new DTParentId(Id.create(DS_ID, bucket)))
                .put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Regular))
                .put(DTDisplayName.class, new DTDisplayName(c.getString(4)))
                .put(DTLastMod.class, new DTLastMod(modified * 1000))
                .put(DTRevision.class, new DTRevision(modified + ":" + size))
                .put(DTBlobSize.class, new DTBlobSize(size));
        if (!c.isNull(5)) {
            b.put(DTTakenAt.class, new DTTakenAt(c.getLong(5)));
        }
        // The mime type is added only when it was asked for.
        if (projections.contains(DTMimeType.class)) {
            b.put(DTMimeType.class, new DTMimeType(DTMimeType.MimeType.Image));
        }
        // A dimension is given only when both sides are known; for example, 4000 by 3000 with
        // orientation 90 becomes 3000 by 4000.
        if (!c.isNull(8) && !c.isNull(9)) {
            int w = c.getInt(8);
            int h = c.getInt(9);
            // A picture turned by 90 or 270 degrees shows with its sides swapped.
            boolean turned = c.getInt(10) % 180 != 0;
            b.put(DTPixelRotatedDimension.class, new DTPixelRotatedDimension(
                    new DTPixelRotatedDimension.Dimension(turned ? h : w, turned ? w : h)));
        }
        String data = c.getString(1);
        // Rows without a file path get no DTLocalFile.
        if (data != null) {
            b.put(DTLocalFile.class, new DTLocalFile(new File(data)));
        }
        return b.create();
    }
}
