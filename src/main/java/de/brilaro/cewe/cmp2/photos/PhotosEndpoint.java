/*
 * Reads the account's photos. Listing, search and one photo's details go through APIEndpoint's
 * call with a factory that parses the JSON answer. content instead builds its request itself and
 * streams the answer to a consumer.
 */
package de.brilaro.cewe.cmp2.photos;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.core.text.UtilText;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.Method;
import de.brilaro.httpclient.URLBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import std.Err;
import std.ExceptionalFunction;
import std.Result;

/**
 * The photos of the account: all of them, those whose field (e.g. "md5Hash") has one of some
 * values, one photo's details and its content.
 */
public class PhotosEndpoint extends APIEndpoint {
	public PhotosEndpoint(API api, APIEndpoint parent, String... paths) {
		super(api, parent, paths);
	}

	public Result<List<CMPPhoto>, Err> get() {
		return call(Method.GET, new Object[0], null, null, CMPPhoto.listFactory());
	}

	public Result<List<CMPPhoto>, Err> search(String field, List<String> values) {
		// All values go into one parameter named by field, joined with commas; for example, field
		// md5Hash with values a and b sends a,b.
		return call(Method.GET, new Object[0], null, null, CMPPhoto.listFactory(), field, UtilText.join(values, ','));
	}

	public Result<CMPPhoto, Err> get(String photoId) {
		return call(Method.GET, new Object[]{photoId}, null, null, CMPPhoto.factory());
	}

	/**
	 * Hands the photo's content to the consumer.
	 */
	public <Res> Result<Res, Err> content(String photoId, ExceptionalFunction<Result<Res, Err>, InputStream, IOException> consumer) {
		// The URL is the service URL plus this endpoint's full path, the photo id and content. A
		// failure getting the URL or the authenticated request is returned before anything is
		// sent. The response goes to the consumer rather than to a factory.
		Result<URLBuilder, Err> url = api.getServiceURL();
		if (url.hasErr()) {
			return Result.castErr(url);
		}
		URLBuilder urlBuilder = url.get();
		urlBuilder.addPath(getFullPath());
		urlBuilder.addPath(photoId, "content");
		Result<HTTPRequestBuilder, Err> request = api.getAuthenticatedServiceRequest(false);
		if (request.hasErr()) {
			return Result.castErr(request);
		}
		HTTPRequestBuilder builder = request.get();
		builder.setMethod(Method.GET);
		builder.setURL(urlBuilder);
		return api.getResponseObject(builder.prepare(), consumer);
	}
}
