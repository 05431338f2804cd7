/*
 * Fetches a URL with optional headers, first trying the global HttpCache when a positive maximum
 * age is given. Otherwise it sends the request and stores the result when a checker allows it. The
 * JSON helpers build on this: they demand status 200 and decode the body as UTF-8 into a JSON
 * object or array. Any failure in that step is wrapped in UnexpectedResponse together with the
 * code and the body text.
 */
package de.brilaro.http_utils;

import de.brilaro.core.log.Log;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class SimpleHttp {

	public interface ResponseChecker{
		boolean putIntoCache(HttpRequest req, HttpResponse res);
	}
	
	static private ResponseChecker defaultResponseChecker = new ResponseChecker() {
		@Override
		public boolean putIntoCache(HttpRequest req, HttpResponse res) {
			// Only 2xx responses are cached by default, so error responses are fetched again on
			// the next call.
			return res.code>=200 && res.code<300;
		}
	};
	
	public static HttpResponse getResponse(String url, long maxAge, ResponseChecker check, Header... headers)  throws IOException {
		if(check==null)
			check = defaultResponseChecker;
		HttpRequest r = new HttpRequest();
		r.headers = headers==null ? new Header[0] : headers;
		r.url = url;
		
		// A maxAge of zero or less skips the lookup but still writes to the cache. Cache failures
		// are only logged, so the request falls back to the network.
		if(maxAge>0) {
			try{
				HttpResponse ret = HttpCache.get(r, maxAge);
				if(ret!=null) {
					return ret;
				}
			}catch (Throwable e) {
				Log.e(SimpleHttp.class, "Error in cache lookup", e);
			}
		}
		HttpResponse ret = r.send();

		// A cache hit returns before this point, so the checker only sees freshly sent responses.
		if(check.putIntoCache(r, ret)){
			try {
				HttpCache.put(r, ret);
			}catch (Throwable e) {
				Log.e(SimpleHttp.class, "Error in cache write", e);
			}
		}
		return ret;
	}
	
	public static JSONObject getJsonObject(String url, long maxAge, Header... headers) throws IOException, UnexpectedResponse {
		HttpResponse r = getResponse(url, maxAge, null, headers);
		// Exactly 200 is required; other 2xx codes such as 204 also end in UnexpectedResponse.
		if(r.code!=200)
			throw new UnexpectedResponse(url, r);
		try {
			// Decoding uses UTF-8.
			String s = new String(r.content, "UTF-8");
			return new JSONObject(s);
		} catch (Throwable e) {
			throw new UnexpectedResponse(url, r, e);
		}
		
	}
	
	public static JSONArray getJsonArray(String url, long maxAge, Header... headers) throws IOException, UnexpectedResponse {
		HttpResponse r = getResponse(url, maxAge, null, headers);
		if(r.code!=200)
			throw new UnexpectedResponse(url, r);
		try {
			String s = new String(r.content, "UTF-8");
			return new JSONArray(s);
		} catch (Throwable e) {
			throw new UnexpectedResponse(url, r, e);
		}
		
	}
	
	public static class UnexpectedResponse extends Exception{
		public UnexpectedResponse(String url, HttpResponse r) {
			this(url,r,null);
		}
		public UnexpectedResponse(String url, HttpResponse r, Throwable cause) {
			super(String.format("Unexpected response from %s: Code %d\n%s", url, r.code, tryMakeString(r.content)),cause);
		}
		
		public static String tryMakeString(byte[] b) {
			try {
				// Uses the platform default charset, unlike the UTF-8 decoding in the JSON
				// helpers.
				return new String(b);
			}catch (Throwable th) {
				return "<BINARY DATA>";
			}
		}
	}
	
}
