package de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.RectF;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.ModelEditor;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AbsAdapterBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterEffects;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AbsEngineTask;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ImagePreviewsCallbacks;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ToolMode;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.PEE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.infoproviders.AIP_Emoji_Error;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.infoproviders.AIP_Err;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.infoproviders.AIP_Resolution;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.infoproviders.IAreaInfoProvider;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreviews;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.PTE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.SelectionFilterArea;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.AbsProjectEngineController;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IGroupPreviewEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProductPreviewEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectEditEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectTouchEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.ISelectionFilter;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewTools;
import de.brilaro.cewe.applib.core.utils.SimpleEvent;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneCategory;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.core.log.Log;
import de.brilaro.core.math.Vec2f;
import de.brilaro.history.History;
import de.brilaro.history.HistoryDescriptor;
import de.brilaro.wdg.android.AndroidBitmap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * The editor's engine controller for a product: it creates the product's engines (edit, touch,
 * render), keeps them on the same group, view matrix, viewport and selection, joins the touch
 * engine's gestures to the edit engine and the model, and keeps the undo history of the model
 * (a snapshot after each change; undo and redo put a copy of a snapshot into the project).
 */
public abstract class AbsPrjEngineCtrl<PrjDoc extends ProjectDocument> extends AbsProjectEngineController<GroupId>
{
	private static final int OUTSIDE_TOOL_OFFSET_DIP = 30;
	private static final String HISTORY_START = "";

	protected final UIController mController;
	protected final IGraphics mGraphics;
	protected final CWProject<PrjDoc> mProject;
	protected final ImageController mImageController;
	protected final ModelEditor<? super PrjDoc> mModelEditor;
	protected final AreaHelper mAreaHelper;
	protected final ImagePreviews mImagePreviews;
	protected final ImagePreviewsCallbacks mImagePreviewsCallbacks;
	protected final SnapController mSnapController = new SnapController();
	protected GroupId mCurrentPrjGrpId;

	/**
	 * Fired on the screen's DnD bars when they must show the model again or follow another group.
	 */
	public final InvalidateDnDBars invalidateDnDBars = SimpleEvent.create(InvalidateDnDBars.class);

	private PEE_Cewe mEngineEdit;
	private PTE_Cewe mEngineTouch;
	private PRE_Cewe mEngineRender;
	private IProductPreviewEngine mProductPreviewEngine;
	private ViewProjectEngineCewe mView;
	private List<GroupId> mGroupIdsOrdered;
	private UtilWDYPPM.Orientation mProjectOrientation = UtilWDYPPM.Orientation.DEFAULT;
	private boolean mViewportSet;
	private boolean mShowPlaneMarks = true;
	private boolean mDontRemoveTags;
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

	private ViewTools.ListenerTools mListenerTools;
	private PTE_Cewe.ListenerOnToolModeChanged mListenerOnToolModeChanged;
	private IProjectTouchEngine.ListenerViewMatrix mListenerViewMatrix;
	private ListenerOnModifyArea mListenerOnModifyArea;
	private ListenerOnPrjOrientationChanged mListenerOnPrjOrientationChanged;
	private OnSwapArea mOnSwapArea;
	private SwapDiffGroupProvider mSwapDiffGroupProvider;

	public interface InvalidateDnDBars
	{
		void invalidate();

		void setProjectGroupId(GroupId grpid);
	}

	/**
	 * Told while an area is changed by touch.
	 */
	public interface ListenerOnModifyArea
	{
		enum ModifyType
		{
			MOVE,
			SCALE,
			ROTATE,
			INNER_MATRIX
		}

		void onModifyStart(String areaId, ModifyType modifyType);

		void onModify(String areaId, ModifyType modifyType);

		void onModifyEnd(String areaId, ModifyType modifyType);
	}

	public interface ListenerOnPrjOrientationChanged
	{
		void onPrjOrientationChanged(UtilWDYPPM.Orientation prjOrientation, boolean containsFoldableComponent);
	}

	/**
	 * The contents of two areas were swapped.
	 */
	public interface OnSwapArea
	{
		void onSwapArea();
	}

	/**
	 * Where (in the engine view) the page of an area of another group is shown, e.g. in the
	 * storyboard, when a content is swapped there.
	 */
	public interface SwapDiffGroupProvider
	{
		RectF getViewRectOfGroup(Area areaToSwapWith);
	}

