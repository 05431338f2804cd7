package de.brilaro.cewe.book;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.UtilBitmap;

import de.brilaro.cewe.ModelEditor;
import de.brilaro.cewe.book.DesignStyleV2.AreaProperties;
import de.brilaro.cewe.book.DesignStyleV2.PageProperties;
import de.brilaro.cewe.book.DesignStyleV2.exceptions.ApplicationException;
import de.brilaro.cewe.ppm.UtilEditor;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.designstyle.V2.model.Orientation;
import de.brilaro.cewe.resources.designstyle.V2.model.Text;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.book.ConstructionManualPhotobook;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.PropertiesRefinement;
import de.brilaro.cewe.wdyppm.v1.RefinementType;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.UID;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.html.BlockElement;
import de.brilaro.wdg.android.AndroidGraphics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import std.Result;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;

/**
 * Edits a photobook's document: its cover and double pages (sizes from the article's construction
 * manual, in 1/10 mm), adding, removing and moving pages, backgrounds, refinement, and laying
 * pages out with the layouts of its design style.
 * <p>
 * The first double page has only a right page and the last only a left one; their other halves
 * are the insides of the cover, which carry a disclaimer and take no content.
 */
public class BookEditor implements ModelEditor<ProjectDocumentBook> {

	/**
	 * The book cannot be built or changed as asked.
	 */
	public static class BookEditorException extends RuntimeException {
		public BookEditorException(String message) {
			super(message);
		}

		public BookEditorException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * The bleed around the cut and the safe margin inside it, in 1/10 mm.
	 */
	static final float BLEED = 30;
	static final float SAFE = 50;
	/**
	 * The spine grows by this much per single page, in 1/10 mm.
	 */
	static final float SPINE_PER_PAGE = 0.5f;
	static final int PAGE_STEP = 2;

	static final String BACKGROUND_LEFT = "page_production_background_left_";
	static final String BACKGROUND_RIGHT = "page_production_background_right_";
	static final String BACKGROUND_COVER = "page_production_background_cover";
	static final String DISCLAIMER = "page_disclaimer_";
	static final String TAG_TITLE = "title";

	private final CWResourcesFactory mResources;
	private ProjectDocumentBook mDoc;
	private ConstructionManualPhotobook mManual;
	private final DataSource mData;
	private final DataSourcePool mPool;
	private final List<ArticleCategory> mCategories;
	private final PageProperties.PagePropertiesRuntimeData mRuntime = new PageProperties.PagePropertiesRuntimeData();
	private DesignStyleV2 mStyle;
	private String mStyleId;
	private String mTextPageEmpty;
	private String mTextCantModify;

	public BookEditor(CWResourcesFactory resources, ProjectDocumentBook doc, ConstructionManualPhotobook manual, CWProjectBook project,
					  List<ArticleCategory> categories) {
		this(resources, doc, manual, project.getData(), project.getDSPool(), categories);
	}

	public BookEditor(CWResourcesFactory resources, ProjectDocumentBook doc, ConstructionManualPhotobook manual, DataSource data, DataSourcePool pool,
					  List<ArticleCategory> categories) {
		mResources = resources;
		mDoc = doc;
		mManual = manual;
		mData = data;
		mPool = pool;
		mCategories = categories;
	}

	/**
	 * An editor of the book's document, with the construction manual of its article.
	 */
	public static BookEditor edit(CWResourcesFactory resources, ProjectDocumentBook doc, CWProjectBook project) {
		try {
			int article = doc.getArticleIdAsInt();
			return new BookEditor(resources, doc, resources.getConstructionManualsProvider().getConstructionManualPhotobook(article), project,
					resources.getArticleProvider().getArticleCategories(article));
		} catch (EntityNotFoundException e) {
			throw new BookEditorException("no construction manual for article " + doc.getArticleId(), e);
		}
	}

	public CWResourcesFactory getResources() {
		return mResources;
	}

	public ProjectDocumentBook getDocument() {
		return mDoc;
	}

	public void setDocument(ProjectDocumentBook doc) {
		mDoc = doc;
	}

	@Override
	public void setModel(ProjectDocumentBook model) {
		setDocument(model);
	}

	public List<ArticleCategory> getCategories() {
		return mCategories;
	}

	public DataSource getData() {
		return mData;
	}

	public DataSourcePool getDSPool() {
		return mPool;
	}

	// the design style

