package de.brilaro.cewe.poster;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.ModelEditor;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.model.Article;

/**
 * Edits the document of a one-page wall product (poster, wall decoration, photo screen): its page
 * Page0 has the article's size (in 1/10 mm, turned by the orientation), a bleed around it, a
 * production background and one photo area filling it.
 */
public class PosterEditor implements ModelEditor<ProjectDocument> {

	public static final GroupId PAGE = GroupId.Page0;
	protected static final float BLEED = 30;
	protected static final float SAFE = 50;
	static final String BACKGROUND = "page_production_background";

	private final CWResourcesFactory mResources;
	private ProjectDocument mDoc;

	protected PosterEditor(CWResourcesFactory resources, ProjectDocument doc) {
		mResources = resources;
		mDoc = doc;
	}

	public static PosterEditor edit(CWResourcesFactory resources, ProjectDocument doc) {
		return new PosterEditor(resources, doc);
	}

	/**
	 * A new document of the article with its page and photo area.
	 */
	public static <T extends ProjectDocument> T create(CWResourcesFactory resources, T doc, int articleId, UtilWDYPPM.Orientation orientation) {
		doc.setArticleId(Integer.toString(articleId));
		PosterEditor editor = new PosterEditor(resources, doc);
		editor.updatePlanes(orientation);
		Area photo = doc.addArea(PAGE, SubGroupId.USER(), AreaType.Image);
		photo.set(editor.bounds(PlaneType.SinglePageBleed));
		return doc;
	}

	public CWResourcesFactory getResources() {
		return mResources;
	}

	public ProjectDocument getDocument() {
		return mDoc;
	}

	@Override
	public void setModel(ProjectDocument model) {
		mDoc = model;
	}

	RectF bounds(PlaneType type) {
		android.graphics.RectF r = mDoc.getPlaneBounds(PAGE, type);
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
		mDoc.addGroup(PAGE);
		mDoc.putPlane(PAGE, PlaneType.SinglePageCut, new Plane(new RectF(0, 0, w, h)));
		mDoc.putPlane(PAGE, PlaneType.SinglePageBleed, new Plane(new RectF(-BLEED, -BLEED, w + BLEED, h + BLEED)));
		mDoc.putPlane(PAGE, PlaneType.SinglePageSafe, new Plane(new RectF(SAFE, SAFE, w - SAFE, h - SAFE)));
		Area bg = mDoc.hasArea(BACKGROUND) ? mDoc.getArea(BACKGROUND) : mDoc.addArea(PAGE, SubGroupId.BACKGROUND(), BACKGROUND, AreaType.ProductionBackground);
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
			float oldW = getRight(PAGE);
			float oldH = getBottom(PAGE);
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
				Group g = mDoc.getGroup(PAGE);
				for (Area a : g.getSortedAreas()) {
					if (a.getId().equals(BACKGROUND)) {
						continue;
					}
					a.set(new RectF(a.getLeft() * sx, a.getTop() * sy, (a.getLeft() + a.getWidth()) * sx, (a.getTop() + a.getHeight()) * sy));
				}
			}
		}
	}
}