	public AbsPrjEngineCtrl(UIController controller, IGraphics graphics, CWProject<PrjDoc> project, ImageController imageController,
			ModelEditor<? super PrjDoc> modelEditor)
	{
		mController = controller;
		mGraphics = graphics;
		mProject = project;
		mImageController = imageController;
		mModelEditor = modelEditor;
		mAreaHelper = AreaHelper.CreateWithProject(project);
		mImagePreviews = ImagePreviews.create(project.getData(), Path.create("previews"));
		mImagePreviewsCallbacks = new ImagePreviewsCallbacks()
		{
			@Override
			public void queueUpdate(DataSourcePool dsp, Id image)
			{
				mImagePreviews.queuePreviewUpdate(dsp, image);
			}

			@Override
			public Dimension getRotImageSize(Id image) throws IOException
			{
				Dimension d = mImageController.getRotImageSize(image);
				if (d == null)
				{
					throw new IOException("image " + image + " cannot be read");
				}
				return d;
			}

			@Override
			public Dimension getImageSizeOf(Area area) throws IOException
			{
				AreaImage image = area.getAbstraction(AreaImage.class);
				Dimension d = image == null || image.getImage() == null ? null : mImageController.getRotImageSize(image.getImage());
				if (d == null)
				{
					throw new IOException("image of area " + area.getId() + " cannot be read");
				}
				return d;
			}
		};
		GroupId active = getData().getEditorSettings().getActiveGroup();
		mCurrentPrjGrpId = active != null && getData().getGroup(active) != null ? active : getData().getGroups().get(0).getId();
		// the history starts with the model as the editor opens it
		History<PrjDoc> history = getHistory();
		if (history.getCurrent() == null)
		{
			history.pushVersion(getData(), HISTORY_START);
		}
	}

	/**
	 * Creates the engines; the subclass calls it at the end of its constructor.
	 */
	protected void initEngines()
	{
		int offset = UIProperties.dipToPix(OUTSIDE_TOOL_OFFSET_DIP);
		float density = mController.getContext().getResources().getDisplayMetrics().density;
		mEngineRender = createProjectRenderEngine(mController, mImageController);
		mEngineEdit = createProjectEditEngine(mController, mImageController, offset, density, mSnapController);
		mEngineTouch = createProjectTouchEngine(mController.getContext(), mImageController, offset, density, mSnapController);
		mEngineRender.setArtworkDrawer(createArtworkDrawer(1f));
		mEngineEdit.setPreparationLocker(mEngineRender);
		for (AbsEngineTask e : engines())
		{
			e.setProject(mProject);
			e.setProjectGroupId(mCurrentPrjGrpId);
			e.setProjectOrientation(mProjectOrientation);
			e.setVFSPool(mImageController.getDSPool());
		}
		mEngineEdit.setListenerOnDirtyObjects(new IProjectEditEngine.ListenerOnDirtyObjects<GroupId>()
		{
			@Override
			public void onDirtyObjectsAll()
			{
				invalidateAreaCache();
				postInvalidateView();
			}

			@Override
			public void onPreviewInvalidated(GroupId context)
			{
				invalidateDnDBars.invalidate();
			}

			@Override
			public void onRedraw()
			{
				postInvalidateView();
			}
		});
		mEngineTouch.setListenerOnToolModeChanged(toolMode -> {
			mEngineEdit.setToolMode(toolMode);
			if (mListenerOnToolModeChanged != null)
			{
				mListenerOnToolModeChanged.onToolModeChanged(toolMode);
			}
			postInvalidateView();
		});
		mEngineTouch.setListenerViewMatrix(new IProjectTouchEngine.ListenerViewMatrix()
		{
			@Override
			public void onViewMatrixStart()
			{
				if (mListenerViewMatrix != null)
				{
					mListenerViewMatrix.onViewMatrixStart();
				}
			}

			@Override
			public void onViewMatrixEnd()
			{
				if (mListenerViewMatrix != null)
				{
					mListenerViewMatrix.onViewMatrixEnd();
				}
			}

			@Override
			public void onViewMatrixChanged(IMatrix mat)
			{
				mEngineEdit.setViewMatrix(mat);
				mEngineRender.setViewMatrix(mat);
				postInvalidateView();
				if (mListenerViewMatrix != null)
				{
					mListenerViewMatrix.onViewMatrixChanged(mat);
				}
			}
		});
		mEngineTouch.setListenerOnSelect(new PTE_Cewe.ListenerOnSelect()
		{
			@Override
			public void onSelect(String areaId)
			{
				mEngineEdit.select(areaId);
				dispatchOnSelectObject(areaId);
				postInvalidateView();
			}

			@Override
			public void onClickSelected(String areaId)
			{
				dispatchOnClickObjSel(areaId);
			}

			@Override
			public void onClearSelection()
			{
				mEngineEdit.clearSelection();
				dispatchOnClearSelection();
				postInvalidateView();
			}

			@Override
			public void onMarkSwapTarget(String areaId)
			{
				if (areaId == null)
				{
					mEngineEdit.remMark("");
				}
				else
				{
					mEngineEdit.mark(areaId);
				}
				postInvalidateView();
			}

			@Override
			public void onSwapContent()
			{
				endDnDSwapping();
			}
		});
		mEngineTouch.setListenerOnModify(new PTE_Cewe.ListenerOnModify()
		{
			@Override
			public void onModifyStart(Area area, ToolMode toolMode)
			{
				mEngineEdit.setIsInToolProcessingMode(true);
				if (mListenerOnModifyArea != null)
				{
					mListenerOnModifyArea.onModifyStart(area.getId(), toModifyType(toolMode));
				}
			}

			@Override
			public void onModify(Area area, ToolMode toolMode)
			{
				mEngineRender.invalidate();
				postInvalidateView();
				if (mListenerOnModifyArea != null)
				{
					mListenerOnModifyArea.onModify(area.getId(), toModifyType(toolMode));
				}
			}

			@Override
			public void onModifyEnd(Area area, ToolMode toolMode, boolean modified)
			{
				mEngineEdit.setIsInToolProcessingMode(false);
				if (modified)
				{
					AreaHelper.updateEntangledDrawingMatrices(area);
					dispatchUndoSnapshot(HistoryAction.MODIFY_AREA);
				}
				if (mListenerOnModifyArea != null)
				{
					mListenerOnModifyArea.onModifyEnd(area.getId(), toModifyType(toolMode));
				}
				invalidate();
			}
		});
	}