	/**
	 * The document's design style, null if it has none.
	 */
	public synchronized DesignStyleV2 getDesignStyle() throws InterruptedException {
		String id = mDoc.getDesignStyle();
		if (id == null) {
			return null;
		}
		if (mStyle == null || !id.equals(mStyleId)) {
			try {
				mStyle = mResources.getDlcManager().getDesignStyle(id);
				mStyleId = id;
			} catch (DLCManager.DLCManagerException e) {
				throw new BookEditorException("design style " + id + " is not available", e);
			}
		}
		return mStyle;
	}

	/**
	 * Uses the style for the document (its id is stored in it).
	 */
	public synchronized void setDesignStyle(DesignStyleV2 style) {
		mStyle = style;
		mStyleId = style == null ? null : style.getDesignElementId();
		mDoc.setDesignStyle(mStyleId);
	}

	// sizes

	private float pageWidth() {
		return mManual.getProduction().getPages().getCutWidth() * 10f;
	}

	private float pageHeight() {
		return mManual.getProduction().getPages().getCutHeight() * 10f;
	}

	private float spineWidth(int singlePages) {
		return singlePages * SPINE_PER_PAGE;
	}

	public int getMinSinglePages() {
		int min = mManual.getProduction().getPages().getMinSinglePages();
		if (min <= 0) {
			Integer a = mResources.getArticleProvider().getArticleById(mDoc.getArticleIdAsInt()).getMinPages();
			min = a == null ? PAGE_STEP : a;
		}
		return min;
	}

	public int getMaxSinglePages() {
		int max = mManual.getProduction().getPages().getMaxSinglePages();
		if (max <= 0) {
			Integer a = mResources.getArticleProvider().getArticleById(mDoc.getArticleIdAsInt()).getMaxPages();
			max = a == null ? Integer.MAX_VALUE : a;
		}
		return max;
	}

	// groups

	/**
	 * The double pages in their order.
	 */
	public List<GroupId> getGroupIDs() {
		List<GroupId> ids = new ArrayList<>();
		for (Group g : mDoc.getGroups()) {
			if (g.getId().name().startsWith("DoublePage")) {
				ids.add(g.getId());
			}
		}
		Collections.sort(ids, (a, b) -> a.getLogicalPageNumber() - b.getLogicalPageNumber());
		return ids;
	}

	/**
	 * The double pages in their order, after the cover if asked.
	 */
	public List<Group> getGroups(boolean withCover) {
		List<Group> groups = new ArrayList<>();
		if (withCover && mDoc.getGroup(GroupId.Cover) != null) {
			groups.add(mDoc.getGroup(GroupId.Cover));
		}
		for (GroupId id : getGroupIDs()) {
			groups.add(mDoc.getGroup(id));
		}
		return groups;
	}

	/**
	 * The content pages: two per double page but the halves of the first and last.
	 */
	public int getSinglePages() {
		return Math.max(0, getGroupIDs().size() * 2 - 2);
	}

	public GroupId getFirstDoublePage() {
		return GroupId.getDoublePage(0);
	}

	public GroupId getLastDoublePage() {
		List<GroupId> ids = getGroupIDs();
		return ids.isEmpty() ? null : ids.get(ids.size() - 1);
	}

	/**
	 * Makes the cover and double pages for the number of single pages (with their planes,
	 * backgrounds and the disclaimers of the cover insides).
	 */
	public synchronized void initPages(int singlePages) {
		synchronized (mDoc) {
			Group cover = mDoc.addGroup(GroupId.Cover);
			int doublePages = (singlePages + 1) / 2 + 1;
			for (int i = 0; i < doublePages; i++) {
				mDoc.addGroup(GroupId.getDoublePage(i));
			}
			updatePlanes(getSinglePages(), cover, false);
			placeDisclaimers();
		}
	}

