/*
 * Fetches the design categories for an article from the online assets API and caches the parsed
 * list per article in TimedCache for seven days, or one minute against a test server. On a cache
 * miss the article type becomes the product, the categories URL is built from client data, a GET
 * request is sent, the status code is mapped to an error kind and each JSON array element becomes
 * a DesignCategory. Failures come back as DSErr results, while interruption is surfaced as
 * InterruptedException or a restored interrupt flag.
 */
package de.brilaro.cewe.applib.core.utils;

import android.content.Context;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.dlc.DLCManagerFactory;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.log.Log;
import de.brilaro.ds.onlineassets.CWClient;
import de.brilaro.ds.onlineassets.DataSourceOnlineAssets;
import de.brilaro.ds.onlineassets.DataSourceOnlineAssetsTransaction;
import de.brilaro.ds.onlineassets.StyleV2SupportedFeatures;
import de.brilaro.httpclient.HTTPErr;
import de.brilaro.httpclient.HTTPRequest;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.HTTPResponse;
import de.brilaro.httpclient.URLBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import std.Result;
import std.datasource.DSErr;

public class UtilDesignCategories {

	/**
	 * Cache key is per article, and the token's second part joins "V2", key account and language,
	 * so a change of either gives a different authentication value.
	 */
	public static Result<List<DesignCategory>, DSErr> getDesignCategories(Context ctx, int articleId) throws InterruptedException {
		try {
			CWClient client = DLCManagerFactory.createCWClient(ctx);
			// Seven days: 1000 * 60 * 60 * 24 * 7 = 604800000 ms.
			TimedCache.Token token = new TimedCache.Token("persistent:DesignCategories/" + articleId, "V2" + client.getKeyaccount() + client.getLanguage(), 1000L * 60 * 60 * 24 * 7);
			boolean testServer = false;
			if (AbsApplicationCewe.getMConfiguration(ctx).getPhotoworldConfiguration().getDlpServer() != null) {
				testServer = true;
			}
			// A configured DLP server marks a test server: the authentication gets the suffix
			// TESTSERVER and the lifetime drops to 60000 ms, one minute.
			if (testServer) {
				token.authentication = token.authentication + "TESTSERVER";
				token.expiresInMillis = 60000L;
			}

			try {
				return TimedCache.loadOrFetchResult(token, () -> fetchDesignCategories(ctx, client, articleId));
			} catch (InterruptedException e) {
				// Restores the interrupt flag before turning the interruption into an error
				// result.
				Thread.currentThread().interrupt();
				return Result.err(DSErr.auto(e));
			} catch (ExecutionException e) {
				return Result.err(DSErr.auto(e));
			}
		} catch (RuntimeException e) {
			// interruption-related runtime failures are reported as InterruptedException
			Interrupt.rethrow(e);
			// A runtime failure whose trace mentions "state UNKOWN" is also treated as
			// interruption; any other runtime exception is rethrown unchanged.
			if (Objects.traceContainsMessage(e, "state UNKOWN")) {
				throw new InterruptedException();
			}

			throw e;
		}
	}


	private static Result<List<DesignCategory>, DSErr> fetchDesignCategories(Context ctx, CWClient client, int articleId) {
		String product = "";

		// An article id of 0 keeps product empty, and the query is built with that empty product.
		// An interrupted article lookup restores the interrupt flag and returns an error result.
		if (articleId != 0) {
			try {
				product = AbsApplicationCewe.getCeweResources(ctx).getArticleProvider().getArticleById(articleId).getType();
			} catch (EntityNotFoundException e) {
				return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "Article not found"));
			} catch (InterruptedException e) {
				Log.e(UtilDesignCategories.class, e);
				Thread.currentThread().interrupt();
				return Result.err(DSErr.auto(e));
			}
		}

		String api;
        // The client's alternate API link wins; only when it is null is the default API URL asked
        // for, and its error is returned as is.
        api = client.getAlternateApiLink();
        if (api == null) {
            Result<String, DSErr> apiResult = DataSourceOnlineAssets.getApiURL();
            if (apiResult.isOk()) api = apiResult.get();
            else return Result.err(apiResult.getErr());
        }

		URLBuilder builder = new URLBuilder(api);
		builder.addPath("categories");
		// The type query comes from the product type, so the empty product of article id 0 also
		// decides it.
		builder.addQuery("type", DataSourceOnlineAssetsTransaction.getTypeForProductType(product));
		builder.addQuery("clientid", client.getClientId());
		builder.addQuery("version", client.getVersion());
		builder.addQuery("language", client.getLanguage());
		builder.addQuery("keyaccount", client.getKeyaccount());
		builder.addQuery("product", product);

		String styleFeature = StyleV2SupportedFeatures.getStyleV2FeatureFilter(product);
		if (styleFeature != null) {
			builder.addQuery("supportedFeatures", styleFeature);
		}

		HTTPRequestBuilder out = new HTTPRequestBuilder();
		out.setURL(builder);
		out.setMethod("GET");

		// Non-ok HTTP results become ChannelError, ok results go through checkCode before the body
		// is parsed.
		Result<JSONArray, DSErr> array = handleJSONArray(out.prepare());
		if (array.hasErr()) return Result.err(array.getErr());

		List<DesignCategory> designCategories = new ArrayList<>();
		for (int i = 0; i < array.get().length(); i++) {
			// Each array element is cast to JSONObject and wrapped together with the product,
			// keeping the server's order.
			final JSONObject o = (JSONObject) array.get().get(i);
			DesignCategory cat = new DesignCategory(o, product);
			designCategories.add(cat);
		}
		return Result.ok(designCategories);
	}

	private static Result<JSONArray, DSErr> handleJSONArray(HTTPRequest req) {
		return handleJSONArray(HTTPRequestBuilder.asText(req));
	}

	private static Result<JSONArray, DSErr> handleJSONArray(Result<HTTPResponse<String>, HTTPErr> responseResult) {
		if (responseResult.isOk()) {
			HTTPResponse<String> response = responseResult.get();
			DSErr err = checkCode(response);
			if (err != null) {
				return Result.err(err);
			} else {
				JSONArray array = new JSONArray();
				// An empty response body is read as an empty array rather than parsed.
				if (!response.getResponseContent().get().equals("")) {
					array = new JSONArray(response.getResponseContent().get());
				}
				return Result.ok(array);
			}
		} else {
			return Result.err(new DSErr(DSErr.DSErrType.ChannelError, responseResult.getErr()));
		}
	}

	/**
	 * Maps a status to an error kind; 200 and 201 give null, meaning success. For example 404
	 * gives ResourceNotFound, 503 ServiceUnavailable.
	 */
	private static DSErr checkCode(HTTPResponse<?> res) {
		switch (res.getCode()) {
			case 200:
			case 201:
				return null;
			case 400:
			case 405:
			case 411:
			case 412:
				return new DSErr(DSErr.DSErrType.ProtocolError, res.toString());
			case 404:
				return new DSErr(DSErr.DSErrType.ResourceNotFound, res.toString());
			case 401:
				return new DSErr(DSErr.DSErrType.AuthenticationDenied, res.toString());
			case 500:
			case 503:
				return new DSErr(DSErr.DSErrType.ServiceUnavailable, res.toString());
			// Every status not listed, such as 403 or 302, becomes ChannelError.
			default:
				return new DSErr(DSErr.DSErrType.ChannelError, res.toString());

		}
	}


}
