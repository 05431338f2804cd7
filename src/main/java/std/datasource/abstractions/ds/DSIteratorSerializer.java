package std.datasource.abstractions.ds;

import de.brilaro.core.json.JSONObject;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.Iterator;

/**
 * Stores a query result as JSON and reads it back, so a listing can be shown again without asking
 * the service.
 */
public interface DSIteratorSerializer {

	Result<JSONObject, DSErr> marshal (Iterator<DTO> iterator, DTOLoopInterceptor interceptor);

	Result<Iterator<DTO>, DSErr> unmarshal (JSONObject json);

	/**
	 * Told of every entry with its JSON while marshalling; may add to the JSON.
	 */
	interface DTOLoopInterceptor {
		void onIntercept (DTO dto, JSONObject json);
	}
}
