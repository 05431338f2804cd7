// Stands in for the maker's native SVG engine: parses, styles and renders SVG documents with
// AndroidSVG (com.caverock:androidsvg) onto the Android Canvas of an ImageOutputContext; the
// document's images, style sheets and fonts come through its InputBindings (fonts they lack from
// the FontDatabase's fallback fonts).
package de.brilaro.svg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;

import com.caverock.androidsvg.RenderOptions;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGExternalFileResolver;
import com.caverock.androidsvg.SVGParseException;

import de.brilaro.bellerophonjni.api.FontChain;
import de.brilaro.bellerophonjni.api.FontDatabase;
import de.brilaro.bellerophonjni.api.RawFont;
import de.brilaro.io_binding.NativeInput;
import de.brilaro.jni.JNIObject;
import de.brilaro.wdg.android.AndroidGraphics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Each engine lives as its owner's peer from create until close. Style sheets added through
 * applyStylesheets gather in one buffer, which render and visitElements both read under the
 * engine's lock until clearStyles empties it.
 */
final class SVGEngine {
	private static final Pattern STYLESHEET_PI = Pattern.compile("<\\?xml-stylesheet\\s+(.*?)\\?>", Pattern.DOTALL);
	private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");
	private static final Pattern RULE = Pattern.compile("([^{}]+)\\{([^{}]*)\\}");

	private final String mSource;
	private final SVG mSvg;
	private final StringBuilder mCss = new StringBuilder();
	// the root's CSS background, "" for none; null until read under the current styles
	private String mBackground;

	private SVGEngine(String source) {
		mSource = source;
		try {
			mSvg = SVG.getFromString(source);
		} catch (SVGParseException e) {
			throw new IllegalArgumentException("not an SVG document", e);
		}
	}

	static void create(JNIObject owner, NativeInput input) {
		owner.setPeer(new SVGEngine(new String(readAll(input.open()), StandardCharsets.UTF_8)));
	}

	static SVGEngine of(JNIObject owner) {
		Object peer = owner.getPeer();
		if (peer == null) {
			throw new IllegalStateException("closed");
		}
		return (SVGEngine) peer;
	}

	static void close(JNIObject owner) {
		owner.setPeer(null);
	}

	static byte[] readAll(InputStream in) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[16 * 1024];
			int n;
			while ((n = in.read(buf)) >= 0) {
				bos.write(buf, 0, n);
			}
			return bos.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Width and height in document units; the view box's where the document gives none.
	 */
	double[] documentSize() {
		float w = mSvg.getDocumentWidth();
		float h = mSvg.getDocumentHeight();
		android.graphics.RectF vb = mSvg.getDocumentViewBox();
		if (w <= 0 && vb != null) {
			w = vb.width();
		}
		if (h <= 0 && vb != null) {
			h = vb.height();
		}
		return new double[]{w, h};
	}

	SVGDocument.Stylesheet[] stylesheets() {
		List<SVGDocument.Stylesheet> ret = new ArrayList<>();
		Matcher m = STYLESHEET_PI.matcher(mSource);
		while (m.find()) {
			SVGDocument.Stylesheet s = new SVGDocument.Stylesheet();
			Matcher a = ATTRIBUTE.matcher(m.group(1));
			while (a.find()) {
				s.attributes.put(a.group(1), a.group(2) != null ? a.group(2) : a.group(3));
			}
			ret.add(s);
		}
		return ret.toArray(new SVGDocument.Stylesheet[0]);
	}

	/**
	 * Adds the style sheets of the given hrefs, or without any the document's own non-alternate ones.
	 */
	synchronized void applyStylesheets(InputBindings bindings, String... hrefs) {
		List<String> list = new ArrayList<>(Arrays.asList(hrefs));
		if (list.isEmpty()) {
			for (SVGDocument.Stylesheet s : stylesheets()) {
				if (s.href() != null && !s.alternate()) {
					list.add(s.href());
				}
			}
		}
		for (String href : list) {
			String css = readText(bindings, href);
			if (css != null) {
				mCss.append(css).append('\n');
				mBackground = null;
			}
		}
	}