	private static ListenerOnModifyArea.ModifyType toModifyType(ToolMode toolMode)
	{
		if (toolMode == ToolMode.SEL_AREA_ROTATE)
		{
			return ListenerOnModifyArea.ModifyType.ROTATE;
		}
		if (toolMode == ToolMode.SEL_AREA_INNER_MATRIX)
		{
			return ListenerOnModifyArea.ModifyType.INNER_MATRIX;
		}
		return toolMode.isAreaScale() ? ListenerOnModifyArea.ModifyType.SCALE : ListenerOnModifyArea.ModifyType.MOVE;
	}

	private AbsEngineTask[] engines()
	{
		return new AbsEngineTask[]{mEngineRender, mEngineEdit, mEngineTouch};
	}

	//////////////////////////// PRODUCT ////////////////////////////

	protected abstract IArtworkDrawer createArtworkDrawer(float scaleCache);

	protected abstract PEE_Cewe createProjectEditEngine(UIController uiCtrl, ImageController images, int prjMargin, float scaleCache,
			SnapController snapController);

	/**
	 * The touch engine; products with tools of their own make theirs.
	 */
	protected PTE_Cewe createProjectTouchEngine(Context context, ImageController images, int prjMargin, float scaleCache,
			SnapController snapController)
	{
		return new PTE_Cewe(context, mGraphics, prjMargin, scaleCache, mAreaHelper, snapController, mImagePreviewsCallbacks);
	}

	/**
	 * The render engine; products with artwork of their own (e.g. a book's spine) make theirs.
	 */
	public PRE_Cewe createProjectRenderEngine(UIController ctrl, ImageController images)
	{
		return new PRE_Cewe(ctrl, images, mAreaHelper, mImagePreviews);
	}

	protected abstract IProductPreviewEngine createProductPreviewEngine(UIController controller, PRE_Cewe prjRenderer, CWProject<PrjDoc> project);

	/**
	 * The groups in the order the user pages through them.
	 */
	protected List<Group> getGroupsOrdered()
	{
		return getData().getGroups();
	}

	public boolean isEmptyDoublePageAppendedAfterPageDelete()
	{
		return false;
	}

	public boolean shouldShowStoryboardHints()
	{
		return false;
	}

	/**
	 * Products with sub groups (e.g. the pages of a double page) switch to the next one; false
	 * when there is none.
	 */
	public boolean trySwitchToNextSubgroup(boolean animate, boolean focusArea)
	{
		return false;
	}

	public boolean trySwitchToPrevSubgroup(boolean animate, boolean focusArea)
	{
		return false;
	}

	/**
	 * Products whose pages can be moved override this.
	 */
	public void movePrjGrp(GroupId source, GroupId target)
	{
		throw new UnsupportedOperationException(getClass().getSimpleName() + " cannot move pages");
	}

	/**
	 * Products whose pages can be removed override this.
	 */
	public void removePrjGrp(GroupId groupId)
	{
		throw new UnsupportedOperationException(getClass().getSimpleName() + " cannot remove pages");
	}

