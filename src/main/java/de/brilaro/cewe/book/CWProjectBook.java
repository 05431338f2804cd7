package de.brilaro.cewe.book;

import de.brilaro.cewe.book.DesignStyleV2.exceptions.ApplicationException;
import de.brilaro.cewe.book.distribution.BookDistribution;
import de.brilaro.cewe.cart.XTCIConverter;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.project.CWProjectPPM;
import de.brilaro.cewe.project.DTArticles;
import de.brilaro.cewe.resources.AddonCategory;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.wdyppm.v1.RefinementType;
import de.brilaro.cewe.xtci.model.AddOn;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.projectmanager.Migration;
import de.brilaro.projectmanager.Scrapers;

import java.util.ArrayList;
import java.util.List;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

/**
 * The project of a photobook: its document in project.ppm.
 */
public class CWProjectBook extends CWProjectPPM<ProjectDocumentBook> {
	public static final String ID = "cwbook";

	/**
	 * What a generated book is made of: its article, title, page count, photos (null for empty
	 * pages to fill by hand), cover photos, design style, refinement and, optionally, which photos
	 * go on which page.
	 */
	public static class AutoGeneratorParams {
		private String title;
		private String name;
		private ArticleCategory category;
		private int idArticle;
		private int maxPhotosPerPage = 1;
		private int pageClaim;
		private int singlePages;
		private List<Id> usersPhotos;
		private List<Id> potentialCoverPhotos;
		private ProgressCallback<Float> progress;
		private DesignStyleV2 designStyle;
		private float averagePhotosPerPage = 1;
		private RefinementType refinementType = RefinementType.NONE;
		private int refinementId;
		private boolean emptyPages;
		private BookDistribution providedBookDistribution;

		public String getTitle() {
			return title;
		}

		public AutoGeneratorParams setTitle(String title) {
			this.title = title;
			return this;
		}

		public String getName() {
			return name;
		}

		public AutoGeneratorParams setName(String name) {
			this.name = name;
			return this;
		}

		public ArticleCategory getCategory() {
			return category;
		}

		public AutoGeneratorParams setCategory(ArticleCategory category) {
			this.category = category;
			return this;
		}

		public int getIdArticle() {
			return idArticle;
		}

		public AutoGeneratorParams setIdArticle(int idArticle) {
			this.idArticle = idArticle;
			return this;
		}

		public int getMaxPhotosPerPage() {
			return maxPhotosPerPage;
		}

		public AutoGeneratorParams setMaxPhotosPerPage(int maxPhotosPerPage) {
			this.maxPhotosPerPage = maxPhotosPerPage;
			return this;
		}

		/**
		 * The page count asked for (the article's limits may change it).
		 */
		public int getPageClaim() {
			return pageClaim;
		}

		public AutoGeneratorParams setPageClaim(int pageClaim) {
			this.pageClaim = pageClaim;
			return this;
		}

		public int getSinglePages() {
			return singlePages;
		}

		public AutoGeneratorParams setSinglePages(int singlePages) {
			this.singlePages = singlePages;
			return this;
		}

		public List<Id> getUsersPhotos() {
			return usersPhotos;
		}

		public AutoGeneratorParams setUsersPhotos(List<Id> usersPhotos) {
			this.usersPhotos = usersPhotos;
			return this;
		}

		public List<Id> getPotentialCoverPhotos() {
			return potentialCoverPhotos;
		}

		public AutoGeneratorParams setPotentialCoverPhotos(List<Id> potentialCoverPhotos) {
			this.potentialCoverPhotos = potentialCoverPhotos;
			return this;
		}

		public ProgressCallback<Float> getProgress() {
			return progress;
		}

		public AutoGeneratorParams setProgress(ProgressCallback<Float> progress) {
			this.progress = progress;
			return this;
		}

		public DesignStyleV2 getDesignStyle() {
			return designStyle;
		}

		public AutoGeneratorParams setDesignStyle(DesignStyleV2 designStyle) {
			this.designStyle = designStyle;
			return this;
		}

		public float getAveragePhotosPerPage() {
			return averagePhotosPerPage;
		}

		public AutoGeneratorParams setAveragePhotosPerPage(float averagePhotosPerPage) {
			this.averagePhotosPerPage = averagePhotosPerPage;
			return this;
		}

		public RefinementType getRefinementType() {
			return refinementType;
		}

		public AutoGeneratorParams setRefinementType(RefinementType refinementType) {
			this.refinementType = refinementType == null ? RefinementType.NONE : refinementType;
			return this;
		}

		public int getRefinementId() {
			return refinementId;
		}

