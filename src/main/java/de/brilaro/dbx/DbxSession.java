package de.brilaro.dbx;

import de.brilaro.core.json.JSONObject;
import de.brilaro.httpclient.HTTPBody;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.Method;
import de.brilaro.httpclient.URLBuilder;

import java.io.IOException;
import java.io.InputStream;

import std.ExceptionalFunction;
import std.Panic;
import std.Result;

public class DbxSession {


	public enum ThumbnailFormat {
		JPEG("jpeg"), PNG("png");

		private final String mId;

		ThumbnailFormat(String id) {
			this.mId = id;
		}

		public String getId() {
			return mId;
		}
	}

	public enum ThumbnailSize {
		w32h32("w32h32", 32, 32), w64h64("w64h64", 64, 64), w128h128("w128h128", 128, 128), w640h480("w640h480", 640, 480), w1024h768(
				"w1024h768", 1024, 768);

		private final int mHeight;
		private final String mId;
		private final int mWidth;

		ThumbnailSize(String id, int w, int h) {
			mHeight = h;
			mId = id;
			mWidth = w;
		}

		public String getId() {
			return mId;
		}

		public int getHeight() {
			return mHeight;
		}

		public int getWidth() {
			return mWidth;
		}

		/**
		 * Computes and returns the first matching size which is >= (w,h). if
		 * none available, null is returned.
		 */
		public static ThumbnailSize getFittingSize(int w, int h) {
			for (ThumbnailSize t : ThumbnailSize.values()) {
				if (w <= t.getWidth() && h <= t.getHeight()) {
					return t;
				}
			}
			return null;
		}
	}

	private final DbxToken mToken;

	DbxSession(DbxService service, DbxToken token) {
		mToken = token;
	}

	Result<JSONObject, DBXErr> getUserInternal() {
		HTTPRequestBuilder req = reqJson();

		URLBuilder url = new URLBuilder(DbxService.host("https://api.dropboxapi.com") + "/2/");
		url.addPath("users", "get_current_account");
		url.removeSeparator();
		req.setURL(url);
		return DbxService.parseJSON(req.prepare());
	}

	HTTPRequestBuilder req() {
		HTTPRequestBuilder req = new HTTPRequestBuilder();
		req.setMetricsEnabled(true);
		req.putHeader("User-Agent", "wdy-dbx-client");
		req.putHeader("Accept-Encoding", "gzip, deflate");
		req.putHeader("Authorization", "Bearer " + mToken.getAccessToken());
		return req;
	}

	HTTPRequestBuilder reqEmpty() {
		HTTPRequestBuilder builder = req();
		builder.putHeader("Accept", "application/json");
		builder.putHeader("Content-Type", "");
		builder.setMethod(Method.POST);
		return builder;
	}

	HTTPRequestBuilder reqJson() {
		HTTPRequestBuilder builder = req();
		builder.putHeader("Accept", "application/json");
		builder.putHeader("Content-Type", "application/json");
		builder.setMethod(Method.POST);
		builder.setBody(HTTPBody.createRaw("application/json", "null".getBytes()));
		return builder;
	}

	
	

	public Result<DbxEntryPager, DBXErr> listFolder(String path, boolean recursive) {
		return DbxEntryPager.listFolder(this, path, recursive);
	}

	/**
	 * Use carefully! Be aware that this power tool just throws unparsed
	 * JSONObjects at you!!
	 * 
	 * @param path
	 *            to be searched in or "/"
	 * @param query
	 *            the query
	 * @param maxResults
	 *            from 1 to 1000
	 * @return for possible data see the dropbox documentation
	 */
	public Result<JSONObject, DBXErr> searchQuery(String path, String query, int maxResults) {
		if (query.length() > 1000) {
			return Result.err(new DBXErr(DBXErr.DBXErrType.BadInputParameter, "query too long"));
		}
		if (path == null || path.equals("/")) {
			path = "";
		}
		JSONObject opts = new JSONObject();
		opts.put("path", path);
		opts.put("max_results", Math.min(Math.max(1, maxResults), 1000));
		JSONObject o = new JSONObject();
		o.put("query", query);
		o.put("options", opts);

		HTTPRequestBuilder builder = reqJson();
		URLBuilder url = new URLBuilder(DbxService.host("https://api.dropboxapi.com") + "/2/");
		url.addPath("files", "search_v2");
		url.removeSeparator();
		builder.setURL(url);
		builder.setMethod(Method.POST);
		builder.setBody(HTTPBody.createFromJSON(o.toString()));
		return DbxService.parseJSON(builder.prepare());
	}