	/**
	 * Products with design styles set them up in the edit engine here, once the editor shows.
	 */
	public void setupDesignStyles()
	{
	}

	//////////////////////////// ACCESS ////////////////////////////

	public UIController getController()
	{
		return mController;
	}

	public CWProject<PrjDoc> getProject()
	{
		return mProject;
	}

	@SuppressWarnings("unchecked")
	public PrjDoc getData()
	{
		return mProject.getModel().get();
	}

	public PEE_Cewe getEngineEdit()
	{
		return mEngineEdit;
	}

	public PTE_Cewe getEngineTouch()
	{
		return mEngineTouch;
	}

	public PRE_Cewe getEngineRender()
	{
		return mEngineRender;
	}

	public ImagePreviews getImagePreviews()
	{
		return mImagePreviews;
	}

	public View getView(Context context)
	{
		if (mView == null)
		{
			mView = new ViewProjectEngineCewe(context, this);
		}
		return mView;
	}

	public IProductPreviewEngine getProductPreviewEngine()
	{
		if (mProductPreviewEngine == null)
		{
			mProductPreviewEngine = createProductPreviewEngine(mController, mEngineRender, mProject);
		}
		return mProductPreviewEngine;
	}

	/**
	 * Previews of the groups at the size, drawn by the render engine with the product's artwork.
	 */
	public IGroupPreviewEngine createPreviewEngine(int previewWidth, int previewHeight)
	{
		IArtworkDrawer artwork = createArtworkDrawer(0.4f);
		return new IGroupPreviewEngine()
		{
			private final Map<GroupId, AndroidBitmap> mPreviews = new HashMap<>();

			@Override
			public synchronized com.brilaro.wdg.IBitmap getGroupPreview(GroupId groupId)
			{
				AndroidBitmap bmp = mPreviews.get(groupId);
				if (bmp == null && mEngineRender != null)
				{
					bmp = AndroidBitmap.wrap(android.graphics.Bitmap.createBitmap(previewWidth, previewHeight, android.graphics.Bitmap.Config.ARGB_8888));
					mEngineRender.drawGroupPreview(mGraphics.createCanvas(bmp), groupId, previewWidth, previewHeight, artwork, null);
					mPreviews.put(groupId, bmp);
				}
				return bmp;
			}

			@Override
			public synchronized void invalidateGroupPreview(GroupId groupId)
			{
				mPreviews.remove(groupId);
			}

			@Override
			public synchronized void destroy()
			{
				mPreviews.clear();
			}
		};
	}

	//////////////////////////// GROUPS ////////////////////////////

	public GroupId getCurrentPrjGrpId()
	{
		return mCurrentPrjGrpId;
	}

	public List<GroupId> getGroupIdsOrdered()
	{
		if (mGroupIdsOrdered == null)
		{
			List<GroupId> ids = new ArrayList<>();
			for (Group g : getGroupsOrdered())
			{
				ids.add(g.getId());
			}
			mGroupIdsOrdered = ids;
		}
		return mGroupIdsOrdered;
	}

	protected void clearGroupIdsOrdered()
	{
		mGroupIdsOrdered = null;
	}

	public void gotoPrjGrpId(GroupId groupId)
	{
		gotoPrjGrpId(groupId, true);
	}

	/**
	 * Shows the group, fitted into the view (animated or at once).
	 */
	public void gotoPrjGrpId(GroupId groupId, boolean animate)
	{
		if (groupId == null || getData().getGroup(groupId) == null)
		{
			return;
		}
		if (groupId != mCurrentPrjGrpId)
		{
			if (!mDontRemoveTags)
			{
				removeErrorTags(mCurrentPrjGrpId);
			}
			mDontRemoveTags = false;
			clearSelection();
			mCurrentPrjGrpId = groupId;
			for (AbsEngineTask e : engines())
			{
				e.setProjectGroupId(groupId);
			}
			dispatchOnChangedPrjGrpId(groupId);
		}
		resetViewMatrix(animate);
		invalidate();
	}

	public void gotoPrevPrjGrpId()
	{
		List<GroupId> ids = getGroupIdsOrdered();
		int i = ids.indexOf(mCurrentPrjGrpId);
		if (i > 0)
		{
			gotoPrjGrpId(ids.get(i - 1));
		}
	}

	public void gotoNextPrjGrpId()
	{
		List<GroupId> ids = getGroupIdsOrdered();
		int i = ids.indexOf(mCurrentPrjGrpId);
		if (i >= 0 && i < ids.size() - 1)
		{
			gotoPrjGrpId(ids.get(i + 1));
		}
	}

