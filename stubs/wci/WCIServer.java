// Stands in for the case catalogue (WCI) that the mobile case flow asks for devices, case products,
// variant layouts and template files (de.brilaro.cewe.wci.WCI). Binds to 127.0.0.1; point the
// setting de.brilaro.cewe.wci.url at getUrl(). Serves, over its own small device table:
//   GET /devices[?query=q]                 marketing names containing q (all without q), sorted
//   GET /products?device=name              the case products of the device (article, variants)
//   GET /products/{code}/variantdata       page, preview and template areas in pt, from the device size
//   GET /products/{code}/info              the template size in mm of each page
//   GET /products/{code}/data.svg|png      the mask (case outline with camera cut-out) and the device image
package wci;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WCIServer implements Closeable
{
	private static final double MM_PER_PT = 0.3527778;
	/** the case reaches this far (mm) beyond the device on each side */
	private static final double CASE_MARGIN_MM = 1.5;
	/** the article the catalogue's cases are ordered as (a mobile case of the XTCI replacement) */
	private static final int CASE_ARTICLE = 6001;
	/** gold: a variant the app has no picture of, so it shows the device image (data.png) */
	private static final String[] VARIANTS = {"transparent", "black", "white", "gold"};

	/** marketing name, vendor, model, width and height of the device back in mm, camera size in mm */
	private static final Object[][] DEVICES = {
		{"Galaxy S21", "Samsung", "SM-G991B", 71.2, 151.7, 22.0},
		{"Galaxy A52", "Samsung", "SM-A525F", 75.1, 159.9, 20.0},
		{"iPhone 12", "Apple", "A2403", 71.5, 146.7, 27.0},
		{"iPhone 13 mini", "Apple", "A2628", 64.2, 131.5, 25.0},
		{"Pixel 6", "Google", "GB7N6", 74.8, 158.6, 16.0},
	};

	private final HttpServer mServer;

	private WCIServer(HttpServer server)
	{
		mServer = server;
	}

	public static WCIServer start() throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/devices", WCIServer::devices);
		server.createContext("/products", WCIServer::products);
		server.start();
		return new WCIServer(server);
	}

	/** The base URL for the setting de.brilaro.cewe.wci.url, e.g. http://127.0.0.1:40123. */
	public String getUrl()
	{
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	@Override
	public void close()
	{
		mServer.stop(0);
	}

	private static void devices(HttpExchange ex) throws IOException
	{
		String query = param(ex, "query");
		TreeSet<String> names = new TreeSet<>();
		for (Object[] d : DEVICES) {
			String name = (String) d[0];
			if (query == null || name.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) {
				names.add(name);
			}
		}
		send(ex, 200, "application/json", new JSONArray(new ArrayList<>(names)).toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void products(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().getPath();
		String[] parts = path.split("/");
		try {
			if (parts.length == 2) {
				Object[] device = deviceByName(param(ex, "device"));
				JSONArray res = new JSONArray();
				if (device != null) {
					res.put(product(device));
				}
				send(ex, 200, "application/json", res.toString().getBytes(StandardCharsets.UTF_8));
				return;
			}
			Object[] device = deviceByCode(parts[2]);
			if (device == null) {
				send(ex, 404, "text/plain", ("no product " + parts[2]).getBytes(StandardCharsets.UTF_8));
			} else if (parts[3].equals("variantdata")) {
				send(ex, 200, "application/json", variantData(device).toString().getBytes(StandardCharsets.UTF_8));
			} else if (parts[3].equals("info")) {
				send(ex, 200, "application/json", info(device).toString().getBytes(StandardCharsets.UTF_8));
			} else if (parts[3].equals("data.svg")) {
				send(ex, 200, "image/svg+xml", mask(device).getBytes(StandardCharsets.UTF_8));
			} else if (parts[3].equals("data.png")) {
				send(ex, 200, "image/png", deviceImage(device));
			} else {
				send(ex, 404, "text/plain", path.getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException | JSONException e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static JSONObject product(Object[] device) throws JSONException
	{
		JSONObject p = new JSONObject();
		p.put("productId", CASE_ARTICLE);
		p.put("vendor", device[1]);
		p.put("model", device[2]);
		JSONArray variants = new JSONArray();
		for (String v : VARIANTS) {
			JSONObject variant = new JSONObject();
			variant.put("productCode", code(device, v));
			variant.put("variant", v);
			variant.put("version", "1");
			variants.put(variant);
		}
		p.put("variants", variants);
		return p;
	}

	private static String code(Object[] device, String variant)
	{
		return (device[2] + "-" + variant).toLowerCase(Locale.ROOT);
	}

	/** The case page (device plus margin), the device in its middle, the template over the page. */
	private static JSONObject variantData(Object[] device) throws JSONException
	{
		double w = pt((Double) device[3] + 2 * CASE_MARGIN_MM);
		double h = pt((Double) device[4] + 2 * CASE_MARGIN_MM);
		double m = pt(CASE_MARGIN_MM);
		JSONObject page = area(0, 0, w, h);
		page.put("previewArea", area(m, m, w - 2 * m, h - 2 * m));
		JSONObject vd = new JSONObject();
		vd.put("pageAreas", new JSONArray().put(page));
		vd.put("templateArea", area(0, 0, w, h));
		return vd;
	}

	private static JSONObject info(Object[] device) throws JSONException
	{
		JSONObject dim = new JSONObject();
		dim.put("width", (float) (pt((Double) device[3] + 2 * CASE_MARGIN_MM) * MM_PER_PT));
		dim.put("height", (float) (pt((Double) device[4] + 2 * CASE_MARGIN_MM) * MM_PER_PT));
		JSONObject page = new JSONObject().put("templateMetadata", new JSONObject().put("dimension", dim));
		return new JSONObject().put("pageInfos", new JSONArray().put(page));
	}

	/** The outline of the case with the camera cut out at the top left, in pt. */
	private static String mask(Object[] device)
	{
		double w = pt((Double) device[3] + 2 * CASE_MARGIN_MM);
		double h = pt((Double) device[4] + 2 * CASE_MARGIN_MM);
		double cam = pt((Double) device[5]);
		double r = pt(8);
		double c = pt(CASE_MARGIN_MM + 6);
		return String.format(Locale.ROOT, "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"%.2f\" height=\"%.2f\" viewBox=\"0 0 %.2f %.2f\">"
				+ "<path fill-rule=\"evenodd\" fill=\"#000\" d=\"M0 0H%.2fV%.2fH0Z M%.2f %.2fh%.2fv%.2fh%.2fz\"/>"
				+ "<rect fill=\"none\" stroke=\"#888\" x=\"0\" y=\"0\" width=\"%.2f\" height=\"%.2f\" rx=\"%.2f\"/></svg>",
				w, h, w, h, w, h, c, c, cam, cam, -cam, w, h, r);
	}

	/** A picture of the device's back, 4 px per mm: clear where the case shows its design, only its edges and its camera drawn. */
	private static byte[] deviceImage(Object[] device) throws IOException
	{
		int w = (int) Math.round((Double) device[3] * 4);
		int h = (int) Math.round((Double) device[4] * 4);
		int cam = (int) Math.round((Double) device[5] * 4);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(40, 40, 40));
		g.setStroke(new BasicStroke(8));
		g.drawRoundRect(4, 4, w - 8, h - 8, 32, 32);
		g.setColor(new Color(10, 10, 10));
		g.fillRoundRect(24, 24, cam, cam, 16, 16);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static JSONObject area(double left, double top, double width, double height) throws JSONException
	{
		JSONObject rect = new JSONObject();
		rect.put("left", left);
		rect.put("top", top);
		rect.put("width", width);
		rect.put("height", height);
		return new JSONObject().put("rectangle", rect);
	}

	private static double pt(double mm)
	{
		return mm / MM_PER_PT;
	}

	private static Object[] deviceByName(String name)
	{
		for (Object[] d : DEVICES) {
			if (d[0].equals(name)) {
				return d;
			}
		}
		return null;
	}

	private static Object[] deviceByCode(String code)
	{
		for (Object[] d : DEVICES) {
			for (String v : VARIANTS) {
				if (code(d, v).equals(code)) {
					return d;
				}
			}
		}
		return null;
	}

	private static String param(HttpExchange ex, String name)
	{
		String q = ex.getRequestURI().getRawQuery();
		if (q == null) {
			return null;
		}
		for (String kv : q.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0 && kv.substring(0, i).equals(name)) {
				return URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
