/*
 * The Result holds None on success or the data source's DSErr.
 */
package std.datasource.abstractions.ds;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;

/**
 * Deletes entries by id.
 */
public interface DSIdDelete {
	Result<None, DSErr> delete (Id id);
}
