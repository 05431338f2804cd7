package std.datasource.abstractions.ds;

import java.io.IOException;
import java.io.OutputStream;

import std.ExceptionalFunction;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Path;

/**
 * Writes blobs by path and syncs them to the device before returning.
 */
public interface DSPathWriteFSync {
	<Res> Result<Res, DSErr> write (Path path, ExceptionalFunction<Result<Res, DSErr>, OutputStream, IOException> consumer);
}
