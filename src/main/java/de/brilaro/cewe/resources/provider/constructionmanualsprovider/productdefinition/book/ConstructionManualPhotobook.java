package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.book;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;

/**
 * Construction manual of a photobook: the cut sizes of its pages and cover, and how many photos the
 * assistant puts on a page.
 */
public class ConstructionManualPhotobook {

	@Element
	private Production production;
	@Element
	private Design design;

	public Production getProduction() {
		return production;
	}

	public Design getDesign() {
		return design;
	}

	public static class Production {
		@Element
		private Pages pages;
		@Element
		private Cover cover;

		public Pages getPages() {
			return pages;
		}

		public Cover getCover() {
			return cover;
		}
	}

	public static class Pages {
		@Attribute
		private int cutWidth;
		@Attribute
		private int cutHeight;
		@Attribute
		private int minSinglePages;
		@Attribute
		private int maxSinglePages;

		public int getCutWidth() {
			return cutWidth;
		}

		public int getCutHeight() {
			return cutHeight;
		}

		/**
		 * The fewest single pages the book may have.
		 */
		public int getMinSinglePages() {
			return minSinglePages;
		}

		/**
		 * The most single pages the book may have.
		 */
		public int getMaxSinglePages() {
			return maxSinglePages;
		}
	}

	/**
	 * The cover spread: the base width (both covers without the spine) and the cut height.
	 */
	public static class Cover {
		@Attribute
		private int baseWidth;
		@Attribute
		private int cutHeight;

		public int getBaseWidth() {
			return baseWidth;
		}

		public int getCutHeight() {
			return cutHeight;
		}
	}

	public static class Design {
		@Element
		private Assistent assistent;

		public Assistent getAssistent() {
			return assistent;
		}
	}

	public static class Assistent {
		@Element
		private ImagesPerPage imagesPerPage;

		public ImagesPerPage getImagesPerPage() {
			return imagesPerPage;
		}
	}

	public static class ImagesPerPage {
		@Attribute
		private int defaultImages;
		@Attribute
		private int maxImages;

		public int getDefaultImages() {
			return defaultImages;
		}

		public int getMaxImages() {
			return maxImages;
		}
	}
}
