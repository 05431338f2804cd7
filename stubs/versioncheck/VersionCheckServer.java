// Stands in for the server of the app's version check (the start screen's update prompt,
// StoreVersionCheck). Binds to 127.0.0.1; point the setting de.brilaro.cewe.versionCheckHost at
// getUrl(). Serves GET <any path>_version_check.json: the check's rules (API version 1) built from
// the releases published with publish(appId, versionCode), one rule for Android whose selectors
// name each app id with its newest version code as minVersion. Anything else answers 404.
package versioncheck;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VersionCheckServer implements Closeable
{
	private final HttpServer mServer;
	private final Map<String, Integer> mReleases = new ConcurrentHashMap<>();

	private VersionCheckServer(HttpServer server)
	{
		mServer = server;
	}

	public static VersionCheckServer start() throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		VersionCheckServer check = new VersionCheckServer(server);
		server.createContext("/", check::handle);
		server.start();
		return check;
	}

	/** The base URL for the setting de.brilaro.cewe.versionCheckHost, e.g. http://127.0.0.1:40123. */
	public String getUrl()
	{
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	/** The store now offers the app (its package name) at this version code. */
	public void publish(String appId, int versionCode)
	{
		mReleases.merge(appId, versionCode, Math::max);
	}

	@Override
	public void close()
	{
		mServer.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		if (!"GET".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().endsWith("_version_check.json"))
		{
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		JsonArray selectors = new JsonArray();
		for (Map.Entry<String, Integer> release : mReleases.entrySet())
		{
			JsonObject selector = new JsonObject();
			selector.addProperty("id", release.getKey());
			selector.addProperty("minVersion", String.valueOf(release.getValue()));
			selectors.add(selector);
		}
		JsonObject using = new JsonObject();
		using.addProperty("os", "android");
		JsonObject rule = new JsonObject();
		rule.add("using", using);
		rule.add("selector", selectors);
		JsonArray rules = new JsonArray();
		rules.add(rule);
		JsonObject body = new JsonObject();
		body.addProperty("version", 1);
		body.add("rules", rules);
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
