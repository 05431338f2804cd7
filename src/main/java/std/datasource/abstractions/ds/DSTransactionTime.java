package std.datasource.abstractions.ds;

import std.None;
import std.Result;
import std.datasource.DSErr;

/**
 * Sets the time the transaction is recorded with, in milliseconds since the epoch.
 */
public interface DSTransactionTime {
	Result<None, DSErr> setTime (long time);
}
