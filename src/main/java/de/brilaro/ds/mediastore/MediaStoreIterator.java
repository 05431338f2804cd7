package de.brilaro.ds.mediastore;

import android.database.Cursor;

import java.util.function.Supplier;

import std.Destroyable;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.Iterator;

/**
 * Walks the rows of a media store cursor, each row turned into a DTO. It starts before the first
 * row; close (or destroy) releases the cursor.
 */
public class MediaStoreIterator implements Iterator<DTO>, Destroyable {

    public interface RowReader {
        DTO read(Cursor cursor);
    }

    private final Cursor cursor;
    private final RowReader reader;
    private final Supplier<Result<MediaStoreIterator, MediaStoreError>> requery;

    public MediaStoreIterator(Cursor cursor, RowReader reader, Supplier<Result<MediaStoreIterator, MediaStoreError>> requery) {
        this.cursor = cursor;
        this.reader = reader;
        this.requery = requery;
        cursor.moveToPosition(-1);
    }

    @Override
    public Result<Long, DSErr> getSizeHint() {
        return Result.ok((long) cursor.getCount());
    }

    @Override
    public Result<DTO, DSErr> getCurrent() {
        if (cursor.isBeforeFirst() || cursor.isAfterLast()) {
            return Result.err(new DSErr(DSErr.DSErrType.NoData));
        }
        return Result.ok(reader.read(cursor));
    }

    @Override
    public Result<Long, DSErr> move(long rel) {
        int from = cursor.getPosition();
        // Clamped to one before the first and the last row, so move tells how far it really went.
        long to = Math.max(-1, Math.min(cursor.getCount() - 1, from + rel));
        cursor.moveToPosition((int) to);
        return Result.ok(to - from);
    }

    @Override
    public Result<Iterator<DTO>, DSErr> revalidate() {
        Result<MediaStoreIterator, MediaStoreError> again = requery.get();
        if (again.hasErr()) {
            return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, again.getErr()));
        }
        return Result.ok(again.get());
    }

    public void close() {
        cursor.close();
    }

    @Override
    public void destroy() {
        close();
    }
}
