package de.brilaro.cewe.applib.card.ui.task.editor.engines;

import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.RectF;

import de.brilaro.cewe.card.ProjectDocumentCard;
import de.brilaro.cewe.render.ArtworkDrawer;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;

/**
 * The artwork of a folding card: a page group wider than high is an opened card, whose fold shows
 * as a thin line in its middle. The drawer starts at the group it is made for.
 */
public class ArtworkDrawerCard extends ArtworkDrawer {

	private final ProjectDocumentCard mDocument;

	public ArtworkDrawerCard(IGraphics graphics, CWResourcesFactory resources, float scaleCache, ProjectDocumentCard document, GroupId startInGroup) {
		super(graphics, resources, scaleCache);
		mDocument = document;
		setGroupId(startInGroup);
	}

	@Override
	public void drawForeground(ICanvas canvas, RectF bleed, RectF cut, float left, float top, float width, float height) {
		super.drawForeground(canvas, bleed, cut, left, top, width, height);
		Group group = mGroupId == null ? null : mDocument.getGroup(mGroupId);
		if (group == null || !group.hasPlane(PlaneType.SinglePageCut)) {
			return;
		}
		android.graphics.RectF page = group.getPlaneBounds(PlaneType.SinglePageCut);
		if (page.width() <= page.height()) {
			return;
		}
		IPaint fold = mGraphics.createPaint();
		fold.setAntiAlias(true);
		fold.setColor(0x40000000);
		float x = cut.centerX();
		float w = Math.max(cut.width() / 500f, 1f);
		canvas.drawRect(x - w / 2, cut.top, x + w / 2, cut.bottom, fold);
	}
}
