// Stands in for the support ticket service that de.brilaro.cewe.applib.core.utils.Supportiety
// talks to. Binds to 127.0.0.1; point the system property de.brilaro.supportiety.url at getUrl().
// Tickets and their files are kept in memory, each upload apart (two incidents' files of one name
// both stay).
//   POST /apps/<appId>/tickets              JSON app details -> {"id": ticket code}
//   POST /tickets/<ticketId>/blobs/<name>   the file's bytes -> {"id": file id}
// A request without an X-Api-Key header is refused (401); an unknown ticket answers 404.
package supportiety;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.brilaro.core.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SupportietyServer implements Closeable
{
	public static class StoredTicket
	{
		public final String appId;
		public final JSONObject details;
		/** The uploads in their order: file name and bytes. */
		public final List<Map.Entry<String, byte[]>> blobs = new ArrayList<>();

		StoredTicket(String appId, JSONObject details)
		{
			this.appId = appId;
			this.details = details;
		}

		/** The bytes of each upload of that name, in their order. */
		public List<byte[]> named(String name)
		{
			List<byte[]> res = new ArrayList<>();
			for (Map.Entry<String, byte[]> b : blobs)
			{
				if (b.getKey().equals(name))
				{
					res.add(b.getValue());
				}
			}
			return res;
		}
	}

	private final HttpServer mServer;
	private final Map<String, StoredTicket> mTickets = new LinkedHashMap<>();
	private int mNextTicket = 1;
	private int mNextBlob = 1;

	private SupportietyServer() throws IOException
	{
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this::handle);
	}

	public static SupportietyServer start() throws IOException
	{
		SupportietyServer s = new SupportietyServer();
		s.mServer.start();
		return s;
	}

	public String getUrl()
	{
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public synchronized StoredTicket getTicket(String id)
	{
		return mTickets.get(id);
	}

	public synchronized int getTicketCount()
	{
		return mTickets.size();
	}

	private void handle(HttpExchange ex) throws IOException
	{
		try
		{
			String[] p = ex.getRequestURI().getRawPath().split("/");
			if (!"POST".equals(ex.getRequestMethod()))
			{
				answer(ex, 405, new JSONObject().put("error", "method"));
				return;
			}
			String key = ex.getRequestHeaders().getFirst("X-Api-Key");
			if (key == null || key.isEmpty())
			{
				answer(ex, 401, new JSONObject().put("error", "no api key"));
				return;
			}
			byte[] body = read(ex.getRequestBody());
			synchronized (this)
			{
				if (p.length == 4 && p[1].equals("apps") && p[3].equals("tickets"))
				{
					String id = String.format("T%06d", mNextTicket++);
					mTickets.put(id, new StoredTicket(dec(p[2]), new JSONObject(new String(body, StandardCharsets.UTF_8))));
					answer(ex, 201, new JSONObject().put("id", id));
				}
				else if (p.length == 5 && p[1].equals("tickets") && p[3].equals("blobs"))
				{
					StoredTicket t = mTickets.get(dec(p[2]));
					if (t == null)
					{
						answer(ex, 404, new JSONObject().put("error", "no ticket " + p[2]));
						return;
					}
					t.blobs.add(new AbstractMap.SimpleImmutableEntry<>(dec(p[4]), body));
					answer(ex, 201, new JSONObject().put("id", "B" + (mNextBlob++)));
				}
				else
				{
					answer(ex, 404, new JSONObject().put("error", "unknown path"));
				}
			}
		}
		catch (RuntimeException e)
		{
			answer(ex, 400, new JSONObject().put("error", String.valueOf(e.getMessage())));
		}
	}

	private static String dec(String s) throws IOException
	{
		return URLDecoder.decode(s, "UTF-8");
	}

	private static byte[] read(InputStream in) throws IOException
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

	private static void answer(HttpExchange ex, int status, JSONObject json) throws IOException
	{
		byte[] b = json.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, b.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(b);
		}
	}

	@Override
	public void close()
	{
		mServer.stop(0);
	}
}