		public AutoGeneratorParams setRefinementId(int refinementId) {
			this.refinementId = refinementId;
			return this;
		}

		public boolean getEmptyPages() {
			return emptyPages;
		}

		public AutoGeneratorParams setEmptyPages(boolean emptyPages) {
			this.emptyPages = emptyPages;
			return this;
		}

		public BookDistribution getProvidedBookDistribution() {
			return providedBookDistribution;
		}

		public AutoGeneratorParams setProvidedBookDistribution(BookDistribution providedBookDistribution) {
			this.providedBookDistribution = providedBookDistribution;
			return this;
		}
	}

	@Override
	public String getProjectModelKind() {
		return ID;
	}

	@Override
	public Class<ProjectDocumentBook> getProjectModelType() {
		return ProjectDocumentBook.class;
	}

	/**
	 * The article of the document, none while no document is loaded.
	 */
	@Override
	public List<Integer> getArticleIds() {
		List<Integer> ids = new ArrayList<>();
		if (getModel().isPresent()) {
			ids.add(getModel().get().getArticleIdAsInt());
		}
		return ids;
	}

	/**
	 * The pages above the article's minimum are ordered as its page packs, a part of the book's
	 * position, as the overview prices them (UtilPhotobook: 2 * groups - 4 pages, one pack per page
	 * step).
	 */
	@Override
	public XTCIConverter createXTCIConverter() {
		return XTCIConverter.withPart(() -> {
			ProjectDocumentBook doc = getModel().get();
			ArticleProvider articles = getCWResources().getArticleProvider();
			Article article = articles.getArticleById(doc.getArticleIdAsInt());
			int step = article.getPageStep() == null || article.getPageStep() <= 0 ? 1 : article.getPageStep();
			int packs = (doc.getGroups().size() * 2 - 4 - article.getMinPages()) / step;
			List<AddOn> pages = articles.getAddOnsByArticle(article.getId(), AddonCategory.getAddonPagesForPageStep(step));
			return packs > 0 && !pages.isEmpty() ? new int[] {pages.get(0).getId(), packs} : null;
		});
	}

	@Override
	protected List<Migration> getProjectMigrations() {
		return new ArrayList<>();
	}

	/**
	 * A new empty document of the article and style with its pages (within the article's limits)
	 * and an editor on it; the document becomes the project's model.
	 */
	private BookEditor createDocument(int articleId, int singlePages, DesignStyleV2 style) {
		CWResourcesFactory resources = (CWResourcesFactory) getCWResources();
		ProjectDocumentBook doc = new ProjectDocumentBook();
		doc.setArticleId(Integer.toString(articleId));
		setModel(doc);
		BookEditor editor = BookEditor.edit(resources, doc, this);
		editor.setDesignStyle(style);
		int pages = Math.max(editor.getMinSinglePages(), Math.min(editor.getMaxSinglePages(), singlePages));
		editor.initPages(pages + pages % 2);
		return editor;
	}

	/**
	 * Makes the book an empty one of the article with the pages, the style and the title on its
	 * cover, and saves it with its name and article.
	 */
	public void initEmpty(int articleId, String title, String name, int singlePages, DesignStyleV2 style) throws Exception {
		BookEditor editor = createDocument(articleId, singlePages, style);
		editor.layoutCover(null, title);
		saveWithNameAndArticle(name);
	}

	private void saveWithNameAndArticle(String name) throws Exception {
		DTArticles articles = new DTArticles(DTArticles.CWArticles.create(Integer.toString(getModel().get().getArticleIdAsInt())));
		Result<None, DSErr> res = save(CWProject.SafeKind.Auto, tx -> (name == null ? Result.<DSErr>none() : Scrapers.writeProjectName(tx, name))
				.ifOk(nothing -> CWProjectIndex.writeProjectArticles(tx, articles)));
		if (!res.isOk()) {
			throw new Exception(res.getErr().asException());
		}
	}

	/**
	 * Generates the book's document as the parameters say (see BookAssistent) and makes it the
	 * project's model; a preview is not saved.
	 */
	public void autoGenerateProduct(DataSourcePool dsPool, AutoGeneratorParams params, boolean asPreview) throws ApplicationException, InterruptedException {
		int pages = params.getSinglePages() > 0 ? params.getSinglePages() : params.getPageClaim();
		BookEditor editor = createDocument(params.getIdArticle(), pages, params.getDesignStyle());
		BookAssistent.generate(editor, params);
		if (!asPreview) {
			save(CWProject.SafeKind.Auto).assertOk();
		}
	}
}
