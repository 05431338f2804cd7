package de.brilaro.ppmconverter;

/**
 * A text area as the MCF export writes it: its HTML in the desktop software's form, its style
 * flags, font family, size (points) and default colour (#aarrggbb).
 */
public class AreaHtmlExportData {
	private final String html;
	private final String flags;
	private final String fontFamily;
	private final String fontSize;
	private final String defaultColor;

	public AreaHtmlExportData(String html, String flags, String fontFamily, String fontSize, String defaultColor) {
		this.html = html;
		this.flags = flags;
		this.fontFamily = fontFamily;
		this.fontSize = fontSize;
		this.defaultColor = defaultColor;
	}

	public String getHtml() {
		return html;
	}

	public String getFlags() {
		return flags;
	}

	public String getFontFamily() {
		return fontFamily;
	}

	public String getFontSize() {
		return fontSize;
	}

	public String getDefaultColor() {
		return defaultColor;
	}
}