	/**
	 * Sets the planes of the cover (its width follows the spine, which follows the page count) and
	 * of every double page, and makes each page's production background.
	 *
	 * @param moveFrontCover move the areas of the front cover and spine with a changed spine width
	 */
	public synchronized void updatePlanes(int singlePages, Group cover, boolean moveFrontCover) {
		synchronized (mDoc) {
			float w = pageWidth();
			float h = pageHeight();
			float coverW = mManual.getProduction().getCover().getBaseWidth() * 10f / 2;
			float coverH = mManual.getProduction().getCover().getCutHeight() * 10f;
			float spine = spineWidth(singlePages);
			if (cover != null) {
				float oldSpineRight = cover.hasPlane(PlaneType.CoverSpineCut) ? cover.getPlaneBounds(PlaneType.CoverSpineCut).right : -1;
				putPagePlanes(GroupId.Cover, PlaneType.LeftPageBleed, PlaneType.LeftPageCut, PlaneType.LeftPageSafe, 0, coverW, coverH);
				putPlane(GroupId.Cover, PlaneType.CoverSpineCut, new RectF(coverW, 0, coverW + spine, coverH));
				putPlane(GroupId.Cover, PlaneType.CoverSpineBleed, new RectF(coverW, -BLEED, coverW + spine, coverH + BLEED));
				putPlane(GroupId.Cover, PlaneType.CoverSpineSafe, new RectF(coverW, SAFE, coverW + spine, coverH - SAFE));
				putPagePlanes(GroupId.Cover, PlaneType.RightPageBleed, PlaneType.RightPageCut, PlaneType.RightPageSafe, coverW + spine, coverW, coverH);
				putFullPlanes(GroupId.Cover, 2 * coverW + spine, coverH);
				float dx = coverW + spine - oldSpineRight;
				if (moveFrontCover && oldSpineRight >= 0 && dx != 0) {
					for (Area a : cover.getSortedAreas()) {
						if (a.getLeft() + a.getWidth() / 2 >= coverW) {
							a.setLeft(a.getLeft() + dx);
						}
					}
				}
				background(GroupId.Cover, BACKGROUND_COVER, new RectF(-BLEED, -BLEED, 2 * coverW + spine + BLEED, coverH + BLEED));
			}
			for (GroupId id : getGroupIDs()) {
				putPagePlanes(id, PlaneType.LeftPageBleed, PlaneType.LeftPageCut, PlaneType.LeftPageSafe, 0, w, h);
				putPagePlanes(id, PlaneType.RightPageBleed, PlaneType.RightPageCut, PlaneType.RightPageSafe, w, w, h);
				putFullPlanes(id, 2 * w, h);
				background(id, BACKGROUND_LEFT + id.name(), new RectF(-BLEED, -BLEED, w, h + BLEED));
				background(id, BACKGROUND_RIGHT + id.name(), new RectF(w, -BLEED, 2 * w + BLEED, h + BLEED));
			}
		}
	}

	private void putPlane(GroupId g, PlaneType type, RectF r) {
		mDoc.putPlane(g, type, new Plane(r));
	}

	private void putPagePlanes(GroupId g, PlaneType bleed, PlaneType cut, PlaneType safe, float left, float w, float h) {
		boolean leftPage = bleed == PlaneType.LeftPageBleed;
		putPlane(g, cut, new RectF(left, 0, left + w, h));
		putPlane(g, bleed, new RectF(leftPage ? left - BLEED : left, -BLEED, leftPage ? left + w : left + w + BLEED, h + BLEED));
		putPlane(g, safe, new RectF(left + SAFE, SAFE, left + w - SAFE, h - SAFE));
	}

	private void putFullPlanes(GroupId g, float w, float h) {
		putPlane(g, PlaneType.SinglePageCut, new RectF(0, 0, w, h));
		putPlane(g, PlaneType.SinglePageBleed, new RectF(-BLEED, -BLEED, w + BLEED, h + BLEED));
		putPlane(g, PlaneType.SinglePageSafe, new RectF(SAFE, SAFE, w - SAFE, h - SAFE));
	}

	private Area background(GroupId g, String areaId, RectF r) {
		Area a = mDoc.hasArea(areaId) ? mDoc.getArea(areaId) : mDoc.addArea(g, SubGroupId.BACKGROUND(), areaId, AreaType.ProductionBackground);
		a.set(r);
		return a;
	}

	/**
	 * Puts the disclaimer on the left half of the first double page and the right half of the last
	 * (the cover's insides); removes those of halves that are pages now.
	 */
	private void placeDisclaimers() {
		List<GroupId> ids = getGroupIDs();
		for (GroupId id : ids) {
			for (String side : new String[] {"left", "right"}) {
				String areaId = DISCLAIMER + side + "_" + id.name();
				boolean needed = side.equals("left") ? id == ids.get(0) : id == ids.get(ids.size() - 1);
				if (!needed) {
					if (mDoc.hasArea(areaId)) {
						mDoc.removeArea(areaId);
					}
					continue;
				}
				Area a = mDoc.hasArea(areaId) ? mDoc.getArea(areaId) : mDoc.addArea(id, SubGroupId.ARTWORK_FOREGROUND(), areaId, AreaType.Html);
				android.graphics.RectF safe = mDoc.getPlaneBounds(id, side.equals("left") ? PlaneType.LeftPageSafe : PlaneType.RightPageSafe);
				a.set(new RectF(safe.left, safe.centerY() - 100, safe.right, safe.centerY() + 100));
				if (mTextCantModify != null) {
					HtmlTextEditorPPM html = HtmlTextEditorPPM.editHTML(a.getAbstraction(AreaHtml.class));
					html.resetWithText(mTextCantModify);
					html.setAlignment(BlockElement.InlineElementLayouter.Mode.CENTER);
					a.getAbstraction(AreaHtml.class).setMarkup(html.getMarkup());
				}
			}
		}
	}