	synchronized void clearStyles() {
		mCss.setLength(0);
		mBackground = null;
	}

	private static String readText(InputBindings bindings, String href) {
		NativeInput in = bindings == null ? null : bindings.getFile(href);
		if (in == null) {
			return null;
		}
		try {
			return new String(readAll(in.open()), StandardCharsets.UTF_8);
		} finally {
			in.release();
		}
	}

	void render(OutputContext ctx) {
		double[] size = documentSize();
		RenderOptions opts = RenderOptions.create().viewPort(0, 0, (float) size[0], (float) size[1]);
		synchronized (this) {
			if (mCss.length() > 0) {
				opts.css(mCss.toString());
			}
		}
		Canvas canvas = ctx.mImage.canvas();
		// the root's CSS background (a design's page colour), which AndroidSVG does not paint
		String bg = background();
		if (bg.matches("#[0-9a-fA-F]{6}")) {
			android.graphics.Paint p = new android.graphics.Paint();
			p.setColor(Color.parseColor(bg));
			canvas.drawRect(0, 0, (float) size[0], (float) size[1], p);
		}
		// the resolver is global in AndroidSVG, so one render at a time
		synchronized (SVGEngine.class) {
			SVG.registerExternalFileResolver(new Resolver(ctx.mBindings));
			try {
				mSvg.renderToCanvas(canvas, opts);
			} finally {
				SVG.deregisterExternalFileResolver();
			}
		}
	}

	private synchronized String background() {
		if (mBackground == null) {
			String[] bg = {null};
			visitElements(e -> {
				// the root is visited first
				if (bg[0] == null) {
					String b = e.tag().equals("svg") ? e.style("background") : null;
					bg[0] = b == null ? "" : b.trim();
				}
			});
			mBackground = bg[0] == null ? "" : bg[0];
		}
		return mBackground;
	}

	void visitElements(SVGDocument.ElementVisitor visitor) {
		Element root;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			root = f.newDocumentBuilder().parse(new ByteArrayInputStream(mSource.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		List<String[]> rules = new ArrayList<>();
		StringBuilder css = new StringBuilder();
		synchronized (this) {
			css.append(mCss);
		}
		collectStyleElements(root, css);
		Matcher m = RULE.matcher(css.toString().replaceAll("(?s)/\\*.*?\\*/", ""));
		while (m.find()) {
			for (String selector : m.group(1).split(",")) {
				rules.add(new String[]{selector.trim(), m.group(2)});
			}
		}
		visit(root, new LinkedHashMap<>(), rules, visitor);
	}

	private static void collectStyleElements(Element e, StringBuilder css) {
		if (localName(e).equals("style")) {
			css.append(e.getTextContent()).append('\n');
		}
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				collectStyleElements((Element) n, css);
			}
		}
	}

	private static String localName(Element e) {
		return e.getLocalName() != null ? e.getLocalName() : e.getTagName();
	}

