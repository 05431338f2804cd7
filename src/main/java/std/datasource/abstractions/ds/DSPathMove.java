package std.datasource.abstractions.ds;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Path;
import std.datasource.implementations.CopyOption;

/**
 * Moves entries from one path to another.
 */
public interface DSPathMove {
	Result<None, DSErr> move (Path src, Path dst, CopyOption... options);
}
