package de.brilaro.cewe.resources.dlp;

import java.util.List;

/**
 * Downloadable content (designs, styles, clip art, backgrounds, fonts, layout collections): what the
 * app keeps locally and fetches from the design portal.
 */
public interface DLCManager {

	enum DLCType {
		DESIGN,
		DESIGN_STYLE,
		CLIPART,
		BACKGROUND,
		FONT,
		LAYOUT_COLLECTION
	}

	class DLCManagerException extends Exception {

		public DLCManagerException(String message) {
			super(message);
		}

		public DLCManagerException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * Marks the named items as defaults: they are kept locally and never compacted away.
	 */
	void addDefault(DLCType type, List<String> names);
}
