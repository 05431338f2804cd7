package de.brilaro.cewe.render;

import com.brilaro.datasource.androidresource.DataSourceAndroidRes;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.IXfermode;
import com.brilaro.wdg.RectF;

import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.wdyppm.v1.GroupId;

/**
 * The artwork of a flat product (poster, calendar, card ...): the white paper behind the content and,
 * in {@link ClippingMode#TRANSPARENT}, the bleed beyond the cut line cleared. Products with more
 * artwork (book covers, wall decoration) extend it.
 */
public class ArtworkDrawer implements IArtworkDrawer {

	private static DataSourceAndroidRes sAppResources;

	protected final IGraphics mGraphics;
	protected final CWResourcesFactory mResources;
	/** scale of the artwork bitmaps kept in memory, relative to the group's size */
	protected final float mScaleCache;

	protected ClippingMode mClippingMode = ClippingMode.NONE;
	protected GroupId mGroupId;
	protected int mProjectRotation;

	protected float mPaddingLeft;
	protected float mPaddingTop;
	protected float mPaddingRight;
	protected float mPaddingBottom;

	public ArtworkDrawer(IGraphics graphics, CWResourcesFactory resources, float scaleCache) {
		mGraphics = graphics;
		mResources = resources;
		mScaleCache = scaleCache;
	}

	/**
	 * The app's drawables and raw files, the source of the artwork images.
	 */
	public static void setAppResources(DataSourceAndroidRes appResources) {
		sAppResources = appResources;
	}

	protected static DataSourceAndroidRes getAppResources() {
		return sAppResources;
	}

	public void setClippingMode(ClippingMode clippingMode) {
		mClippingMode = clippingMode;
	}

	public ClippingMode getClippingMode() {
		return mClippingMode;
	}

	public void setGroupId(GroupId groupId) {
		mGroupId = groupId;
	}

	public GroupId getGroupId() {
		return mGroupId;
	}

	@Override
	public void setProjectGroup(GroupId groupId, int projectRotation) {
		setGroupId(groupId);
		mProjectRotation = projectRotation;
	}

	@Override
	public float getPaddingLeft() {
		return mPaddingLeft;
	}

	@Override
	public float getPaddingTop() {
		return mPaddingTop;
	}

	@Override
	public float getPaddingRight() {
		return mPaddingRight;
	}

	@Override
	public float getPaddingBottom() {
		return mPaddingBottom;
	}

	@Override
	public void drawBackground(ICanvas canvas, RectF bleed, RectF cut, float left, float top, float width, float height) {
		IPaint paper = mGraphics.createPaint();
		paper.setAntiAlias(true);
		paper.setColor(0xFFFFFFFF);
		canvas.drawRect(mClippingMode == ClippingMode.TRANSPARENT ? cut : bleed, paper);
	}

	@Override
	public void drawForeground(ICanvas canvas, RectF bleed, RectF cut, float left, float top, float width, float height) {
		if (mClippingMode != ClippingMode.TRANSPARENT) {
			return;
		}
		// clear the four stripes of the bleed around the cut rect
		IPaint clear = mGraphics.createPaint();
		clear.setXfermode(mGraphics.createXfermode(IXfermode.Mode.CLEAR));
		canvas.drawRect(bleed.left, bleed.top, bleed.right, cut.top, clear);
		canvas.drawRect(bleed.left, cut.bottom, bleed.right, bleed.bottom, clear);
		canvas.drawRect(bleed.left, cut.top, cut.left, cut.bottom, clear);
		canvas.drawRect(cut.right, cut.top, bleed.right, cut.bottom, clear);
	}
}
