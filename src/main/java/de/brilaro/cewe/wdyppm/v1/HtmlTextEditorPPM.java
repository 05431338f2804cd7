package de.brilaro.cewe.wdyppm.v1;

import android.graphics.Bitmap;

import com.brilaro.wdg.FontFamily;
import com.brilaro.wdg.FontManager;
import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.ITypeface;

import de.brilaro.html.Alignment;
import de.brilaro.html.BlockElement;
import de.brilaro.html.HTMLEngine;
import de.brilaro.html.SimpleCSSInlineParser;
import de.brilaro.html.Unit;
import de.brilaro.bellerophonjni.api.OutputContext;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidCanvas;
import de.brilaro.wdg.android.AndroidGraphics;
import de.brilaro.xml.serializer.reflection.XMLHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads and changes the markup of a text area: an HTML body of paragraphs (p, with an align
 * attribute) holding runs of text (span, styled by inline CSS: font-family, font-size in pt,
 * font-weight, font-style, text-decoration, color). Changes apply to every run or paragraph and
 * reach the area on {@link #invalidate()}. The text is laid out and painted by the
 * {@link HTMLEngine}, in 1/10 mm like the area.
 */
public class HtmlTextEditorPPM {

	public enum StyleFlags {
		BOLD,
		ITALIC,
		UNDERLINE
	}

	/**
	 * Points per 1/10 mm: 72 pt per inch of 254 tenths of a millimetre.
	 */
	private static final float PT_PER_MM10 = 72f / 254f;

	private static final String EMPTY_MARKUP = "<html><body><p><span></span></p></body></html>";

	private AreaHtml mArea;
	private Document mDocument;

	private HtmlTextEditorPPM(AreaHtml area, String markup) {
		mArea = area;
		load(markup);
	}

	public static HtmlTextEditorPPM editHTML(AreaHtml area) {
		return new HtmlTextEditorPPM(area, area.getMarkup());
	}

	/**
	 * An editor of markup that belongs to no area; {@link #invalidate()} is not possible.
	 */
	public static HtmlTextEditorPPM editHTML(String markup) {
		return new HtmlTextEditorPPM(null, markup);
	}

	public static float mm10_to_pt(float mm10) {
		return mm10 * PT_PER_MM10;
	}

	/**
	 * Edits another area from now on.
	 */
	public synchronized void setTextArea(AreaHtml area) {
		mArea = area;
		load(area.getMarkup());
	}

	private void load(String markup) {
		try {
			mDocument = XMLHelper.load(markup == null || markup.trim().isEmpty() ? EMPTY_MARKUP : markup);
		} catch (Exception e) {
			throw new IllegalArgumentException("unreadable markup", e);
		}
		// text directly in a paragraph becomes a run, so every text has a style of its own; the
		// line breaks and indentation a stored (indented) markup has between elements are dropped
		for (Element p : paragraphs()) {
			NodeList nl = p.getChildNodes();
			for (int i = nl.getLength() - 1; i >= 0; i--) {
				Node n = nl.item(i);
				if (n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().isEmpty() && n.getNodeValue().indexOf('\n') >= 0) {
					p.removeChild(n);
				} else if (n.getNodeType() == Node.TEXT_NODE) {
					Element span = mDocument.createElement("span");
					p.replaceChild(span, n);
					span.appendChild(n);
				}
			}
		}
	}

	/**
	 * Writes the markup back into the area.
	 */
	public synchronized void invalidate() {
		if (mArea == null) {
			throw new IllegalStateException("the markup belongs to no area");
		}
		mArea.setMarkup(getMarkup());
	}

	public synchronized String getMarkup() {
		try {
			return XMLHelper.transform(mDocument.getDocumentElement());
		} catch (Exception e) {
			throw new IllegalStateException("cannot write the markup", e);
		}
	}

	private Element body() {
		Element body = XMLHelper.getFirstImmediateChild(mDocument.getDocumentElement(), "body");
		if (body == null) {
			body = mDocument.createElement("body");
			mDocument.getDocumentElement().appendChild(body);
		}
		return body;
	}

	private List<Element> paragraphs() {
		List<Element> ret = new ArrayList<>();
		collect(body(), "p", ret);
		return ret;
	}

	private List<Element> runs() {
		List<Element> ret = new ArrayList<>();
		for (Element p : paragraphs()) {
			collect(p, "span", ret);
		}
		return ret;
	}

	private static void collect(Element parent, String tag, List<Element> into) {
		NodeList nl = parent.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				if (((Element) n).getTagName().equalsIgnoreCase(tag)) {
					into.add((Element) n);
				} else {
					collect((Element) n, tag, into);
				}
			}
		}
	}

	private static Map<String, String> css(Element e) {
		SimpleCSSInlineParser p = new SimpleCSSInlineParser();
		p.parse(e, e.getAttribute("style"));
		return new LinkedHashMap<>(p.getCSSProperties());
	}

	private static void setCss(Element e, String name, String value) {
		Map<String, String> css = css(e);
		if (value == null) {
			css.remove(name);
		} else {
			css.put(name, value);
		}
		StringBuilder b = new StringBuilder();
		for (Map.Entry<String, String> en : css.entrySet()) {
			b.append(en.getKey()).append(':').append(en.getValue()).append(';');
		}
		e.setAttribute("style", b.toString());
	}

	// text

	/**
	 * The text, its paragraphs separated by line breaks.
	 */
	public synchronized String getText() {
		StringBuilder b = new StringBuilder();
		List<Element> ps = paragraphs();
		for (int i = 0; i < ps.size(); i++) {
			if (i > 0) {
				b.append('\n');
			}
			b.append(ps.get(i).getTextContent());
		}
		return b.toString();
	}

	/**
	 * Replaces the text: each line becomes a paragraph of one run, in the style of the first run
	 * and the alignment of the first paragraph.
	 */
	public synchronized void setText(String text) {
		List<Element> ps = paragraphs();
		List<Element> rs = runs();
		String style = rs.isEmpty() ? null : rs.get(0).getAttribute("style");
		String align = ps.isEmpty() ? null : ps.get(0).getAttribute("align");
		Element body = body();
		while (body.getFirstChild() != null) {
			body.removeChild(body.getFirstChild());
		}
		for (String line : text.split("\n", -1)) {
			Element p = mDocument.createElement("p");
			if (align != null && !align.isEmpty()) {
				p.setAttribute("align", align);
			}
			Element span = mDocument.createElement("span");
			if (style != null && !style.isEmpty()) {
				span.setAttribute("style", style);
			}
			span.setTextContent(line);
			p.appendChild(span);
			body.appendChild(p);
		}
	}

	/**
	 * Replaces the text as {@link #setText(String)} does, dropping all other formatting.
	 */
	public synchronized void resetWithText(String text) {
		setText(text);
	}

	// fonts

	/**
	 * The font families of the runs, each once, in order.
	 */
	public synchronized List<String> getFontFamilies() {
		Set<String> ret = new LinkedHashSet<>();
		for (Element r : runs()) {
			String f = css(r).get("font-family");
			if (f != null) {
				ret.add(f.split(",")[0].trim().replace("'", "").replace("\"", ""));
			}
		}
		return new ArrayList<>(ret);
	}

	/**
	 * The typefaces of the runs as the font manager has them; runs of unknown fonts are left out.
	 */
	public synchronized List<ITypeface> getFonttypes(FontManager fontManager) {
		List<ITypeface> ret = new ArrayList<>();
		for (Element r : runs()) {
			Map<String, String> css = css(r);
			String name = css.get("font-family");
			FontFamily family = name == null ? null : fontManager.getFontFamily(name.split(",")[0].trim().replace("'", "").replace("\"", ""));
			if (family == null) {
				continue;
			}
			FontStyle.Weight weight = FontStyle.Weight.getByValue(css.getOrDefault("font-weight", "normal"), FontStyle.Weight.NORMAL_WEIGHT);
			FontStyle.Slant slant = "italic".equalsIgnoreCase(css.get("font-style")) ? FontStyle.Slant.ITALIC_SLANT : FontStyle.Slant.UPRIGHT_SLANT;
			ITypeface t = family.getTypeface(weight, slant);
			if (t != null) {
				ret.add(t);
			}
		}
		return ret;
	}

	/**
	 * Sets the family, weight and slant of the typeface on every run.
	 */
	public synchronized void setFont(ITypeface typeface) {
		for (Element r : runs()) {
			setCss(r, "font-family", typeface.getFamilyName());
			setCss(r, "font-weight", Integer.toString(typeface.getFontStyle().getWeight().getValue()));
			setCss(r, "font-style", typeface.getFontStyle().isItalic() ? "italic" : "normal");
		}
	}

	/**
	 * The size of the first run; 0 without a size.
	 */
	public synchronized float getTextSize(Unit unit) {
		List<Element> rs = runs();
		String size = rs.isEmpty() ? null : css(rs.get(0)).get("font-size");
		if (size == null) {
			return 0;
		}
		float pt = Float.parseFloat(size.trim().toLowerCase().replace("pt", "").trim());
		return unit == Unit.PIXEL ? pt / PT_PER_MM10 : pt;
	}

	/**
	 * Sets the size of every run, in points or (the engine's) pixels of 1/10 mm.
	 */
	public synchronized void setTextSize(float size, Unit unit) {
		float pt = unit == Unit.PIXEL ? size * PT_PER_MM10 : size;
		for (Element r : runs()) {
			setCss(r, "font-size", pt + "pt");
		}
	}

	/**
	 * The bold, italic and underline flags of each run.
	 */
	public synchronized List<EnumSet<StyleFlags>> getTextStyles() {
		List<EnumSet<StyleFlags>> ret = new ArrayList<>();
		for (Element r : runs()) {
			Map<String, String> css = css(r);
			EnumSet<StyleFlags> f = EnumSet.noneOf(StyleFlags.class);
			FontStyle.Weight w = FontStyle.Weight.getByValue(css.getOrDefault("font-weight", "normal"), FontStyle.Weight.NORMAL_WEIGHT);
			if (w.getValue() >= FontStyle.Weight.SEMIBOLD_WEIGHT.getValue()) {
				f.add(StyleFlags.BOLD);
			}
			if ("italic".equalsIgnoreCase(css.get("font-style"))) {
				f.add(StyleFlags.ITALIC);
			}
			String deco = css.get("text-decoration");
			if (deco != null && deco.toLowerCase().contains("underline")) {
				f.add(StyleFlags.UNDERLINE);
			}
			ret.add(f);
		}
		return ret;
	}

	/**
	 * Sets exactly the given flags on every run.
	 */
	public synchronized void setTextStyle(EnumSet<StyleFlags> flags) {
		for (Element r : runs()) {
			setCss(r, "font-weight", flags.contains(StyleFlags.BOLD) ? "bold" : "normal");
			setCss(r, "font-style", flags.contains(StyleFlags.ITALIC) ? "italic" : "normal");
			setCss(r, "text-decoration", flags.contains(StyleFlags.UNDERLINE) ? "underline" : null);
		}
	}

	// colours

	private static int color(Element run) {
		String c = css(run).get("color");
		if (c == null) {
			return 0xFF000000;
		}
		c = c.trim();
		if (c.startsWith("#")) {
			String hex = c.substring(1);
			if (hex.length() == 3) {
				hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
			}
			long v = Long.parseLong(hex, 16);
			return hex.length() == 6 ? (int) (v | 0xFF000000L) : (int) v;
		}
		return 0xFF000000;
	}

	/**
	 * The colours of the runs (ARGB), each once, in order.
	 */
	public synchronized List<Integer> getColors() {
		Set<Integer> ret = new LinkedHashSet<>();
		for (Element r : runs()) {
			ret.add(color(r));
		}
		return new ArrayList<>(ret);
	}

	/**
	 * The colour of the first run; black without one.
	 */
	public synchronized int getFirstColor() {
		List<Element> rs = runs();
		return rs.isEmpty() ? 0xFF000000 : color(rs.get(0));
	}

	public synchronized void setColor(int color) {
		String c = String.format("#%08x", color);
		for (Element r : runs()) {
			setCss(r, "color", c);
		}
	}

	// alignment

	public synchronized List<Alignment> getAlignments() {
		List<Alignment> ret = new ArrayList<>();
		for (Element p : paragraphs()) {
			Alignment a = new Alignment();
			a.parse(p.getAttribute("align"));
			ret.add(a);
		}
		return ret;
	}

	public synchronized void setAlignment(BlockElement.InlineElementLayouter.Mode mode) {
		Alignment a = new Alignment();
		a.setMode(mode);
		for (Element p : paragraphs()) {
			p.setAttribute("align", a.toString());
		}
	}

	// painting

	/**
	 * Paints the text of an area of the given size (1/10 mm) into a new bitmap, scaled by the
	 * factor (pixels per 1/10 mm).
	 */
	public synchronized Bitmap createBitmap(float width, float height, float scale) {
		IGraphics g = AndroidGraphics.getInstance();
		HTMLEngine engine = new HTMLEngine(g);
		engine.buildRenderTree(mDocument);
		engine.layoutRenderTree(width, height);
		IBitmap bitmap = g.createBitmap(Math.max(1, (int) Math.ceil(width * scale)), Math.max(1, (int) Math.ceil(height * scale)));
		ICanvas canvas = g.createCanvas(bitmap);
		canvas.scale(scale, scale);
		engine.paintRenderTree(canvas);
		return AndroidBitmap.createAndroidBitmap(bitmap).unwrap();
	}

	/**
	 * Paints the text into the rectangle {left, top, right, bottom} of the output, in PDF points:
	 * laid out in 1/10 mm as the area is, then scaled to points.
	 */
	public synchronized void render(OutputContext ioc, double[] rect) {
		float ptPerMm10 = mm10_to_pt(1);
		float width = (float) (rect[2] - rect[0]) / ptPerMm10;
		float height = (float) (rect[3] - rect[1]) / ptPerMm10;
		HTMLEngine engine = new HTMLEngine(AndroidGraphics.getInstance());
		engine.buildRenderTree(mDocument);
		engine.layoutRenderTree(width, height);
		android.graphics.Canvas target = ioc.canvas();
		int save = target.save();
		target.translate((float) rect[0], (float) rect[1]);
		target.scale(ptPerMm10, ptPerMm10);
		engine.paintRenderTree(new AndroidCanvas(target));
		target.restoreToCount(save);
	}
}
