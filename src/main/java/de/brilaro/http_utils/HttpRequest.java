/*
 * Describes a GET request by URL and headers and gives it a hash code used as the cache key. It
 * executes the request through the HTTP client builder and copies status, body and headers into an
 * HttpResponse.
 */
package de.brilaro.http_utils;

import de.brilaro.httpclient.HTTPErr;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.HTTPResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import std.Result;

public class HttpRequest {
	public String url;
	public Header[] headers = new Header[0];
	
	@Override
	public int hashCode() {
		// Mixes the URL hash with the headers' hash, so the same URL with different headers gets a
		// different cache file.
		return url.hashCode()*19381+Header.hashCode(headers);
	}
	
	public HttpResponse send()throws IOException {
		HTTPRequestBuilder b = new HTTPRequestBuilder();
		b.setURL(url);
		b.setMethod("GET");
		for(Header h:headers)
			b.putHeader(h.key, h.value);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The whole body is buffered in memory before the response object is built.
		Result<HTTPResponse<?>, HTTPErr> res = b.prepare().execute(baos);
		if(res.hasErr())
			throw new IOException("Error accessing "+url, res.getErr().asException());
		
		HttpResponse h = new HttpResponse();
		h.content = baos.toByteArray();
		h.code = res.get().getCode();
		ArrayList<Header> hh = new ArrayList<>();
		for(Map.Entry<String, List<String>> en : res.get().getResponseHeaders().entrySet()) {
			StringBuilder sb = new StringBuilder();
			// Multiple values for one header are joined with "; ", so ["a","b"] becomes "a; b".
			for(String s:en.getValue()) {
				if(sb.length()>0)
					sb.append("; ");
				sb.append(s);
			}
			hh.add(new Header(en.getKey(), sb.toString()));
		}
		h.headers = hh.toArray(new Header[hh.size()]); 
		return h;
	}
}
