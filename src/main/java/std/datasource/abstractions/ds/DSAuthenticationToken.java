package std.datasource.abstractions.ds;

import java.util.Map;

import de.brilaro.core.json.JSONObject;

import std.Result;
import std.datasource.DSErr;

/**
 * Signs in to a service with a token: renews a stored token, or signs in anew with the login
 * data (or user and password) and the service parameters. All give the token to store.
 */
public interface DSAuthenticationToken {

	Result<AuthDataToken, DSErr> updateAuthentication (AuthDataToken token, boolean validate);

	Result<AuthDataToken, DSErr> updateRootAuthentication (JSONObject login, Map<String, String> serviceParameters);

	Result<AuthDataToken, DSErr> updateRootAuthentication (String user, String password, Map<String, String> serviceParameters);

	/**
	 * The stored sign-in of a data source; its content is the data source's own.
	 */
	interface AuthDataToken {
	}
}
