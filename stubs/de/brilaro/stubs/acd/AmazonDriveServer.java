// Stands in for Amazon's sign-in (the /ap/oa page and the /auth/o2/token endpoint) and the Amazon
// Drive API that de.brilaro.acd calls. Binds to 127.0.0.1; point the setting acd.url at getUrl().
// Answers from a folder, which is the user's drive: the account endpoint names this server's
// metadata and content URLs; nodes (the root by filter, one by id, a folder's children paged by
// startToken, getPageSize nodes a page) and their content (optionally fitted into a viewBox).
// Node ids are computed from the paths. Sign-in is a plain stand-in: the page redirects with a
// fresh code, the token endpoint trades codes and refresh tokens for bearer tokens;
// expireTokens() and revokeTokens() make them fail.
package de.brilaro.stubs.acd;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

public class AmazonDriveServer implements Closeable
{
	private final HttpServer mServer;
	private final File mRoot;
	private final Set<String> mCodes = new HashSet<>();
	private final Set<String> mAccessTokens = new HashSet<>();
	private final Set<String> mRefreshTokens = new HashSet<>();
	private int mPageSize = 2;

	private AmazonDriveServer(File root) throws IOException
	{
		mRoot = root;
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public static AmazonDriveServer start(File root) throws IOException
	{
		return new AmazonDriveServer(root);
	}

	public String getUrl()
	{
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public void setPageSize(int pageSize)
	{
		mPageSize = pageSize;
	}

	/** Access tokens handed out so far stop working; refresh tokens still give new ones. */
	public synchronized void expireTokens()
	{
		mAccessTokens.clear();
	}

	/** All handed-out tokens stop working, refresh tokens included. */
	public synchronized void revokeTokens()
	{
		mAccessTokens.clear();
		mRefreshTokens.clear();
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
			Map<String, String> q = form(ex.getRequestURI().getRawQuery());
			if (path.equals("/ap/oa")) {
				authorize(ex, q);
			} else if (path.equals("/auth/o2/token")) {
				token(ex, form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
			} else if (!authorized(ex)) {
				send(ex, 401, "application/json", new JSONObject().put("message", "Token has expired").toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/drive/v1/account/endpoint")) {
				json(ex, new JSONObject().put("metadataUrl", getUrl() + "/drive/v1/").put("contentUrl", getUrl() + "/cdproxy/").put("customerExists", true));
			} else if (path.equals("/drive/v1/nodes") && "isRoot:true".equals(q.get("filters"))) {
				json(ex, new JSONObject().put("count", 1).put("data", new JSONArray().put(node(mRoot))));
			} else if (path.startsWith("/drive/v1/nodes/")) {
				String[] p = path.substring("/drive/v1/nodes/".length()).split("/");
				File f = find(p[0]);
				if (f == null) {
					send(ex, 404, "application/json", new JSONObject().put("message", "Node does not exists").toString().getBytes(StandardCharsets.UTF_8));
				} else if (p.length == 1) {
					json(ex, node(f));
				} else if (p[1].equals("children") && f.isDirectory()) {
					children(ex, f, q.get("startToken"));
				} else {
					send(ex, 400, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
				}
			} else if (path.startsWith("/cdproxy/nodes/") && path.endsWith("/content")) {
				File f = find(path.substring("/cdproxy/nodes/".length(), path.length() - "/content".length()));
				if (f == null || !f.isFile()) {
					send(ex, 404, "application/json", new JSONObject().put("message", "Node does not exists").toString().getBytes(StandardCharsets.UTF_8));
				} else {
					content(ex, f, q.get("viewBox"));
				}
			} else {
				send(ex, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
			}
		} catch (JSONException e) {
			send(ex, 500, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	// ---- sign-in ----

	private synchronized void authorize(HttpExchange ex, Map<String, String> q) throws IOException
	{
		String code = UUID.randomUUID().toString();
		mCodes.add(code);
		String redirect = q.get("redirect_uri");
		ex.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code + "&scope=" + q.get("scope"));
		ex.sendResponseHeaders(302, -1);
	}

	private synchronized void token(HttpExchange ex, Map<String, String> form) throws IOException, JSONException
	{
		String grant = String.valueOf(form.get("grant_type"));
		boolean granted = grant.equals("authorization_code") ? mCodes.remove(form.get("code"))
			: grant.equals("refresh_token") && mRefreshTokens.contains(form.get("refresh_token"));
		if (!granted) {
			send(ex, 400, "application/json", new JSONObject().put("error", "invalid_grant")
				.put("error_description", "The request has an invalid grant parameter").toString().getBytes(StandardCharsets.UTF_8));
			return;
		}
		String access = UUID.randomUUID().toString();
		String refresh = grant.equals("refresh_token") ? form.get("refresh_token") : UUID.randomUUID().toString();
		mAccessTokens.add(access);
		mRefreshTokens.add(refresh);
		json(ex, new JSONObject().put("access_token", access).put("refresh_token", refresh).put("token_type", "bearer").put("expires_in", 3600));
	}

	private synchronized boolean authorized(HttpExchange ex)
	{
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		return auth != null && auth.startsWith("Bearer ") && mAccessTokens.contains(auth.substring("Bearer ".length()));
	}

	// ---- the drive ----

	private void children(HttpExchange ex, File dir, String startToken) throws IOException, JSONException
	{
		File[] files = dir.listFiles();
		if (files == null) files = new File[0];
		Arrays.sort(files);
		int start = startToken == null ? 0 : Integer.parseInt(startToken);
		int end = Math.min(files.length, start + mPageSize);
		JSONArray data = new JSONArray();
		for (int i = start; i < end; i++) data.put(node(files[i]));
		JSONObject page = new JSONObject().put("count", files.length).put("data", data);
		if (end < files.length) page.put("nextToken", String.valueOf(end));
		json(ex, page);
	}

	private void content(HttpExchange ex, File f, String viewBox) throws IOException
	{
		BufferedImage image = viewBox == null ? null : ImageIO.read(f);
		if (image == null) {
			send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
			return;
		}
		// the picture fitted into a square of viewBox pixels, never enlarged
		int box = Integer.parseInt(viewBox);
		double scale = Math.min(1.0, Math.min((double) box / image.getWidth(), (double) box / image.getHeight()));
		int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
		int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		out.getGraphics().drawImage(image.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(out, "jpg", bytes);
		send(ex, 200, "image/jpeg", bytes.toByteArray());
	}

	private File find(String id)
	{
		return find(mRoot, id);
	}

	private File find(File f, String id)
	{
		if (id(f).equals(id)) return f;
		File[] children = f.listFiles();
		if (children == null) return null;
		for (File c : children) {
			File found = find(c, id);
			if (found != null) return found;
		}
		return null;
	}

	private String id(File f)
	{
		String rel = mRoot.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
		try {
			byte[] d = MessageDigest.getInstance("SHA-1").digest(("node:" + rel).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 11; i++) sb.append(String.format("%02x", d[i]));
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private JSONObject node(File f) throws JSONException
	{
		String time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).format(new Date(f.lastModified()));
		boolean root = f.equals(mRoot);
		JSONObject o = new JSONObject().put("id", id(f)).put("kind", f.isDirectory() ? "FOLDER" : "FILE")
			.put("version", 1).put("createdDate", time).put("modifiedDate", time).put("isRoot", root)
			.put("status", "AVAILABLE");
		if (!root) {
			o.put("name", f.getName()).put("parents", new JSONArray().put(id(f.getParentFile())));
		}
		if (f.isFile()) {
			String lower = f.getName().toLowerCase(Locale.ROOT);
			String type = lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "image/jpeg" : lower.endsWith(".png") ? "image/png" : "application/octet-stream";
			JSONObject props = new JSONObject().put("size", f.length()).put("contentType", type).put("version", 1);
			if (type.startsWith("image/")) {
				try {
					BufferedImage image = ImageIO.read(f);
					if (image != null) props.put("image", new JSONObject().put("width", image.getWidth()).put("height", image.getHeight()));
				} catch (IOException ignored) {
					// no image properties for what can't be read
				}
			}
			o.put("contentProperties", props);
		}
		return o;
	}

	// ---- HTTP ----

	private static Map<String, String> form(String raw) throws IOException
	{
		Map<String, String> map = new HashMap<>();
		if (raw == null || raw.isEmpty()) return map;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return map;
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
		return out.toByteArray();
	}

	private static void json(HttpExchange ex, JSONObject json) throws IOException
	{
		send(ex, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}
}
