package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render;

import android.graphics.Bitmap;

import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.RectF;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AbsEngineTask;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.PEE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreviews;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.grendelppm.PreviewWidget;
import de.brilaro.cewe.grendelppm.context.decoder.ImageInputDecoder;
import de.brilaro.cewe.grendelppm.context.style.RenderMode;
import de.brilaro.cewe.grendelppm.widget.WidgetGroup;
import de.brilaro.cewe.grendelppm.widget.WidgetProject;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneCategory;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.core.log.Log;
import de.brilaro.wdg.android.AndroidBitmap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import std.datasource.DataSourcePool;
import std.datasource.VFS;

/**
 * The render engine of the editor: draws the group shown (its areas through the grendel widgets
 * of grendelppm, between the product's artwork background and foreground) at the view matrix, and
 * previews of any group into a given size. The group is rendered into a bitmap at the view's
 * scale; the bitmap is kept until the model or the scale changes, and while the edit engine holds
 * the preparation of areas (a swap or a layout half done).
 */
public class PRE_Cewe extends AbsEngineTask implements PEE_Cewe.PreparationLocker
{
	private static final int MAX_RENDER_SIZE = 4096;

	protected final UIController mController;
	protected final ImageController mImageController;
	protected final AreaHelper mAreaHelper;
	protected final ImagePreviews mImagePreviews;
	protected IArtworkDrawer mArtworkDrawer;

	private final IPaint mPaint;
	private Set<String> mLeaveOut;
	private Set<String> mOnTop;
	private Set<String> mHighRes = new HashSet<>();
	private boolean mDelayHighResJobs;
	private boolean mEmptyPlaceholdersEnabled = true;
	private boolean mEmptyBordersEnabled;

	// the last rendering of the group shown
	private AndroidBitmap mBuffer;
	private GroupId mBufferGroup;
	private float mBufferScale;
	private boolean mBufferValid;
	private final Set<String> mLocked = new HashSet<>();
	private volatile boolean mDelayLowRes;

	public PRE_Cewe(UIController controller, ImageController imageController, AreaHelper areaHelper, ImagePreviews imagePreviews)
	{
		super(controller.getGraphicsForEngines());
		mController = controller;
		mImageController = imageController;
		mAreaHelper = areaHelper;
		mImagePreviews = imagePreviews;
		mPaint = mGraphics.createPaint();
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
	}

	public void setArtworkDrawer(IArtworkDrawer artworkDrawer)
	{
		mArtworkDrawer = artworkDrawer;
		invalidate();
	}

	@Override
	public void setProject(de.brilaro.cewe.project.CWProject project)
	{
		super.setProject(project);
		invalidate();
	}

	@Override
	protected void onSetProjectGroupId(GroupId oldGroupId, GroupId newGroupId)
	{
		super.onSetProjectGroupId(oldGroupId, newGroupId);
		if (mArtworkDrawer != null && newGroupId != null)
		{
			mArtworkDrawer.setProjectGroup(newGroupId, getProjectRotation());
		}
		invalidate();
	}

	/**
	 * The model changed: the group is rendered again on the next draw.
	 */
	public void invalidate()
	{
		mBufferValid = false;
	}

	@Override
	public void lockPreparation(String areaId)
	{
		mLocked.add(areaId);
	}

	@Override
	public void cancelAndLockPreparation(String areaId)
	{
		// the group is rendered on drawing: nothing runs that could be cancelled
		lockPreparation(areaId);
	}

	@Override
	public void unlockPreparation(String areaId)
	{
		mLocked.remove(areaId);
		invalidate();
	}

	@Override
	public void delayLowRes(boolean onOff)
	{
		mDelayLowRes = onOff;
		invalidate();
	}

	/**
	 * The area changed (e.g. its image came back): rendered again.
	 */
	public void forceUpdate(String areaId)
	{
		invalidate();
	}

