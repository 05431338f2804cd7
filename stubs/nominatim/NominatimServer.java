// Stands in for the Nominatim reverse geocoding server that calvin's remote event naming asks
// (KtorNominatimService). Binds to 127.0.0.1; point the setting calvin.nominatim.url at getUrl().
// Serves GET /nominatim/reverse?format=geojson&lat=..&lon=..&zoom=.. over its own small place
// table: the nearest place within 30 km, named in the first language of Accept-Language (English
// otherwise), as a GeoJSON FeatureCollection; no place near gives Nominatim's error object.
// Serves GET /nominatim/search?format=json&q=..&limit=..&countrycodes=.. (the app's place search,
// de.brilaro.android.core.geo.Geocoder): the places whose city name (English or German) contains
// the query, as Nominatim's json list.
package nominatim;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class NominatimServer implements Closeable
{
	private static final double MAX_DISTANCE_KM = 30;

	/** lat, lon, then city, county, state, country in English and in German. */
	private static final Object[][] PLACES = {
		{53.5511, 9.9937, "Hamburg", null, "Hamburg", "Germany", "Hamburg", null, "Hamburg", "Deutschland"},
		{52.5200, 13.4050, "Berlin", null, "Berlin", "Germany", "Berlin", null, "Berlin", "Deutschland"},
		{48.1351, 11.5820, "Munich", "Upper Bavaria", "Bavaria", "Germany", "München", "Oberbayern", "Bayern", "Deutschland"},
		{53.1435, 8.2146, "Oldenburg", null, "Lower Saxony", "Germany", "Oldenburg", null, "Niedersachsen", "Deutschland"},
		{39.5696, 2.6502, "Palma", "Majorca", "Balearic Islands", "Spain", "Palma", "Mallorca", "Balearen", "Spanien"},
		{48.8566, 2.3522, "Paris", "Paris", "Île-de-France", "France", "Paris", "Paris", "Île-de-France", "Frankreich"},
		{41.9028, 12.4964, "Rome", "Roma Capitale", "Lazio", "Italy", "Rom", "Roma Capitale", "Latium", "Italien"},
	};

	private final HttpServer mServer;

	private NominatimServer(HttpServer server)
	{
		mServer = server;
	}

	public static NominatimServer start() throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/nominatim/reverse", NominatimServer::reverse);
		server.createContext("/nominatim/search", NominatimServer::search);
		server.start();
		return new NominatimServer(server);
	}

	/** The base URL for the setting calvin.nominatim.url, e.g. http://127.0.0.1:40123. */
	public String getUrl()
	{
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	@Override
	public void close()
	{
		mServer.stop(0);
	}

	private static void reverse(HttpExchange exchange) throws IOException
	{
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		int status = 200;
		String body;
		try
		{
			double lat = Double.parseDouble(query.get("lat"));
			double lon = Double.parseDouble(query.get("lon"));
			String language = exchange.getRequestHeaders().getFirst("Accept-Language");
			// Only an Accept-Language starting with "de" picks the German names, and any other
			// value gets English, whereas Nominatim gives names in whatever languages it holds and
			// weighs the whole preference list.
			boolean german = language != null && language.toLowerCase(Locale.ROOT).startsWith("de");
			Object[] place = nearest(lat, lon);
			// The zoom and format parameters are never read, so the answer is always the nearest
			// table place within 30 km, as GeoJSON; Nominatim sets the detail of its answer by
			// zoom and the shape of its body by format.
			body = place == null ? "{\"error\":\"Unable to geocode\"}" : featureCollection(place, german ? 6 : 2);
		}
		catch (RuntimeException e)
		{
			status = 400;
			body = "{\"error\":{\"code\":400,\"message\":\"Parameter 'lat' and 'lon' must be numbers.\"}}";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	private static void search(HttpExchange exchange) throws IOException
	{
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String q = query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
		String countries = query.getOrDefault("countrycodes", "").toLowerCase(Locale.ROOT);
		int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 10;
		StringBuilder body = new StringBuilder("[");
		int found = 0;
		for (Object[] place : PLACES)
		{
			boolean matches = !q.isEmpty() && (((String) place[2]).toLowerCase(Locale.ROOT).contains(q)
				|| ((String) place[6]).toLowerCase(Locale.ROOT).contains(q));
			if (!matches || found >= limit || (!countries.isEmpty() && !java.util.Arrays.asList(countries.split(",")).contains(countryCode((String) place[5]))))
			{
				continue;
			}
			if (found++ > 0)
			{
				body.append(',');
			}
			// Each hit holds only lat, lon and display_name, while Nominatim's json entries also
			// carry fields such as place_id, osm_type, class, type and boundingbox.
			body.append("{\"lat\":\"").append(place[0]).append("\",\"lon\":\"").append(place[1])
				.append("\",\"display_name\":").append(quote(place[2] + ", " + place[5])).append('}');
		}
		body.append(']');
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	private static String countryCode(String country)
	{
		switch (country)
		{
			case "Germany": return "de";
			case "Spain": return "es";
			case "France": return "fr";
			case "Italy": return "it";
			default: return "";
		}
	}

	private static Object[] nearest(double lat, double lon)
	{
		Object[] best = null;
		double bestDistance = MAX_DISTANCE_KM;
		for (Object[] place : PLACES)
		{
			double distance = haversineKm(lat, lon, (Double) place[0], (Double) place[1]);
			if (distance <= bestDistance)
			{
				best = place;
				bestDistance = distance;
			}
		}
		return best;
	}

	private static String featureCollection(Object[] place, int names)
	{
		String city = (String) place[names];
		StringBuilder address = new StringBuilder();
		appendField(address, "city", city);
		appendField(address, "county", (String) place[names + 1]);
		appendField(address, "state", (String) place[names + 2]);
		appendField(address, "country", (String) place[names + 3]);
		double lat = (Double) place[0];
		double lon = (Double) place[1];
		return "{\"type\":\"FeatureCollection\",\"licence\":\"Data from a local place table\",\"features\":[{\"type\":\"Feature\","
			+ "\"properties\":{\"category\":\"boundary\",\"type\":\"administrative\",\"name\":" + quote(city) + ",\"address\":{" + address + "}},"
			+ "\"bbox\":[" + (lon - 0.1) + "," + (lat - 0.1) + "," + (lon + 0.1) + "," + (lat + 0.1) + "],"
			+ "\"geometry\":{\"type\":\"Point\",\"coordinates\":[" + lon + "," + lat + "]}}]}";
	}

	private static void appendField(StringBuilder json, String key, String value)
	{
		if (value == null)
		{
			return;
		}
		if (json.length() > 0)
		{
			json.append(',');
		}
		json.append(quote(key)).append(':').append(quote(value));
	}

	private static String quote(String value)
	{
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static Map<String, String> parseQuery(String rawQuery)
	{
		Map<String, String> result = new HashMap<>();
		if (rawQuery == null)
		{
			return result;
		}
		for (String pair : rawQuery.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
			{
				result.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return result;
	}

	private static double haversineKm(double lat1, double lon1, double lat2, double lon2)
	{
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
			+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371.0088 * Math.asin(Math.sqrt(a));
	}
}
