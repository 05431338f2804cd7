package std.datasource.abstractions.ds;

import std.None;
import std.Procedure;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;

/**
 * Runs a procedure once the transaction has committed.
 */
public interface DSTransactionCommitHook {
	Result<None, DSErr> add (Procedure<DataSourceTransaction> onCommit);
}
