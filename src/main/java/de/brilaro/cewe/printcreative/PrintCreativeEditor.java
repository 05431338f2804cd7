package de.brilaro.cewe.printcreative;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.poster.PosterEditor;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.core.math.Fraction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import std.datasource.abstractions.dao.Id;

/**
 * Edits a creative print's document: a page of the article's height whose width may lie between
 * the smallest and largest format (as a ratio of width to height).
 */
public class PrintCreativeEditor extends PosterEditor<ProjectDocumentCreativePrint> {

	/**
	 * The formats of a creative print, ascending: 1:2 up to 2:1.
	 */
	private static final List<Fraction> FORMATS = Collections.unmodifiableList(Arrays.asList(new Fraction(1, 2), new Fraction(2, 3), new Fraction(1, 1),
			new Fraction(3, 2), new Fraction(2, 1)));

	/**
	 * The pages a creative print may have.
	 */
	static final int MAX_PAGES = 2;

	protected PrintCreativeEditor(CWResourcesFactory resources, ProjectDocumentCreativePrint doc) {
		super(resources, doc, GroupId.Page0);
	}

	public static PrintCreativeEditor edit(CWResourcesFactory resources, ProjectDocumentCreativePrint doc) {
		return new PrintCreativeEditor(resources, doc);
	}

	/**
	 * The ratios of width to height the group's page may have, ascending.
	 */
	public List<Fraction> getFractions(GroupId group) {
		return FORMATS;
	}

	public int getGroupCount() {
		return getDocument().getGroupCount();
	}

	/**
	 * Whether another page fits the print (it holds up to MAX_PAGES).
	 */
	public boolean canAddPage() {
		return getGroupCount() < MAX_PAGES;
	}

	/**
	 * Adds an empty page of the first page's size with a photo area filling it.
	 *
	 * @return the new page
	 */
	public GroupId addPage() {
		synchronized (getDocument()) {
			if (!canAddPage()) {
				throw new IllegalStateException("the creative print has the most pages");
			}
			GroupId id = GroupId.getSinglePage(getGroupCount());
			float w = getRight(mPage);
			float h = getBottom(mPage);
			putPage(id, w, h);
			Area photo = getDocument().addArea(id, SubGroupId.USER(), AreaType.Image);
			photo.set(new RectF(-BLEED, -BLEED, w + BLEED, h + BLEED));
			return id;
		}
	}

	/**
	 * Adds a page like the given one: its size, and its photos and texts at their places.
	 *
	 * @return the new page
	 */
	public GroupId copyPage(GroupId source) {
		synchronized (getDocument()) {
			if (!canAddPage()) {
				throw new IllegalStateException("the creative print has the most pages");
			}
			ProjectDocumentCreativePrint doc = getDocument();
			GroupId id = GroupId.getSinglePage(getGroupCount());
			putPage(id, getRight(source), getBottom(source));
			float[] m = new float[9];
			for (Area a : doc.getGroup(source).filterAreasBySubGroupId(s -> s == SubGroupId.USER())) {
				Area b = doc.addArea(id, SubGroupId.USER(), a.getType());
				RectF r = new RectF();
				a.get(r);
				b.set(r);
				b.setRotation(a.getRotation());
				if (a.hasAbstraction(AreaImage.class)) {
					AreaImage from = a.getAbstraction(AreaImage.class);
					AreaImage to = b.getAbstraction(AreaImage.class);
					to.setImage(from.getImage());
					from.getImageMatrix(m);
					to.setImageMatrix(m.clone());
				} else if (a.hasAbstraction(AreaHtml.class)) {
					b.getAbstraction(AreaHtml.class).setMarkup(a.getAbstraction(AreaHtml.class).getMarkup());
				}
			}
			return id;
		}
	}

	/**
	 * Removes the page; the pages after it move up. The last page stays.
	 */
	public void removePage(GroupId id) {
		synchronized (getDocument()) {
			if (getGroupCount() <= 1) {
				throw new IllegalStateException("the creative print keeps its last page");
			}
			getDocument().removeGroup(id, true);
		}
	}

	private void putPage(GroupId id, float w, float h) {
		ProjectDocumentCreativePrint doc = getDocument();
		doc.addGroup(id);
		doc.putPlane(id, PlaneType.SinglePageCut, new Plane(new RectF(0, 0, w, h)));
		doc.putPlane(id, PlaneType.SinglePageBleed, new Plane(new RectF(-BLEED, -BLEED, w + BLEED, h + BLEED)));
		doc.putPlane(id, PlaneType.SinglePageSafe, new Plane(new RectF(SAFE, SAFE, w - SAFE, h - SAFE)));
		String bgId = backgroundOf(id);
		Area bg = doc.hasArea(bgId) ? doc.getArea(bgId) : doc.addArea(id, SubGroupId.BACKGROUND(), bgId, AreaType.ProductionBackground);
		bg.set(new RectF(-BLEED, -BLEED, w + BLEED, h + BLEED));
	}

	/**
	 * Sets the background image of the page.
	 *
	 * @return the ids of the changed areas
	 */
	public List<String> setProductionBackground(GroupId group, Id uri) {
		synchronized (getDocument()) {
			String id = backgroundOf(group);
			if (!getDocument().hasArea(id)) {
				throw new IllegalStateException("page " + group + " has no background area");
			}
			getDocument().getArea(id).getAbstraction(AreaProductionBackground.class).setBackground(uri);
			return new ArrayList<>(Collections.singletonList(id));
		}
	}

	/**
	 * Gives the page the width (1/10 mm), kept within the formats for its height.
	 */
	public void setWidth(GroupId group, float width) {
		synchronized (getDocument()) {
			float h = getBottom(group);
			float w = Math.max(FORMATS.get(0).floatValue() * h, Math.min(FORMATS.get(FORMATS.size() - 1).floatValue() * h, width));
			putPage(group, w, h);
		}
	}
}
