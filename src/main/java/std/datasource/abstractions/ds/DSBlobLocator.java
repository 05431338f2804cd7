package std.datasource.abstractions.ds;

import java.util.List;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;

/**
 * Searches the data source for entries that are likely the same blob as the given entry (e.g.
 * a moved photo), the best first.
 */
public interface DSBlobLocator {
	Result<List<DTO>, DSErr> locate (DTO dto, int maxResults);
}
