package std.datasource.abstractions.ds;

import java.io.IOException;
import java.io.OutputStream;

import std.ExceptionalFunction;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Path;

/**
 * Writes blobs by path; a missing blob is created, an existing one replaced.
 */
public interface DSPathWrite {
	<Res> Result<Res, DSErr> write (Path path, ExceptionalFunction<Result<Res, DSErr>, OutputStream, IOException> consumer);
}