	/**
	 * The texts for an empty page and for the cover insides, which can't be changed.
	 */
	public void setTextNonEditablePageDisclaimer(String pageEmpty, String cantModify) {
		mTextPageEmpty = pageEmpty;
		mTextCantModify = cantModify;
		synchronized (mDoc) {
			if (!getGroupIDs().isEmpty()) {
				placeDisclaimers();
			}
		}
	}

	public String getTextPageEmpty() {
		return mTextPageEmpty;
	}

	/**
	 * Adds double pages until the book has the article's fewest pages (and an even count).
	 *
	 * @return the double pages added
	 */
	public synchronized List<GroupId> fixPageCount() throws InterruptedException {
		List<GroupId> added = new ArrayList<>();
		synchronized (mDoc) {
			if (getGroupIDs().size() < 2) {
				List<GroupId> before = getGroupIDs();
				initPages(getMinSinglePages());
				for (GroupId id : getGroupIDs()) {
					if (!before.contains(id)) {
						added.add(id);
					}
				}
				return added;
			}
			while (getSinglePages() < getMinSinglePages()) {
				added.addAll(addPages());
			}
		}
		return added;
	}

	// adding, removing, moving pages

	public boolean canAddPages() {
		return getSinglePages() + PAGE_STEP <= getMaxSinglePages();
	}

	public boolean canRemovePages() {
		return getSinglePages() - PAGE_STEP >= getMinSinglePages() && getGroupIDs().size() > 2;
	}

	/**
	 * Adds two pages: a double page after the last, whose left half becomes a page.
	 *
	 * @return the double page added
	 */
	public synchronized List<GroupId> addPages() throws InterruptedException {
		checkInterrupt();
		synchronized (mDoc) {
			if (!canAddPages()) {
				throw new BookEditorException("the book has the most pages its article allows");
			}
			GroupId id = GroupId.getDoublePage(getGroupIDs().size());
			mDoc.addGroup(id);
			updatePlanes(getSinglePages(), mDoc.getGroup(GroupId.Cover), true);
			placeDisclaimers();
			return new ArrayList<>(Collections.singletonList(id));
		}
	}

	/**
	 * Removes two pages: the double page before the last (the following move up).
	 *
	 * @return the double page removed
	 */
	public synchronized List<GroupId> removePages() {
		synchronized (mDoc) {
			if (!canRemovePages()) {
				throw new BookEditorException("the book has the fewest pages its article allows");
			}
			List<GroupId> ids = getGroupIDs();
			GroupId id = ids.get(ids.size() - 2);
			removeDoublePage(id);
			return new ArrayList<>(Collections.singletonList(id));
		}
	}

	/**
	 * Removes the double page (neither the first nor the last); the following move up and an empty
	 * double page takes the place before the last (whose right half is the cover's inside), so the
	 * book keeps its pages, as the editor tells the user.
	 */
	public synchronized void removePage(GroupId id) throws InterruptedException {
		checkInterrupt();
		synchronized (mDoc) {
			List<GroupId> ids = getGroupIDs();
			if (id == ids.get(0) || id == ids.get(ids.size() - 1)) {
				throw new BookEditorException("the first and last double page can't be removed");
			}
			mDoc.removeGroup(id, true);
			GroupId empty = ids.get(ids.size() - 1);
			mDoc.addGroup(empty);
			mDoc.moveGroup(empty, ids.get(ids.size() - 2));
			renameGroupAreas();
			updatePlanes(getSinglePages(), mDoc.getGroup(GroupId.Cover), true);
			placeDisclaimers();
		}
	}

	private static void checkInterrupt() throws InterruptedException {
		if (Thread.currentThread().isInterrupted()) {
			throw new InterruptedException();
		}
	}

	private void removeDoublePage(GroupId id) {
		mDoc.removeGroup(id, true);
		renameGroupAreas();
		updatePlanes(getSinglePages(), mDoc.getGroup(GroupId.Cover), true);
		placeDisclaimers();
	}

	/**
	 * Moves the double page to the place of the target; those in between shift one place.
	 */
	public synchronized void movePage(GroupId source, GroupId target) {
		synchronized (mDoc) {
			movePage(mDoc, source, target);
			if (!getGroupIDs().isEmpty()) {
				placeDisclaimers();
			}
		}
	}

