package de.brilaro.cewe.resources.provider.fontsprovider;

/**
 * The fonts of the resources.
 */
public interface FontsProvider {

	/**
	 * One font: a style (e.g. "Bold") of a family.
	 */
	class FontDefinition {
		private final String family;
		private final String style;

		public FontDefinition(String family, String style) {
			this.family = family;
			this.style = style;
		}

		public String getFamily() {
			return family;
		}

		public String getStyle() {
			return style;
		}
	}
}
