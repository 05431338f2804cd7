package std.datasource.abstractions.ds;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Snapshot;

/**
 * Turns the data source back to the state of a snapshot.
 */
public interface DSTransactionReverseCommit {
	Result<None, DSErr> reverseCommit (Snapshot snapshot);
}
