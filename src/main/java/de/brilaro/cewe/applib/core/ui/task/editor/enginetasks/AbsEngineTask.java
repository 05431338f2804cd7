package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks;

import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.RectF;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneCategory;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;

import std.datasource.DataSourcePool;
import std.datasource.VFS;

/**
 * The common state of the editor's engines (edit, touch, render): the project and the group shown,
 * the view matrix (world units of the model to view pixels: scale mViewMatrixS, then translation
 * mViewMatrixX/Y), the viewport, the paddings and the project's orientation on screen.
 */
public abstract class AbsEngineTask
{
	/**
	 * The smallest width and height an area may be given, in world units (1/10 mm).
	 */
	private static final float AREA_MIN_SIZE = 50;

	protected final IGraphics mGraphics;
	protected CWProject mProject;
	protected GroupId mPrjGroupId;

	protected final IMatrix mViewMatrix;
	protected float mViewMatrixS = 1;
	protected float mViewMatrixX;
	protected float mViewMatrixY;
	private final float[] mTmpMatrixValues = new float[9];

	protected int mViewPortWidth;
	protected int mViewPortHeight;
	private float mPaddingLeft;
	private float mPaddingTop;
	private float mPaddingRight;
	private float mPaddingBottom;

	private UtilWDYPPM.Orientation mProjectOrientation = UtilWDYPPM.Orientation.DEFAULT;
	private boolean mDestroyed;
	private DataSourcePool mVFSPool;
	// the bounds of the group, computed when first needed after a change
	private RectF mFullRectCut;
	private RectF mFullRectBleed;
	private RectF mFullRectSafe;

	protected AbsEngineTask(IGraphics graphics)
	{
		mGraphics = graphics;
		mViewMatrix = graphics.createMatrix();
	}

	public static float getAreaMinSize()
	{
		return AREA_MIN_SIZE;
	}

	public void setProject(CWProject project)
	{
		mProject = project;
		invalidateBounds();
	}

	public CWProject getProject()
	{
		return mProject;
	}

	/**
	 * The project's model.
	 */
	public ProjectDocument getData()
	{
		return mProject == null ? null : (ProjectDocument) mProject.getModel().get();
	}

	/**
	 * The data sources the project's images are read from (the project's own and the app's).
	 */
	public void setVFSPool(DataSourcePool pool)
	{
		mVFSPool = pool;
	}

	/**
	 * The data sources the project's images are read from, with the VFS cache; the project's own
	 * while none were set.
	 */
	public DataSourcePool getVFSPool()
	{
		DataSourcePool pool = mVFSPool != null ? mVFSPool : mProject.getDSPool();
		pool.setCache(VFS.getCache());
		return pool;
	}

	public void setProjectGroupId(GroupId groupId)
	{
		GroupId old = mPrjGroupId;
		mPrjGroupId = groupId;
		if (old != groupId)
		{
			invalidateBounds();
			onSetProjectGroupId(old, groupId);
		}
	}

	protected void onSetProjectGroupId(GroupId oldGroupId, GroupId newGroupId)
	{
	}

	public GroupId getProjectGroupId()
	{
		return mPrjGroupId;
	}

	/**
	 * The group shown, null while there is none.
	 */
	public Group getGroup()
	{
		ProjectDocument data = getData();
		return data == null || mPrjGroupId == null ? null : data.getGroup(mPrjGroupId);
	}

	/**
	 * Takes over the view matrix (scale and translation only).
	 */
	public void setViewMatrix(IMatrix matrix)
	{
		mViewMatrix.set(matrix);
		mViewMatrix.getValues(mTmpMatrixValues);
		mViewMatrixS = mTmpMatrixValues[0];
		mViewMatrixX = mTmpMatrixValues[2];
		mViewMatrixY = mTmpMatrixValues[5];
	}

	public IMatrix getViewMatrix()
	{
		return mViewMatrix;
	}

	public void setViewPort(int width, int height)
	{
		mViewPortWidth = width;
		mViewPortHeight = height;
	}

	public int getViewportWidth()
	{
		return mViewPortWidth;
	}

	public int getViewportHeight()
	{
		return mViewPortHeight;
	}

	public void setPadding(float left, float top, float right, float bottom)
	{
		mPaddingLeft = left;
		mPaddingTop = top;
		mPaddingRight = right;
		mPaddingBottom = bottom;
	}

	public float getPaddingLeft()
	{
		return mPaddingLeft;
	}

