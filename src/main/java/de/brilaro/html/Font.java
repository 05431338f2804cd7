/*
 * Holds the font parts of a style and fills them from parsed CSS properties. parse reads family,
 * weight, slant, colour, underline and size; an absent property leaves its part unchanged, and so
 * does a colour or size value that does not parse. getTypeface resolves family, weight and slant
 * through the graphics' font manager.
 */
package de.brilaro.html;

import com.brilaro.wdg.FontFamily;
import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.ITypeface;

/**
 * The font of a style: family, weight, slant, size, colour and decoration, read from CSS.
 * The ...ModelOnly setters change the model without touching any markup.
 */
public class Font {
	static final String DEFAULT_FAMILY = "sans-serif";

	private final IGraphics mGraphics;
	private final FontColor mColor = new FontColor();
	private final Family mFamily = new Family();
	private final FontWeight mWeight = new FontWeight();
	private final TextDecoration mDecoration = new TextDecoration();
	private final Length mSize = new Length();
	private FontStyle.Slant mSlant = FontStyle.Slant.UPRIGHT_SLANT;

	public Font(IGraphics graphics) {
		mGraphics = graphics;
		// Type 1 is points, so the size is 12pt until font-size is parsed.
		mSize.setRawValue(1, 12);
	}

	public void parse(SimpleCSSInlineParser css) {
		String family = css.getCSSProperties().get("font-family");
		// Example: the value "My Font", serif gives My Font; only the first entry is tried.
		if (family != null) {
			// the first family of a list, without quotes
			mFamily.setNameModelOnly(family.split(",")[0].trim().replace("'", "").replace("\"", ""));
		}
		String weight = css.getCSSProperties().get("font-weight");
		if (weight != null) {
			mWeight.setWeightModelOnly(FontStyle.Weight.getByValue(weight.trim(), mWeight.getWeight()));
		}
		String style = css.getCSSProperties().get("font-style");
		if (style != null) {
			// Any other value, including normal, resets the slant to upright.
			mSlant = style.trim().equalsIgnoreCase("italic") || style.trim().equalsIgnoreCase("oblique")
					? FontStyle.Slant.ITALIC_SLANT : FontStyle.Slant.UPRIGHT_SLANT;
		}
		String color = css.getCSSProperties().get("color");
		if (color != null) {
			// NumberFormatException from the number parsing is an IllegalArgumentException too, so
			// any malformed colour keeps the current one.
			try {
				mColor.setColorModelOnly(parseColor(color.trim()));
			} catch (IllegalArgumentException ignored) {
			}
		}
		String decoration = css.getCSSProperties().get("text-decoration");
		if (decoration != null) {
			// A value containing underline turns it on; any other value, such as none, turns it
			// off.
			mDecoration.mUnderline = decoration.toLowerCase().contains("underline");
		}
		mSize.parse(css, "font-size");
	}

	// #rgb, #rrggbb, #aarrggbb or rgb(r, g, b)
	private static int parseColor(String c) {
		// Example: #f80 is doubled to ff8800 and returned as 0xFFFF8800.
		if (c.startsWith("#")) {
			String hex = c.substring(1);
			if (hex.length() == 3) {
				hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
			}
			long v = Long.parseLong(hex, 16);
			// Six digits get full alpha; eight digits carry their own alpha in the top byte.
			return hex.length() == 6 ? (int) (v | 0xFF000000L) : (int) v;
		}
		// The rgb( prefix is matched in any case. Example: rgb(255, 0, 0) gives 0xFFFF0000.
		if (c.toLowerCase().startsWith("rgb(") && c.endsWith(")")) {
			String[] p = c.substring(4, c.length() - 1).split(",");
			if (p.length < 3) {
				throw new IllegalArgumentException(c);
			}
			return 0xFF000000 | (Integer.parseInt(p[0].trim()) << 16) | (Integer.parseInt(p[1].trim()) << 8) | Integer.parseInt(p[2].trim());
		}
		throw new IllegalArgumentException(c);
	}

	public FontColor getColor() {
		return mColor;
	}

	public Family getFontFamily() {
		return mFamily;
	}

	public FontWeight getFontWeight() {
		return mWeight;
	}

	public Length getSize() {
		return mSize;
	}

	public TextDecoration getTextDecoration() {
		return mDecoration;
	}

	/**
	 * The closest typeface of the family in the graphics' font manager, else of the default family.
	 */
	public ITypeface getTypeface() {
		FontFamily family = mGraphics.getFontManager().getFontFamily(mFamily.getName());
		if (family == null) {
			family = mGraphics.getFontManager().getFontFamily(DEFAULT_FAMILY);
		}
		// Returns null when the manager knows neither the named family nor the default family.
		return family == null ? null : family.getTypeface(mWeight.getWeight(), mSlant);
	}

	public static class FontColor {
		/**
		 * Opaque black until a colour is parsed.
		 */
		private int mColor = 0xFF000000;

		public int getColor() {
			return mColor;
		}

		public void setColorModelOnly(int color) {
			mColor = color;
		}
	}

	public static class Family {
		private String mName = DEFAULT_FAMILY;

		public String getName() {
			return mName;
		}

		public void setNameModelOnly(String name) {
			mName = name;
		}
	}

	public static class FontWeight {
		private FontStyle.Weight mWeight = FontStyle.Weight.NORMAL_WEIGHT;

		public FontStyle.Weight getWeight() {
			return mWeight;
		}

		public void setWeightModelOnly(FontStyle.Weight weight) {
			mWeight = weight;
		}
	}

	public static class TextDecoration {
		private boolean mUnderline;

		public boolean isUnderline() {
			return mUnderline;
		}
	}
}