	protected void dispatchOnChangedPrjGrpId(GroupId grpId)
	{
		invalidateDnDBars.setProjectGroupId(grpId);
	}

	/**
	 * The next change of group keeps the error tags of the group left (an issue is being shown).
	 */
	public void dontRemoveTagsDuringNextPageChange()
	{
		mDontRemoveTags = true;
	}

	/**
	 * Removes the error and warning flags of the areas of the group shown (their images are tried
	 * again when drawn); true when there were any.
	 */
	public boolean removeErrorTagsFromActiveGroup()
	{
		return removeErrorTags(mCurrentPrjGrpId);
	}

	private boolean removeErrorTags(GroupId groupId)
	{
		Group group = groupId == null ? null : getData().getGroup(groupId);
		if (group == null)
		{
			return false;
		}
		boolean removed = false;
		for (Area a : group.getSortedAreas())
		{
			for (Markers.AreaFlag flag : Markers.AreaFlag.values())
			{
				if (flag.getCategory() != Markers.AreaFlagCategory.INFO && a.getMarkerHelper().hasAreaFlag(flag))
				{
					a.getMarkerHelper().removeAreaFlag(flag);
					removed = true;
				}
			}
		}
		if (removed)
		{
			mEngineRender.invalidate();
		}
		return removed;
	}

	//////////////////////////// VIEW ////////////////////////////

	public void setViewPort(int width, int height)
	{
		for (AbsEngineTask e : engines())
		{
			e.setViewPort(width, height);
		}
		mEngineTouch.invalidateBounds();
		// the paddings that follow the viewport (a card's depend on its scale) are set before it is fitted
		dispatchOnSetViewport(width, height);
		if (!mViewportSet && width > 0 && height > 0)
		{
			mViewportSet = true;
			resetViewMatrix(false);
		}
	}

	public void setPadding(float left, float top, float right, float bottom)
	{
		for (AbsEngineTask e : engines())
		{
			e.setPadding(left, top, right, bottom);
		}
	}

	public void resetViewMatrix(boolean animate)
	{
		mEngineTouch.resetViewMatrix(animate);
	}

	/**
	 * Computes the bounds of the group again if asked to, then fits it into the view.
	 */
	public void resetViewMatrix(boolean immediately, boolean recomputeBounds)
	{
		if (recomputeBounds)
		{
			for (AbsEngineTask e : engines())
			{
				e.invalidateBounds();
			}
		}
		mEngineTouch.resetViewMatrix(!immediately);
	}

	public float getFullViewportScale(boolean withPadding)
	{
		return mEngineTouch.getFullViewportScale(withPadding);
	}

	public UtilWDYPPM.Orientation getProjectOrientation()
	{
		return mProjectOrientation;
	}

	/**
	 * Turns the project on screen (e.g. a portrait card shown upright).
	 */
	public void setProjectOrientation(UtilWDYPPM.Orientation orientation)
	{
		mProjectOrientation = orientation;
		for (AbsEngineTask e : engines())
		{
			e.setProjectOrientation(orientation);
		}
		if (mListenerOnPrjOrientationChanged != null)
		{
			mListenerOnPrjOrientationChanged.onPrjOrientationChanged(orientation, false);
		}
		resetViewMatrix(true);
		invalidate();
	}

	/**
	 * Draws the group shown into the engine view.
	 */
	void drawProject(ICanvas canvas)
	{
		dispatchOnRender();
		try
		{
			mEngineRender.draw(canvas);
			dispatchOnRendered(mCurrentPrjGrpId);
		}
		catch (RuntimeException e)
		{
			Log.e(getClass(), e);
			dispatchOnRenderFailed(e);
		}
	}

	/**
	 * Draws the edit overlay (selection, tools, help lines); true while something animates.
	 */
	public boolean drawTools(Canvas canvas)
	{
		return mEngineEdit != null && mEngineEdit.draw(canvas);
	}

	public void postInvalidateView()
	{
		if (mView != null)
		{
			mView.postInvalidate();
		}
		if (mListenerTools != null)
		{
			main.run(() -> mListenerTools.drawTools());
		}
	}

	/**
	 * The model changed: rendered and shown again.
	 */
	public void invalidate()
	{
		mEngineRender.invalidate();
		postInvalidateView();
		invalidateDnDBars.invalidate();
		dispatchOnInvalidate(mCurrentPrjGrpId);
	}