	public float getPaddingTop()
	{
		return mPaddingTop;
	}

	public float getPaddingRight()
	{
		return mPaddingRight;
	}

	public float getPaddingBottom()
	{
		return mPaddingBottom;
	}

	public void setProjectOrientation(UtilWDYPPM.Orientation orientation)
	{
		mProjectOrientation = orientation;
	}

	public UtilWDYPPM.Orientation getProjectOrientation()
	{
		return mProjectOrientation;
	}

	/**
	 * The rotation of the project on screen in degrees (0, 90, 180, 270).
	 */
	public int getProjectRotation()
	{
		return UtilWDYPPM.Orientation.getRotation(mProjectOrientation);
	}

	public boolean hasProjectRotation()
	{
		return mProjectOrientation != UtilWDYPPM.Orientation.DEFAULT;
	}

	public boolean isProjectWidthHeightSwapped()
	{
		return UtilWDYPPM.Orientation.isWidthHeightSwapped(mProjectOrientation);
	}

	public RectF getFullRectCut()
	{
		if (mFullRectCut == null)
		{
			mFullRectCut = getFullRect(PlaneCategory.CUT);
		}
		return new RectF(mFullRectCut);
	}

	public RectF getFullRectBleed()
	{
		if (mFullRectBleed == null)
		{
			mFullRectBleed = getFullRect(PlaneCategory.BLEED);
		}
		return new RectF(mFullRectBleed);
	}

	public RectF getFullRectSafe()
	{
		if (mFullRectSafe == null)
		{
			mFullRectSafe = getFullRect(PlaneCategory.SAFE);
		}
		return new RectF(mFullRectSafe);
	}

	/**
	 * The axis-parallel bounds of the (rotated) area in world units.
	 */
	public RectF getBounds(Area area)
	{
		float cx = area.getLeft() + area.getWidth() / 2;
		float cy = area.getTop() + area.getHeight() / 2;
		double rad = Math.toRadians(area.getRotation());
		float cos = (float) Math.abs(Math.cos(rad));
		float sin = (float) Math.abs(Math.sin(rad));
		float hw = (area.getWidth() * cos + area.getHeight() * sin) / 2;
		float hh = (area.getWidth() * sin + area.getHeight() * cos) / 2;
		return new RectF(cx - hw, cy - hh, cx + hw, cy + hh);
	}

	/**
	 * The bounds of the area in view pixels, null for no area.
	 */
	public RectF getBoundsWnd(Area area)
	{
		if (area == null)
		{
			return null;
		}
		RectF r = getBounds(area);
		return new RectF(r.left * mViewMatrixS + mViewMatrixX, r.top * mViewMatrixS + mViewMatrixY,
				r.right * mViewMatrixS + mViewMatrixX, r.bottom * mViewMatrixS + mViewMatrixY);
	}

	/**
	 * The planes of the group changed (e.g. a page was resized): its bounds are computed again.
	 */
	public void invalidateBounds()
	{
		mFullRectCut = null;
		mFullRectBleed = null;
		mFullRectSafe = null;
	}

	/**
	 * The cut bounds of another group of the project.
	 */
	public RectF getFullRectCut(GroupId groupId)
	{
		return getFullRect(getData().getGroup(groupId), PlaneCategory.CUT);
	}

	public RectF getFullRectBleed(GroupId groupId)
	{
		return getFullRect(getData().getGroup(groupId), PlaneCategory.BLEED);
	}

	private RectF getFullRect(PlaneCategory category)
	{
		return getFullRect(getGroup(), category);
	}

	/**
	 * The union of the group's planes of the category (all pages together), empty without a group.
	 */
	private static RectF getFullRect(Group group, PlaneCategory category)
	{
		RectF r = new RectF();
		if (group == null)
		{
			return r;
		}
		boolean first = true;
		for (Plane p : group.filterPlanes(type -> type.is(category)))
		{
			float l = p.getInset().getLeft();
			float t = p.getInset().getTop();
			float rt = p.getInset().getRight();
			float b = p.getInset().getBottom();
			if (first)
			{
				r.set(l, t, rt, b);
				first = false;
			}
			else
			{
				r.set(Math.min(r.left, l), Math.min(r.top, t), Math.max(r.right, rt), Math.max(r.bottom, b));
			}
		}
		return r;
	}

	public void destroy()
	{
		mDestroyed = true;
	}

	public boolean isDestroyed()
	{
		return mDestroyed;
	}
}
