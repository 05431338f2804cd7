package std.datasource.abstractions.ds;

import java.util.Map;

import std.Result;
import std.datasource.DSErr;

/**
 * Checks API credentials against the service; true if the service accepts them.
 */
public interface DSApiDataValidation {
	Result<Boolean, DSErr> checkApiData (String id, String secret, Map<String, String> extras);
}