	/**
	 * Moves the double page to the place of the target in the document; those in between shift
	 * one place.
	 */
	public static void movePage(ProjectDocumentBook doc, GroupId source, GroupId target) {
		synchronized (doc) {
			if (source == target || doc.getGroup(source) == null || doc.getGroup(target) == null) {
				return;
			}
			doc.moveGroup(source, target);
			renameGroupAreas(doc);
		}
	}

	private void renameGroupAreas() {
		renameGroupAreas(mDoc);
	}

	/**
	 * The backgrounds and disclaimers of moved pages are named after their double page again.
	 */
	private static void renameGroupAreas(ProjectDocumentBook doc) {
		String[] prefixes = {BACKGROUND_LEFT, BACKGROUND_RIGHT, DISCLAIMER + "left_", DISCLAIMER + "right_"};
		List<Area> temps = new ArrayList<>();
		List<String> names = new ArrayList<>();
		// first all misnamed areas get a name of their own, so no final name is taken
		for (Group g : doc.getGroups()) {
			for (Area a : g.getSortedAreas()) {
				for (String prefix : prefixes) {
					String name = prefix + g.getId().name();
					if (a.getId().startsWith(prefix) && !a.getId().equals(name)) {
						temps.add(copyArea(doc, a, doc.nextUUID()));
						names.add(name);
					}
				}
			}
		}
		for (int i = 0; i < temps.size(); i++) {
			copyArea(doc, temps.get(i), names.get(i));
		}
	}

	private static Area copyArea(ProjectDocumentBook doc, Area a, String newId) {
		Area b = doc.addArea(a.getParentGroup().getId(), a.getParentSubGroup().getId(), newId, a.getType());
		RectF r = new RectF();
		a.get(r);
		b.set(r);
		b.setRotation(a.getRotation());
		if (a.hasAbstraction(AreaProductionBackground.class)) {
			AreaProductionBackground o = a.getAbstraction(AreaProductionBackground.class);
			AreaProductionBackground n = b.getAbstraction(AreaProductionBackground.class);
			n.setBackground(o.getBackground());
			n.setBackgroundColor(o.getBackgroundColor());
		} else if (a.hasAbstraction(AreaHtml.class)) {
			b.getAbstraction(AreaHtml.class).setMarkup(a.getAbstraction(AreaHtml.class).getMarkup());
		}
		doc.removeArea(a.getId());
		return b;
	}

	// page contents

	/**
	 * Whether the area's centre lies in the page rectangle.
	 */
	public static boolean isAreaInMarkedPlane(Area area, RectF planeRect) {
		float cx = area.getLeft() + area.getWidth() / 2;
		float cy = area.getTop() + area.getHeight() / 2;
		return planeRect.contains(cx, cy);
	}

	private List<Area> userAreasOf(GroupId id, PlaneType bleed) {
		List<Area> ret = new ArrayList<>();
		Group g = mDoc.getGroup(id);
		if (g == null || !g.hasPlane(bleed)) {
			return ret;
		}
		android.graphics.RectF r = g.getPlaneBounds(bleed);
		RectF plane = new RectF(r.left, r.top, r.right, r.bottom);
		for (Area a : g.filterAreasBySubGroupId(s -> s.getCategories().contains(de.brilaro.cewe.wdyppm.v1.SubGroupCategory.EDITABLE))) {
			if (isAreaInMarkedPlane(a, plane)) {
				ret.add(a);
			}
		}
		return ret;
	}

