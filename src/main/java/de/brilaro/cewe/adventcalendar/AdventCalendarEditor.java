package de.brilaro.cewe.adventcalendar;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.ModelEditor;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.adventcalendar.ConstructionManualAdventCalendar;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.adventcalendar.Page;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import std.datasource.abstractions.dao.Id;

/**
 * Edits an advent calendar's document: its one group, the cover, of the construction manual's
 * page size (1/10 mm, turned by the orientation), with all sub groups, a production background and
 * a photo area filling the page (the door stencil is laid over it by the project).
 */
public class AdventCalendarEditor implements ModelEditor<ProjectDocumentAdventCalendar> {

	static final float BLEED = 30;
	static final float SAFE = 50;
	static final String BACKGROUND = "page_production_background";

	private final CWResources mResources;
	private ProjectDocumentAdventCalendar mDoc;

	private AdventCalendarEditor(CWResources resources, ProjectDocumentAdventCalendar doc) {
		mResources = resources;
		mDoc = doc;
	}

	public static AdventCalendarEditor edit(CWResources resources, ProjectDocumentAdventCalendar doc) {
		return new AdventCalendarEditor(resources, doc);
	}

	/**
	 * An editor on a new document of the article.
	 */
	public static AdventCalendarEditor create(CWResources resources, int articleId, UtilWDYPPM.Orientation orientation) throws EntityNotFoundException {
		ConstructionManualAdventCalendar manual = resources.getConstructionManualsProvider().getConstructionManualAdventCalendar(articleId);
		Page page = manual.getProduction().getPage();
		float w = (float) (page.getWidth() * 10);
		float h = (float) (page.getHeight() * 10);
		if (orientation != null && UtilWDYPPM.Orientation.isWidthHeightSwapped(orientation)) {
			float t = w;
			w = h;
			h = t;
		}
		ProjectDocumentAdventCalendar doc = new ProjectDocumentAdventCalendar();
		doc.setArticleId(Integer.toString(articleId));
		GroupId g = GroupId.Cover;
		doc.addGroup(g);
		for (SubGroupId id : SubGroupId.values()) {
			doc.addSubGroup(g, id);
		}
		doc.putPlane(g, PlaneType.SinglePageCut, new Plane(new RectF(0, 0, w, h)));
		doc.putPlane(g, PlaneType.SinglePageBleed, new Plane(new RectF(-BLEED, -BLEED, w + BLEED, h + BLEED)));
		doc.putPlane(g, PlaneType.SinglePageSafe, new Plane(new RectF(SAFE, SAFE, w - SAFE, h - SAFE)));
		Area bg = doc.addArea(g, SubGroupId.BACKGROUND(), BACKGROUND, AreaType.ProductionBackground);
		bg.set(new RectF(-BLEED, -BLEED, w + BLEED, h + BLEED));
		Area photo = doc.addArea(g, SubGroupId.USER(), AreaType.Image);
		photo.set(new RectF(-BLEED, -BLEED, w + BLEED, h + BLEED));
		return new AdventCalendarEditor(resources, doc);
	}

	public CWResources getResources() {
		return mResources;
	}

	public ProjectDocumentAdventCalendar getDocument() {
		return mDoc;
	}

	@Override
	public void setModel(ProjectDocumentAdventCalendar model) {
		mDoc = model;
	}

	/**
	 * The id of the calendar's background area (the calendar has one), null if it has none.
	 */
	public String getBackgroundId() {
		return mDoc.hasArea(BACKGROUND) ? BACKGROUND : null;
	}

	/**
	 * Sets the background image of the calendar.
	 *
	 * @return the ids of the changed areas
	 */
	public List<String> setProductionBackground(Id uri) {
		synchronized (mDoc) {
			if (!mDoc.hasArea(BACKGROUND)) {
				throw new IllegalStateException("the advent calendar has no background area");
			}
			mDoc.getArea(BACKGROUND).getAbstraction(AreaProductionBackground.class).setBackground(uri);
			return new ArrayList<>(Collections.singletonList(BACKGROUND));
		}
	}
}
