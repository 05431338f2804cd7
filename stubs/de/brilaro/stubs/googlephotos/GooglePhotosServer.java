// Stands in for Google Photos (Google's sign-in page and token endpoint, the Photos Library API v1
// calls de.brilaro.googlephotos.PhotosClient makes, and the media base urls). Binds to 127.0.0.1;
// point the setting googlephotos.url at getUrl(). Answers from a folder, which is the user's
// library: each folder in it is an album, each image in an album a media item. albums and
// mediaItems:search are paged by pageSize and pageToken; a base url gives the original with "=d"
// and a scaled copy with "=wW-hH". Sign-in is a plain stand-in: the sign-in page redirects with a
// fresh code, the token endpoint trades it for a token; revokeTokens() makes the handed-out
// tokens fail.
package de.brilaro.stubs.googlephotos;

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
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class GooglePhotosServer implements Closeable
{
	private static final Pattern SCALED = Pattern.compile("w(\\d+)-h(\\d+)");

	private final HttpServer mServer;
	private final File mRoot;
	private final Set<String> mCodes = new HashSet<>();
	private final Set<String> mTokens = new HashSet<>();

	private GooglePhotosServer(File root) throws IOException
	{
		mRoot = root;
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public static GooglePhotosServer start(File root) throws IOException
	{
		return new GooglePhotosServer(root);
	}

	public String getUrl()
	{
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	/** The tokens handed out so far stop working. */
	public synchronized void revokeTokens()
	{
		mTokens.clear();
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
			Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
			byte[] body = readAll(ex.getRequestBody());
			if (path.equals("/o/oauth2/auth")) {
				authorize(ex, query);
			} else if (path.equals("/token")) {
				token(ex, parseForm(new String(body, StandardCharsets.UTF_8)));
			} else if (path.startsWith("/media/")) {
				// base urls are served without the token, as Google's are
				media(ex, path.substring("/media/".length()));
			} else if (!authorized(ex)) {
				error(ex, 401, "UNAUTHENTICATED", "Request had invalid authentication credentials.");
			} else if (path.equals("/v1/albums")) {
				List<JSONObject> albums = new ArrayList<>();
				for (File album : albums()) albums.add(album(album));
				page(ex, "albums", albums, query.get("pageSize"), query.get("pageToken"));
			} else if (path.startsWith("/v1/albums/") && album(path.substring("/v1/albums/".length())) != null) {
				json(ex, album(album(path.substring("/v1/albums/".length()))));
			} else if (path.equals("/v1/mediaItems:search")) {
				JSONObject args = new JSONObject(new String(body, StandardCharsets.UTF_8));
				File album = album(args.optString("albumId"));
				if (album == null) {
					error(ex, 400, "INVALID_ARGUMENT", "Invalid album ID.");
					return;
				}
				List<JSONObject> items = new ArrayList<>();
				for (File photo : photos(album)) items.add(item(album, photo));
				page(ex, "mediaItems", items, args.optString("pageSize", null), args.optString("pageToken", null));
			} else if (path.startsWith("/v1/mediaItems/") && find(path.substring("/v1/mediaItems/".length())) != null) {
				File photo = find(path.substring("/v1/mediaItems/".length()));
				json(ex, item(photo.getParentFile(), photo));
			} else {
				error(ex, 404, "NOT_FOUND", "Requested entity was not found.");
			}
		} catch (JSONException e) {
			send(ex, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	// ---- sign-in ----

	private synchronized void authorize(HttpExchange ex, Map<String, String> q) throws IOException
	{
		String redirect = q.get("redirect_uri");
		String code = UUID.randomUUID().toString();
		mCodes.add(code);
		ex.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code + "&scope=" + q.get("scope"));
		ex.sendResponseHeaders(302, -1);
	}

	private synchronized void token(HttpExchange ex, Map<String, String> form) throws IOException, JSONException
	{
		if (!"authorization_code".equals(form.get("grant_type")) || !mCodes.remove(form.get("code"))) {
			send(ex, 400, "application/json", new JSONObject().put("error", "invalid_grant")
				.put("error_description", "Malformed auth code.").toString().getBytes(StandardCharsets.UTF_8));
			return;
		}
		String token = UUID.randomUUID().toString();
		mTokens.add(token);
		json(ex, new JSONObject().put("access_token", token).put("token_type", "Bearer").put("expires_in", 3599)
			.put("refresh_token", UUID.randomUUID().toString()).put("scope", "https://www.googleapis.com/auth/photoslibrary.readonly"));
	}

	private synchronized boolean authorized(HttpExchange ex)
	{
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		return auth != null && auth.startsWith("Bearer ") && mTokens.contains(auth.substring("Bearer ".length()));
	}

	// ---- API ----

	/** The entries from the offset the page token names, pageSize of them; the token is the offset. */
	private void page(HttpExchange ex, String key, List<JSONObject> all, String pageSize, String pageToken) throws IOException, JSONException
	{
		int offset = pageToken == null || pageToken.isEmpty() ? 0 : Integer.parseInt(pageToken);
		int size = pageSize == null ? 25 : Integer.parseInt(pageSize);
		int end = Math.min(all.size(), offset + size);
		JSONObject answer = new JSONObject();
		if (offset < end) answer.put(key, new JSONArray(all.subList(offset, end)));
		if (end < all.size()) answer.put("nextPageToken", String.valueOf(end));
		json(ex, answer);
	}

	private JSONObject album(File album) throws JSONException
	{
		return new JSONObject().put("id", id(album)).put("title", album.getName())
			.put("productUrl", getUrl() + "/album/" + id(album))
			.put("mediaItemsCount", String.valueOf(photos(album).size()));
	}

	private JSONObject item(File album, File photo) throws JSONException
	{
		BufferedImage image = read(photo);
		return new JSONObject().put("id", id(album) + id(photo)).put("filename", photo.getName())
			.put("mimeType", URLConnection.guessContentTypeFromName(photo.getName()))
			.put("baseUrl", getUrl() + "/media/" + id(album) + id(photo))
			.put("mediaMetadata", new JSONObject().put("creationTime", time(photo.lastModified()))
				.put("width", String.valueOf(image.getWidth())).put("height", String.valueOf(image.getHeight()))
				.put("photo", new JSONObject()));
	}

	// ---- media ----

	/** rest: "itemId=d" or "itemId=wW-hH" */
	private void media(HttpExchange ex, String rest) throws IOException, JSONException
	{
		int eq = rest.indexOf('=');
		File photo = eq > 0 ? find(rest.substring(0, eq)) : null;
		String parameters = eq > 0 ? rest.substring(eq + 1) : "";
		Matcher scaled = SCALED.matcher(parameters);
		if (photo == null || !(parameters.equals("d") || scaled.matches())) {
			error(ex, 404, "NOT_FOUND", "Requested entity was not found.");
			return;
		}
		if (parameters.equals("d")) {
			send(ex, 200, URLConnection.guessContentTypeFromName(photo.getName()), Files.readAllBytes(photo.toPath()));
			return;
		}
		// scaled to fit the box, never enlarged
		BufferedImage image = read(photo);
		double scale = Math.min(1.0, Math.min(Double.parseDouble(scaled.group(1)) / image.getWidth(), Double.parseDouble(scaled.group(2)) / image.getHeight()));
		int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
		int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		out.getGraphics().drawImage(image.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(out, "jpg", bytes);
		send(ex, 200, "image/jpeg", bytes.toByteArray());
	}

	// ---- the folder tree ----

	private List<File> albums()
	{
		List<File> albums = new ArrayList<>();
		for (File f : sorted(mRoot)) if (f.isDirectory()) albums.add(f);
		return albums;
	}

	/** The images of an album that can be read, by name. */
	private static List<File> photos(File album)
	{
		List<File> photos = new ArrayList<>();
		for (File f : sorted(album)) if (f.isFile() && read(f) != null) photos.add(f);
		return photos;
	}

	private File album(String id)
	{
		for (File album : albums()) if (id(album).equals(id)) return album;
		return null;
	}

	/** The photo of a media item id, which is its album's id followed by its own. */
	private File find(String itemId)
	{
		for (File album : albums()) {
			if (!itemId.startsWith(id(album))) continue;
			for (File photo : photos(album)) if (itemId.equals(id(album) + id(photo))) return photo;
		}
		return null;
	}

	private static File[] sorted(File dir)
	{
		File[] files = dir.listFiles();
		if (files == null) return new File[0];
		Arrays.sort(files);
		return files;
	}

	private static BufferedImage read(File f)
	{
		try {
			return ImageIO.read(f);
		} catch (IOException e) {
			return null;
		}
	}

	private static String id(File f)
	{
		try {
			byte[] d = MessageDigest.getInstance("SHA-1").digest(f.getName().getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder("A");
			for (int i = 0; i < 10; i++) sb.append(String.format("%02x", d[i]));
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- HTTP ----

	private static String time(long millis)
	{
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(millis));
	}

	private static void error(HttpExchange ex, int code, String status, String message) throws IOException, JSONException
	{
		send(ex, code, "application/json", new JSONObject().put("error", new JSONObject().put("code", code)
			.put("message", message).put("status", status)).toString().getBytes(StandardCharsets.UTF_8));
	}

	private static Map<String, String> parseForm(String raw) throws IOException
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