	private boolean isPageEmpty(GroupId id, PlaneType bleed) {
		for (Area a : userAreasOf(id, bleed)) {
			if (!a.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	public boolean isLeftPageEmpty(GroupId id) {
		return isPageEmpty(id, PlaneType.LeftPageBleed);
	}

	public boolean isRightPageEmpty(GroupId id) {
		return isPageEmpty(id, PlaneType.RightPageBleed);
	}

	public String getLeftBackgroundAreaId(GroupId id) {
		return id == GroupId.Cover ? BACKGROUND_COVER : BACKGROUND_LEFT + id.name();
	}

	public String getRightBackgroundAreaId(GroupId id) {
		return id == GroupId.Cover ? BACKGROUND_COVER : BACKGROUND_RIGHT + id.name();
	}

	private List<String> setBackground(String areaId, Id uri) {
		synchronized (mDoc) {
			if (!mDoc.hasArea(areaId)) {
				throw new BookEditorException("the book has no background " + areaId);
			}
			AreaProductionBackground background = mDoc.getArea(areaId).getAbstraction(AreaProductionBackground.class);
			background.setBackground(uri);
			background.setBackgroundColor(mResources.getBackgroundProvider().getBackgroundColor(uri));
			return new ArrayList<>(Collections.singletonList(areaId));
		}
	}

	public List<String> setProductionBackgroundCover(Id uri) {
		return setBackground(BACKGROUND_COVER, uri);
	}

	public List<String> setProductionBackgroundLeft(GroupId id, Id uri) {
		return setBackground(getLeftBackgroundAreaId(id), uri);
	}

	public List<String> setProductionBackgroundRight(GroupId id, Id uri) {
		return setBackground(getRightBackgroundAreaId(id), uri);
	}

	/**
	 * Sets the cover's refinement and the add-on it is sold as (NONE and 0 for none).
	 */
	public void setRefinement(RefinementType type, int addOnId) {
		synchronized (mDoc) {
			for (PropertiesRefinement r : mDoc.getProperties(PropertiesRefinement.class)) {
				mDoc.removeProperties(r);
			}
			if (type != null && type != RefinementType.NONE) {
				mDoc.createProperties(PropertiesRefinement.class).setRefinementType(type);
				mDoc.setRefinementAddon(addOnId);
			} else {
				mDoc.setRefinementAddon(0);
			}
		}
	}

	/**
	 * Changes the book's article.
	 *
	 * @param onlyId keep the planes (the pages keep their size); else they take the new article's
	 */
	public void changeArticleId(int articleId, boolean onlyId) throws EntityNotFoundException {
		ConstructionManualPhotobook manual = mResources.getConstructionManualsProvider().getConstructionManualPhotobook(articleId);
		synchronized (mDoc) {
			mDoc.setArticleId(Integer.toString(articleId));
			mManual = manual;
			if (!onlyId) {
				updatePlanes(getSinglePages(), mDoc.getGroup(GroupId.Cover), true);
			}
		}
	}

	// texts

	/**
	 * The title text areas among the areas.
	 */
	public List<AreaHtml> getTitleArea(List<Area> areas) {
		List<AreaHtml> ret = new ArrayList<>();
		for (Area a : areas) {
			if (a.getType() == AreaType.Html && TAG_TITLE.equals(a.getAbstraction(AreaHtml.class).getCeweTag())) {
				ret.add(a.getAbstraction(AreaHtml.class));
			}
		}
		return ret;
	}

	/**
	 * Puts the text on the spine, running along it, with the text rule (the style's title rule for
	 * null) and the alignment.
	 */
	public void setTextOnSpine(String text, Text rule, BlockElement.InlineElementLayouter.Mode alignment) throws InterruptedException {
		synchronized (mDoc) {
			Group cover = mDoc.getGroup(GroupId.Cover);
			if (cover == null || !cover.hasPlane(PlaneType.CoverSpineSafe)) {
				throw new BookEditorException("the book has no spine");
			}
			android.graphics.RectF spine = cover.getPlaneBounds(PlaneType.CoverSpineSafe);
			Area a = mDoc.hasArea(UID.SPINE_TEXT) ? mDoc.getArea(UID.SPINE_TEXT)
					: mDoc.addArea(GroupId.Cover, SubGroupId.USER(), UID.SPINE_TEXT, AreaType.Html);
			// the text box runs along the spine: its unrotated box is the spine turned by 90 degrees
			float cx = spine.centerX();
			float cy = spine.centerY();
			a.set(new RectF(cx - spine.height() / 2, cy - spine.width() / 2, cx + spine.height() / 2, cy + spine.width() / 2));
			a.setRotation(90);
			AreaHtml html = a.getAbstraction(AreaHtml.class);
			if (rule == null && getDesignStyle() != null) {
				rule = titleRule(GroupId.Cover, PlaneType.RightPageBleed);
			}
			AreaProperties.applyTextRule(html, rule);
			HtmlTextEditorPPM editor = HtmlTextEditorPPM.editHTML(html);
			editor.setText(text == null ? "" : text);
			editor.setAlignment(alignment == null ? BlockElement.InlineElementLayouter.Mode.CENTER : alignment);
			html.setMarkup(editor.getMarkup());
		}
	}

	private Text titleRule(GroupId id, PlaneType plane) throws InterruptedException {
		try {
			Orientation o = PageProperties.findMatchingOrientation(getDesignStyle(), mDoc, mResources, id, plane);
			if (o.getEffectiveRuleset().getTexts() == null || o.getEffectiveRuleset().getTexts().getTexts().isEmpty()) {
				return null;
			}
			Text t = o.getEffectiveRuleset().getTexts().getText(TAG_TITLE);
			return t != null ? t : o.getEffectiveRuleset().getTexts().getTexts().get(0);
		} catch (ApplicationException e) {
			return null;
		}
	}

	/**
	 * Gives the area the style's properties for its page: a text its text rule (the rule given, else
	 * the title rule on the cover and the first rule elsewhere).
	 */
	public void setAreaProperties(Area area, Text rule, Orientation orientation) throws InterruptedException, ApplicationException {
		if (Thread.currentThread().isInterrupted()) {
			throw new InterruptedException();
		}
		if (area.getType() != AreaType.Html) {
			return;
		}
		if (rule == null) {
			PlaneType plane = AreaProperties.getAreaPlaneType(area);
			if (plane == null) {
				return;
			}
			Orientation o = orientation != null ? orientation
					: PageProperties.findMatchingOrientation(getDesignStyle(), mDoc, mResources, area.getParentGroup().getId(), plane);
			if (o.getEffectiveRuleset().getTexts() == null || o.getEffectiveRuleset().getTexts().getTexts().isEmpty()) {
				return;
			}
			rule = area.getParentGroup().getId() == GroupId.Cover && o.getEffectiveRuleset().getTexts().getText(TAG_TITLE) != null
					? o.getEffectiveRuleset().getTexts().getText(TAG_TITLE) : o.getEffectiveRuleset().getTexts().getTexts().get(0);
		}
		AreaProperties.applyTextRule(area.getAbstraction(AreaHtml.class), rule);
	}

	/**
	 * Gives the empty text areas of the group the style's properties.
	 */
	public void applyPropertiesToEmptyAreas(GroupId id) throws InterruptedException, ApplicationException {
		Group g = mDoc.getGroup(id);
		if (g == null || getDesignStyle() == null) {
			return;
		}
		for (Area a : g.filterAreasBySubGroupId(s -> s == SubGroupId.USER())) {
			if (a.getType() == AreaType.Html && a.isEmpty()) {
				setAreaProperties(a, null, null);
			}
		}
	}

	// layouts

	private int photoCount(GroupId id, PlaneType bleed) {
		int n = 0;
		for (Area a : userAreasOf(id, bleed)) {
			if (a.getType() == AreaType.Image) {
				n++;
			}
		}
		return n;
	}

	private static PlaneType safeOf(PlaneType bleed) {
		switch (bleed) {
			case LeftPageBleed:
				return PlaneType.LeftPageSafe;
			case RightPageBleed:
				return PlaneType.RightPageSafe;
			case CoverSpineBleed:
				return PlaneType.CoverSpineSafe;
			default:
				return PlaneType.SinglePageSafe;
		}
	}

	/**
	 * Whether the style offers another layout for the page with its number of photos.
	 */
	public boolean isMoreThanOneLayoutAvailable(GroupId id, PlaneType plane) throws InterruptedException {
		PlaneType bleed = plane.name().startsWith("Left") ? PlaneType.LeftPageBleed : PlaneType.RightPageBleed;
		try {
			int n = photoCount(id, bleed);
			return PageProperties.findMatchingTemplateIds(null, getDesignStyle(), mDoc, id, bleed, mResources, n, n, Integer.MAX_VALUE, null).size() > 1;
		} catch (ApplicationException | BookEditorException e) {
			return false;
		}
	}

	/**
	 * Lays the page out anew with the next layout for its number of photos, keeping its photos and
	 * texts.
	 */
	public void shuffleLayout(GroupId id, PlaneType plane, UtilEditor.MatrixOperations ops) throws InterruptedException {
		try {
			int n = photoCount(id, plane);
			List<Integer> ids = PageProperties.findMatchingTemplateIds(mRuntime, getDesignStyle(), mDoc, id, plane, mResources, n, n, Integer.MAX_VALUE, null);
			if (ids.isEmpty()) {
				throw new PageProperties.MissingLayoutsException(n, n);
			}
			Orientation o = PageProperties.findMatchingOrientation(getDesignStyle(), mDoc, mResources, id, plane);
			applyTemplate(id, plane, PageProperties.getTemplate(mResources, o, ids.get(0)), ops);
		} catch (ApplicationException e) {
			throw new BookEditorException("no other layout for " + id + " " + plane, e);
		}
	}

	/**
	 * Lays the page (bleed plane of the group) out with the template, keeping its content.
	 *
	 * @return the ids of the page's areas in the order of the template's boxes
	 */
	public String[] applyTemplate(GroupId id, PlaneType bleed, Template template, UtilEditor.MatrixOperations ops) throws InterruptedException {
		synchronized (mDoc) {
			android.graphics.RectF b = mDoc.getPlaneBounds(id, bleed);
			android.graphics.RectF s = mDoc.getPlaneBounds(id, safeOf(bleed));
			RectF safe = new RectF(s.left, s.top, s.right, s.bottom);
			RectF bleedRect = new RectF(b.left, b.top, b.right, b.bottom);
			String[] ids = UtilEditor.setTemplate(mDoc, id, null, template, null, BookEditor::isAreaInMarkedPlane, safe, safe, bleedRect,
					UtilWDYPPM.Orientation.DEFAULT, true, ops != null ? ops : this::resetMatrix);
			try {
				for (String areaId : ids) {
					Area a = mDoc.getArea(areaId);
					if (a.getType() == AreaType.Html && a.isEmpty()) {
						setAreaProperties(a, null, null);
					}
				}
			} catch (ApplicationException e) {
				// the texts keep their properties
			}
			return ids;
		}
	}

	/**
	 * Lays the page out for the photos with a layout of the style for their number (the nearest
	 * smaller number if there is none; photos left over are not placed) and puts them in.
	 *
	 * @return the photos placed
	 */
	public List<Id> layoutPage(GroupId id, PlaneType bleed, List<Id> photos) throws ApplicationException, InterruptedException {
		int n = photos.size();
		List<Integer> ids = new ArrayList<>();
		while (n >= 0 && (ids = PageProperties.findMatchingTemplateIds(mRuntime, getDesignStyle(), mDoc, id, bleed, mResources, n, n, 0, null)).isEmpty()) {
			n--;
		}
		if (ids.isEmpty()) {
			throw new PageProperties.MissingLayoutsException(0, photos.size());
		}
		Orientation o = PageProperties.findMatchingOrientation(getDesignStyle(), mDoc, mResources, id, bleed);
		String[] areas = applyTemplate(id, bleed, PageProperties.getTemplate(mResources, o, ids.get(0)), null);
		List<Id> placed = new ArrayList<>();
		int i = 0;
		for (String areaId : areas) {
			Area a = mDoc.getArea(areaId);
			if (a.getType() == AreaType.Image && i < photos.size()) {
				a.getAbstraction(AreaImage.class).setImage(photos.get(i));
				resetMatrix(a);
				placed.add(photos.get(i++));
			}
		}
		return placed;
	}

	/**
	 * Puts the cover's title text (with the style's title rule) on the front cover, below its photo
	 * if it gets one.
	 */
	public void layoutCover(Id photo, String title) throws ApplicationException, InterruptedException {
		synchronized (mDoc) {
			android.graphics.RectF s = mDoc.getPlaneBounds(GroupId.Cover, PlaneType.RightPageSafe);
			float titleH = s.height() / 6;
			if (photo != null) {
				Area a = mDoc.addArea(GroupId.Cover, SubGroupId.USER(), AreaType.Image);
				a.set(new RectF(s.left, s.top, s.right, s.bottom - titleH - SAFE));
				a.getAbstraction(AreaImage.class).setImage(photo);
				resetMatrix(a);
			}
			Area t = mDoc.addArea(GroupId.Cover, SubGroupId.USER(), AreaType.Html);
			t.set(new RectF(s.left, s.bottom - titleH, s.right, s.bottom));
			AreaHtml html = t.getAbstraction(AreaHtml.class);
			html.setCeweTag(TAG_TITLE);
			AreaProperties.applyTextRule(html, titleRule(GroupId.Cover, PlaneType.RightPageBleed));
			if (title != null && !title.isEmpty()) {
				HtmlTextEditorPPM editor = HtmlTextEditorPPM.editHTML(html);
				editor.setText(title);
				html.setMarkup(editor.getMarkup());
			}
		}
	}

	/**
	 * Fits the image of an image area to it (cropped to fill it), from the photo's size.
	 */
	public void resetMatrix(Area area) {
		if (!area.hasAbstraction(AreaImage.class)) {
			return;
		}
		UtilWDYPPM.resetMatrixSafely(area.getAbstraction(AreaImage.class), uri -> {
			Result<Dimension, DecErr> size = UtilBitmap.getRotatedDimension(AndroidGraphics.getInstance(), mPool, uri, VFS.getCache(), false);
			if (size.hasErr()) {
				throw new IOException(size.getErr().asException());
			}
			return size.get();
		});
	}
}
