package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.Locale;

/**
 * A text rule of a design style: the font, size, colour and alignment a text box of its kind
 * (title, headline, caption ...) gets.
 */
@Root(name = "text")
public class Text implements Serializable {
	@Attribute
	private String name;
	@Attribute
	private String font;
	@Attribute
	private float fontSizeDp;
	@Attribute
	private String color;
	@Attribute
	private String align;
	@Attribute
	private boolean bold;
	@Attribute
	private boolean italic;

	public String getName() {
		return name;
	}

	public String getFont() {
		return font;
	}

	public float getFontSizeDp() {
		return fontSizeDp;
	}

	/**
	 * The colour as ARGB, black when the rule has none.
	 */
	public int getColor() {
		if (color == null || color.isEmpty()) {
			return 0xff000000;
		}
		long v = Long.parseLong(color.startsWith("#") ? color.substring(1) : color, 16);
		return (int) (color.length() <= 7 ? v | 0xff000000L : v);
	}

	/**
	 * left, center or right; left when the rule has none.
	 */
	public String getAlign() {
		return align == null ? "left" : align.toLowerCase(Locale.ROOT);
	}

	public boolean isBold() {
		return bold;
	}

	public boolean isItalic() {
		return italic;
	}

	/**
	 * The rule as it stands in the style file.
	 */
	public String getXml() {
		return "<text name=\"" + name + "\" font=\"" + font + "\" fontSizeDp=\"" + fontSizeDp + "\" color=\"" + color + "\" align=\"" + getAlign()
				+ "\" bold=\"" + bold + "\" italic=\"" + italic + "\"/>";
	}

	@Override
	public String toString() {
		return getXml();
	}
}
