package de.brilaro.cewe.applib.core.utils;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Client of the support ticket service: a ticket is opened for an app's installation and files
 * (crash data, traces, build info) are appended to it. The service is found by the system
 * property {@value #URL_PROPERTY}.
 */
public class Supportiety {

	public static final String URL_PROPERTY = "de.brilaro.supportiety.url";
	public static final String DEFAULT_URL = "https://supportiety.example/api";

	private final String mBaseUrl;
	private final String mAppId;
	private final String mApiKey;

	public Supportiety(String baseUrl, String appId, String apiKey) {
		mBaseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
		mAppId = appId;
		mApiKey = apiKey;
	}

	public static Supportiety createDefault(String appId, String apiKey) {
		return new Supportiety(System.getProperty(URL_PROPERTY, DEFAULT_URL), appId, apiKey);
	}

	/**
	 * The answer of the service was not what the protocol says.
	 */
	public static class ProtocolException extends Exception {
		public ProtocolException(String msg) {
			super(msg);
		}
	}

	public static class ApplicationDetails {
		private final String mPackageId;
		private final String mVersion;
		private final int mVersionCode;

		public ApplicationDetails(String packageId, String version, int versionCode) {
			mPackageId = packageId;
			mVersion = version;
			mVersionCode = versionCode;
		}

		JSONObject toJson() {
			return new JSONObject().put("packageId", mPackageId).put("version", mVersion).put("versionCode", mVersionCode);
		}
	}

	public static class Ticket {
		private final String mId;

		Ticket(String id) {
			mId = id;
		}

		/**
		 * The code the user can quote to the hotline.
		 */
		public String getId() {
			return mId;
		}

		@Override
		public String toString() {
			return mId;
		}
	}

	public Ticket createTicket(ApplicationDetails details) throws IOException, ProtocolException {
		JSONObject res = post("/apps/" + enc(mAppId) + "/tickets", "application/json",
				details.toJson().toString().getBytes(StandardCharsets.UTF_8));
		return new Ticket(res.getString("id"));
	}

	/**
	 * Appends the file to the ticket.
	 *
	 * @return the id of the stored file
	 */
	public String appendBlob(Ticket ticket, String name, InputStream in) throws IOException, ProtocolException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			bytes.write(buf, 0, n);
		}
		JSONObject res = post("/tickets/" + enc(ticket.getId()) + "/blobs/" + enc(name), "application/octet-stream", bytes.toByteArray());
		return res.getString("id");
	}

	/**
	 * Appends the throwable as throwable.json: its message ("msg") and its stack ("trace", each
	 * element with class "c", method "m", file "f" and line "l"), the causes in "cause".
	 */
	public String appendTrace(Ticket ticket, Throwable throwable) throws IOException, ProtocolException {
		byte[] json = traceJson(throwable).toString().getBytes(StandardCharsets.UTF_8);
		return appendBlob(ticket, "throwable.json", new java.io.ByteArrayInputStream(json));
	}

	static JSONObject traceJson(Throwable t) {
		JSONObject json = new JSONObject();
		json.put("type", t.getClass().getName());
		json.put("msg", String.valueOf(t.getMessage()));
		JSONArray trace = new JSONArray();
		for (StackTraceElement e : t.getStackTrace()) {
			trace.put(new JSONObject().put("c", e.getClassName()).put("m", e.getMethodName())
					.put("f", String.valueOf(e.getFileName())).put("l", e.getLineNumber()));
		}
		json.put("trace", trace);
		if (t.getCause() != null && t.getCause() != t) {
			json.put("cause", traceJson(t.getCause()));
		}
		return json;
	}

	private JSONObject post(String path, String contentType, byte[] body) throws IOException, ProtocolException {
		HttpURLConnection con = (HttpURLConnection) new URL(mBaseUrl + path).openConnection();
		try {
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", contentType);
			con.setRequestProperty("X-Api-Key", mApiKey);
			try (OutputStream out = con.getOutputStream()) {
				out.write(body);
			}
			int status = con.getResponseCode();
			if (status / 100 != 2) {
				throw new ProtocolException("support service answered " + status + " for " + path);
			}
			try (InputStream in = con.getInputStream()) {
				JSONObject res = JSONObject.read(in);
				if (!res.has("id")) {
					throw new ProtocolException("no id in the answer for " + path);
				}
				return res;
			}
		} finally {
			con.disconnect();
		}
	}

	private static String enc(String s) throws IOException {
		return URLEncoder.encode(s, "UTF-8");
	}
}
