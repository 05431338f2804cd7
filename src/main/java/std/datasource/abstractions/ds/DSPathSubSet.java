package std.datasource.abstractions.ds;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Path;

/**
 * A data source over the sub tree below a path, under the given label.
 */
public interface DSPathSubSet {
	Result<DataSource, DSErr> subset (String label, Path root);
}
