package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.book;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.book.BookEditor;
import de.brilaro.cewe.book.ProjectDocumentBook;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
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

	/**
	 * The book's planes as the book editor lays them out from this manual.
	 */
	public PPMManual getPPMManual() {
		return new PPMManual(this);
	}

	public static class PPMManual {
		private final ConstructionManualPhotobook mManual;

		PPMManual(ConstructionManualPhotobook manual) {
			mManual = manual;
		}

		/**
		 * The bounds of a cover plane (pages and spine) of a book with that many single pages.
		 */
		public RectF getBoundsCover(PlaneType type, int singlePages) {
			ProjectDocumentBook doc = new ProjectDocumentBook();
			new BookEditor(null, doc, mManual, null, null, null).updatePlanes(singlePages, doc.addGroup(GroupId.Cover), false);
			android.graphics.RectF r = doc.getPlaneBounds(GroupId.Cover, type);
			return new RectF(r.left, r.top, r.right, r.bottom);
		}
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
