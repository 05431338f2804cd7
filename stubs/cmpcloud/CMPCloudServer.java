// Stands in for the cloud projects service that de.brilaro.cewe.cmp2.API talks to. Binds to
// 127.0.0.1; use getDiscoveryUrl() as the API's discovery URL (the cloud URL setting CWCLOUD_URL)
// or getServiceUrl() as API.apiURLOverride. Sign-in is a plain stand-in: a login with a mail
// address and any password (the registered one, once registered) gets a session whose cldId
// stands for the mail address; every request with a non-empty cldId header (or query value) is the
// account of that cldId until it signs out. Projects, their files, previews and the account's
// photos are kept in memory per account.
//   POST /api/account/session {email,password}    sign-in; GET checks, DELETE ends the session
//   POST /api/account/user {email,password,...}    registration (an upload-only session until confirmed)
//   POST /api/account/user/resetPassword, GET /api/account/cmpLocales
//   PUT, GET /api/account/sso/connect/<token>      links a shop session with the account / asks
//   POST /api/account/sso/session/<token>          signs in as the linked account
//   GET /api/textResources/formattedTexts/<type>, .../userConfigTextResources/salutations, GET /api/tradingPartners
//   PUT /api/projects/<id> (JSON)                  changes the project's fields
//   GET, PUT {ids}, POST (multipart) /api/projects/<id>/media   connected photos, connect, upload one
//   GET /api/photos[?md5Hash=a,b][/<id>[/content]] the account's photos
//   GET /discovery/discover                       {"url": <service url>}
//   GET /api/projects, POST /api/projects (JSON)  list, create (the creator holds the lock)
//   GET, DELETE /api/projects/<id>
//   POST /api/projects/<id>/lock                  takes the lock; refused (423 LOCKED) while held
//   PUT /api/projects/<id>/lock                   takes the lock over (force)
//   DELETE /api/projects/<id>/lock                gives the lock back
//   GET /api/projects/<id>/files[/<fileId>[/content]], POST (multipart), DELETE ?ids=a,b
//   GET /api/projects/<id>/previews[?type=][/<previewId>[/stream]], POST (multipart), DELETE ?ids=
// Changes (POST, PUT of files and previews, DELETE) need the "lockId" header of the project's
// current lock, else 423 LOCKED. Errors answer {"error": CAUSE} with the HTTP status.
package cmpcloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CMPCloudServer implements Closeable
{
	private static class Blob
	{
		final JSONObject meta;
		final byte[] data;

		Blob(JSONObject meta, byte[] data)
		{
			this.meta = meta;
			this.data = data;
		}
	}

	private static class StoredProject
	{
		final JSONObject meta;
		String lockId;
		final Map<String, Blob> files = new LinkedHashMap<>();
		final Map<String, Blob> previews = new LinkedHashMap<>();
		final List<String> media = new ArrayList<>();

		StoredProject(JSONObject meta)
		{
			this.meta = meta;
		}
	}

	private static class Answer extends Exception
	{
		final int status;

		Answer(int status, String cause)
		{
			super(cause);
			this.status = status;
		}
	}

	private final HttpServer mServer;
	private final Map<String, Map<String, StoredProject>> mAccounts = new HashMap<>();
	private final Map<String, Map<String, Blob>> mPhotos = new HashMap<>();
	/** registered mail address -> password */
	private final Map<String, String> mUsers = new HashMap<>();
	private final java.util.Set<String> mSignedOut = new java.util.HashSet<>();
	/** shop session -> cldId, and when it was linked */
	private final Map<String, String> mSsoLinks = new HashMap<>();
	private final Map<String, Long> mSsoLinkedAt = new HashMap<>();
	private final java.util.List<Integer> mTradingPartners = new java.util.ArrayList<>();

	private CMPCloudServer(HttpServer server)
	{
		mServer = server;
	}

	public static CMPCloudServer start() throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		CMPCloudServer cloud = new CMPCloudServer(server);
		server.createContext("/", cloud::handle);
		server.start();
		return cloud;
	}

	/**
	 * The shops (key account ids) whose sessions can be linked with an account.
	 */
	public synchronized void setTradingPartners(int... ids)
	{
		mTradingPartners.clear();
		for (int id : ids)
		{
			mTradingPartners.add(id);
		}
	}

	public String getDiscoveryUrl()
	{
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/discovery/discover";
	}

	public String getServiceUrl()
	{
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/api";
	}

	@Override
	public void close()
	{
		mServer.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
			for (int i = 0; i < path.length; i++)
			{
				path[i] = URLDecoder.decode(path[i], StandardCharsets.UTF_8);
			}
			if (path.length == 2 && path[0].equals("discovery") && path[1].equals("discover"))
			{
				send(exchange, 200, new JSONObject().put("url", getServiceUrl()).toString().getBytes(StandardCharsets.UTF_8));
				return;
			}
			if (path.length < 2 || !path[0].equals("api"))
			{
				throw new Answer(404, "NOT_FOUND");
			}
			String cldId = exchange.getRequestHeaders().getFirst("cldId");
			if (cldId == null)
			{
				cldId = query(exchange, "cldId");
			}
			if (cldId != null && (cldId.isEmpty() || mSignedOut.contains(cldId)))
			{
				cldId = null;
			}
			String[] rest = Arrays.copyOfRange(path, 2, path.length);
			Object body;
			synchronized (this)
			{
				switch (path[1])
				{
					case "account":
						body = account(exchange, cldId, rest);
						break;
					case "textResources":
						body = texts(exchange, rest);
						break;
					case "tradingPartners":
						JSONArray partners = new JSONArray();
						for (int id : mTradingPartners)
						{
							partners.put(new JSONObject().put("id", id));
						}
						body = new JSONObject().put("tradingPartners", partners);
						break;
					case "projects":
						body = projects(exchange, signedIn(cldId), rest);
						break;
					case "photos":
						body = photos(exchange, photosOf(signedIn(cldId)), rest);
						break;
					default:
						throw new Answer(404, "NOT_FOUND");
				}
			}
			send(exchange, 200, body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Answer a)
		{
			send(exchange, a.status, new JSONObject().put("error", a.getMessage()).toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private String signedIn(String cldId) throws Answer
	{
		if (cldId == null)
		{
			throw new Answer(401, "UNAUTHORIZED");
		}
		return cldId;
	}

	/**
	 * A session of the account of the mail address; upload-only while its registration is not
	 * confirmed.
	 */
	private JSONObject session(String email, boolean permanent, boolean uploadOnly)
	{
		java.security.MessageDigest md;
		try
		{
			md = java.security.MessageDigest.getInstance("SHA-1");
		} catch (java.security.NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
		String cldId = "cld-" + hex(md.digest(email.trim().toLowerCase(java.util.Locale.ROOT).getBytes(StandardCharsets.UTF_8))).substring(0, 20);
		mSignedOut.remove(cldId);
		long now = System.currentTimeMillis();
		return new JSONObject().put("cldId", cldId).put("email", email).put("createdAt", now)
				.put("validUntil", now + (permanent ? 30L * 24 * 3600 * 1000 : 3600L * 1000)).put("uploadOnly", uploadOnly);
	}

	private Object account(HttpExchange ex, String cldId, String[] path) throws IOException, Answer
	{
		String method = ex.getRequestMethod();
		String what = path.length == 0 ? "" : path[0];
		if (what.equals("session") && path.length == 1)
		{
			if (method.equals("POST"))
			{
				JSONObject login = new JSONObject(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
				String email = login.optString("email", "");
				String password = login.optString("password", "");
				String registered = mUsers.get(email.trim().toLowerCase(java.util.Locale.ROOT));
				if (email.isEmpty() || password.isEmpty() || registered != null && !registered.equals(password))
				{
					throw new Answer(401, "UNAUTHORIZED");
				}
				return session(email, login.optBoolean("permanent", false), false);
			}
			signedIn(cldId);
			if (method.equals("GET"))
			{
				return new JSONObject().put("cldId", cldId);
			}
			if (method.equals("DELETE"))
			{
				mSignedOut.add(cldId);
				return new JSONObject();
			}
		}
		if (what.equals("user") && method.equals("POST"))
		{
			JSONObject user = new JSONObject(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
			String email = user.optString("email", "").trim().toLowerCase(java.util.Locale.ROOT);
			if (path.length == 2 && path[1].equals("resetPassword"))
			{
				return new JSONObject();
			}
			if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			{
				throw new Answer(400, "INVALID_MAIL");
			}
			if (mUsers.containsKey(email))
			{
				throw new Answer(409, "MAIL_TAKEN");
			}
			String password = user.optString("password", "");
			if (password.length() < 8 || password.chars().allMatch(Character::isLetter))
			{
				throw new Answer(400, "PASSWORD_WEAK");
			}
			mUsers.put(email, password);
			return session(email, user.optBoolean("permanent", false), true);
		}
		if (what.equals("cmpLocales") && method.equals("GET"))
		{
			JSONArray locales = new JSONArray();
			for (String[] l : LOCALES)
			{
				locales.put(new JSONObject().put("locale", l[0]).put("name", l[1]));
			}
			return new JSONObject().put("locales", locales);
		}
		if (what.equals("sso") && path.length == 3)
		{
			String token = path[2];
			if (path[1].equals("connect") && method.equals("PUT"))
			{
				mSsoLinks.put(token, signedIn(cldId));
				mSsoLinkedAt.put(token, System.currentTimeMillis());
				return new JSONObject();
			}
			if (path[1].equals("connect") && method.equals("GET"))
			{
				String linked = mSsoLinks.get(token);
				boolean connected = linked != null && (cldId == null || linked.equals(cldId));
				return new JSONObject().put("connected", connected ? mSsoLinkedAt.get(token) : null);
			}
			if (path[1].equals("session") && method.equals("POST"))
			{
				String linked = mSsoLinks.get(token);
				if (linked == null)
				{
					throw new Answer(404, "NOT_FOUND");
				}
				long now = System.currentTimeMillis();
				mSignedOut.remove(linked);
				return new JSONObject().put("cldId", linked).put("createdAt", now).put("validUntil", now + 3600L * 1000).put("uploadOnly", false);
			}
		}
		throw new Answer(404, "NOT_FOUND");
	}

	/** locale, name, salutations (key, text) */
	private static final String[][] LOCALES = {
			{"de_DE", "Deutsch", "MR", "Herr", "MS", "Frau"},
			{"en_GB", "English", "MR", "Mr", "MS", "Ms"},
			{"fr_FR", "Fran\u00e7ais", "MR", "Monsieur", "MS", "Madame"}};

	private Object texts(HttpExchange ex, String[] path) throws Answer
	{
		String locale = query(ex, "locale");
		String[] found = null;
		for (String[] l : LOCALES)
		{
			if (l[0].equals(locale))
			{
				found = l;
			}
		}
		if (found == null)
		{
			throw new Answer(404, "NOT_FOUND");
		}
		if (path.length == 2 && path[0].equals("userConfigTextResources") && path[1].equals("salutations"))
		{
			JSONArray salutations = new JSONArray();
			for (int i = 2; i + 1 < found.length; i += 2)
			{
				salutations.put(new JSONObject().put("key", found[i]).put("text", found[i + 1]));
			}
			return new JSONObject().put("salutations", salutations);
		}
		if (path.length == 2 && path[0].equals("formattedTexts") && (path[1].equals("termsAndConditions") || path[1].equals("privacyPolicyMobile")))
		{
			return new JSONObject().put("locale", locale).put("text", path[1] + " of the cloud stand-in (" + found[1] + ")");
		}
		throw new Answer(404, "NOT_FOUND");
	}

	private Map<String, Blob> photosOf(String cldId)
	{
		Map<String, Blob> photos = mPhotos.get(cldId);
		if (photos == null)
		{
			photos = new LinkedHashMap<>();
			mPhotos.put(cldId, photos);
		}
		return photos;
	}

	private Object photos(HttpExchange ex, Map<String, Blob> photos, String[] path) throws Answer
	{
		if (!ex.getRequestMethod().equals("GET"))
		{
			throw new Answer(400, "BAD_REQUEST");
		}
		if (path.length == 0)
		{
			String hashes = query(ex, "md5Hash");
			List<String> wanted = hashes == null ? null : Arrays.asList(hashes.split(","));
			JSONArray list = new JSONArray();
			for (Blob b : photos.values())
			{
				if (wanted == null || wanted.contains(b.meta.getString("md5Hash")))
				{
					list.put(b.meta);
				}
			}
			return new JSONObject().put("photos", list);
		}
		Blob b = photos.get(path[0]);
		if (b == null)
		{
			throw new Answer(404, "NOT_FOUND");
		}
		if (path.length == 1)
		{
			return b.meta;
		}
		if (path.length == 2 && path[1].equals("content"))
		{
			return b.data;
		}
		throw new Answer(404, "NOT_FOUND");
	}

	private Object media(HttpExchange ex, StoredProject p, Map<String, Blob> photos, String lockId) throws IOException, Answer
	{
		String method = ex.getRequestMethod();
		if (method.equals("GET"))
		{
			JSONArray list = new JSONArray();
			for (String id : p.media)
			{
				if (photos.containsKey(id))
				{
					list.put(photos.get(id).meta);
				}
			}
			return new JSONObject().put("photos", list);
		}
		checkLock(p, lockId);
		if (method.equals("PUT"))
		{
			JSONArray ids = new JSONObject(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)).getJSONArray("ids");
			for (int i = 0; i < ids.length(); i++)
			{
				if (!photos.containsKey(ids.getString(i)))
				{
					throw new Answer(404, "NOT_FOUND");
				}
				if (!p.media.contains(ids.getString(i)))
				{
					p.media.add(ids.getString(i));
				}
			}
			return new JSONObject();
		}
		if (method.equals("POST"))
		{
			Map<String, byte[]> form = multipart(ex);
			byte[] data = form.get("file");
			if (data == null)
			{
				throw new Answer(400, "BAD_REQUEST");
			}
			String name = form.containsKey("name") ? new String(form.get("name"), StandardCharsets.UTF_8) : "photo";
			java.security.MessageDigest md;
			try
			{
				md = java.security.MessageDigest.getInstance("MD5");
			} catch (java.security.NoSuchAlgorithmException e)
			{
				throw new IllegalStateException(e);
			}
			JSONObject meta = new JSONObject().put("id", UUID.randomUUID().toString()).put("name", name).put("originalFilename", name)
					.put("md5Hash", hex(md.digest(data))).put("filesize", (long) data.length).put("captureDate", System.currentTimeMillis());
			if (form.containsKey("album"))
			{
				meta.put("album", new String(form.get("album"), StandardCharsets.UTF_8));
			}
			photos.put(meta.getString("id"), new Blob(meta, data));
			p.media.add(meta.getString("id"));
			return meta;
		}
		throw new Answer(400, "BAD_REQUEST");
	}

	private static String hex(byte[] digest)
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : digest)
		{
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	private Map<String, StoredProject> account(String cldId)
	{
		Map<String, StoredProject> projects = mAccounts.get(cldId);
		if (projects == null)
		{
			projects = new LinkedHashMap<>();
			mAccounts.put(cldId, projects);
		}
		return projects;
	}

	private Object projects(HttpExchange ex, String cldId, String[] path) throws IOException, Answer
	{
		Map<String, StoredProject> projects = account(cldId);
		String method = ex.getRequestMethod();
		if (path.length == 0)
		{
			if (method.equals("GET"))
			{
				JSONArray list = new JSONArray();
				for (StoredProject p : projects.values())
				{
					list.put(describe(p, null));
				}
				return new JSONObject().put("projects", list);
			}
			if (method.equals("POST"))
			{
				JSONObject meta = new JSONObject(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
				meta.put("id", UUID.randomUUID().toString());
				meta.put("lastModified", System.currentTimeMillis());
				StoredProject p = new StoredProject(meta);
				p.lockId = UUID.randomUUID().toString();
				projects.put(meta.getString("id"), p);
				return describe(p, p.lockId);
			}
			throw new Answer(400, "BAD_REQUEST");
		}
		StoredProject p = projects.get(path[0]);
		if (p == null)
		{
			throw new Answer(404, "NOT_FOUND");
		}
		String lockId = ex.getRequestHeaders().getFirst("lockId");
		if (path.length == 1)
		{
			if (method.equals("GET"))
			{
				return describe(p, null);
			}
			if (method.equals("DELETE"))
			{
				checkLock(p, lockId);
				projects.remove(path[0]);
				return new JSONObject();
			}
			if (method.equals("PUT"))
			{
				checkLock(p, lockId);
				JSONObject changes = new JSONObject(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
				for (String key : changes.keySet())
				{
					if (!key.equals("id") && !key.equals("lockId") && !key.equals("locked"))
					{
						p.meta.put(key, changes.get(key));
					}
				}
				p.meta.put("lastModified", System.currentTimeMillis());
				return describe(p, lockId);
			}
			throw new Answer(400, "BAD_REQUEST");
		}
		switch (path[1])
		{
			case "lock":
				if (method.equals("POST") || method.equals("PUT"))
				{
					if (p.lockId != null && method.equals("POST"))
					{
						throw new Answer(423, "LOCKED");
					}
					p.lockId = UUID.randomUUID().toString();
					return describe(p, p.lockId);
				}
				if (method.equals("DELETE"))
				{
					checkLock(p, lockId);
					p.lockId = null;
					return new JSONObject();
				}
				throw new Answer(400, "BAD_REQUEST");
			case "files":
				return blobs(ex, p, p.files, "files", Arrays.copyOfRange(path, 2, path.length), lockId);
			case "previews":
				return blobs(ex, p, p.previews, "previews", Arrays.copyOfRange(path, 2, path.length), lockId);
			case "media":
				return media(ex, p, photosOf(cldId), lockId);
			default:
				throw new Answer(404, "NOT_FOUND");
		}
	}

	private Object blobs(HttpExchange ex, StoredProject p, Map<String, Blob> blobs, String kind, String[] path, String lockId) throws IOException, Answer
	{
		String method = ex.getRequestMethod();
		if (path.length == 0)
		{
			if (method.equals("GET"))
			{
				String type = query(ex, "type");
				JSONArray list = new JSONArray();
				for (Blob b : blobs.values())
				{
					if (type == null || type.equals(b.meta.optString("type", null)))
					{
						list.put(b.meta);
					}
				}
				return new JSONObject().put(kind, list);
			}
			checkLock(p, lockId);
			if (method.equals("POST"))
			{
				Map<String, byte[]> form = multipart(ex);
				byte[] data = form.remove("file");
				if (data == null)
				{
					throw new Answer(400, "BAD_REQUEST");
				}
				JSONObject meta = new JSONObject();
				for (Map.Entry<String, byte[]> e : form.entrySet())
				{
					meta.put(e.getKey(), new String(e.getValue(), StandardCharsets.UTF_8));
				}
				if (meta.has("orderIndex"))
				{
					meta.put("orderIndex", Integer.parseInt(meta.getString("orderIndex")));
				}
				meta.put("id", UUID.randomUUID().toString());
				meta.put("size", (long) data.length);
				blobs.put(meta.getString("id"), new Blob(meta, data));
				p.meta.put("lastModified", System.currentTimeMillis());
				return meta;
			}
			if (method.equals("DELETE"))
			{
				String ids = query(ex, "ids");
				if (ids != null)
				{
					for (String id : ids.split(","))
					{
						blobs.remove(id);
					}
				}
				p.meta.put("lastModified", System.currentTimeMillis());
				return new JSONObject();
			}
			throw new Answer(400, "BAD_REQUEST");
		}
		Blob b = blobs.get(path[0]);
		if (b == null)
		{
			throw new Answer(404, "NOT_FOUND");
		}
		if (path.length == 1 && method.equals("GET"))
		{
			return b.meta;
		}
		if (path.length == 2 && method.equals("GET") && (path[1].equals("content") || path[1].equals("stream")))
		{
			return b.data;
		}
		throw new Answer(404, "NOT_FOUND");
	}

	private static void checkLock(StoredProject p, String lockId) throws Answer
	{
		if (p.lockId == null || !p.lockId.equals(lockId))
		{
			throw new Answer(423, "LOCKED");
		}
	}

	/**
	 * The project as the service shows it; the lock id only to the one who just took the lock.
	 */
	private static JSONObject describe(StoredProject p, String lockId)
	{
		JSONObject j = new JSONObject(p.meta.toString());
		j.put("locked", p.lockId != null);
		if (lockId != null)
		{
			j.put("lockId", lockId);
		}
		return j;
	}

	/**
	 * The fields of a multipart/form-data body, by name.
	 */
	private static Map<String, byte[]> multipart(HttpExchange ex) throws IOException, Answer
	{
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		int at = type == null ? -1 : type.indexOf("boundary=");
		if (at < 0)
		{
			throw new Answer(400, "BAD_REQUEST");
		}
		byte[] boundary = ("--" + type.substring(at + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
		byte[] body = readAll(ex.getRequestBody());
		Map<String, byte[]> fields = new HashMap<>();
		int pos = indexOf(body, boundary, 0);
		while (pos >= 0)
		{
			int start = pos + boundary.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
			{
				break;
			}
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, boundary, start);
			if (headEnd < 0 || next < 0)
			{
				throw new Answer(400, "BAD_REQUEST");
			}
			String head = new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1);
			int n = head.indexOf("name=\"");
			if (n >= 0)
			{
				String name = head.substring(n + 6, head.indexOf('"', n + 6));
				// the data ends with CRLF before the next boundary
				fields.put(name, Arrays.copyOfRange(body, headEnd + 4, next - 2));
			}
			pos = next;
		}
		return fields;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from)
	{
		outer:
		for (int i = from; i <= data.length - pattern.length; i++)
		{
			for (int j = 0; j < pattern.length; j++)
			{
				if (data[i + j] != pattern[j])
				{
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static String query(HttpExchange ex, String key)
	{
		String q = ex.getRequestURI().getRawQuery();
		if (q == null)
		{
			return null;
		}
		for (String pair : q.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals(key))
			{
				return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
		{
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int status, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(body);
		}
	}
}
