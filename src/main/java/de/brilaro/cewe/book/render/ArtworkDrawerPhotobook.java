package de.brilaro.cewe.book.render;

import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.RectF;

import de.brilaro.cewe.book.BookEditor;
import de.brilaro.cewe.render.ArtworkDrawer;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;

/**
 * The artwork of a photobook: on the cover the spine (its fold lines), on a double page the shadow
 * of the gutter between its pages, besides the paper and the cleared bleed of every product.
 */
public class ArtworkDrawerPhotobook extends ArtworkDrawer {

	/**
	 * The width of the gutter's shadow on each side of the fold, in 1/10 mm.
	 */
	private static final float GUTTER_SHADOW = 60;

	private final BookEditor mEditor;
	private RectF mSpineRect;
	private Runnable mOnBackgroundPreparationFinished;

	public ArtworkDrawerPhotobook(IGraphics graphics, CWResourcesFactory resources, BookEditor editor, float scaleCache) {
		super(graphics, resources, scaleCache);
		mEditor = editor;
		updateSpineRect();
	}

	/**
	 * Told when the artwork of the group is ready to be drawn (e.g. after the spine moved).
	 */
	public void setOnBackgroundPreparationFinished(Runnable onFinished) {
		mOnBackgroundPreparationFinished = onFinished;
	}

	/**
	 * Takes the spine's place from the cover anew (its width follows the page count).
	 */
	public synchronized void updateSpineRect() {
		Group cover = mEditor.getDocument().getGroup(GroupId.Cover);
		if (cover != null && cover.hasPlane(PlaneType.CoverSpineCut)) {
			android.graphics.RectF r = cover.getPlaneBounds(PlaneType.CoverSpineCut);
			mSpineRect = new RectF(r.left, r.top, r.right, r.bottom);
		} else {
			mSpineRect = null;
		}
		if (mOnBackgroundPreparationFinished != null) {
			mOnBackgroundPreparationFinished.run();
		}
	}

	public synchronized RectF getSpineRect() {
		return mSpineRect;
	}

	@Override
	public void drawForeground(ICanvas canvas, RectF bleed, RectF cut, float left, float top, float width, float height) {
		GroupId group = getGroupId();
		RectF spine = getSpineRect();
		if (group == GroupId.Cover && spine != null) {
			IPaint line = mGraphics.createPaint();
			line.setAntiAlias(true);
			line.setColor(0x80000000);
			canvas.drawRect(spine.left - 1, cut.top, spine.left + 1, cut.bottom, line);
			canvas.drawRect(spine.right - 1, cut.top, spine.right + 1, cut.bottom, line);
		} else if (group != null && group != GroupId.Cover) {
			// the fold in the middle of the double page casts a shadow onto both pages
			float fold = (cut.left + cut.right) / 2;
			IPaint shade = mGraphics.createPaint();
			shade.setAntiAlias(true);
			for (int i = 0; i < 6; i++) {
				float w = GUTTER_SHADOW * (6 - i) / 6;
				shade.setColor((0x08 << 24));
				canvas.drawRect(fold - w, cut.top, fold + w, cut.bottom, shade);
			}
		}
		super.drawForeground(canvas, bleed, cut, left, top, width, height);
	}
}
