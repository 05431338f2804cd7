package std.datasource.abstractions.ds;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Path;

/**
 * Deletes entries by path; a directory goes with its content.
 */
public interface DSPathDelete {
	Result<None, DSErr> delete (Path path);
}
