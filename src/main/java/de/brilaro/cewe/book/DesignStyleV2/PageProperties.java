package de.brilaro.cewe.book.DesignStyleV2;

import android.graphics.RectF;

import de.brilaro.cewe.book.DesignStyleV2.exceptions.ApplicationException;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.designstyle.V2.model.Orientation;
import de.brilaro.cewe.resources.designstyle.V2.model.OrientationEnum;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneCategory;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a design style says about a page of a book: the rule set (orientation) for its format and
 * place (cover, left, right) and the layouts it may get.
 */
public final class PageProperties {

	/**
	 * Which layouts were handed out during one run (a generation, a shuffle), so that pages with
	 * the same number of photos take turns through the fitting layouts.
	 */
	public static class PagePropertiesRuntimeData {
		private final Map<String, Integer> turns = new HashMap<>();

		int nextTurn(String key) {
			Integer n = turns.get(key);
			int turn = n == null ? 0 : n;
			turns.put(key, turn + 1);
			return turn;
		}
	}

	/**
	 * The style has no layout for the page with that number of photos.
	 */
	public static class MissingLayoutsException extends ApplicationException {
		private final int minImages;
		private final int maxImages;

		public MissingLayoutsException(int minImages, int maxImages) {
			super("no layouts for " + minImages + (maxImages != minImages ? " to " + maxImages : "") + " photos");
			this.minImages = minImages;
			this.maxImages = maxImages;
		}

		public int getMinImages() {
			return minImages;
		}

		public int getMaxImages() {
			return maxImages;
		}
	}

	private PageProperties() {
	}

	/**
	 * cover, left or right for the page the plane belongs to.
	 */
	static String pageOf(GroupId group, PlaneType plane) {
		if (group == GroupId.Cover) {
			return Orientation.PAGE_COVER;
		}
		if (plane.name().startsWith("Left")) {
			return Orientation.PAGE_LEFT;
		}
		if (plane.name().startsWith("Right")) {
			return Orientation.PAGE_RIGHT;
		}
		return Orientation.PAGE_ANY;
	}

	/**
	 * The format of the page the plane belongs to, from the size of its plane.
	 */
	static OrientationEnum formatOf(ProjectDocument doc, GroupId groupId, PlaneType plane) throws ApplicationException {
		Group g = doc.getGroup(groupId);
		if (g == null) {
			throw new ApplicationException("the book has no page " + groupId);
		}
		PlaneType type = g.hasPlane(plane) ? plane : PlaneType.SinglePageCut;
		if (!g.hasPlane(type)) {
			throw new ApplicationException("page " + groupId + " has no plane " + plane);
		}
		RectF r = g.getPlaneBounds(type);
		return OrientationEnum.fromSize(r.width(), r.height());
	}

	/**
	 * The style's orientation for the page the plane (e.g. LeftPageBleed) of the group belongs to.
	 *
	 * @throws ApplicationException if there is no style or it has no rule for the page
	 */
	public static Orientation findMatchingOrientation(DesignStyleV2 style, ProjectDocument doc, CWResourcesFactory resources, GroupId group, PlaneType plane)
			throws ApplicationException {
		if (style == null) {
			throw new ApplicationException("the book has no design style");
		}
		OrientationEnum format = formatOf(doc, group, plane);
		Orientation o = style.findOrientation(format, pageOf(group, plane));
		if (o == null || o.getEffectiveRuleset() == null) {
			throw new ApplicationException("design style " + style.getDesignElementId() + " has no rule for " + format + " " + pageOf(group, plane));
		}
		return o;
	}

	/**
	 * The ids of the layouts of the page's layout collections with minImages to maxImages photos and
	 * at most maxTexts texts (except the one excluded), starting with the one whose turn it is.
	 */
	public static List<Integer> findMatchingTemplateIds(PagePropertiesRuntimeData runtime, DesignStyleV2 style, ProjectDocument doc, GroupId group,
														 PlaneType plane, CWResourcesFactory resources, int minImages, int maxImages, int maxTexts,
														 Integer excludeTemplateId) throws ApplicationException {
		Orientation o = findMatchingOrientation(style, doc, resources, group, plane);
		List<Integer> ids = new ArrayList<>();
		for (Template t : resources.getLayoutProvider().loadLayoutFilters(o.getLayoutCollectionsDesignElementIds()).getTemplates()) {
			if (t.getImageCount() >= minImages && t.getImageCount() <= maxImages && t.getTextCount() <= maxTexts
					&& (excludeTemplateId == null || t.getId() != excludeTemplateId)) {
				ids.add(t.getId());
			}
		}
		if (runtime != null && ids.size() > 1) {
			int turn = runtime.nextTurn(minImages + "-" + maxImages) % ids.size();
			List<Integer> rotated = new ArrayList<>(ids.subList(turn, ids.size()));
			rotated.addAll(ids.subList(0, turn));
			return rotated;
		}
		return ids;
	}

	/**
	 * The layout of the id among the page's layout collections.
	 */
	public static Template getTemplate(CWResourcesFactory resources, Orientation orientation, int templateId) throws MissingLayoutsException {
		for (Template t : resources.getLayoutProvider().loadLayoutFilters(orientation.getLayoutCollectionsDesignElementIds()).getTemplates()) {
			if (t.getId() == templateId) {
				return t;
			}
		}
		throw new MissingLayoutsException(0, 0);
	}
}
