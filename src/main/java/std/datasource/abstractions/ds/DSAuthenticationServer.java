package std.datasource.abstractions.ds;

import std.None;
import std.Result;
import std.datasource.DSErr;

/**
 * Signs in to a server by address, user name and password; null user and password sign in
 * anonymously. With validate the server is asked at once.
 */
public interface DSAuthenticationServer {
	Result<None, DSErr> updateAuthentication (String host, String username, String password, boolean validate);
}
