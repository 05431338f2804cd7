package de.brilaro.cewe.poster;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.ModelEditor;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.model.Article;

import std.datasource.abstractions.dao.Id;

/**
 * Edits the document of a one-page wall product (poster, wall decoration, photo screen): its page
 * (the Cover; Page0 for creative prints, which may have more) has the article's size (in 1/10 mm,
 * turned by the orientation), a bleed around it, a production background and one photo area
 * filling it.
 */
public class PosterEditor<T extends ProjectDocument> implements ModelEditor<T> {

	public static final GroupId PAGE = GroupId.Cover;
	protected static final float BLEED = 30;
	protected static final float SAFE = 50;
	static final String BACKGROUND = "page_production_background";

	private final CWResourcesFactory mResources;
	private T mDoc;
	/**
	 * The (first) page of the document.
	 */
	protected final GroupId mPage;

	protected PosterEditor(CWResourcesFactory resources, T doc) {
		this(resources, doc, PAGE);
	}

	protected PosterEditor(CWResourcesFactory resources, T doc, GroupId page) {
		mResources = resources;
		mDoc = doc;
		mPage = page;
	}

	public static PosterEditor<ProjectDocument> edit(CWResourcesFactory resources, ProjectDocument doc) {
		return new PosterEditor<>(resources, doc);
	}

	/**
	 * A new document of the article with its page (the Cover) and photo area.
	 */
	public static <D extends ProjectDocument> D create(CWResourcesFactory resources, D doc, int articleId, UtilWDYPPM.Orientation orientation) {
		return create(resources, doc, articleId, orientation, PAGE);
	}

	/**
	 * A new document of the article with the page and its photo area.
	 */
	public static <D extends ProjectDocument> D create(CWResourcesFactory resources, D doc, int articleId, UtilWDYPPM.Orientation orientation, GroupId page) {
		doc.setArticleId(Integer.toString(articleId));
		PosterEditor<D> editor = new PosterEditor<>(resources, doc, page);
		editor.updatePlanes(orientation);
		Area photo = doc.addArea(page, SubGroupId.USER(), AreaType.Image);
		photo.set(editor.bounds(PlaneType.SinglePageBleed));
		return doc;
	}

	public CWResourcesFactory getResources() {
		return mResources;
	}

	public T getDocument() {
		return mDoc;
	}

	@Override
	public void setModel(T model) {
		mDoc = model;
	}

	RectF bounds(PlaneType type) {
		android.graphics.RectF r = mDoc.getPlaneBounds(mPage, type);
		return new RectF(r.left, r.top, r.right, r.bottom);
	}

	/**
	 * The right edge of the group's cut (its width).
	 */
	public float getRight(GroupId group) {
		return mDoc.getPlaneBounds(group, PlaneType.SinglePageCut).right;
	}

	/**
	 * The bottom edge of the group's cut (its height).
	 */
	public float getBottom(GroupId group) {
		return mDoc.getPlaneBounds(group, PlaneType.SinglePageCut).bottom;
	}

	/**
	 * Sets the planes and background of the page for the article's size.
	 */
	void updatePlanes(UtilWDYPPM.Orientation orientation) {
		Article article = mResources.getArticleProvider().getArticleById(mDoc.getArticleIdAsInt());
		if (article == null || article.getSize() == null) {
			throw new ProjectDocument.ValidationException("no size for article " + mDoc.getArticleId());
		}
		float w = article.getSize().getWidth() * 10f;
		float h = article.getSize().getHeight() * 10f;
		if (orientation != null && UtilWDYPPM.Orientation.isWidthHeightSwapped(orientation)) {
			float t = w;
			w = h;
			h = t;
		}
		setPageSize(w, h);
	}

	protected void setPageSize(float w, float h) {
		mDoc.addGroup(mPage);
		mDoc.putPlane(mPage, PlaneType.SinglePageCut, new Plane(new RectF(0, 0, w, h)));
		mDoc.putPlane(mPage, PlaneType.SinglePageBleed, new Plane(new RectF(-BLEED, -BLEED, w + BLEED, h + BLEED)));
		mDoc.putPlane(mPage, PlaneType.SinglePageSafe, new Plane(new RectF(SAFE, SAFE, w - SAFE, h - SAFE)));
		Area bg = mDoc.hasArea(BACKGROUND) ? mDoc.getArea(BACKGROUND) : mDoc.addArea(mPage, SubGroupId.BACKGROUND(), BACKGROUND, AreaType.ProductionBackground);
		bg.set(bounds(PlaneType.SinglePageBleed));
	}

	/**
	 * Changes the article.
	 *
	 * @param keepUserAreas the new size has the same ratio: the areas are scaled with the page;
	 *                      else they stay as they are (the caller fits them to the new page)
	 */
	public void changeArticleId(int articleId, boolean keepUserAreas) {
		synchronized (mDoc) {
			float oldW = getRight(mPage);
			float oldH = getBottom(mPage);
			boolean swapped = oldW > oldH;
			mDoc.setArticleId(Integer.toString(articleId));
			Article article = mResources.getArticleProvider().getArticleById(articleId);
			float w = article.getSize().getWidth() * 10f;
			float h = article.getSize().getHeight() * 10f;
			// the page keeps its orientation
			if (swapped != (w > h) && w != h) {
				float t = w;
				w = h;
				h = t;
			}
			setPageSize(w, h);
			if (keepUserAreas) {
				float sx = w / oldW;
				float sy = h / oldH;
				Group g = mDoc.getGroup(mPage);
				for (Area a : g.getSortedAreas()) {
					if (a.getId().equals(BACKGROUND)) {
						continue;
					}
					a.set(new RectF(a.getLeft() * sx, a.getTop() * sy, (a.getLeft() + a.getWidth()) * sx, (a.getTop() + a.getHeight()) * sy));
				}
			}
		}
	}

	/**
	 * Sets the background image of the page.
	 *
	 * @return the ids of the changed areas
	 */
	public java.util.List<String> setProductionBackground(Id uri) {
		synchronized (mDoc) {
			String id = backgroundOf(mPage);
			if (!mDoc.hasArea(id)) {
				throw new IllegalStateException("the page has no background area");
			}
			mDoc.getArea(id).getAbstraction(AreaProductionBackground.class).setBackground(uri);
			return new java.util.ArrayList<>(java.util.Collections.singletonList(id));
		}
	}

	/**
	 * The id of the page's background area (the first page's keeps the plain name).
	 */
	protected String backgroundOf(GroupId page) {
		return page == mPage ? BACKGROUND : BACKGROUND + "_" + page.name();
	}
}
