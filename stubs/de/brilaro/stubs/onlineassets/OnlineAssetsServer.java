// Stands in for the design portal's online assets API that de.brilaro.ds.onlineassets reads.
// Binds to 127.0.0.1; point the setting onlineassets.url at getUrl(). Answers from a folder: each
// subfolder is a category, each folder in it a design element named "<id>-<name>" holding its
// preview image(s) ("preview.png", or "preview-<orientation>-<index>.png") and optionally a file
// "features" (one feature a line). Serves /dlp-api.json (the API's base URL),
// /api/categories/<category> (the category's elements, without templates whose features are not
// all in the supportedFeatures filter) and /api/designElements/<id> and its previews.
package de.brilaro.stubs.onlineassets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OnlineAssetsServer implements Closeable
{
	private final HttpServer mServer;
	private final File mRoot;

	private OnlineAssetsServer(File root) throws IOException
	{
		mRoot = root;
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public static OnlineAssetsServer start(File root) throws IOException
	{
		return new OnlineAssetsServer(root);
	}

	public String getUrl()
	{
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	@Override
	public void close()
	{
		mServer.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException
	{
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			if (path.equals("/dlp-api.json")) {
				json(ex, new JSONObject().put("base-url", getUrl() + "/api/").toString());
			} else if (path.startsWith("/api/categories/")) {
				category(ex, path.substring("/api/categories/".length()), q);
			} else if (path.startsWith("/api/designElements/")) {
				element(ex, path.substring("/api/designElements/".length()));
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (JSONException e) {
			send(ex, 500, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private void category(HttpExchange ex, String category, Map<String, String> q) throws IOException, JSONException
	{
		File dir = new File(mRoot, category);
		if (category.contains("/") || !dir.isDirectory()) {
			send(ex, 404, "text/plain", "no such category".getBytes(StandardCharsets.UTF_8));
			return;
		}
		List<String> supported = null;
		if (q.containsKey("supportedFeatures")) {
			supported = new ArrayList<>();
			JSONArray features = new JSONObject(q.get("supportedFeatures")).getJSONArray("features");
			for (int i = 0; i < features.length(); i++) supported.add(features.getString(i));
		}
		JSONArray elements = new JSONArray();
		for (File e : elements(dir)) {
			List<String> features = features(e);
			if (supported != null && !supported.containsAll(features)) continue;
			elements.put(element(e, category, features));
		}
		json(ex, elements.toString());
	}

	private void element(HttpExchange ex, String name) throws IOException, JSONException
	{
		int preview = name.indexOf("-preview-");
		String id = preview < 0 ? name : name.substring(0, preview);
		File[] categories = mRoot.listFiles(File::isDirectory);
		if (categories != null) {
			for (File c : categories) {
				for (File e : elements(c)) {
					if (!e.getName().startsWith(id + "-")) continue;
					if (preview < 0) {
						json(ex, element(e, c.getName(), features(e)).toString());
						return;
					}
					// "<id>-preview-[<orientation>-<index>-]<size>.png": the size is the
					// caller's wish, the file is the element's preview of that orientation
					String rest = name.substring(preview + "-preview-".length(), name.length() - ".png".length());
					int last = rest.lastIndexOf('-');
					File file = new File(e, last < 0 ? "preview.png" : "preview-" + rest.substring(0, last) + ".png");
					if (file.isFile()) {
						send(ex, 200, "image/png", Files.readAllBytes(file.toPath()));
						return;
					}
				}
			}
		}
		send(ex, 404, "text/plain", "no such design element".getBytes(StandardCharsets.UTF_8));
	}

	private static List<File> elements(File category)
	{
		File[] files = category.listFiles(f -> f.isDirectory() && f.getName().matches("\\d+-.+"));
		if (files == null) return new ArrayList<>();
		Arrays.sort(files);
		return Arrays.asList(files);
	}

	private static List<String> features(File element) throws IOException
	{
		List<String> features = new ArrayList<>();
		File f = new File(element, "features");
		if (f.isFile()) {
			for (String line : Files.readAllLines(f.toPath())) {
				if (!line.trim().isEmpty()) features.add(line.trim());
			}
		}
		return features;
	}

	private static JSONObject element(File dir, String category, List<String> features) throws JSONException
	{
		String name = dir.getName();
		int dash = name.indexOf('-');
		return new JSONObject()
			.put("designElementId", Integer.parseInt(name.substring(0, dash)))
			.put("name", name.substring(dash + 1))
			.put("productionId", name)
			.put("elementType", "template")
			.put("visible", true)
			.put("lastChanged", dir.lastModified())
			.put("tags", new JSONObject().put("CATEGORY", new JSONArray().put(category)).put("FEATURE", new JSONArray(features)));
	}

	private static Map<String, String> query(String raw) throws IOException
	{
		Map<String, String> map = new HashMap<>();
		if (raw == null) return map;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return map;
	}

	private static void json(HttpExchange ex, String body) throws IOException
	{
		send(ex, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
