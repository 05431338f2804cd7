package de.brilaro.cewe.svg_designs.collection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads what the design engine needs from a design's SVG and CSS files: the style sheets an SVG
 * names, the font families that may be used, and the placeholders. In a design SVG an element
 * (rect or image) whose class holds "imagearea" is a photo placeholder and one whose class holds
 * "textarea" is a text area; their x, y, width and height are in the document's units.
 */
public class SvgParser {
	private static final SvgParser sInstance = new SvgParser();

	private static final Pattern STYLESHEET_PI = Pattern.compile("<\\?xml-stylesheet\\s+(.*?)\\?>", Pattern.DOTALL);
	private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");
	private static final Pattern FONT_FAMILY = Pattern.compile("font-family\\s*:\\s*((?:\"[^\"=<>]*\"|[^;}\"])+)");
	private static final Pattern FONT_FAMILY_ATTRIBUTE = Pattern.compile("font-family\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");
	private static final Set<String> GENERIC_FAMILIES = new LinkedHashSet<>(Arrays.asList("serif", "sans-serif", "monospace", "cursive", "fantasy", "inherit", "initial"));

	public static final String CLASS_IMAGE = "imagearea";
	public static final String CLASS_TEXT = "textarea";

	public static SvgParser get() {
		return sInstance;
	}

	/**
	 * The xml-stylesheet processing instructions of the SVG, in document order.
	 */
	public List<Stylesheet> getStylesheets(InputStream svg) throws IOException {
		List<Stylesheet> ret = new ArrayList<>();
		Matcher m = STYLESHEET_PI.matcher(readText(svg));
		while (m.find()) {
			String href = null;
			String title = null;
			boolean alternate = false;
			Matcher a = ATTRIBUTE.matcher(m.group(1));
			while (a.find()) {
				String value = a.group(2) != null ? a.group(2) : a.group(3);
				switch (a.group(1)) {
					case "href":
						href = value;
						break;
					case "title":
						title = value;
						break;
					case "alternate":
						alternate = "yes".equalsIgnoreCase(value);
						break;
				}
			}
			if (href != null) {
				ret.add(new Stylesheet(href, alternate, title == null ? href : title));
			}
		}
		return ret;
	}

	public String[] getPotentiallyUsedFontsOfCss(InputStream css) throws IOException {
		Set<String> fonts = new LinkedHashSet<>();
		collectFonts(readText(css), fonts);
		return fonts.toArray(new String[0]);
	}

	/**
	 * The families named in font-family attributes, style attributes and style elements.
	 */
	public String[] getPotentiallyUsedFontsOfSvg(InputStream svg) throws IOException {
		String text = readText(svg);
		Set<String> fonts = new LinkedHashSet<>();
		collectFonts(text, fonts);
		Matcher m = FONT_FAMILY_ATTRIBUTE.matcher(text);
		while (m.find()) {
			addFamilies(m.group(1) != null ? m.group(1) : m.group(2), fonts);
		}
		return fonts.toArray(new String[0]);
	}

	private static void collectFonts(String css, Set<String> fonts) {
		Matcher m = FONT_FAMILY.matcher(css);
		while (m.find()) {
			addFamilies(m.group(1), fonts);
		}
	}

	private static void addFamilies(String list, Set<String> fonts) {
		for (String family : list.split(",")) {
			String f = family.trim().replaceAll("^['\"]|['\"]$", "").replace("&quot;", "").trim();
			if (!f.isEmpty() && !GENERIC_FAMILIES.contains(f.toLowerCase())) {
				fonts.add(f);
			}
		}
	}

	/**
	 * The placeholders of an SVG and the size of its document.
	 */
	public Placeholders getPlaceholders(InputStream svg) throws IOException {
		Element root;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			f.setFeature("http://xml.org/sax/features/external-general-entities", false);
			f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			root = f.newDocumentBuilder().parse(new ByteArrayInputStream(readText(svg).getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("not an SVG document", e);
		}
		Placeholders ret = new Placeholders();
		float[] viewBox = parseNumbers(root.getAttribute("viewBox"));
		if (viewBox.length == 4) {
			ret.width = viewBox[2];
			ret.height = viewBox[3];
		} else {
			ret.width = parseLength(root.getAttribute("width"));
			ret.height = parseLength(root.getAttribute("height"));
		}
		collect(root, ret);
		return ret;
	}

	private static void collect(Element e, Placeholders ret) {
		List<String> classes = Arrays.asList(e.getAttribute("class").trim().split("\\s+"));
		if (classes.contains(CLASS_IMAGE)) {
			ret.images.add(new Placeholder(e));
		} else if (classes.contains(CLASS_TEXT)) {
			ret.texts.add(new Placeholder(e));
		}
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				collect((Element) n, ret);
			}
		}
	}

	private static float[] parseNumbers(String s) {
		if (s == null || s.trim().isEmpty()) {
			return new float[0];
		}
		String[] parts = s.trim().split("[\\s,]+");
		float[] ret = new float[parts.length];
		for (int i = 0; i < parts.length; i++) {
			ret[i] = parseLength(parts[i]);
		}
		return ret;
	}

	// a number with an optional unit (px, mm ...), which is dropped
	private static float parseLength(String s) {
		if (s == null) {
			return 0;
		}
		Matcher m = Pattern.compile("^\\s*([-+]?[0-9]*\\.?[0-9]+(?:[eE][-+]?[0-9]+)?)").matcher(s);
		return m.find() ? Float.parseFloat(m.group(1)) : 0;
	}

	private static String readText(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[16 * 1024];
		int n;
		while ((n = in.read(buf)) >= 0) {
			bos.write(buf, 0, n);
		}
		return new String(bos.toByteArray(), StandardCharsets.UTF_8);
	}

	public static class Placeholders {
		/** the document's size in its own units */
		public float width;
		public float height;
		public final List<Placeholder> images = new ArrayList<>();
		public final List<Placeholder> texts = new ArrayList<>();
	}

	public static class Placeholder {
		public final String id;
		public final float x, y, width, height;
		/** the text the element holds (for a text element), else empty */
		public final String text;

		Placeholder(Element e) {
			id = e.getAttribute("id");
			x = parseLength(e.getAttribute("x"));
			y = parseLength(e.getAttribute("y"));
			width = parseLength(e.getAttribute("width"));
			height = parseLength(e.getAttribute("height"));
			text = e.getTextContent() == null ? "" : e.getTextContent().trim();
		}
	}
}
