// Stands in for the maker's native SVG element handle: an element of the document with the style
// it gets from its attributes, its style attribute, the applied style sheets and its ancestors.
package de.brilaro.svg;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SVGElement {
	private final String mTag;
	private final Map<String, String> mStyle;

	SVGElement(String tag, Map<String, String> style) {
		mTag = tag;
		mStyle = style;
	}

	String style(String name) {
		return mStyle.get(name);
	}

	public String tag() {
		return mTag;
	}

	/**
	 * The families of font-family in order, without quotes.
	 */
	public List<String> fontFamilies() {
		List<String> ret = new ArrayList<>();
		String v = mStyle.get("font-family");
		if (v != null) {
			for (String f : v.split(",")) {
				f = f.trim().replace("'", "").replace("\"", "");
				if (!f.isEmpty()) {
					ret.add(f);
				}
			}
		}
		return ret;
	}

	/**
	 * The fill as {r, g, b, a} in 0..1; black when none is given, transparent for "none".
	 */
	public float[] fillColor() {
		float alpha = 1;
		String opacity = mStyle.get("fill-opacity");
		if (opacity != null) {
			try {
				alpha = Float.parseFloat(opacity.trim());
			} catch (NumberFormatException ignored) {
			}
		}
		String fill = mStyle.get("fill");
		if (fill == null) {
			return new float[]{0, 0, 0, alpha};
		}
		fill = fill.trim();
		if (fill.equalsIgnoreCase("none")) {
			return new float[]{0, 0, 0, 0};
		}
		int c = SVGEngine.parseColor(fill);
		return new float[]{((c >> 16) & 0xff) / 255f, ((c >> 8) & 0xff) / 255f, (c & 0xff) / 255f, alpha};
	}
}
