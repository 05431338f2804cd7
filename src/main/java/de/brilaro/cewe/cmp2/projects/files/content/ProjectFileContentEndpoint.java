/*
 * Downloads a project file's content with an authenticated GET request and hands the response
 * stream to the caller's consumer. The URL is the service URL plus this endpoint's full path. A
 * failed step returns its error at once, so no request is sent.
 */
package de.brilaro.cewe.cmp2.projects.files.content;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.Method;
import de.brilaro.httpclient.URLBuilder;

import java.io.IOException;
import java.io.InputStream;

import std.Err;
import std.ExceptionalFunction;
import std.Result;

/**
 * The bytes of the content of a project file.
 */
public class ProjectFileContentEndpoint extends APIEndpoint {
	public ProjectFileContentEndpoint(API api, APIEndpoint parent, String... paths) {
		super(api, parent, paths);
	}

	/**
	 * Hands the downloaded bytes to the consumer and returns its result.
	 */
	public <Res> Result<Res, Err> get(ExceptionalFunction<Result<Res, Err>, InputStream, IOException> consumer) {
		// The URL is resolved first, so a missing service URL fails before any authenticated
		// request is built.
		Result<URLBuilder, Err> url = api.getServiceURL();
		if (url.hasErr()) {
			return Result.err(url.getErr());
		}
		URLBuilder urlBuilder = url.get();
		// The endpoint's full path is appended to the service's base URL.
		urlBuilder.addPath(getFullPath());

		Result<HTTPRequestBuilder, Err> request = api.getAuthenticatedServiceRequest(false);
		if (request.hasErr()) {
			return Result.err(request.getErr());
		}
		HTTPRequestBuilder builder = request.get();
		builder.setMethod(Method.GET);
		builder.setURL(urlBuilder);
		// The caller gets back the consumer's own Result, including any error it reports.
		return api.getResponseObject(builder.prepare(), consumer);
	}
}
