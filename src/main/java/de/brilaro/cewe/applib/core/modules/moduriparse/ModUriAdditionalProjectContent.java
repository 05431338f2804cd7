package de.brilaro.cewe.applib.core.modules.moduriparse;

import java.util.Collections;
import java.util.List;

/**
 * What a link into the app gives a new project besides its article: the design style and, page by
 * page, the template, background, texts and images to start with.
 */
public class ModUriAdditionalProjectContent {

	private final String mStyle;
	private final Page[] mPages;

	public ModUriAdditionalProjectContent(String style, Page[] pages) {
		mStyle = style;
		mPages = pages;
	}

	/**
	 * The design style id, null for the product's default.
	 */
	public String getStyle() {
		return mStyle;
	}

	/**
	 * The pages in order, null when the link gives none.
	 */
	public Page[] getPages() {
		return mPages;
	}

	/**
	 * The content of one page.
	 */
	public static class Page {
		private final String mTemplate;
		private final String mBackground;
		private final List<String> mTexts;
		private final List<String> mImages;

		public Page(String template, String background, List<String> texts, List<String> images) {
			mTemplate = template;
			mBackground = background;
			mTexts = texts != null ? texts : Collections.emptyList();
			mImages = images != null ? images : Collections.emptyList();
		}

		/**
		 * The layout template id, null for none.
		 */
		public String getTemplate() {
			return mTemplate;
		}

		/**
		 * The background id, null for none.
		 */
		public String getBackground() {
			return mBackground;
		}

		/**
		 * The texts for the template's text areas, in area order.
		 */
		public List<String> getTexts() {
			return mTexts;
		}

		/**
		 * The image URIs for the template's image areas, in area order.
		 */
		public List<String> getImages() {
			return mImages;
		}
	}
}