	/**
	 * The areas of the model changed (added, removed, replaced): what was rendered of them goes,
	 * and a selected area that is gone is no longer selected.
	 */
	protected void invalidateAreaCache()
	{
		mEngineRender.invalidate();
		Area sel = mEngineTouch.getObjSelected();
		if (sel != null && !getData().hasArea(sel.getId()))
		{
			clearSelection();
		}
	}

	public void showPlaneMarks(boolean show)
	{
		mShowPlaneMarks = show;
		if (!show)
		{
			mEngineEdit.clearPlaneMark();
			postInvalidateView();
		}
	}

	//////////////////////////// SELECTION ////////////////////////////

	public Area getSelArea()
	{
		return mEngineTouch.getObjSelected();
	}

	public void select(String areaId)
	{
		Area area = areaId == null ? null : getData().getArea(areaId);
		if (area == null)
		{
			clearSelection();
			return;
		}
		Group group = area.getParentGroup();
		if (group != null && group.getId() != mCurrentPrjGrpId)
		{
			gotoPrjGrpId(group.getId());
		}
		mEngineTouch.select(area);
		mEngineEdit.select(areaId);
		dispatchOnSelectObject(areaId);
		postInvalidateView();
	}

	public void select(GroupId groupId, String areaId)
	{
		if (groupId != null)
		{
			gotoPrjGrpId(groupId);
		}
		if (areaId != null)
		{
			select(areaId);
		}
	}

	public void select(GroupId groupId, Area area)
	{
		select(groupId, area == null ? null : area.getId());
	}

	public void clearSelection()
	{
		if (mEngineTouch.getObjSelected() != null)
		{
			mEngineTouch.clearSelection();
			mEngineEdit.clearSelection();
			dispatchOnClearSelection();
		}
		postInvalidateView();
	}

	public void remMark()
	{
		mEngineEdit.remMark("");
		postInvalidateView();
	}

	/**
	 * Deletes the selected area; returns its id.
	 */
	public String delete()
	{
		String id = mEngineEdit.delete();
		mEngineTouch.clearSelection();
		dispatchOnClearSelection();
		invalidateAreaCache();
		dispatchUndoSnapshot(HistoryAction.SET_CONTENT);
		invalidate();
		return id;
	}

	/**
	 * Whether the touch is one the engine view handles itself: on the selected area, or on an
	 * area where at most maxAreaCount areas lie on top of each other.
	 */
	public boolean isTouchOnSelected(MotionEvent event, int maxAreaCount)
	{
		Area hit = mEngineTouch.hitArea(event.getX(), event.getY());
		if (hit == null)
		{
			return false;
		}
		if (hit == mEngineTouch.getObjSelected())
		{
			return true;
		}
		int count = 0;
		for (Area a : getData().getGroup(mCurrentPrjGrpId).getSortedAreas())
		{
			if (a.isVisible() && hit.getParentSubGroup() == a.getParentSubGroup() && overlaps(a, hit))
			{
				count++;
			}
		}
		return count <= maxAreaCount;
	}

	private static boolean overlaps(Area a, Area b)
	{
		return a.getLeft() < b.getLeft() + b.getWidth() && b.getLeft() < a.getLeft() + a.getWidth()
				&& a.getTop() < b.getTop() + b.getHeight() && b.getTop() < a.getTop() + a.getHeight();
	}

	//////////////////////////// SNAPPING ////////////////////////////

	public boolean isSnappingEnabled()
	{
		return mSnapController.isEnabled();
	}

	public void setSnappingEnabled(boolean enabled)
	{
		mSnapController.setEnabled(enabled);
	}

	//////////////////////////// DRAG AND DROP ////////////////////////////

	public boolean isSwappingContent()
	{
		return mEngineTouch.isSwappingContent();
	}

	/**
	 * While a drag runs, only the objects the filter accepts can be its target; a swap drag never
	 * goes to its own area.
	 */
	public void enableDnDMode(ISelectionFilter filter)
	{
		Area sel = mEngineTouch.getObjSelected();
		if (filter instanceof SelectionFilterArea && sel != null && mEngineTouch.isSwappingContent())
		{
			((SelectionFilterArea) filter).blockId(sel.getId());
		}
		mEngineTouch.setDnDFilter(filter);
		if (mShowPlaneMarks)
		{
			Group group = getData().getGroup(mCurrentPrjGrpId);
			for (Plane p : group.filterPlanes(type -> true))
			{
				if (filter.appliesTo(p))
				{
					mEngineEdit.markPlane(p);
					break;
				}
			}
		}
		postInvalidateView();
	}

	public void disableDnDMode()
	{
		mEngineTouch.setDnDFilter(null);
		mEngineEdit.clearPlaneMark();
		postInvalidateView();
	}