	/**
	 * The data source's images changed (e.g. after a sign in): what was learned about them is
	 * dropped and the group rendered again.
	 */
	public void forceInvalidateDataSource(String dataSourceId)
	{
		mImageController.clear();
		invalidate();
	}

	/**
	 * While set (e.g. in draw mode), the group is rendered at half the view's resolution.
	 */
	public void setDelayHighResJobs(boolean delay)
	{
		mDelayHighResJobs = delay;
		if (!delay)
		{
			invalidate();
		}
	}

	/**
	 * Whether empty placeholders (areas without content) are drawn.
	 */
	public void setEmptyPlaceholdersEnabled(boolean enabled)
	{
		mEmptyPlaceholdersEnabled = enabled;
		invalidate();
	}

	/**
	 * Whether empty areas get a thin outline (e.g. in the project check).
	 */
	public void setEmptyBordersEnabled(boolean enabled)
	{
		mEmptyBordersEnabled = enabled;
		invalidate();
	}

	/**
	 * These areas are drawn after all others (null: none).
	 */
	public void setElementsToDrawOnTop(Iterable<?> areaIds)
	{
		mOnTop = toIds(areaIds);
		invalidate();
	}

	/**
	 * These areas are not drawn (null: none).
	 */
	public void setElementsToLeaveOut(Iterable<?> areaIds)
	{
		mLeaveOut = toIds(areaIds);
		invalidate();
	}

	/**
	 * While there are such areas (fonts, drawings), previews are assembled at the full resolution
	 * of their canvas.
	 */
	public void setElementsToDrawInHighRes(Iterable<?> areaIds)
	{
		Set<String> ids = toIds(areaIds);
		mHighRes = ids == null ? new HashSet<>() : ids;
	}

	private static Set<String> toIds(Iterable<?> areaIds)
	{
		if (areaIds == null)
		{
			return null;
		}
		Set<String> ids = new HashSet<>();
		for (Object id : areaIds)
		{
			ids.add(String.valueOf(id));
		}
		return ids;
	}

	/**
	 * Draws the group into a canvas in world units whose units are pixel device pixels: at that
	 * resolution when highRes (or areas to draw in high resolution are set), else at half of it.
	 * Returns whether the preview is complete (the rendering decodes its images at once, so it is).
	 */
	public boolean assembleForPreview(ICanvas canvas, Group group, float pixel, boolean highRes, ProgressCallback<Float> progress)
	{
		if (progress != null)
		{
			progress.notifyProgress(0f);
		}
		float scale = highRes || !mHighRes.isEmpty() ? pixel : pixel / 2;
		RectF bounds = getGroupBounds(group);
		drawGroupInWorld(canvas, group, bounds, renderGroup(group, bounds, scale), null);
		if (progress != null)
		{
			progress.notifyProgress(1f);
		}
		return true;
	}

	/**
	 * Draws the group shown at the view matrix. Returns false when there is nothing to draw.
	 */
	public boolean draw(ICanvas canvas)
	{
		Group group = getGroup();
		if (group == null)
		{
			return false;
		}
		float scale = mDelayHighResJobs ? mViewMatrixS / 2 : mViewMatrixS;
		RectF bounds = getGroupBounds(group);
		if ((!mBufferValid && mLocked.isEmpty() && !mDelayLowRes) || mBuffer == null || mBufferGroup != group.getId() || mBufferScale != scale)
		{
			mBuffer = renderGroup(group, bounds, scale);
			mBufferGroup = group.getId();
			mBufferScale = scale;
			mBufferValid = true;
		}
		canvas.save();
		canvas.translate(mViewMatrixX, mViewMatrixY);
		if (hasProjectRotation())
		{
			RectF cut = getFullRectCut();
			canvas.rotate(getProjectRotation(), cut.centerX() * mViewMatrixS, cut.centerY() * mViewMatrixS);
		}
		canvas.scale(mViewMatrixS, mViewMatrixS);
		drawGroupInWorld(canvas, group, bounds, mBuffer, mArtworkDrawer);
		canvas.restore();
		return true;
	}

