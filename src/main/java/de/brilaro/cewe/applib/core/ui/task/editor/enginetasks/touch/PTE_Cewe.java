package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.RectF;

import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AbsEngineTask;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ImagePreviewsCallbacks;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.OutsideToolLocation;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ToolMode;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectTouchEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.ISelectionFilter;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.SubGroupCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * The touch engine of the editor: a tap selects the area under the finger (a tap on the selected
 * area opens its editing), a drag on the selected area moves it, the handles of the selected area
 * scale and rotate it, a long press on it starts swapping its content by drag and drop, and drags
 * elsewhere or two fingers pan and zoom the view. Area changes go straight into the model; the
 * controller is told when one starts, goes on and ends (it takes the undo snapshot).
 * Coordinates: view pixels x = world * mViewMatrixS + mViewMatrixX; tools of a subclass
 * (containsToolViewCustom ...) get world coordinates.
 */
public class PTE_Cewe extends AbsEngineTask implements IProjectTouchEngine
{
	private static final long LONG_PRESS_MS = ViewConfiguration.getLongPressTimeout();
	private static final float MAX_ZOOM = 8;
	private static final int HANDLE_DIP = 24;

	protected final Context mContext;
	protected final AreaHelper mAreaHelper;
	protected final SnapController mSnapController;
	protected final ImagePreviewsCallbacks mImagePreviewsCallbacks;
	protected final GDViewMatrix mGDviewMatrix = new GDViewMatrix();
	protected final float[] mTmpMatrixValuesA = new float[9];

	private final int mOutsideToolOffset;
	private final float mHandleRadius;
	private final float mTouchSlop;

	private ToolMode mToolMode = ToolMode.NONE;
	private final List<ToolMode> mAllowedToolModes = new ArrayList<>();
	private OutsideToolLocation mToolLocMove = OutsideToolLocation.RIGHT;
	private OutsideToolLocation mToolLocRotate = OutsideToolLocation.BOTTOM;
	private Area mObjSelected;
	private Area mSwapTarget;
	private ISelectionFilter mDnDFilter;

	// the gesture
	private float mDownViewX;
	private float mDownViewY;
	private long mDownTime;
	private boolean mEditMode;
	private boolean mModified;
	private final RectF mStartRect = new RectF();
	private int mStartRotation;
	private float mSnapOffsetX;
	private float mSnapOffsetY;
	private float mPinchStartDist;
	private float mPinchStartScale;
	private float mLastFocusX;
	private float mLastFocusY;
	private float mMinZoom = 1;
	private boolean mViewFullscreen;

	private ListenerOnToolModeChanged mListenerOnToolModeChanged;
	private ListenerOnFullscreenChanged mListenerOnFullscreenChanged;
	private ListenerViewMatrix mListenerViewMatrix;
	private ListenerOnSelect mListenerOnSelect;
	private ListenerOnModify mListenerOnModify;

	public PTE_Cewe(Context context, IGraphics graphics, int outsideToolOffset, float density, AreaHelper areaHelper,
			SnapController snapController, ImagePreviewsCallbacks imagePreviewsCallbacks)
	{
		super(graphics);
		mContext = context;
		mOutsideToolOffset = outsideToolOffset;
		mHandleRadius = HANDLE_DIP * density;
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mAreaHelper = areaHelper;
		mSnapController = snapController;
		mImagePreviewsCallbacks = imagePreviewsCallbacks;
	}

	///////////////////////////// LISTENERS /////////////////////////////

	public interface ListenerOnToolModeChanged
	{
		void onToolModeChanged(ToolMode newTool);
	}

	public interface ListenerOnFullscreenChanged
	{
		void onFullscreenChanged(boolean fullscreen);
	}

	public interface ListenerOnClick
	{
		void onClick(GroupId groupId);
	}

	/**
	 * A tap chose an area (its id), tapped the selected one again, or chose none.
	 */
	public interface ListenerOnSelect
	{
		void onSelect(String areaId);

		void onClickSelected(String areaId);

		void onClearSelection();

		/**
		 * A swap drag is over the area (its id; null: over none).
		 */
		void onMarkSwapTarget(String areaId);

		/**
		 * A swap drag ended: the finger lifted over getSwapTarget() (null: over none).
		 */
		void onSwapContent();
	}

	/**
	 * An area is being moved, scaled or rotated by touch.
	 */
	public interface ListenerOnModify
	{
		void onModifyStart(Area area, ToolMode toolMode);

		void onModify(Area area, ToolMode toolMode);

		void onModifyEnd(Area area, ToolMode toolMode, boolean modified);
	}

	public void setListenerOnToolModeChanged(ListenerOnToolModeChanged listener)
	{
		mListenerOnToolModeChanged = listener;
	}