	/**
	 * An item dragged from a bar (a photo, a text, a layout, a background) was dropped at the
	 * event's screen point: it goes onto the page (cut plane) or the photo area there; an accepted
	 * drop becomes an undo step at once (before any later edit), which takes the settled model when
	 * done unless a later edit came first.
	 * Returns false when nothing there takes it.
	 */
	public boolean dropOnPlane(Object content, MotionEvent event)
	{
		if (mView == null)
		{
			return false;
		}
		int[] loc = new int[2];
		mView.getLocationOnScreen(loc);
		IMatrix m = mEngineTouch.getViewMatrix();
		float[] v = new float[9];
		m.getValues(v);
		float wx = (event.getRawX() - loc[0] - v[2]) / v[0];
		float wy = (event.getRawY() - loc[1] - v[5]) / v[4];
		Plane target = null;
		for (Plane p : getData().getGroup(mCurrentPrjGrpId).filterPlanes(type -> type.is(PlaneCategory.CUT)))
		{
			RectF r = p.getInset().asRectF();
			// the smallest page under the point (a single page before the whole spread)
			if (r.contains(wx, wy) && (target == null || r.width() * r.height() < target.getWidth() * target.getHeight()))
			{
				target = p;
			}
		}
		if (target == null)
		{
			return false;
		}
		mEngineEdit.remMark("");
		Area hit = mEngineTouch.hitArea(event.getRawX() - loc[0], event.getRawY() - loc[1]);
		if (content instanceof Template || content instanceof AbsAdapterBackgrounds.IBackground)
		{
			mEngineEdit.markPlane(target);
		}
		else if ((content instanceof IProjectEditEngine.VirtualDataObjectWithType || content instanceof AdapterEffects.Effect) && hit != null && hit.getType() == AreaType.Image)
		{
			// a photo fills the photo area it lands on, an effect goes onto its photo; else a photo (or a text) gets a new area there
			mEngineEdit.mark(hit.getId());
		}
		final boolean[] accepted = {false};
		final HistoryDescriptor[] step = {null};
		accepted[0] = mEngineEdit.setContent(content, new Vec2f(wx, wy), (areaId, action) -> main.runLater(() -> {
			mEngineEdit.clearPlaneMark();
			mEngineEdit.remMark("");
			if (accepted[0])
			{
				invalidateAreaCache();
				// a photo placed (or replaced) is rated at once
				Area placed = areaId.isPresent() ? getData().getArea(areaId.get()) : null;
				if (placed != null)
				{
					mExecutor.submit(() -> {
						rate(placed);
						postInvalidateView();
					});
				}
				if (getHistory().getCurrent() == step[0])
				{
					getHistory().undo();
					dispatchUndoSnapshot(action);
				}
			}
			invalidate();
		}));
		if (accepted[0])
		{
			dispatchUndoSnapshot(HistoryAction.SET_CONTENT);
			step[0] = getHistory().getCurrent();
		}
		return accepted[0];
	}

	/**
	 * The swap drag ended: the contents of the dragged area and of the area it ended on are
	 * swapped.
	 */
	public void endDnDSwapping()
	{
		Area source = mEngineTouch.getObjSelected();
		Area target = mEngineTouch.getSwapTarget();
		mEngineEdit.remMark("");
		if (source != null && target != null && source != target)
		{
			mEngineEdit.swapContent(source.getId(), target.getId());
			invalidateAreaCache();
			dispatchUndoSnapshot(HistoryAction.SET_CONTENT);
			if (mOnSwapArea != null)
			{
				mOnSwapArea.onSwapArea();
			}
		}
		invalidate();
	}

	//////////////////////////// HISTORY ////////////////////////////

	protected History<PrjDoc> getHistory()
	{
		return mProject.getHistoryProvider(mProject);
	}

	/**
	 * Takes a snapshot of the model after a change, for undo.
	 */
	public void dispatchUndoSnapshot(HistoryAction action)
	{
		synchronized (getData())
		{
			getHistory().pushVersion(getData(), action.name());
		}
		dispatchOnUndoSnapshot();
	}

	public void undo()
	{
		History<PrjDoc> history = getHistory();
		HistoryDescriptor undone = history.getCurrent();
		HistoryDescriptor now = history.undo();
		if (now == null)
		{
			return;
		}
		restoreModel(history.get(now));
		onUndone();
		dispatchOnUndo(toAction(undone));
	}

	public void redo()
	{
		History<PrjDoc> history = getHistory();
		HistoryDescriptor now = history.redo();
		if (now == null)
		{
			return;
		}
		restoreModel(history.get(now));
		onRedone();
		dispatchOnRedo(toAction(now));
	}

