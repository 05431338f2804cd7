package de.brilaro.cewe.cmp2;

import de.brilaro.httpclient.HTTPBody;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.Method;
import de.brilaro.httpclient.URLBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import std.Err;
import std.Result;

/**
 * A resource of the service: its path segments below its parent endpoint's path.
 */
public abstract class APIEndpoint {

	protected final API api;
	private final APIEndpoint mParent;
	private final List<String> mPaths;

	protected APIEndpoint(API api, APIEndpoint parent, String... paths) {
		this.api = api;
		mParent = parent;
		mPaths = Arrays.asList(paths);
	}

	/**
	 * The path segments from the service root to this endpoint.
	 */
	public Object[] getFullPath() {
		List<String> all = new ArrayList<>();
		if (mParent != null) {
			for (Object o : mParent.getFullPath()) {
				all.add((String) o);
			}
		}
		all.addAll(mPaths);
		return all.toArray();
	}

	/**
	 * Sends an authenticated request to this endpoint's path plus path (with the lock id as
	 * "lockId" header and the query pairs key, value, ... when given) and builds the answer.
	 */
	protected <T> Result<T, Err> call(Method method, Object[] path, String lockId, HTTPBody body, CMPResponseFactory<T> factory, String... query) {
		return request(true, method, path, lockId, body, factory, query);
	}

	/**
	 * As call; with authenticated false the request carries no session (sign-in,
	 * registration, the public texts).
	 */
	protected <T> Result<T, Err> request(boolean authenticated, Method method, Object[] path, String lockId, HTTPBody body, CMPResponseFactory<T> factory, String... query) {
		Result<URLBuilder, Err> url = api.getServiceURL();
		if (url.hasErr()) {
			return Result.err(url.getErr());
		}
		URLBuilder urlBuilder = url.get();
		urlBuilder.addPath(getFullPath());
		urlBuilder.addPath(path);
		for (int i = 0; i + 1 < query.length; i += 2) {
			if (query[i + 1] != null) {
				urlBuilder.addQuery(query[i], query[i + 1]);
			}
		}

		HTTPRequestBuilder builder;
		if (authenticated) {
			Result<HTTPRequestBuilder, Err> request = api.getAuthenticatedServiceRequest();
			if (request.hasErr()) {
				return Result.err(request.getErr());
			}
			builder = request.get();
		} else {
			builder = api.getServiceRequest();
		}
		builder.setMethod(method);
		builder.setURL(urlBuilder);
		if (lockId != null) {
			builder.putHeader(api.HEADER_LOCKID, lockId);
		}
		if (body != null) {
			builder.setBody(body);
		}
		return api.getResponseObject(builder.prepare(), factory);
	}
}
