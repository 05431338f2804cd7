package de.brilaro.cewe.resources.dlp;

import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.provider.designsprovider.DesignsProvider;
import de.brilaro.ds.onlineassets.DataSourceOnlineAssetsTransaction.PreviewOrientation;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import de.obberix.dlp.model.Design;
import de.obberix.dlp.model.DesignCategory;
import de.obberix.dlp.model.FontFamily;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import std.Err;
import std.Result;
import std.concurrent.Task;
import std.datasource.abstractions.dao.Id;

/**
 * Downloadable content (designs, styles, clip art, backgrounds, fonts, layout collections): what the
 * app keeps locally and fetches from the design portal.
 */
public interface DLCManager extends DesignsProvider {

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

	/**
	 * The design and font portal, reached through DLPImpl.
	 */
	DLP getDLP();

	/**
	 * The folder holding the font family's files; downloads the family first when it is not
	 * present locally.
	 */
	Task<File> ensureFont(String family);

	/**
	 * The family the portal serves for the font name: the name itself when the portal knows it,
	 * else an error.
	 */
	Result<String, Err> getFontNameForDownload(String name);

	/**
	 * The font families whose files are present locally.
	 */
	List<String> getLocallyPresentFonts();

	/**
	 * The photobook design style of the design element id, read from its package (fetched from
	 * the portal first when not yet present).
	 */
	DesignStyleV2 getDesignStyle(String designElementId) throws DLCManagerException, InterruptedException;

	/**
	 * Makes sure the style's preview images are present locally.
	 */
	void ensureDesignStylePreviews(String designElementId) throws DLCManagerException, InterruptedException;

	/**
	 * The design styles whose packages are present locally.
	 */
	DesignStyleMeta[] getAllLocallyPresentDesignStyles() throws IOException, InterruptedException;

	/**
	 * A clipart (a design element of the portal); fetched when not yet present.
	 */
	Task<DesignDefinition> getClipart(String designElementId);

	/**
	 * A background image (a design element of the portal); fetched when not yet present.
	 */
	Task<DesignDefinition> getBackground(String designElementId);

	/**
	 * What the style selection shows of a locally present design style (the attributes of the
	 * root of its style.xml) and where its previews are.
	 */
	@Root(name = "designStyle")
	class DesignStyleMeta {
		@Attribute
		private String designElementId;
		@Attribute
		private String name;
		@Attribute
		private int score;
		@Attribute
		private String color;
		@Attribute
		private boolean hidden;
		@Attribute
		private String supportedArticles;

		private transient Map<PreviewOrientation, List<Id>> stylePreviews = new EnumMap<>(PreviewOrientation.class);
		private transient DesignStyleV2 style;

		public String getDesignElementId() {
			return designElementId;
		}

		public String getName() {
			return name;
		}

		public int getScore() {
			return score;
		}

		public String getColor() {
			return color;
		}

		public boolean isVisible() {
			return !hidden;
		}

		/**
		 * The articles the style is made for; empty for all.
		 */
		public List<Integer> getSupportedArticles() {
			List<Integer> ids = new ArrayList<>();
			if (supportedArticles != null) {
				for (String s : supportedArticles.split(",")) {
					if (!s.trim().isEmpty()) {
						ids.add(Integer.parseInt(s.trim()));
					}
				}
			}
			return ids;
		}

		/**
		 * The preview images per page format, in the resources.
		 */
		public Map<PreviewOrientation, List<Id>> getStylePreviews() {
			return stylePreviews;
		}

		public void setStylePreviews(Map<PreviewOrientation, List<Id>> previews) {
			stylePreviews = previews;
		}

		public void setStyle(DesignStyleV2 style) {
			this.style = style;
		}