	public void setListenerOnFullscreenChanged(ListenerOnFullscreenChanged listener)
	{
		mListenerOnFullscreenChanged = listener;
	}

	@Override
	public void setListenerViewMatrix(ListenerViewMatrix listener)
	{
		mListenerViewMatrix = listener;
	}

	public void setListenerOnSelect(ListenerOnSelect listener)
	{
		mListenerOnSelect = listener;
	}

	public void setListenerOnModify(ListenerOnModify listener)
	{
		mListenerOnModify = listener;
	}

	///////////////////////////// SELECTION /////////////////////////////

	public Area getObjSelected()
	{
		return mObjSelected;
	}

	public void select(Area area)
	{
		mObjSelected = area;
	}

	public void clearSelection()
	{
		mObjSelected = null;
	}

	public void setToolLocMove(OutsideToolLocation loc)
	{
		mToolLocMove = loc;
	}

	public void setToolLocRotate(OutsideToolLocation loc)
	{
		mToolLocRotate = loc;
	}

	/**
	 * While a drag and drop runs, only the objects the filter accepts are hit (null: none).
	 */
	public void setDnDFilter(ISelectionFilter filter)
	{
		mDnDFilter = filter;
	}

	public ToolMode getToolMode()
	{
		return mToolMode;
	}

	public boolean isSwappingContent()
	{
		return mToolMode == ToolMode.SEL_AREA_SWAP_CONTENT;
	}

	/**
	 * The area the last swap drag was over, null for none.
	 */
	public Area getSwapTarget()
	{
		return mSwapTarget;
	}

	/**
	 * While the list is not empty, only its tool modes can start (a product's own mode restricts
	 * the touches to its tools).
	 */
	protected void addAllowedToolMode(ToolMode toolMode)
	{
		mAllowedToolModes.add(toolMode);
	}

	protected void clearAllowedToolModeList()
	{
		mAllowedToolModes.clear();
	}

	private boolean isAllowed(ToolMode toolMode)
	{
		return toolMode == ToolMode.NONE || mAllowedToolModes.isEmpty() || mAllowedToolModes.contains(toolMode);
	}

	protected void setToolMode(ToolMode toolMode)
	{
		if (mToolMode != toolMode)
		{
			mToolMode = toolMode;
			onToolModeChanged(toolMode);
		}
	}

	protected void onToolModeChanged(ToolMode toolMode)
	{
		if (mListenerOnToolModeChanged != null)
		{
			mListenerOnToolModeChanged.onToolModeChanged(toolMode);
		}
	}

	///////////////////////////// CUSTOM VIEW TOOLS (of products) /////////////////////////////

	/**
	 * Whether a product's own tool is at the (world) point; the touch then goes to the custom
	 * tool methods.
	 */
	protected boolean containsToolViewCustom(float x, float y)
	{
		return false;
	}

	protected void onTouchDownViewToolCustom(float x, float y)
	{
	}

	/**
	 * Returns false to give up the touch.
	 */
	protected boolean onTouchMoveViewToolCustom(float x, float y)
	{
		return true;
	}

	protected void onTouchUpViewToolCustom(float x, float y)
	{
	}

	/**
	 * The offset of the finger to the edge a custom tool moves (snapping acts on the edge).
	 */
	protected void setSnapOffset(float x, float y)
	{
		mSnapOffsetX = x;
		mSnapOffsetY = y;
	}

	/**
	 * True when the finger moved from the first point to the second (world) further than the
	 * touch slop, so the touch is a drag, not a tap.
	 */
	protected boolean checkIfEditMode(float x0, float y0, float x1, float y1)
	{
		return Math.hypot((x1 - x0) * mViewMatrixS, (y1 - y0) * mViewMatrixS) > mTouchSlop;
	}

	///////////////////////////// TOUCH /////////////////////////////

	private float toWorldX(float viewX)
	{
		return (viewX - mViewMatrixX) / mViewMatrixS;
	}

