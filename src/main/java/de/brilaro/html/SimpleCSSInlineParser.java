/*
 * Collects one element's CSS properties into an ordered map in which later puts win. The
 * properties implied by the tag go in first, then each declaration of the style attribute, so an
 * inline style overrides what the tag implies.
 */
package de.brilaro.html;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Reads the properties of an inline style attribute ("a: b; c: d"), after those the element's tag
 * implies (b, strong, i, em, u, font).
 */
public class SimpleCSSInlineParser {
	private final Map<String, String> mProperties = new LinkedHashMap<>();

	public void parse(Element element, String style) {
		String tag = element.getTagName().toLowerCase();
		switch (tag) {
			case "b":
			case "strong":
				mProperties.put("font-weight", "bold");
				break;
			case "i":
			case "em":
				mProperties.put("font-style", "italic");
				break;
			case "u":
				mProperties.put("text-decoration", "underline");
				break;
			case "font":
				if (element.hasAttribute("face")) {
					mProperties.put("font-family", element.getAttribute("face"));
				}
				if (element.hasAttribute("color")) {
					mProperties.put("color", element.getAttribute("color"));
				}
				break;
			default:
				break;
		}
		if (style == null) {
			return;
		}
		for (String declaration : style.split(";")) {
			int colon = declaration.indexOf(':');
			// A declaration without a colon, or with nothing before it, is skipped; only the first
			// colon splits, so a value may itself contain colons.
			if (colon <= 0) {
				continue;
			}
			// Names are lower-cased while values keep their case.
			String name = declaration.substring(0, colon).trim().toLowerCase();
			String value = declaration.substring(colon + 1).trim();
			if (!name.isEmpty() && !value.isEmpty()) {
				mProperties.put(name, value);
			}
		}
	}

	public Map<String, String> getCSSProperties() {
		return mProperties;
	}
}
