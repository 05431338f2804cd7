package de.brilaro.cewe.cmp2.errors;

import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.httpclient.HTTPResponse;

import std.Err;
import std.None;
import std.Result;

/**
 * An error the cloud service answered (its HTTP status, refined by the "error" field of the body)
 * or one found in its answer. The info carries what support needs (status, URL, body).
 */
public class APIError extends Err<APIError.Cause> {

	public enum Cause {
		BAD_REQUEST,
		UNAUTHORIZED,
		FORBIDDEN,
		NOT_FOUND,
		CONFLICT,
		LOCKED,
		INVALID_MAIL,
		MAIL_NOT_CONFIRMED,
		MAIL_TAKEN,
		NAME_TAKEN,
		PASSWORD_WEAK,
		SERVER_ERROR,
		UNEXPECTED_JSON,
		UNKNOWN
	}

	private final JSONObject mInfo;

	public APIError(Cause cause, JSONObject info) {
		super(cause, String.valueOf(info));
		mInfo = info;
	}

	public APIError(Cause cause, Throwable t, JSONObject info) {
		super(cause, String.valueOf(info), t);
		mInfo = info;
	}

	public JSONObject getInfo() {
		return mInfo;
	}

	/**
	 * None for a 2xx status, else the error the status and body tell.
	 */
	public static Result<None, Err> mapResponseError(HTTPResponse<?> response) {
		int code = response.getCode();
		if (code >= 200 && code < 300) {
			return Result.none();
		}
		Cause cause;
		switch (code) {
			case 400:
				cause = Cause.BAD_REQUEST;
				break;
			case 401:
				cause = Cause.UNAUTHORIZED;
				break;
			case 403:
				cause = Cause.FORBIDDEN;
				break;
			case 404:
				cause = Cause.NOT_FOUND;
				break;
			case 409:
				cause = Cause.CONFLICT;
				break;
			case 423:
				cause = Cause.LOCKED;
				break;
			default:
				cause = code >= 500 ? Cause.SERVER_ERROR : Cause.UNKNOWN;
		}
		Object content = response.getResponseContent().asNullable();
		if (content instanceof String) {
			try {
				String name = new JSONObject((String) content).optString("error", null);
				if (name != null) {
					cause = Cause.valueOf(name);
				}
			} catch (JSONException | IllegalArgumentException e) {
				// the status alone tells the cause
			}
		}
		return Result.err(new APIError(cause, getSupportInfo(response)));
	}

	/**
	 * Status, URL and body of the response.
	 */
	public static JSONObject getSupportInfo(HTTPResponse<?> response) {
		JSONObject info = new JSONObject();
		info.put("status", response.getCode());
		if (response.getRequest() != null) {
			info.put("url", String.valueOf(response.getRequest().getUrl()));
		}
		Object content = response.getResponseContent().asNullable();
		if (content instanceof String) {
			info.put("body", content);
		}
		return info;
	}
}
