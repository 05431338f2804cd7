package de.brilaro.cewe.applib.calendar.ui.task.editor.enginetasks.render;

import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.RectF;

import de.brilaro.cewe.adventcalendar.AdventCalendarEditor;
import de.brilaro.cewe.render.ArtworkDrawer;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;

/**
 * The artwork of an advent calendar: its cover is printed on a box, so the box's side edge shows
 * beyond the cut rect at the right and bottom.
 */
public class ArtworkDrawerAdventCalendar extends ArtworkDrawer {

	/** depth of the box's visible edge, as part of the larger side of the cut rect */
	private static final float EDGE = 0.02f;

	private final AdventCalendarEditor mEditor;

	public ArtworkDrawerAdventCalendar(IGraphics graphics, CWResourcesFactory resources, float scaleCache, AdventCalendarEditor editor) {
		super(graphics, resources, scaleCache);
		mEditor = editor;
	}

	@Override
	public void setGroupId(GroupId groupId) {
		super.setGroupId(groupId);
		float edge = 0;
		Group group = groupId == null ? null : mEditor.getDocument().getGroup(groupId);
		if (group != null) {
			android.graphics.RectF cut = group.getPlaneBounds(PlaneType.SinglePageCut);
			edge = Math.max(cut.width(), cut.height()) * EDGE;
		}
		mPaddingRight = edge;
		mPaddingBottom = edge;
	}

	@Override
	public void drawBackground(com.brilaro.wdg.ICanvas canvas, RectF bleed, RectF cut, float left, float top, float width, float height) {
		float edge = Math.max(cut.width(), cut.height()) * EDGE;
		com.brilaro.wdg.IPaint side = mGraphics.createPaint();
		side.setAntiAlias(true);
		side.setColor(0xFFD8D8D8);
		canvas.drawRect(cut.left + edge, cut.top + edge, cut.right + edge, cut.bottom + edge, side);
		super.drawBackground(canvas, bleed, cut, left, top, width, height);
	}
}
