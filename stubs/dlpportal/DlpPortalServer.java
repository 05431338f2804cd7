// Stands in for the design and font portal that de.obberix.dlp.DLP asks. Binds to 127.0.0.1; use
// getUrl() as the DLPConfig apiUrl. Serves from the files under its root directory
// (stubs/dlpportal/files): catalogue.json (categories per product, designs per category),
// fonts.json, downloads/designs/<id>.zip and downloads/fonts/<family>.zip ("Open Sans.zip" holds
// DejaVu Sans, a free font of this machine, as OpenSans-Regular.ttf, its Bold, Oblique and Bold Oblique
// as OpenSans-Bold.ttf, -Italic.ttf and -BoldItalic.ttf; "Caveat.zip" DejaVu Sans
// Condensed Oblique as Caveat-Regular.ttf).
//   GET /categories?productOrderTxt=P          the product's categories, numberOfElements counted
//   GET /categories/<id>/designs?productOrderTxt=P  the designs of one of the product's categories
//   GET /designs/<id>, /designs/<id>/download   a design, its package
//   GET /designs/<id>/previews/<n>?size=S[&orientation=O]  a preview from its package
//   GET /fonts, /fonts/<family>, /fonts/<family>/download
// and the online-assets form of the same catalogue (its "onlineassets" maps a product type to its
// categories; getUrl() ends in '/', as the client appends "categories" to it):
//   GET /categories?product=T                   the type's categories (id, name, numberOfElements,
//                                               representatives, subCategories)
//   GET /categories/<id>?type=E&product=T       the category's design elements (of element type E)
//   GET /designElements/<id>                    one design element
//   GET /designElements/<id>-preview-[<orientation>-][<n>-]<size>.png  a preview from its package
// Anything else, or what the files don't hold, answers 404.
package dlpportal;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class DlpPortalServer implements Closeable
{
	private final HttpServer mServer;
	private final File mRoot;

	private DlpPortalServer(HttpServer server, File root)
	{
		mServer = server;
		mRoot = root;
	}

	public static DlpPortalServer start(File root) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		DlpPortalServer portal = new DlpPortalServer(server, root);
		server.createContext("/", portal::handle);
		server.start();
		return portal;
	}

	public String getUrl()
	{
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
	}

	@Override
	public void close()
	{
		mServer.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
		for (int i = 0; i < path.length; i++)
		{
			path[i] = URLDecoder.decode(path[i], StandardCharsets.UTF_8);
		}
		String product = queryParameter(exchange.getRequestURI().getRawQuery(), "productOrderTxt");
		JsonObject catalogue = JsonParser.parseString(read("catalogue.json")).getAsJsonObject();
		Object body = null;
		String type = queryParameter(exchange.getRequestURI().getRawQuery(), "product");
		if (product == null && type != null && path[0].equals("categories"))
		{
			body = onlineAssets(catalogue, type, path.length == 2 ? path[1] : null, queryParameter(exchange.getRequestURI().getRawQuery(), "type"));
		}
		else if (path.length == 2 && path[0].equals("designElements"))
		{
			body = designElement(catalogue, path[1]);
		}
		else if (path.length == 1 && path[0].equals("categories"))
		{
			body = categories(catalogue, product);
		}
		else if (path.length == 3 && path[0].equals("categories") && path[2].equals("designs"))
		{
			JsonArray categories = categories(catalogue, product);
			if (findCategory(categories, path[1]) != null)
			{
				body = designsOf(catalogue, path[1]);
			}
		}
		else if (path.length >= 2 && path[0].equals("designs"))
		{
			JsonObject design = findDesign(catalogue, path[1]);
			if (design != null && path.length == 2)
			{
				body = design;
			}
			else if (design != null && path.length == 3 && path[2].equals("download"))
			{
				body = file("downloads/designs/" + path[1] + ".zip");
			}
			else if (design != null && path.length == 4 && path[2].equals("previews"))
			{
				// the client's form of a preview: /designs/<id>/previews/<n>?size=S[&orientation=O]
				String orientation = queryParameter(exchange.getRequestURI().getRawQuery(), "orientation");
				body = designElement(catalogue, path[1] + "-preview-" + (orientation == null ? "" : orientation.toLowerCase(java.util.Locale.ROOT) + "-")
					+ path[3] + "-" + queryParameter(exchange.getRequestURI().getRawQuery(), "size"));
			}
		}
		else if (path.length >= 1 && path[0].equals("fonts"))
		{
			JsonArray fonts = JsonParser.parseString(read("fonts.json")).getAsJsonArray();
			JsonObject font = path.length >= 2 ? findFont(fonts, path[1]) : null;
			if (path.length == 1)
			{
				body = fonts;
			}
			else if (font != null && path.length == 2)
			{
				body = font;
			}
			else if (font != null && path.length == 3 && path[2].equals("download"))
			{
				body = file("downloads/fonts/" + path[1] + ".zip");
			}
		}
		byte[] bytes;
		int status = 200;
		if (body == null)
		{
			status = 404;
			bytes = "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
		}
		else if (body instanceof byte[])
		{
			bytes = (byte[]) body;
			exchange.getResponseHeaders().set("Content-Type", path[0].equals("designElements") || path.length == 4 ? "image/png" : "application/zip");
		}
		else
		{
			bytes = new GsonBuilder().serializeNulls().create().toJson((JsonElement) body).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		}
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	/**
	 * The online-assets form: the product type's categories, or with a category id its design
	 * elements.
	 */
	private JsonArray onlineAssets(JsonObject catalogue, String productType, String categoryId, String elementType) throws IOException
	{
		JsonArray result = new JsonArray();
		JsonElement ids = catalogue.getAsJsonObject("onlineassets").get(productType);
		for (JsonElement id : ids == null ? new JsonArray() : ids.getAsJsonArray())
		{
			JsonArray designs = designsOf(catalogue, id.getAsString());
			if (categoryId == null)
			{
				JsonObject category = new JsonObject();
				category.addProperty("id", id.getAsString());
				category.addProperty("name", categoryName(catalogue, id.getAsString()));
				category.addProperty("numberOfElements", designs.size());
				JsonArray representatives = new JsonArray();
				if (designs.size() > 0)
				{
					representatives.add(designs.get(0).getAsJsonObject().get("designElementId"));
				}
				category.add("representatives", representatives);
				category.add("subCategories", new JsonArray());
				result.add(category);
			}
			else if (id.getAsString().equals(categoryId))
			{
				for (JsonElement design : designs)
				{
					JsonObject element = asDesignElement(design.getAsJsonObject(), categoryId);
					element.addProperty("elementType", elementType);
					result.add(element);
				}
			}
		}
		return result;
	}

	/** A design element, or one of its previews ("<id>-preview-...png"). */
	private Object designElement(JsonObject catalogue, String name) throws IOException
	{
		String[] parts = name.replaceAll("\\.png$", "").split("-");
		JsonObject design = findDesign(catalogue, parts[0]);
		if (design == null || parts.length == 1)
		{
			return design == null ? null : asDesignElement(design, categoryOf(catalogue, parts[0]));
		}
		if (parts.length < 3 || !parts[1].equals("preview"))
		{
			return null;
		}
		// [<orientation>-][<index>-]<size>: the package's <orientation>_<index>.png, the first
		// orientation it holds when none is asked
		String orientation = parts.length > 3 && !parts[2].matches("\\d+") ? parts[2] : null;
		String index = parts.length > (orientation == null ? 3 : 4) ? parts[parts.length - 2] : "0";
		for (String preview : previews(parts[0]))
		{
			if (preview.equals((orientation == null ? preview.substring(0, preview.indexOf('_')) : orientation) + "_" + index + ".png"))
			{
				return zipEntry(parts[0], preview);
			}
		}
		return null;
	}

	/** The design as the online assets name it: its category and the orientations of its previews. */
	private JsonObject asDesignElement(JsonObject design, String categoryId) throws IOException
	{
		JsonObject element = new JsonObject();
		element.add("designElementId", design.get("designElementId"));
		element.add("productionId", design.get("productionId"));
		element.add("name", design.get("name"));
		element.addProperty("visible", true);
		JsonObject tags = new JsonObject();
		JsonArray category = new JsonArray();
		category.add(categoryId);
		tags.add("CATEGORY", category);
		JsonArray orientations = new JsonArray();
		for (String preview : previews(design.get("designElementId").getAsString()))
		{
			String orientation = preview.substring(0, preview.indexOf('_')).toUpperCase(java.util.Locale.ROOT);
			if (!orientations.contains(new com.google.gson.JsonPrimitive(orientation)))
			{
				orientations.add(orientation);
			}
		}
		tags.add("SUPPORTED_ORIENTATION", orientations);
		element.add("tags", tags);
		return element;
	}

	/** The preview files (<orientation>_<n>.png) of the design's package, none without one. */
	private java.util.List<String> previews(String designElementId) throws IOException
	{
		java.util.List<String> names = new java.util.ArrayList<>();
		File zip = new File(mRoot, "downloads/designs/" + designElementId + ".zip");
		if (zip.isFile())
		{
			try (java.util.zip.ZipFile file = new java.util.zip.ZipFile(zip))
			{
				file.stream().map(java.util.zip.ZipEntry::getName).filter(n -> n.matches("[a-z]+_\\d+\\.png")).sorted().forEach(names::add);
			}
		}
		return names;
	}

	private byte[] zipEntry(String designElementId, String name) throws IOException
	{
		try (java.util.zip.ZipFile file = new java.util.zip.ZipFile(new File(mRoot, "downloads/designs/" + designElementId + ".zip")))
		{
			return file.getInputStream(file.getEntry(name)).readAllBytes();
		}
	}

	private String categoryOf(JsonObject catalogue, String designElementId)
	{
		for (String categoryId : catalogue.getAsJsonObject("designs").keySet())
		{
			for (JsonElement design : designsOf(catalogue, categoryId))
			{
				if (design.getAsJsonObject().get("designElementId").getAsString().equals(designElementId))
				{
					return categoryId;
				}
			}
		}
		return null;
	}

	private String categoryName(JsonObject catalogue, String categoryId)
	{
		for (String product : catalogue.getAsJsonObject("categories").keySet())
		{
			JsonObject category = findCategory(catalogue.getAsJsonObject("categories").getAsJsonArray(product), categoryId);
			if (category != null)
			{
				return category.get("name").getAsString();
			}
		}
		return null;
	}

	/** The product's category tree, each category with the count of the designs directly in it. */
	private JsonArray categories(JsonObject catalogue, String product)
	{
		JsonElement categories = product == null ? null : catalogue.getAsJsonObject("categories").get(product);
		JsonArray result = categories == null ? new JsonArray() : categories.getAsJsonArray().deepCopy();
		count(catalogue, result);
		return result;
	}

	private void count(JsonObject catalogue, JsonArray categories)
	{
		for (JsonElement element : categories)
		{
			JsonObject category = element.getAsJsonObject();
			category.addProperty("numberOfElements", designsOf(catalogue, category.get("id").getAsString()).size());
			if (category.has("children"))
			{
				count(catalogue, category.getAsJsonArray("children"));
			}
		}
	}

	private JsonObject findCategory(JsonArray categories, String id)
	{
		for (JsonElement element : categories)
		{
			JsonObject category = element.getAsJsonObject();
			if (category.get("id").getAsString().equals(id))
			{
				return category;
			}
			JsonObject child = category.has("children") ? findCategory(category.getAsJsonArray("children"), id) : null;
			if (child != null)
			{
				return child;
			}
		}
		return null;
	}

	private JsonArray designsOf(JsonObject catalogue, String categoryId)
	{
		JsonElement designs = catalogue.getAsJsonObject("designs").get(categoryId);
		return designs == null ? new JsonArray() : designs.getAsJsonArray();
	}

	private JsonObject findDesign(JsonObject catalogue, String designElementId)
	{
		for (String categoryId : catalogue.getAsJsonObject("designs").keySet())
		{
			for (JsonElement design : designsOf(catalogue, categoryId))
			{
				if (design.getAsJsonObject().get("designElementId").getAsString().equals(designElementId))
				{
					return design.getAsJsonObject();
				}
			}
		}
		return null;
	}

	private JsonObject findFont(JsonArray fonts, String family)
	{
		for (JsonElement font : fonts)
		{
			if (font.getAsJsonObject().get("family").getAsString().equals(family))
			{
				return font.getAsJsonObject();
			}
		}
		return null;
	}

	private String read(String name) throws IOException
	{
		return new String(Files.readAllBytes(new File(mRoot, name).toPath()), StandardCharsets.UTF_8);
	}

	private byte[] file(String name) throws IOException
	{
		File file = new File(mRoot, name);
		return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
	}

	private static String queryParameter(String rawQuery, String name)
	{
		if (rawQuery == null)
		{
			return null;
		}
		for (String pair : rawQuery.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals(name))
			{
				return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}
}