	/**
	 * @see #searchQuery(String, String, int)
	 */
	public Result<DbxEntryPager, DBXErr> searchFor(String path, String query, int maxResults) {
		return searchQuery(path, query, maxResults).ifOk(
				json -> Result.ok(new DbxEntryPager(DbxSession.this, json, true)));

	}

	public Result<DbxEntry, DBXErr> getMetadata(String path, boolean includeMediaInfo) {
		JSONObject args = new JSONObject();
		args.put("path", path);
		args.put("include_media_info", includeMediaInfo);

		HTTPRequestBuilder builder = reqJson();
		URLBuilder url = new URLBuilder(DbxService.host("https://api.dropboxapi.com") + "/2/");
		url.addPath("files", "get_metadata");
		url.removeSeparator();
		builder.setURL(url);
		builder.setBody(HTTPBody.createFromJSON(args.toString()));
		Result<JSONObject, DBXErr> jsonResult = DbxService.parseJSON(builder.prepare());
		return jsonResult.ifOk(json -> {
			DbxEntry.Tag t = DbxEntry.Tag.fromText(json.getString(".tag"));
			switch (t) {
			case File:
				return Result.ok(new DbxEntry.DbxFile(json));
			case Folder:
				return Result.ok(new DbxEntry.DbxFolder(this, json));
			default:
				throw new Panic("unkown type " + json.getString(".tag"));
			}
		});

	}

	/**
	 * @return a streaming download from dropbox
	 */
	public <T> Result<T, DBXErr> download(String path,
			ExceptionalFunction<T, InputStream, IOException> func) {
		JSONObject args = new JSONObject();
		args.put("path", path);
		System.out.println(args);

		HTTPRequestBuilder builder = reqEmpty();

		URLBuilder url = new URLBuilder(DbxService.host("https://content.dropboxapi.com") + "/2/");
		url.addPath("files", "download");
		url.removeSeparator();
		builder.setURL(url);

		builder.putHeader("Dropbox-API-Arg", unicodeEscaped(args.toString()));

		return DbxService.parseDownload(builder.prepare(), func);
	}

	private static String unicodeEscaped(String source) {
		char[] chars = source.toCharArray();
		String out = "";
		for (char b : chars) {
			if (b <= '}') {
				out += b;
			} else if (b < 0x10) {
				out += "\\u000" + Integer.toHexString(b);
			} else if (b < 0x100) {
				out += "\\u00" + Integer.toHexString(b);
			} else if (b < 0x1000) {
				out += "\\u0" + Integer.toHexString(b);
			} else {
				out += "\\u" + Integer.toHexString(b);
			}
		}
		return out;
	}

	public <T> Result<T, DBXErr> getThumbnail(String path, ThumbnailFormat fmt,
			ThumbnailSize size, ExceptionalFunction<T, InputStream, IOException> func) {
		JSONObject args = new JSONObject();
		args.put("path", path);
		JSONObject oFmt = new JSONObject();
		oFmt.put(".tag", fmt.getId());
		args.put("format", oFmt);
		JSONObject oSize = new JSONObject();
		oSize.put(".tag", size.getId());
		args.put("size", oSize);
		System.out.println(args);

		HTTPRequestBuilder builder = reqEmpty();

		URLBuilder url = new URLBuilder(DbxService.host("https://content.dropboxapi.com") + "/2/");
		url.addPath("files", "get_thumbnail");
		url.removeSeparator();
		builder.setURL(url);

		builder.putHeader("Dropbox-API-Arg", unicodeEscaped(args.toString()));

		return DbxService.parseDownload(builder.prepare(), func);
	}

	

}
