// Stands in for PicasaWeb (Google's sign-in page, its token endpoint and the GData JSON feeds and
// media urls de.brilaro.picasa reads). Binds to 127.0.0.1; point the setting picasa.url at
// getUrl(). Answers from a folder, which is the user's account: each folder in it is an album,
// each image in an album a photo. Feeds: the user's albums, an album's photos (paged by
// start-index and max-results), one photo; media urls give the image, sized by an "sNNN" segment
// (scaled to fit NNN pixels) or in full ("d" or none). Sign-in is a plain stand-in: the sign-in
// page redirects with a fresh code, the token endpoint trades it for an access and a refresh
// token and renews access tokens; revokeTokens() makes the handed-out tokens fail.
package de.brilaro.stubs.picasa;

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

import javax.imageio.ImageIO;

/**
 * Every request goes through handle: sign-in and token calls are answered without a token, and
 * every other path needs a known bearer token. Unlike Google, whose access tokens lapse after the
 * expires_in seconds they are issued with, tokens here stay valid until revokeTokens clears them.
 * Album and photo ids are recomputed from the file names on each request.
 */
public class PicasaServer implements Closeable
{
	private static final String KIND = "http://schemas.google.com/g/2005#kind";
	private static final String REL_FEED = "http://schemas.google.com/g/2005#feed";
	private static final String PHOTOS = "http://schemas.google.com/photos/2007#";
	private static final int[] THUMBNAILS = {72, 144, 288};

	private final HttpServer mServer;
	private final File mRoot;
	private final Set<String> mCodes = new HashSet<>();
	private final Set<String> mTokens = new HashSet<>();
	private final Set<String> mRefreshTokens = new HashSet<>();