	private static void visit(Element e, Map<String, String> inherited, List<String[]> rules, SVGDocument.ElementVisitor visitor) {
		Map<String, String> style = new LinkedHashMap<>(inherited);
		String tag = localName(e);
		for (int i = 0; i < e.getAttributes().getLength(); i++) {
			Node a = e.getAttributes().item(i);
			style.put(a.getNodeName(), a.getNodeValue());
		}
		for (String[] rule : rules) {
			if (matches(rule[0], e, tag)) {
				declarations(rule[1], style);
			}
		}
		if (e.hasAttribute("style")) {
			declarations(e.getAttribute("style"), style);
		}
		visitor.visit(new SVGElement(tag, style));
		Map<String, String> forChildren = new LinkedHashMap<>(style);
		forChildren.remove("id");
		forChildren.remove("class");
		forChildren.remove("style");
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				visit((Element) n, forChildren, rules, visitor);
			}
		}
	}

	// simple selectors: *, tag, .class, #id and their combinations such as text.title
	private static boolean matches(String selector, Element e, String tag) {
		if (selector.equals("*")) {
			return true;
		}
		Matcher m = Pattern.compile("([.#]?)([\\w-]+)").matcher(selector);
		int end = 0;
		Set<String> classes = new LinkedHashSet<>(Arrays.asList(e.getAttribute("class").trim().split("\\s+")));
		while (m.find()) {
			if (m.start() != end) {
				return false;
			}
			end = m.end();
			String kind = m.group(1);
			String name = m.group(2);
			if (kind.isEmpty() && !name.equals(tag)) {
				return false;
			}
			if (kind.equals(".") && !classes.contains(name)) {
				return false;
			}
			if (kind.equals("#") && !name.equals(e.getAttribute("id"))) {
				return false;
			}
		}
		return end == selector.length() && end > 0;
	}

	private static void declarations(String block, Map<String, String> into) {
		for (String d : block.split(";")) {
			int colon = d.indexOf(':');
			if (colon > 0) {
				into.put(d.substring(0, colon).trim().toLowerCase(), d.substring(colon + 1).trim());
			}
		}
	}

	/**
	 * The font families a document's styles or a style sheet names.
	 */
	static String[] fontFamilies(String cssOrSource) {
		Set<String> ret = new LinkedHashSet<>();
		Matcher m = Pattern.compile("font-family\\s*[:=]\\s*([^;}\\n>]+)").matcher(cssOrSource);
		while (m.find()) {
			for (String f : m.group(1).split(",")) {
				f = f.trim().replace("'", "").replace("\"", "");
				if (!f.isEmpty()) {
					ret.add(f);
				}
			}
		}
		return ret.toArray(new String[0]);
	}

	String sourceAndStyles() {
		synchronized (this) {
			return mSource + "\n" + mCss;
		}
	}

	static int parseColor(String c) {
		if (c.startsWith("#") && c.length() == 4) {
			c = "#" + c.charAt(1) + c.charAt(1) + c.charAt(2) + c.charAt(2) + c.charAt(3) + c.charAt(3);
		}
		if (c.toLowerCase().startsWith("rgb(") && c.endsWith(")")) {
			String[] p = c.substring(4, c.length() - 1).split(",");
			return Color.rgb(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim()));
		}
		return Color.parseColor(c);
	}

	/**
	 * Hands AndroidSVG's requests for images, style sheets and fonts to the document's bindings.
	 */
	private static final class Resolver extends SVGExternalFileResolver {
		private final InputBindings mBindings;

		Resolver(InputBindings bindings) {
			mBindings = bindings;
		}

		@Override
		public Bitmap resolveImage(String href) {
			NativeInput in = mBindings == null ? null : mBindings.getFile(href);
			if (in == null) {
				return null;
			}
			try {
				byte[] data = readAll(in.open());
				return BitmapFactory.decodeByteArray(data, 0, data.length);
			} finally {
				in.release();
			}
		}

		@Override
		public String resolveCSSStyleSheet(String url) {
			return readText(mBindings, url);
		}

		@Override
		public Typeface resolveFont(String fontFamily, int fontWeight, String fontStyle) {
			if (mBindings == null) {
				return null;
			}
			InputBindings.FontProperties props = new InputBindings.FontProperties();
			props.fontFamily = fontFamily;
			FontChain chain = mBindings.getFont(props);
			if (chain == null || chain.getFonts().isEmpty()) {
				chain = FontDatabase.getInstance().fallbackChain();
			}
			if (chain.getFonts().isEmpty()) {
				return null;
			}
			RawFont font = chain.getFonts().get(0);
			try {
				File f = File.createTempFile("svgfont", ".ttf", AndroidGraphics.getInstance().getTemporaryFolder());
				try (OutputStream out = new FileOutputStream(f)) {
					out.write(font.getData());
				}
				Typeface tf = Typeface.createFromFile(f);
				f.delete();
				return tf;
			} catch (IOException | RuntimeException e) {
				return null;
			}
		}

		@Override
		public boolean isFormatSupported(String mimeType) {
			return mimeType.startsWith("image/") && !mimeType.equals("image/svg+xml");
		}
	}
}