	/**
	 * Draws a preview of the group, fitted and centred into width by height, with the artwork
	 * (may be null).
	 */
	public void drawGroupPreview(ICanvas canvas, GroupId groupId, int width, int height, IArtworkDrawer artworkDrawer,
			ProgressCallback<Float> progress)
	{
		ProjectDocument data = getData();
		Group group = data == null ? null : data.getGroup(groupId);
		if (group == null)
		{
			return;
		}
		if (progress != null)
		{
			progress.notifyProgress(0f);
		}
		if (artworkDrawer != null)
		{
			artworkDrawer.setProjectGroup(groupId, getProjectRotation());
		}
		RectF bounds = getGroupBounds(group);
		RectF art = new RectF(bounds);
		if (artworkDrawer != null)
		{
			art.set(bounds.left - artworkDrawer.getPaddingLeft(), bounds.top - artworkDrawer.getPaddingTop(),
					bounds.right + artworkDrawer.getPaddingRight(), bounds.bottom + artworkDrawer.getPaddingBottom());
		}
		float s = Math.min(width / art.width(), height / art.height());
		AndroidBitmap bmp = renderGroup(group, bounds, s);
		canvas.save();
		canvas.translate((width - art.width() * s) / 2 - art.left * s, (height - art.height() * s) / 2 - art.top * s);
		canvas.scale(s, s);
		drawGroupInWorld(canvas, group, bounds, bmp, artworkDrawer);
		canvas.restore();
		if (progress != null)
		{
			progress.notifyProgress(1f);
		}
	}

	/**
	 * Draws artwork background, the rendered group and artwork foreground; the canvas is in world
	 * units.
	 */
	private void drawGroupInWorld(ICanvas canvas, Group group, RectF bounds, AndroidBitmap bmp, IArtworkDrawer artwork)
	{
		RectF bleed = getRect(group, PlaneCategory.BLEED, bounds);
		RectF cut = getRect(group, PlaneCategory.CUT, bounds);
		if (artwork != null)
		{
			artwork.drawBackground(canvas, bleed, cut, bleed.left, bleed.top, bleed.width(), bleed.height());
		}
		if (bmp != null)
		{
			canvas.save();
			canvas.translate(bounds.left, bounds.top);
			canvas.scale(bounds.width() / bmp.getWidth(), bounds.height() / bmp.getHeight());
			canvas.drawBitmap(bmp, 0, 0, mPaint);
			canvas.restore();
		}
		if (mEmptyBordersEnabled)
		{
			drawEmptyBorders(canvas, group);
		}
		if (artwork != null)
		{
			artwork.drawForeground(canvas, bleed, cut, bleed.left, bleed.top, bleed.width(), bleed.height());
		}
	}

	/**
	 * A thin outline around each empty visible area of the group; the canvas is in world units.
	 */
	private void drawEmptyBorders(ICanvas canvas, Group group)
	{
		IPaint border = mGraphics.createPaint();
		border.setAntiAlias(true);
		border.setStyle(IPaint.Style.STROKE);
		border.setColor(0xFF9E9E9E);
		float[] v = new float[9];
		canvas.getMatrix().getValues(v);
		border.setStrokeWidth(1 / Math.max(0.0001f, Math.abs(v[0])));
		for (Area a : group.getSortedAreas())
		{
			if (!a.isVisible() || !a.isEmpty() || (mLeaveOut != null && mLeaveOut.contains(a.getId())))
			{
				continue;
			}
			canvas.save();
			canvas.translate(a.getLeft(), a.getTop());
			canvas.rotate(a.getRotation(), a.getWidth() / 2, a.getHeight() / 2);
			canvas.drawRect(0, 0, a.getWidth(), a.getHeight(), border);
			canvas.restore();
		}
	}

