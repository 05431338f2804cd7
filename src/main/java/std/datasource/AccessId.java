package std.datasource;

import java.io.IOException;
import java.io.InputStream;

import std.ExceptionalFunction;
import std.Result;
import std.datasource.abstractions.dao.Id;

/**
 * Reads blobs by their id.
 */
public interface AccessId {
	<T> Result<T, DSErr> read (Id id, ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> closure);
}