	private PicasaServer(File root) throws IOException
	{
		mRoot = root;
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public static PicasaServer start(File root) throws IOException
	{
		return new PicasaServer(root);
	}

	public String getUrl()
	{
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	/** The access and refresh tokens handed out so far stop working. */
	public synchronized void revokeTokens()
	{
		mTokens.clear();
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
			Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
			if (path.equals("/o/oauth2/auth")) {
				authorize(ex, query);
			} else if (path.equals("/oauth2/v3/token")) {
				token(ex, parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
			} else if (!authorized(ex)) {
				send(ex, 401, "text/plain", "Token invalid - Invalid token: Token not found".getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/data/feed/api/user/default")) {
				feed(ex, path.substring("/data/feed/api/user/default".length()), query);
			} else if (path.startsWith("/media/")) {
				media(ex, path.substring("/media/".length()).split("/"));
			} else {
				notFound(ex);
			}
		} catch (JSONException e) {
			send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	// ---- sign-in ----

	private synchronized void authorize(HttpExchange ex, Map<String, String> q) throws IOException
	{
		// Only redirect_uri and response_type are read. The client_id, scope and state are
		// ignored, so the redirect carries no state back. Google's sign-in, by contrast, returns
		// the state a client sent and rejects an unknown client or a redirect address that was not
		// registered.
		String redirect = q.get("redirect_uri");
		String location;
		if ("token".equals(q.get("response_type"))) {
			String token = UUID.randomUUID().toString();
			mTokens.add(token);
			location = redirect + "#access_token=" + token + "&token_type=Bearer&expires_in=3600";
		} else {
			String code = UUID.randomUUID().toString();
			mCodes.add(code);
			location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code;
		}
		ex.getResponseHeaders().set("Location", location);
		ex.sendResponseHeaders(302, -1);
	}

	private synchronized void token(HttpExchange ex, Map<String, String> form) throws IOException, JSONException
	{
		// The client id, client secret and redirect_uri in the form are not checked. Google's
		// token endpoint rejects a request whose client credentials or redirect address do not
		// match.
		String grant = form.get("grant_type");
		boolean code = "authorization_code".equals(grant) && mCodes.remove(form.get("code"));
		if (!code && !("refresh_token".equals(grant) && mRefreshTokens.contains(form.get("refresh_token")))) {
			send(ex, 400, "application/json", new JSONObject().put("error", "invalid_grant")
				.put("error_description", "authorization_code".equals(grant) ? "Malformed auth code." : "Token has been expired or revoked.").toString().getBytes(StandardCharsets.UTF_8));
			return;
		}
		String token = UUID.randomUUID().toString();
		mTokens.add(token);
		JSONObject answer = new JSONObject().put("access_token", token).put("token_type", "Bearer").put("expires_in", 3600);
		// a refresh token is handed out with the first token only
		if (code) {
			String refresh = UUID.randomUUID().toString();
			mRefreshTokens.add(refresh);
			answer.put("refresh_token", refresh);
		}
		send(ex, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	private synchronized boolean authorized(HttpExchange ex)
	{
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		return auth != null && auth.startsWith("Bearer ") && mTokens.contains(auth.substring("Bearer ".length()));
	}

	// ---- feeds ----

	/** rest: "", "/albumid/A" or "/albumid/A/photoid/P" */
	private void feed(HttpExchange ex, String rest, Map<String, String> query) throws IOException, JSONException
	{
		String[] parts = rest.isEmpty() ? new String[0] : rest.substring(1).split("/");
		JSONObject feed;
		if (parts.length == 0) {
			feed = new JSONObject();
			node(feed, feedUrl(""), "user", "default", mRoot);
			JSONArray entries = new JSONArray();
			for (File album : albums()) entries.put(album(new JSONObject(), album, false));
			feed.put("entry", entries);
		} else if (parts.length == 2 && parts[0].equals("albumid") && album(parts[1]) != null) {
			File album = album(parts[1]);
			feed = album(new JSONObject(), album, true);
			List<File> photos = photos(album);
			int start = Math.max(1, intOf(query.get("start-index"), 1));
			int count = intOf(query.get("max-results"), photos.size());
			JSONArray entries = new JSONArray();
			for (int i = start - 1; i < Math.min(photos.size(), start - 1 + count); i++) entries.put(photo(new JSONObject(), album, photos.get(i), false));
			feed.put("entry", entries);
		} else if (parts.length == 4 && parts[0].equals("albumid") && parts[2].equals("photoid") && photo(parts[1], parts[3]) != null) {
			// the photo's feed holds its comments as entries, of which there are none
			feed = photo(new JSONObject(), album(parts[1]), photo(parts[1], parts[3]), true).put("entry", new JSONArray());
		} else {
			notFound(ex);
			return;
		}
		send(ex, 200, "application/json", new JSONObject().put("version", "1.0").put("encoding", "UTF-8").put("feed", feed)
			.toString().getBytes(StandardCharsets.UTF_8));
	}

	private JSONObject album(JSONObject o, File album, boolean asFeed) throws JSONException
	{
		String id = id(album);
		node(o, asFeed ? feedUrl("/albumid/" + id) : entryUrl("/albumid/" + id), "album", album.getName(), album);
		link(o, feedUrl("/albumid/" + id));
		return o.put("gphoto$id", text(id)).put("gphoto$numphotos", text(String.valueOf(photos(album).size())));
	}

	private JSONObject photo(JSONObject o, File album, File photo, boolean asFeed) throws JSONException
	{
		String rest = "/albumid/" + id(album) + "/photoid/" + id(photo);
		node(o, asFeed ? feedUrl(rest) : entryUrl(rest), "photo", photo.getName(), photo);
		link(o, feedUrl(rest));
		o.put("published", text(time(photo.lastModified())))
			.put("gphoto$id", text(id(photo)))
			.put("gphoto$size", text(String.valueOf(photo.length())))
			.put("gphoto$timestamp", text(String.valueOf(photo.lastModified())))
			.put("gphoto$rotation", text("0"));
		String type = URLConnection.guessContentTypeFromName(photo.getName());
		String media = getUrl() + "/media/" + id(album) + "/" + id(photo) + "/";
		JSONObject content = new JSONObject().put("url", media + photo.getName()).put("type", type).put("medium", "image");
		JSONArray thumbnails = new JSONArray();
		BufferedImage image = read(photo);
		o.put("gphoto$width", text(String.valueOf(image.getWidth()))).put("gphoto$height", text(String.valueOf(image.getHeight())));
		content.put("width", image.getWidth()).put("height", image.getHeight());
		for (int box : THUMBNAILS) {
			int[] size = fit(image, box);
			thumbnails.put(new JSONObject().put("url", media + "s" + box + "/" + photo.getName()).put("width", size[0]).put("height", size[1]));
		}
		o.put("media$group", new JSONObject().put("media$title", text(photo.getName()))
			.put("media$content", new JSONArray().put(content)).put("media$thumbnail", thumbnails));
		return o;
	}

	private void node(JSONObject o, String id, String kind, String title, File f) throws JSONException
	{
		o.put("id", text(id)).put("updated", text(time(f.lastModified()))).put("title", text(title))
			.put("category", new JSONArray().put(new JSONObject().put("scheme", KIND).put("term", PHOTOS + kind)));
		if (kind.equals("user")) link(o, feedUrl(""));
	}

	private static void link(JSONObject o, String href) throws JSONException
	{
		o.put("link", new JSONArray().put(new JSONObject().put("rel", REL_FEED).put("type", "application/atom+xml").put("href", href)));
	}

	private String feedUrl(String rest)
	{
		return getUrl() + "/data/feed/api/user/default" + rest;
	}

	private String entryUrl(String rest)
	{
		return getUrl() + "/data/entry/api/user/default" + rest;
	}

	// ---- media ----

	/** parts: album id, photo id, [size,] name */
	private void media(HttpExchange ex, String[] parts) throws IOException
	{
		File photo = parts.length == 3 || parts.length == 4 ? photo(parts[0], parts[1]) : null;
		if (photo == null || !photo.getName().equals(parts[parts.length - 1])) {
			notFound(ex);
			return;
		}
		String type = URLConnection.guessContentTypeFromName(photo.getName());
		if (parts.length == 3 || parts[2].equals("d")) {
			send(ex, 200, type, Files.readAllBytes(photo.toPath()));
			return;
		}
		BufferedImage image = read(photo);
		if (!parts[2].matches("s\\d+")) {
			notFound(ex);
			return;
		}
		int[] size = fit(image, Integer.parseInt(parts[2].substring(1)));
		BufferedImage out = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
		out.getGraphics().drawImage(image.getScaledInstance(size[0], size[1], Image.SCALE_SMOOTH), 0, 0, null);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(out, "jpg", bytes);
		send(ex, 200, "image/jpeg", bytes.toByteArray());
	}

	/** The size of the image scaled to fit a box of the given side, never enlarged. */
	private static int[] fit(BufferedImage image, int box)
	{
		double scale = Math.min(1.0, (double) box / Math.max(image.getWidth(), image.getHeight()));
		return new int[]{Math.max(1, (int) Math.round(image.getWidth() * scale)), Math.max(1, (int) Math.round(image.getHeight() * scale))};
	}

	private static BufferedImage read(File f)
	{
		try {
			return ImageIO.read(f);
		} catch (IOException e) {
			return null;
		}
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
		for (File f : sorted(album)) {
			if (f.isFile() && read(f) != null) photos.add(f);
		}
		return photos;
	}

	private File album(String id)
	{
		for (File album : albums()) if (id(album).equals(id)) return album;
		return null;
	}

	private File photo(String albumId, String photoId)
	{
		File album = album(albumId);
		if (album != null) {
			for (File photo : photos(album)) if (id(photo).equals(photoId)) return photo;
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

	/** A numeric id, as PicasaWeb gives, derived from the name. */
	private static String id(File f)
	{
		try {
			byte[] d = MessageDigest.getInstance("SHA-1").digest(f.getName().getBytes(StandardCharsets.UTF_8));
			long id = 0;
			for (int i = 0; i < 7; i++) id = (id << 8) | (d[i] & 0xff);
			return Long.toString(id);
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- HTTP ----

	private static JSONObject text(String t) throws JSONException
	{
		return new JSONObject().put("$t", t);
	}

	private static String time(long millis)
	{
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(millis));
	}

	private static int intOf(String s, int def)
	{
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static void notFound(HttpExchange ex) throws IOException
	{
		send(ex, 404, "text/plain", "No entry found".getBytes(StandardCharsets.UTF_8));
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