	/**
	 * Renders the areas of the group (without the left out ones, the ones on top last) at the
	 * scale into a bitmap covering the bounds; null when that fails.
	 */
	private AndroidBitmap renderGroup(Group group, RectF bounds, float scale)
	{
		int w = Math.max(1, Math.min(MAX_RENDER_SIZE, Math.round(bounds.width() * scale)));
		int h = Math.max(1, Math.min(MAX_RENDER_SIZE, Math.round(bounds.height() * scale)));
		DataSourcePool dsp = DataSourcePool.merge(mProject.getDSPool(), mController.getGlobalVFSPool());
		dsp.setCache(VFS.getCache());
		ImageInputDecoder decoder = new ImageInputDecoder(dsp, false);
		List<Area> hidden = new ArrayList<>();
		ProjectDocument data = getData();
		synchronized (data)
		{
			try
			{
				for (Area a : group.getSortedAreas())
				{
					boolean leaveOut = (mLeaveOut != null && mLeaveOut.contains(a.getId())) || (mOnTop != null && mOnTop.contains(a.getId()))
							|| (!mEmptyPlaceholdersEnabled && a.isEmpty());
					if (leaveOut && a.isVisible())
					{
						a.setVisible(false);
						hidden.add(a);
					}
				}
				Bitmap bmp = render(group, bounds, decoder, w, h);
				if (mOnTop != null && bmp != null)
				{
					// a second pass with only the areas on top, drawn over the first
					List<Area> shown = new ArrayList<>();
					for (Area a : group.getSortedAreas())
					{
						if (a.isVisible())
						{
							a.setVisible(false);
							shown.add(a);
						}
						else if (hidden.contains(a) && mOnTop.contains(a.getId()))
						{
							a.setVisible(true);
						}
					}
					Bitmap top = render(group, bounds, decoder, w, h);
					for (Area a : shown)
					{
						a.setVisible(true);
					}
					for (Area a : hidden)
					{
						a.setVisible(false);
					}
					if (top != null)
					{
						new android.graphics.Canvas(bmp).drawBitmap(top, 0, 0, null);
					}
				}
				return bmp == null ? null : AndroidBitmap.wrap(bmp);
			}
			finally
			{
				for (Area a : hidden)
				{
					a.setVisible(true);
				}
			}
		}
	}

	private Bitmap render(Group group, RectF bounds, ImageInputDecoder decoder, int w, int h)
	{
		try
		{
			android.graphics.RectF b = new android.graphics.RectF(bounds.left, bounds.top, bounds.right, bounds.bottom);
			WidgetProject widget = new WidgetProject(decoder, RenderMode.getPreview(), new WidgetGroup(group, b));
			Bitmap bmp = PreviewWidget.renderWidget(mController.getContext(), w, h, widget).getBitmap();
			return bmp.isMutable() ? bmp : bmp.copy(Bitmap.Config.ARGB_8888, true);
		}
		catch (Exception e)
		{
			Log.e(getClass(), e);
			return null;
		}
	}

	/**
	 * The union of the group's planes (all of them), the part of the world the group covers.
	 */
	private static RectF getGroupBounds(Group group)
	{
		return getRect(group, null, new RectF());
	}

	/**
	 * The union of the group's planes of the category (all for null); def when it has none.
	 */
	private static RectF getRect(Group group, PlaneCategory category, RectF def)
	{
		RectF r = null;
		for (Plane p : group.filterPlanes(type -> category == null || type.is(category)))
		{
			RectF i = p.getInset().asRectF();
			if (r == null)
			{
				r = new RectF(i);
			}
			else
			{
				r.set(Math.min(r.left, i.left), Math.min(r.top, i.top), Math.max(r.right, i.right), Math.max(r.bottom, i.bottom));
			}
		}
		return r == null ? def : r;
	}
}
