package de.brilaro.cewe.ppm;

import com.brilaro.wdg.RectF;
import com.brilaro.wdg.TextStyle;

import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ImagePreviewsCallbacks;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.html.Unit;

import java.util.ArrayList;
import java.util.List;

/**
 * Editing steps on project documents shared by the editors.
 */
public final class UtilEditor {

	private UtilEditor() {
	}

	/**
	 * Recomputes an area's content placement after the area was moved or resized (e.g. by a new
	 * layout): the image inside an image area, the drawings entangled with it.
	 */
	public interface MatrixOperations {
		void resetMatrix(Area area);
	}

	/**
	 * Whether an area belongs to the page (plane) a layout is set on.
	 */
	public interface AreaInPlane {
		boolean test(Area area, RectF plane);
	}

	/**
	 * Lays the group's page out with the template: its boxes are placed in the target rectangle
	 * (kept within the safe rectangle), the page's photo and text areas take the boxes in their
	 * order (keeping their content), boxes left over get new empty areas, areas left over with
	 * content are stacked on the page (relocateUnusedAreas) and those without are removed.
	 *
	 * @param keepContent whether photos and texts of the page stay on it
	 * @return the ids of the page's areas in the order of the template's boxes
	 */
	public static String[] setTemplate(ProjectDocument doc, GroupId groupId, ImagePreviewsCallbacks previews, Template template, TextStyle textStyle,
									   AreaInPlane inPlane, RectF target, RectF safe, RectF bleed, UtilWDYPPM.Orientation orientation, boolean keepContent,
									   MatrixOperations ops) {
		synchronized (doc) {
			RectF r = new RectF(Math.max(target.left, safe.left), Math.max(target.top, safe.top), Math.min(target.right, safe.right),
					Math.min(target.bottom, safe.bottom));
			if (r.isEmpty()) {
				r = new RectF(target);
			}
			Group group = doc.addGroup(groupId);
			List<Area> images = new ArrayList<>();
			List<Area> texts = new ArrayList<>();
			for (Area a : group.filterAreasBySubGroupId(id -> id == SubGroupId.USER())) {
				if (inPlane != null && !inPlane.test(a, r)) {
					continue;
				}
				if (a.getType() == AreaType.Image) {
					images.add(a);
				} else if (a.getType() == AreaType.Html) {
					texts.add(a);
				}
			}
			List<String> ids = new ArrayList<>();
			for (Template.Slot slot : template.getSlots()) {
				boolean image = slot.getType() == Template.SlotType.IMAGE;
				List<Area> pool = image ? images : texts;
				Area a = null;
				while (!pool.isEmpty() && a == null) {
					Area candidate = pool.remove(0);
					if (keepContent || candidate.isEmpty()) {
						a = candidate;
					} else {
						doc.removeArea(candidate.getId());
					}
				}
				if (a == null) {
					a = doc.addArea(groupId, SubGroupId.USER(), image ? AreaType.Image : AreaType.Html);
					if (!image && textStyle != null) {
						HtmlTextEditorPPM html = HtmlTextEditorPPM.editHTML(a.getAbstraction(AreaHtml.class));
						html.setFont(textStyle.getTypeface());
						html.setColor(textStyle.getColor());
						html.setTextSize((float) textStyle.getSize().getValue(), Unit.PIXEL);
						a.getAbstraction(AreaHtml.class).setMarkup(html.getMarkup());
					}
				}
				a.set(slot.place(r));
				a.setRotation(0);
				if (image && ops != null) {
					ops.resetMatrix(a);
				}
				ids.add(a.getId());
			}
			List<Area> unused = new ArrayList<>();
			for (Area a : images) {
				if (a.isEmpty()) {
					doc.removeArea(a.getId());
				} else {
					unused.add(a);
				}
			}
			for (Area a : texts) {
				if (a.isEmpty()) {
					doc.removeArea(a.getId());
				} else {
					unused.add(a);
				}
			}
			relocateUnusedAreas(doc, orientation, unused, new android.graphics.RectF(r.left, r.top, r.right, r.bottom), previews, ops, groupId);
			return ids.toArray(new String[0]);
		}
	}

	/**
	 * Areas with content that a new layout has no box for: each is shrunk to a third of the limit
	 * (keeping its aspect ratio) and placed on a diagonal across the limit, on top of the page,
	 * so none is lost or hidden.
	 */
	public static void relocateUnusedAreas(ProjectDocument doc, UtilWDYPPM.Orientation orientation, List<Area> areas, android.graphics.RectF limit,
										   ImagePreviewsCallbacks previews, MatrixOperations ops, GroupId groupId) {
		if (areas == null || areas.isEmpty()) {
			return;
		}
		synchronized (doc) {
			float maxW = limit.width() / 3;
			float maxH = limit.height() / 3;
			int n = areas.size();
			for (int i = 0; i < n; i++) {
				Area a = areas.get(i);
				if (a.getParentGroup() == null || a.getParentGroup().getId() != groupId) {
					continue;
				}
				float w = a.getWidth();
				float h = a.getHeight();
				float scale = Math.min(1, Math.min(maxW / Math.max(w, 1), maxH / Math.max(h, 1)));
				w *= scale;
				h *= scale;
				float f = n == 1 ? 0.5f : i / (float) (n - 1);
				float cx = limit.left + w / 2 + f * (limit.width() - w);
				float cy = limit.top + h / 2 + f * (limit.height() - h);
				a.set(new RectF(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2));
				doc.areaSendToFront(a.getId());
				if (a.hasAbstraction(AreaImage.class)) {
					AreaImage image = a.getAbstraction(AreaImage.class);
					if (ops != null) {
						ops.resetMatrix(a);
					} else if (previews != null) {
						UtilWDYPPM.resetMatrixSafely(image, uri -> previews.getImageSizeOf(a));
					}
				}
			}
		}
	}
}