	private float toWorldY(float viewY)
	{
		return (viewY - mViewMatrixY) / mViewMatrixS;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				onDown(x, y, event.getEventTime());
				return true;
			case MotionEvent.ACTION_POINTER_DOWN:
				if (event.getPointerCount() == 2 && isAllowed(ToolMode.VIEW_VIEW))
				{
					// a change made so far is kept (and becomes an undo step)
					endAreaTool(mModified);
					startView();
					// a pinch is never a tap
					mEditMode = true;
					mPinchStartDist = spacing(event);
					mPinchStartScale = mViewMatrixS;
					mLastFocusX = (event.getX(0) + event.getX(1)) / 2;
					mLastFocusY = (event.getY(0) + event.getY(1)) / 2;
				}
				return true;
			case MotionEvent.ACTION_POINTER_UP:
				if (event.getPointerCount() == 2)
				{
					// the finger that stays goes on panning from where it is
					int stays = event.getActionIndex() == 0 ? 1 : 0;
					mLastFocusX = event.getX(stays);
					mLastFocusY = event.getY(stays);
				}
				return true;
			case MotionEvent.ACTION_MOVE:
				onMove(event, x, y);
				return true;
			case MotionEvent.ACTION_UP:
				onUp(x, y);
				return true;
			case MotionEvent.ACTION_CANCEL:
				endAreaTool(mModified);
				endView();
				mSnapController.clear();
				setToolMode(ToolMode.NONE);
				return true;
			default:
				return true;
		}
	}

	private void onDown(float x, float y, long time)
	{
		mDownViewX = x;
		mDownViewY = y;
		mDownTime = time;
		mEditMode = false;
		mModified = false;
		mSwapTarget = null;
		float wx = toWorldX(x);
		float wy = toWorldY(y);
		if (containsToolViewCustom(wx, wy) && isAllowed(ToolMode.VIEW_CUSTOM))
		{
			setToolMode(ToolMode.VIEW_CUSTOM);
			onTouchDownViewToolCustom(wx, wy);
			return;
		}
		ToolMode tool = mObjSelected != null ? getHitTool(mObjSelected, x, y) : ToolMode.NONE;
		if (tool != ToolMode.NONE && isAllowed(tool))
		{
			startAreaTool(tool);
		}
	}

	private void onMove(MotionEvent event, float x, float y)
	{
		if (mToolMode == ToolMode.VIEW_CUSTOM)
		{
			if (!onTouchMoveViewToolCustom(toWorldX(x), toWorldY(y)))
			{
				setToolMode(ToolMode.NONE);
			}
			return;
		}
		if (mToolMode == ToolMode.VIEW_VIEW && event.getPointerCount() >= 2)
		{
			pinch(event);
			return;
		}
		if (!mEditMode)
		{
			if (Math.hypot(x - mDownViewX, y - mDownViewY) <= mTouchSlop)
			{
				return;
			}
			mEditMode = true;
			if (mToolMode == ToolMode.NONE)
			{
				Area hit = hitArea(x, y);
				if (hit != null && hit == mObjSelected)
				{
					// a long press on the selected area drags its content to another one
					boolean longPress = event.getEventTime() - mDownTime >= LONG_PRESS_MS;
					ToolMode tool = longPress ? ToolMode.SEL_AREA_SWAP_CONTENT : ToolMode.SEL_AREA_MOVE;
					if (isAllowed(tool) && (longPress || !hit.getMarkerHelper().isFixedTopLeft()))
					{
						if (longPress)
						{
							setToolMode(tool);
						}
						else
						{
							startAreaTool(tool);
						}
					}
				}
				else if (isAllowed(ToolMode.VIEW_VIEW))
				{
					startView();
					mLastFocusX = mDownViewX;
					mLastFocusY = mDownViewY;
				}
			}
		}
		if (mToolMode == ToolMode.SEL_AREA_SWAP_CONTENT)
		{
			Area target = hitArea(x, y);
			if (target != mSwapTarget)
			{
				mSwapTarget = target;
				if (mListenerOnSelect != null)
				{
					mListenerOnSelect.onMarkSwapTarget(target == null ? null : target.getId());
				}
			}
		}
		else if (mToolMode == ToolMode.VIEW_VIEW)
		{
			pan(x - mLastFocusX, y - mLastFocusY);
			mLastFocusX = x;
			mLastFocusY = y;
		}
		else if (mToolMode == ToolMode.SEL_AREA_MOVE || mToolMode == ToolMode.SEL_AREA_ROTATE || mToolMode.isAreaScale())
		{
			applyAreaTool(x, y);
		}
	}

	private void onUp(float x, float y)
	{
		float wx = toWorldX(x);
		float wy = toWorldY(y);
		if (mToolMode == ToolMode.VIEW_CUSTOM)
		{
			onTouchUpViewToolCustom(wx, wy);
		}
		else if (mToolMode == ToolMode.VIEW_VIEW)
		{
			endView();
		}
		else if (mToolMode == ToolMode.SEL_AREA_MOVE || mToolMode == ToolMode.SEL_AREA_ROTATE || mToolMode.isAreaScale())
		{
			endAreaTool(mModified);
		}
		else if (mToolMode == ToolMode.SEL_AREA_SWAP_CONTENT && mListenerOnSelect != null)
		{
			mListenerOnSelect.onSwapContent();
		}
		else if (!mEditMode && mToolMode == ToolMode.NONE)
		{
			onTap(x, y);
		}
		mSnapController.clear();
		setToolMode(ToolMode.NONE);
	}

	private void onTap(float x, float y)
	{
		Area hit = hitArea(x, y);
		if (hit == null)
		{
			if (mObjSelected != null)
			{
				mObjSelected = null;
				if (mListenerOnSelect != null)
				{
					mListenerOnSelect.onClearSelection();
				}
			}
		}
		else if (hit == mObjSelected)
		{
			if (mListenerOnSelect != null)
			{
				mListenerOnSelect.onClickSelected(hit.getId());
			}
		}
		else
		{
			mObjSelected = hit;
			if (mListenerOnSelect != null)
			{
				mListenerOnSelect.onSelect(hit.getId());
			}
		}
	}

	/**
	 * The topmost visible editable area under the view point (a drag and drop filter applied),
	 * null for none.
	 */
	public Area hitArea(float viewX, float viewY)
	{
		Group group = getGroup();
		if (group == null)
		{
			return null;
		}
		float wx = toWorldX(viewX);
		float wy = toWorldY(viewY);
		List<Area> areas = group.getSortedAreas();
		for (int i = areas.size() - 1; i >= 0; i--)
		{
			Area a = areas.get(i);
			if (!a.isVisible() || !a.getParentSubGroup().getId().getCategories().contains(SubGroupCategory.EDITABLE))
			{
				continue;
			}
			if (mDnDFilter != null && !mDnDFilter.appliesTo(a))
			{
				continue;
			}
			if (containsWorld(a, wx, wy))
			{
				return a;
			}
		}
		return null;
	}

	/**
	 * The plane (page) under the view point that the drag and drop filter accepts, null for none.
	 */
	public Plane hitPlane(float viewX, float viewY)
	{
		Group group = getGroup();
		if (group == null || mDnDFilter == null)
		{
			return null;
		}
		float wx = toWorldX(viewX);
		float wy = toWorldY(viewY);
		for (Plane p : group.filterPlanes(type -> true))
		{
			if (mDnDFilter.appliesTo(p) && p.getInset().asRectF().contains(wx, wy))
			{
				return p;
			}
		}
		return null;
	}

	/**
	 * Whether the world point lies in the (rotated) area.
	 */
	private static boolean containsWorld(Area a, float wx, float wy)
	{
		float[] local = toAreaLocal(a, wx, wy);
		return local[0] >= 0 && local[0] <= a.getWidth() && local[1] >= 0 && local[1] <= a.getHeight();
	}

	/**
	 * The world point in the area's frame: origin at its top left, turned back by its rotation
	 * about its centre.
	 */
	private static float[] toAreaLocal(Area a, float wx, float wy)
	{
		float cx = a.getLeft() + a.getWidth() / 2;
		float cy = a.getTop() + a.getHeight() / 2;
		double rad = Math.toRadians(-a.getRotation());
		float dx = wx - cx;
		float dy = wy - cy;
		float lx = (float) (dx * Math.cos(rad) - dy * Math.sin(rad));
		float ly = (float) (dx * Math.sin(rad) + dy * Math.cos(rad));
		return new float[]{lx + a.getWidth() / 2, ly + a.getHeight() / 2};
	}

	/**
	 * The handle of the selected area under the view point: the outside move and rotate tools,
	 * the eight scale handles, else NONE.
	 */
	protected ToolMode getHitTool(Area a, float viewX, float viewY)
	{
		float[] l = toAreaLocal(a, toWorldX(viewX), toWorldY(viewY));
		// in view pixels, in the area's frame
		float x = l[0] * mViewMatrixS;
		float y = l[1] * mViewMatrixS;
		float w = a.getWidth() * mViewMatrixS;
		float h = a.getHeight() * mViewMatrixS;
		Markers.MarkerSet<Markers.AreaRestrictionFlag> restrictions = a.getMarkerHelper().getRestrictions();
		if (!a.getMarkerHelper().isFixedTopLeft() && near(x, y, toolPos(mToolLocMove, w, h)))
		{
			return ToolMode.SEL_AREA_MOVE;
		}
		if (!a.getMarkerHelper().isFixedRotation() && near(x, y, toolPos(mToolLocRotate, w, h)))
		{
			return ToolMode.SEL_AREA_ROTATE;
		}
		if (a.getMarkerHelper().isFixedWidthHeight())
		{
			return ToolMode.NONE;
		}
		if (near(x, y, new float[]{0, 0}))
		{
			return ToolMode.SEL_AREA_SCALE_TOPLEFT;
		}
		if (near(x, y, new float[]{w, 0}))
		{
			return ToolMode.SEL_AREA_SCALE_TOPRIGHT;
		}
		if (near(x, y, new float[]{0, h}))
		{
			return ToolMode.SEL_AREA_SCALE_BOTTOMLEFT;
		}
		if (near(x, y, new float[]{w, h}))
		{
			return ToolMode.SEL_AREA_SCALE_BOTTOMRIGHT;
		}
		if (restrictions.has(Markers.AreaRestrictionFlag.FIXED_ASPECT_RATIO))
		{
			return ToolMode.NONE;
		}
		if (near(x, y, new float[]{w / 2, 0}))
		{
			return ToolMode.SEL_AREA_SCALE_TOP;
		}
		if (near(x, y, new float[]{w / 2, h}))
		{
			return ToolMode.SEL_AREA_SCALE_BOTTOM;
		}
		if (near(x, y, new float[]{0, h / 2}))
		{
			return ToolMode.SEL_AREA_SCALE_LEFT;
		}
		if (near(x, y, new float[]{w, h / 2}))
		{
			return ToolMode.SEL_AREA_SCALE_RIGHT;
		}
		return ToolMode.NONE;
	}

	private boolean near(float x, float y, float[] p)
	{
		return Math.hypot(x - p[0], y - p[1]) <= mHandleRadius;
	}

	/**
	 * Where an outside tool sits, as the edit engine draws it.
	 */
	private float[] toolPos(OutsideToolLocation loc, float w, float h)
	{
		switch (loc)
		{
			case TOP:
				return new float[]{w / 2, -mOutsideToolOffset};
			case BOTTOM:
				return new float[]{w / 2, h + mOutsideToolOffset};
			case BOTTOM_INSIDE:
				return new float[]{w / 2, h - mOutsideToolOffset};
			case LEFT:
				return new float[]{-mOutsideToolOffset, h / 2};
			case RIGHT_INSIDE:
				return new float[]{w - mOutsideToolOffset, h / 2};
			case RIGHT:
			default:
				return new float[]{w + mOutsideToolOffset, h / 2};
		}
	}

	///////////////////////////// AREA TOOLS /////////////////////////////

	private void startAreaTool(ToolMode tool)
	{
		mObjSelected.get(mStartRect);
		mStartRotation = mObjSelected.getRotation();
		setToolMode(tool);
		if (mListenerOnModify != null)
		{
			mListenerOnModify.onModifyStart(mObjSelected, tool);
		}
	}

	private void endAreaTool(boolean modified)
	{
		if (mObjSelected != null && (mToolMode == ToolMode.SEL_AREA_MOVE || mToolMode == ToolMode.SEL_AREA_ROTATE || mToolMode.isAreaScale()))
		{
			if (mListenerOnModify != null)
			{
				mListenerOnModify.onModifyEnd(mObjSelected, mToolMode, modified);
			}
		}
	}

	/**
	 * Changes the selected area for the finger at the view point (the gesture began at mDown...).
	 */
	private void applyAreaTool(float x, float y)
	{
		Area a = mObjSelected;
		float dx = (x - mDownViewX) / mViewMatrixS;
		float dy = (y - mDownViewY) / mViewMatrixS;
		if (mToolMode == ToolMode.SEL_AREA_MOVE)
		{
			float[] coords = {mStartRect.left + dx, mStartRect.top + dy};
			RectF moved = new RectF(coords[0], coords[1], coords[0] + mStartRect.width(), coords[1] + mStartRect.height());
			borderSnap_move(coords, moved, a);
			synchronized (getData())
			{
				a.setLeft(coords[0]);
				a.setTop(coords[1]);
			}
		}
		else if (mToolMode == ToolMode.SEL_AREA_ROTATE)
		{
			float cx = mStartRect.centerX();
			float cy = mStartRect.centerY();
			double start = Math.atan2(toWorldY(mDownViewY) - cy, toWorldX(mDownViewX) - cx);
			double now = Math.atan2(toWorldY(y) - cy, toWorldX(x) - cx);
			int rot = (int) Math.round(mStartRotation + Math.toDegrees(now - start));
			synchronized (getData())
			{
				a.setRotation(((rot % 360) + 360) % 360);
			}
		}
		else
		{
			scaleArea(a, dx, dy);
		}
		mModified = true;
		if (mListenerOnModify != null)
		{
			mListenerOnModify.onModify(a, mToolMode);
		}
	}

	/**
	 * Moves the edges of the handle by the finger's way (turned into the area's frame); corner
	 * handles keep the aspect ratio where the area demands it; never smaller than the minimum size.
	 */
	private void scaleArea(Area a, float dx, float dy)
	{
		double rad = Math.toRadians(-mStartRotation);
		float ldx = (float) (dx * Math.cos(rad) - dy * Math.sin(rad));
		float ldy = (float) (dx * Math.sin(rad) + dy * Math.cos(rad));
		float min = getAreaMinSize();
		float l = 0;
		float t = 0;
		float r = mStartRect.width();
		float b = mStartRect.height();
		switch (mToolMode.type)
		{
			case SEL_AREA_SCALE_LEFT:
				l = Math.min(ldx, r - min);
				break;
			case SEL_AREA_SCALE_RIGHT:
				r = Math.max(r + ldx, min);
				break;
			case SEL_AREA_SCALE_TOP:
				t = Math.min(ldy, b - min);
				break;
			case SEL_AREA_SCALE_BOTTOM:
				b = Math.max(b + ldy, min);
				break;
			case SEL_AREA_SCALE_TOPLEFT:
				l = Math.min(ldx, r - min);
				t = Math.min(ldy, b - min);
				break;
			case SEL_AREA_SCALE_TOPRIGHT:
				r = Math.max(r + ldx, min);
				t = Math.min(ldy, b - min);
				break;
			case SEL_AREA_SCALE_BOTTOMLEFT:
				l = Math.min(ldx, r - min);
				b = Math.max(b + ldy, min);
				break;
			case SEL_AREA_SCALE_BOTTOMRIGHT:
			default:
				r = Math.max(r + ldx, min);
				b = Math.max(b + ldy, min);
				break;
		}
		float w = r - l;
		float h = b - t;
		if (a.getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_ASPECT_RATIO))
		{
			// the larger change wins, the other side follows
			float ratio = mStartRect.width() / mStartRect.height();
			if (w / mStartRect.width() > h / mStartRect.height())
			{
				float nh = w / ratio;
				if (t != 0)
				{
					t = b - nh;
				}
				h = nh;
			}
			else
			{
				float nw = h * ratio;
				if (l != 0)
				{
					l = r - nw;
				}
				w = nw;
			}
		}
		// the new box in the frame of the old one, its centre turned back into the world
		float lcx = l + w / 2 - mStartRect.width() / 2;
		float lcy = t + h / 2 - mStartRect.height() / 2;
		double back = Math.toRadians(mStartRotation);
		float wcx = mStartRect.centerX() + (float) (lcx * Math.cos(back) - lcy * Math.sin(back));
		float wcy = mStartRect.centerY() + (float) (lcx * Math.sin(back) + lcy * Math.cos(back));
		synchronized (getData())
		{
			a.set(new RectF(wcx - w / 2, wcy - h / 2, wcx + w / 2, wcy + h / 2));
		}
	}

	///////////////////////////// SNAPS /////////////////////////////

	/**
	 * Snaps a moved area: its left, centre and right (top, centre, bottom) to the page edges and
	 * centres and to the edges and centres of the other areas of the group. coords holds the new
	 * left and top, changed in place; calculatedRect the area at that place. Returns true when it
	 * snapped. An area that crosses a page edge only snaps to the pages.
	 */
	protected boolean borderSnap_move(float[] coords, RectF calculatedRect, Area area)
	{
		Group group = getGroup();
		if (group == null)
		{
			return false;
		}
		float[] corners = {calculatedRect.left, calculatedRect.top, calculatedRect.right, calculatedRect.top,
				calculatedRect.right, calculatedRect.bottom, calculatedRect.left, calculatedRect.bottom};
		boolean pagesOnly = isAreaCollidingWithPlane(corners, false);
		List<Float> xs = new ArrayList<>();
		List<Float> ys = new ArrayList<>();
		for (Plane p : group.filterPlanes(type -> true))
		{
			RectF r = p.getInset().asRectF();
			xs.add(r.left);
			xs.add(r.centerX());
			xs.add(r.right);
			ys.add(r.top);
			ys.add(r.centerY());
			ys.add(r.bottom);
		}
		if (!pagesOnly)
		{
			for (Area other : group.getSortedAreas())
			{
				if (other == area || !other.isVisible())
				{
					continue;
				}
				xs.add(other.getLeft());
				xs.add(other.getLeft() + other.getWidth() / 2);
				xs.add(other.getLeft() + other.getWidth());
				ys.add(other.getTop());
				ys.add(other.getTop() + other.getHeight() / 2);
				ys.add(other.getTop() + other.getHeight());
			}
		}
		float margin = mOutsideToolOffset / 4f / mViewMatrixS;
		RectF full = getFullRectBleed();
		float dx = mSnapController.snap(true, new float[]{calculatedRect.left, calculatedRect.centerX(), calculatedRect.right},
				toArray(xs), margin, full.top, full.bottom);
		float dy = mSnapController.snap(false, new float[]{calculatedRect.top, calculatedRect.centerY(), calculatedRect.bottom},
				toArray(ys), margin, full.left, full.right);
		coords[0] += dx;
		coords[1] += dy;
		return dx != 0 || dy != 0;
	}

	private static float[] toArray(List<Float> list)
	{
		float[] a = new float[list.size()];
		for (int i = 0; i < a.length; i++)
		{
			a[i] = list.get(i);
		}
		return a;
	}

	/**
	 * Whether an area with the corners (x, y pairs) crosses the edge of a page (cut plane); overlap
	 * is a crossing found already.
	 */
	protected boolean isAreaCollidingWithPlane(float[] coords, boolean overlap)
	{
		if (overlap)
		{
			return true;
		}
		Group group = getGroup();
		if (group == null)
		{
			return false;
		}
		for (Plane p : group.filterPlanes(type -> type.is(de.brilaro.cewe.wdyppm.v1.PlaneCategory.CUT)))
		{
			RectF r = p.getInset().asRectF();
			int inside = 0;
			for (int n = 0; n < coords.length; n += 2)
			{
				if (r.contains(coords[n], coords[n + 1]))
				{
					inside++;
				}
			}
			if (inside > 0 && inside < coords.length / 2)
			{
				return true;
			}
		}
		return false;
	}

	///////////////////////////// VIEW MATRIX /////////////////////////////

	private void startView()
	{
		setToolMode(ToolMode.VIEW_VIEW);
		if (mListenerViewMatrix != null)
		{
			mListenerViewMatrix.onViewMatrixStart();
		}
	}

	private void endView()
	{
		if (mToolMode == ToolMode.VIEW_VIEW && mListenerViewMatrix != null)
		{
			mListenerViewMatrix.onViewMatrixEnd();
		}
	}

	private void pan(float dx, float dy)
	{
		mGDviewMatrix.setScaleTranslate(mViewMatrixS, mViewMatrixS, mViewMatrixX + dx, mViewMatrixY + dy, false);
	}

	private void pinch(MotionEvent event)
	{
		float fx = (event.getX(0) + event.getX(1)) / 2;
		float fy = (event.getY(0) + event.getY(1)) / 2;
		float dist = spacing(event);
		if (mPinchStartDist <= 0)
		{
			return;
		}
		float s = Math.max(mMinZoom, Math.min(mMinZoom * MAX_ZOOM, mPinchStartScale * dist / mPinchStartDist));
		// the world point under the last focus stays under the new focus
		float wx = toWorldX(mLastFocusX);
		float wy = toWorldY(mLastFocusY);
		mGDviewMatrix.setScaleTranslate(s, s, fx - wx * s, fy - wy * s, false);
		mLastFocusX = fx;
		mLastFocusY = fy;
	}

	private static float spacing(MotionEvent event)
	{
		return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
	}

	/**
	 * The scale that fits w by h (world) into the viewport, inside the paddings if asked for.
	 */
	protected float computeFillScale(float w, float h, int viewPortWidth, int viewPortHeight, boolean withPadding)
	{
		float vw = viewPortWidth - (withPadding ? getPaddingLeft() + getPaddingRight() : 0);
		float vh = viewPortHeight - (withPadding ? getPaddingTop() + getPaddingBottom() : 0);
		if (w <= 0 || h <= 0 || vw <= 0 || vh <= 0)
		{
			return 1;
		}
		return Math.min(vw / w, vh / h);
	}

	protected float getPrjWidthToResetViewMatrix()
	{
		return isProjectWidthHeightSwapped() ? getFullRectCut().height() : getFullRectCut().width();
	}

	protected float getPrjHeightToResetViewMatrix()
	{
		return isProjectWidthHeightSwapped() ? getFullRectCut().width() : getFullRectCut().height();
	}

	/**
	 * The x of the point of the project that goes to the centre of the viewport, from its left.
	 */
	protected float getPrjLeftToResetViewMatrix(float prjWidthToResetViewMatrix)
	{
		return prjWidthToResetViewMatrix / 2f;
	}

	protected float getPrjTopToResetViewMatrix(float prjHeightToResetViewMatrix)
	{
		return prjHeightToResetViewMatrix / 2f;
	}

	/**
	 * Fits the project (prjBaseW by prjBaseH) into the viewport, centred, and makes this the
	 * smallest zoom. Returns false when the view did not change.
	 */
	protected boolean setMinMaxZoomAndCenterView(float prjBaseW, float prjBaseH, int viewPortWidth, int viewPortHeight,
			boolean animate, Runnable runnable, boolean focusOnArea)
	{
		float s = computeFillScale(prjBaseW, prjBaseH, viewPortWidth, viewPortHeight, true);
		mMinZoom = s;
		RectF cut = getFullRectCut();
		float tx = getPaddingLeft() + (viewPortWidth - getPaddingLeft() - getPaddingRight()) / 2f - (cut.left + getPrjLeftToResetViewMatrix(prjBaseW)) * s;
		float ty = getPaddingTop() + (viewPortHeight - getPaddingTop() - getPaddingBottom()) / 2f - (cut.top + getPrjTopToResetViewMatrix(prjBaseH)) * s;
		return mGDviewMatrix.setScaleTranslate(s, s, tx, ty, animate, runnable);
	}

	@Override
	public void resetViewMatrix(boolean animate)
	{
		if (mViewPortWidth <= 0 || mViewPortHeight <= 0)
		{
			return;
		}
		setMinMaxZoomAndCenterView(getPrjWidthToResetViewMatrix(), getPrjHeightToResetViewMatrix(), mViewPortWidth,
				mViewPortHeight, animate, null, false);
	}

	/**
	 * The scale that fits the whole project into the viewport.
	 */
	public float getFullViewportScale(boolean withPadding)
	{
		return computeFillScale(getPrjWidthToResetViewMatrix(), getPrjHeightToResetViewMatrix(), mViewPortWidth, mViewPortHeight, withPadding);
	}

	/**
	 * True while the view shows the whole project as reset (not zoomed or moved).
	 */
	public boolean isViewFullscreen()
	{
		return mViewFullscreen;
	}

	/**
	 * The view matrix was changed by a gesture or an animation.
	 */
	protected void onViewMatrixChangedByGD(IMatrix gdViewMatrix)
	{
		dispatchViewMatrix(gdViewMatrix);
	}

	/**
	 * Takes the view matrix and tells it on.
	 */
	protected void dispatchViewMatrix(IMatrix viewMatrix)
	{
		setViewMatrix(viewMatrix);
		boolean fullscreen = Math.abs(mViewMatrixS - mMinZoom) < mMinZoom * 0.01f;
		if (fullscreen != mViewFullscreen)
		{
			mViewFullscreen = fullscreen;
			if (mListenerOnFullscreenChanged != null)
			{
				mListenerOnFullscreenChanged.onFullscreenChanged(fullscreen);
			}
		}
		if (mListenerViewMatrix != null)
		{
			mListenerViewMatrix.onViewMatrixChanged(mViewMatrix);
		}
	}

	@Override
	public void invalidateBounds()
	{
		super.invalidateBounds();
		mMinZoom = getFullViewportScale(true);
	}

	/**
	 * Sets the view matrix (scale and translation), at once or animated.
	 */
	protected class GDViewMatrix
	{
		private ValueAnimator mAnimator;
		private final IMatrix mMatrix = mGraphics.createMatrix();
		private final float[] mValues = new float[9];

		public boolean setScaleTranslate(float sx, float sy, float tx, float ty, boolean animate)
		{
			return setScaleTranslate(sx, sy, tx, ty, animate, null);
		}

		/**
		 * Returns false when the matrix is already there; runnable runs when it is reached.
		 */
		public boolean setScaleTranslate(float sx, float sy, float tx, float ty, boolean animate, Runnable runnable)
		{
			if (mAnimator != null)
			{
				mAnimator.cancel();
				mAnimator = null;
			}
			if (sx == mViewMatrixS && tx == mViewMatrixX && ty == mViewMatrixY)
			{
				if (runnable != null)
				{
					runnable.run();
				}
				return false;
			}
			if (!animate)
			{
				apply(sx, sy, tx, ty);
				if (runnable != null)
				{
					runnable.run();
				}
				return true;
			}
			final float s0 = mViewMatrixS;
			final float x0 = mViewMatrixX;
			final float y0 = mViewMatrixY;
			mAnimator = ValueAnimator.ofFloat(0, 1);
			mAnimator.setDuration(250);
			mAnimator.addUpdateListener(anim -> {
				float f = (float) anim.getAnimatedValue();
				apply(s0 + (sx - s0) * f, s0 + (sy - s0) * f, x0 + (tx - x0) * f, y0 + (ty - y0) * f);
				if (f >= 1)
				{
					mAnimator = null;
					if (runnable != null)
					{
						runnable.run();
					}
				}
			});
			mAnimator.start();
			return true;
		}

		public boolean hasAnimationEnded()
		{
			return mAnimator == null;
		}

		private void apply(float sx, float sy, float tx, float ty)
		{
			mValues[0] = sx;
			mValues[1] = 0;
			mValues[2] = tx;
			mValues[3] = 0;
			mValues[4] = sy;
			mValues[5] = ty;
			mValues[6] = 0;
			mValues[7] = 0;
			mValues[8] = 1;
			mMatrix.setValues(mValues);
			onViewMatrixChangedByGD(mMatrix);
		}
	}
}
