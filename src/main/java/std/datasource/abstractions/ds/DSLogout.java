package std.datasource.abstractions.ds;

import std.None;
import std.Result;
import std.datasource.DSErr;

/**
 * Ends the session with the service and forgets its credentials.
 */
public interface DSLogout {
	Result<None, DSErr> logout ();
}