		/**
		 * Whether the fonts the style's texts use are present locally.
		 */
		public boolean isCompletelyDownloadedWithDependencies(DLCManager manager) {
			if (style == null) {
				return false;
			}
			List<String> fonts = manager.getLocallyPresentFonts();
			for (String font : style.gatherRequiredFonts()) {
				if (!fonts.contains(font.replace('/', '_'))) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * The design and font portal. Each call takes a request; requests that are equal share one cache
	 * entry, which counts for expiry milliseconds (0: always expired, negative: never).
	 */
	interface DLP {

		List<DesignCategory> getCategories(GetCategories request) throws InterruptedException, Err.ErrException;

		List<Design> getDesignsForCategory(GetDesignsForCategory request) throws InterruptedException, Err.ErrException;

		List<Design> getAllDesigns(GetAllDesigns request) throws InterruptedException, Err.ErrException;

		Design getDesign(GetDesign request) throws InterruptedException, Err.ErrException;

		void getDesign(DownloadDesign request, OutputStream stream);

		List<FontFamily> getFonts(GetFonts request);

		FontFamily getFont(GetFont request);

		void getFont(DownloadFont request, OutputStream stream);

		String getDesignPreviewUrl(DesignPreviewUrl request);

		String getDesignPreviewUrl(DesignPreviewUrlByDesignElementId request) throws InterruptedException, Err.ErrException;

		/**
		 * How long a cached answer counts and whether only the cache may answer; neither is part of
		 * the request's identity.
		 */
		abstract class Request {
			public static final long DEFAULT_EXPIRY = 24L * 60 * 60 * 1000;

			private long expiry = DEFAULT_EXPIRY;
			private boolean useCachedDataOnly;

			public long getExpiry() {
				return expiry;
			}

			public boolean getUseCachedDataOnly() {
				return useCachedDataOnly;
			}
		}

		class GetCategories extends Request {
			private final String productOrderTxt;

			public GetCategories(String productOrderTxt) {
				this.productOrderTxt = productOrderTxt;
			}

			public String getProductOrderTxt() {
				return productOrderTxt;
			}

			@Override
			public boolean equals(Object o) {
				return o instanceof GetCategories && Objects.equals(productOrderTxt, ((GetCategories) o).productOrderTxt);
			}

			@Override
			public int hashCode() {
				return Objects.hash(productOrderTxt);
			}
		}

		class GetDesignsForCategory extends Request {
			private final String productOrderTxt;
			private final int categoryId;

			public GetDesignsForCategory(String productOrderTxt, int categoryId) {
				this.productOrderTxt = productOrderTxt;
				this.categoryId = categoryId;
			}

			public String getProductOrderTxt() {
				return productOrderTxt;
			}

			public int getCategoryId() {
				return categoryId;
			}

			@Override
			public boolean equals(Object o) {
				return o instanceof GetDesignsForCategory && Objects.equals(productOrderTxt, ((GetDesignsForCategory) o).productOrderTxt)
						&& categoryId == ((GetDesignsForCategory) o).categoryId;
			}

			@Override
			public int hashCode() {
				return Objects.hash(productOrderTxt, categoryId);
			}
		}

		class GetAllDesigns extends Request {
			private final String productOrderTxt;

			public GetAllDesigns(String productOrderTxt) {
				this.productOrderTxt = productOrderTxt;
			}

			public String getProductOrderTxt() {
				return productOrderTxt;
			}
		}

		class GetDesign extends Request {
			private final int designElementId;

			public GetDesign(int designElementId) {
				this.designElementId = designElementId;
			}

			public int getDesignElementId() {
				return designElementId;
			}

			@Override
			public boolean equals(Object o) {
				return o instanceof GetDesign && designElementId == ((GetDesign) o).designElementId;
			}

			@Override
			public int hashCode() {
				return designElementId;
			}
		}

		class DownloadDesign {
			private final int designElementId;

			public DownloadDesign(int designElementId) {
				this.designElementId = designElementId;
			}

			public int getDesignElementId() {
				return designElementId;
			}
		}

		class GetFonts extends Request {
		}

		class GetFont extends Request {
			private final String family;

			public GetFont(String family) {
				this.family = family;
			}

			public String getFamily() {
				return family;
			}

			@Override
			public boolean equals(Object o) {
				return o instanceof GetFont && Objects.equals(family, ((GetFont) o).family);
			}

			@Override
			public int hashCode() {
				return Objects.hashCode(family);
			}
		}

		class DownloadFont {
			private final String family;

			public DownloadFont(String family) {
				this.family = family;
			}

			public String getFamily() {
				return family;
			}
		}

		class DesignPreviewUrlByDesignElementId {
			private final int designElementId;
			private final int previewSize;

			public DesignPreviewUrlByDesignElementId(int designElementId, int previewSize) {
				this.designElementId = designElementId;
				this.previewSize = previewSize;
			}

			public int getDesignElementId() {
				return designElementId;
			}

			public int getPreviewSize() {
				return previewSize;
			}
		}

		class DesignPreviewUrl {
			private final Design design;
			private final int previewSize;
			private final int previewIndex;
			private final String previewOrientation;

			public DesignPreviewUrl(Design design, int previewSize, int previewIndex, String previewOrientation) {
				this.design = design;
				this.previewSize = previewSize;
				this.previewIndex = previewIndex;
				this.previewOrientation = previewOrientation;
			}

			/**
			 * The preview of the resolved design, at the size the id request asks for.
			 */
			public DesignPreviewUrl(Design design, DesignPreviewUrlByDesignElementId request) {
				this(design, request.getPreviewSize(), 0, null);
			}

			public Design getDesign() {
				return design;
			}

			public int getPreviewSize() {
				return previewSize;
			}

			public int getPreviewIndex() {
				return previewIndex;
			}

			public String getPreviewOrientation() {
				return previewOrientation;
			}
		}
	}
}
