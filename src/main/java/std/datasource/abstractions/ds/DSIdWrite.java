package std.datasource.abstractions.ds;

import java.io.IOException;
import java.io.OutputStream;

import std.ExceptionalFunction;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;

/**
 * Writes blobs by id.
 */
public interface DSIdWrite {
	<Res> Result<Res, DSErr> write (Id id, ExceptionalFunction<Result<Res, DSErr>, OutputStream, IOException> consumer);
}