	private static HistoryAction toAction(HistoryDescriptor descriptor)
	{
		try
		{
			return HistoryAction.valueOf(descriptor.getMsg());
		}
		catch (IllegalArgumentException | NullPointerException e)
		{
			return HistoryAction.SET_CONTENT;
		}
	}

	/**
	 * Puts the model (a copy from the history) into the project and shows it.
	 */
	private void restoreModel(PrjDoc model)
	{
		mEngineTouch.clearSelection();
		mEngineEdit.clearSelection();
		mProject.setModel(model);
		if (mModelEditor != null)
		{
			mModelEditor.setModel(model);
		}
		clearGroupIdsOrdered();
		if (model.getGroup(mCurrentPrjGrpId) == null)
		{
			mCurrentPrjGrpId = getGroupIdsOrdered().get(0);
		}
		for (AbsEngineTask e : engines())
		{
			e.setProject(mProject);
			e.setProjectGroupId(mCurrentPrjGrpId);
		}
		dispatchOnClearSelection();
		invalidate();
	}

	protected void onUndone()
	{
	}

	protected void onRedone()
	{
	}

	//////////////////////////// INIT ////////////////////////////

	/**
	 * Looks at every area of the project with the area info providers (errors, low resolution,
	 * emojis that cannot be printed) and puts their infos on the areas; runs in the background.
	 */
	public Future<Boolean> lazyInit()
	{
		return mExecutor.submit(() -> {
			List<Area> areas = new ArrayList<>();
			synchronized (getData())
			{
				for (Group g : getData().getGroups())
				{
					areas.addAll(g.getSortedAreas());
				}
			}
			for (Area area : areas)
			{
				rate(area);
			}
			postInvalidateView();
			return true;
		});
	}

	/**
	 * Puts the first info the providers have for the area on it, in place of the one it had.
	 */
	private void rate(Area area)
	{
		if (mInfoProviders == null)
		{
			mInfoProviders = new ArrayList<>();
			mInfoProviders.add(new AIP_Err(mController, this));
			mInfoProviders.add(new AIP_Resolution(mController.getContext(), mAreaHelper));
			mInfoProviders.add(new AIP_Emoji_Error(mController.getContext(), mAreaHelper));
		}
		mEngineEdit.remAreaInfo(area.getId());
		for (IAreaInfoProvider provider : mInfoProviders)
		{
			std.Result<std.Optional<IAreaInfoProvider.IAreaInfo>, ?> info = provider.getInfo(area).await();
			if (info.isOk() && info.get().isPresent())
			{
				mEngineEdit.addAreaInfo(area, info.get().get());
				break;
			}
		}
	}

	private List<IAreaInfoProvider> mInfoProviders;

	public void destroy()
	{
		mExecutor.shutdownNow();
		for (AbsEngineTask e : engines())
		{
			if (e != null)
			{
				e.destroy();
			}
		}
		if (mProductPreviewEngine != null)
		{
			mProductPreviewEngine.destroy();
		}
	}

	//////////////////////////// LISTENERS ////////////////////////////

	public void setListenerTools(ViewTools.ListenerTools listener)
	{
		mListenerTools = listener;
	}

	public void setListenerOnToolModeChanged(PTE_Cewe.ListenerOnToolModeChanged listener)
	{
		mListenerOnToolModeChanged = listener;
	}

	public void setListenerViewMatrix(IProjectTouchEngine.ListenerViewMatrix listener)
	{
		mListenerViewMatrix = listener;
	}

	public void setListenerOnModifyArea(ListenerOnModifyArea listener)
	{
		mListenerOnModifyArea = listener;
	}

	public void setListenerOnPrjOrientationChanged(ListenerOnPrjOrientationChanged listener)
	{
		mListenerOnPrjOrientationChanged = listener;
	}

	public void setOnSwapArea(OnSwapArea onSwapArea)
	{
		mOnSwapArea = onSwapArea;
	}

	public void setSwapDiffGroupProvider(SwapDiffGroupProvider provider)
	{
		mSwapDiffGroupProvider = provider;
	}

	public void setListenerOnImage(PEE_Cewe.ListenerOnFile listener)
	{
		mEngineEdit.setListenerOnImage(listener);
	}

	public void setListenerOnVideo(PEE_Cewe.ListenerOnVideo listener)
	{
		mEngineEdit.setListenerOnVideo(listener);
	}

	public void setListenerOnContent(PEE_Cewe.ListenerOnContent listener)
	{
		mEngineEdit.setListenerOnContent(listener);
	}
}
