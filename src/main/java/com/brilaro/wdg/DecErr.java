/*
 * Typed error for decoding work, holding a DecErrType plus an optional cause, message or Id of the
 * item involved. Data-source errors convert into DataSource-typed errors one at a time or as a
 * list, and enrichErr stamps an Id onto an existing error. mapThrowable turns a raw throwable into
 * a DecErr by handing Lang.matchTrace a fallback plus handlers for memory, IO and decoding
 * exception types.
 */
package com.brilaro.wdg;

import de.brilaro.core.lang.OutOfMemoryRuntimeException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import std.Err;
import std.Lang;
import std.Optional;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;

@SuppressWarnings({"WeakerAccess", "unused", "NullableProblems"})
public final class DecErr extends Err<DecErrType> {

    public DecErr(DecErrType type) {
        super(type);
    }

    public DecErr(DecErrType type, Err<?> cause) {
        super(type, cause);
    }

    public DecErr(DecErrType type, Throwable cause) {
        super(type, cause);
    }

    public DecErr(DecErrType type, String message) {
        super(type, message);
    }

    public static DecErr fromDataSource(DSErr err) {
        return new DecErr(DecErrType.DataSource, err);
    }

    // Keeps input order; an empty list gives a new empty list.
    public static List<DecErr> fromDataSource(List<DSErr> errors) {
        List<DecErr> l = new ArrayList<>();
        for (DSErr err : errors) {
            l.add(fromDataSource(err));
        }
        return l;
    }

    public void setDataSourceId(String dataSourceId) {
    }

    private Id mId;

    // None until setId or enrichErr has stored a non-null Id.
    public Optional<Id> getId() {
        return mId == null ? Optional.none() : Optional.some(mId);
    }

    public void setId(Id id) {
        mId = id;
    }

    // A null id leaves the error unchanged; returns this so the call can be chained.
    public DecErr enrichErr(Id id) {
        if (id != null) {
            setId(id);
            setDataSourceId(id.getDataSourceId());
        }

        return this;
    }

    // IO failures become DataSource errors built by DSErr.auto; the fallback gives Corrupted, the
    // same type a DecodingException maps to.
    public static DecErr mapThrowable(Throwable t) {

        // hook some default mappings: however mapping is a local context full of domain knowledge, like low memory
        // handling or cancellation etc..

        return Lang.matchTrace(
                t,
                Lang.unmatched(e -> new DecErr(DecErrType.Corrupted, t)),
                Lang.is(OutOfMemoryError.class, e -> new DecErr(DecErrType.OutOfMemory, t)),
                Lang.is(OutOfMemoryRuntimeException.class, e -> new DecErr(DecErrType.OutOfMemory, t)),
                Lang.is(IOException.class, e -> DecErr.fromDataSource(DSErr.auto(t))),
                Lang.is(DecodingException.class, e -> new DecErr(DecErrType.Corrupted, t))
        );
    }
}
