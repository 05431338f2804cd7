package de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render;

import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.RectF;

import de.brilaro.cewe.poster.WallDecoEditor;
import de.brilaro.cewe.render.ArtworkDrawer;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;

/**
 * The artwork of a wall decoration: the product hangs on the wall and casts a soft shadow to the
 * lower right, drawn in the padding beyond its cut rect.
 */
public class ArtworkDrawerWallDeco extends ArtworkDrawer {

	/** shadow offset, as part of the larger side of the cut rect */
	private static final float SHADOW_OFFSET = 0.015f;
	/** steps of the shadow's soft edge */
	private static final int SHADOW_STEPS = 4;

	private final WallDecoEditor mEditor;

	public ArtworkDrawerWallDeco(IGraphics graphics, CWResourcesFactory resources, float scaleCache, WallDecoEditor editor) {
		super(graphics, resources, scaleCache);
		mEditor = editor;
	}

	@Override
	public void setGroupId(GroupId groupId) {
		super.setGroupId(groupId);
		float offset = 0;
		Group group = groupId == null ? null : mEditor.getDocument().getGroup(groupId);
		if (group != null) {
			android.graphics.RectF cut = group.getPlaneBounds(PlaneType.SinglePageCut);
			offset = Math.max(cut.width(), cut.height()) * SHADOW_OFFSET;
		}
		mPaddingRight = offset;
		mPaddingBottom = offset;
	}

	@Override
	public void drawBackground(ICanvas canvas, RectF bleed, RectF cut, float left, float top, float width, float height) {
		float offset = Math.max(cut.width(), cut.height()) * SHADOW_OFFSET;
		IPaint shadow = mGraphics.createPaint();
		shadow.setAntiAlias(true);
		// each step lies inside the former one, so the shadow darkens towards its middle
		float step = offset / SHADOW_STEPS;
		for (int i = 0; i < SHADOW_STEPS; i++) {
			shadow.setColor(0x18000000);
			canvas.drawRect(cut.left + offset + i * step - offset / 2, cut.top + offset + i * step - offset / 2,
					cut.right + offset - i * step, cut.bottom + offset - i * step, shadow);
		}
		super.drawBackground(canvas, bleed, cut, left, top, width, height);
	}
}
