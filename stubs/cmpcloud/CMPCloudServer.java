// Stands in for the cloud projects service that de.brilaro.cewe.cmp2.API talks to. Binds to
// 127.0.0.1; use getDiscoveryUrl() as the API's discovery URL (the cloud URL setting). Sign-in is a
// plain stand-in: every request with a non-empty cldId header (or query value) is the account of
// that cldId. Projects, their files and previews are kept in memory per account.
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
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
			if (path.length < 2 || !path[0].equals("api") || !path[1].equals("projects"))
			{
				throw new Answer(404, "NOT_FOUND");
			}
			String cldId = exchange.getRequestHeaders().getFirst("cldId");
			if (cldId == null)
			{
				cldId = query(exchange, "cldId");
			}
			if (cldId == null || cldId.isEmpty())
			{
				throw new Answer(401, "UNAUTHORIZED");
			}
			Object body;
			synchronized (this)
			{
				body = projects(exchange, account(cldId), Arrays.copyOfRange(path, 2, path.length));
			}
			send(exchange, 200, body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Answer a)
		{
			send(exchange, a.status, new JSONObject().put("error", a.getMessage()).toString().getBytes(StandardCharsets.UTF_8));
		}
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

	private Object projects(HttpExchange ex, Map<String, StoredProject> projects, String[] path) throws IOException, Answer
	{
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
