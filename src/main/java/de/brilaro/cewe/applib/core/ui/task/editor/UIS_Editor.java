/*
 * Builds the photo product editor screen and routes events between the project engine, the
 * drag-and-drop bars, the menu bar, the page navigation and the action bar. The constructor
 * creates the action bar actions, the tool bar, the loading bar, the drag-and-drop layer and bars,
 * the menu bar, the navigation view (flow storyboard or plain), the tools view, optional help info
 * and the draw controller. The project engine controller is created later, when onAppear calls
 * initViewEditor through the abstract createPrjEngineCtrl, and many callbacks null-check it
 * because it is null until then. A change of page group passes through dispatchChangeGrpId to the
 * navigation, the bar controller, the engine padding and every registered GroupIdChangeListener.
 * onMeasure and onLayout stack the tool bar, the engine view and the navigation from top to
 * bottom, and resetOrderOfViews sets the drawing order.
 */
package de.brilaro.cewe.applib.core.ui.task.editor;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.filter.FilterSettings;

import de.brilaro.android.core.api.API;
import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.fullscreendialog.FullscreenDialogBuilder;
import de.brilaro.android.core.ui.dnd.DnDContext;
import de.brilaro.android.core.ui.dnd.DnDEvent;
import de.brilaro.android.core.ui.dnd.DnDViewLayer;
import de.brilaro.android.core.ui.dnd.DnDViewWrapper;
import de.brilaro.android.core.ui.dnd.DragSourceAdapter;
import de.brilaro.android.core.ui.dnd.ExportHandler;
import de.brilaro.android.core.ui.dnd.ImportHandler;
import de.brilaro.android.core.ui.lifecycle.StandardActionbarConfigurator;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.core.utils.Destroyables;
import de.brilaro.android.views.colorpicker.RecentColorController;
import de.brilaro.cewe.UtilArea;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.actions.EditorAction;
import de.brilaro.cewe.applib.core.analytics.actions.StoryboardAction;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.photobucket.DataSourcePhotoBucket;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.cewe.applib.core.ui.help.IDynamicHelp;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.developercfg.ViewManagementConsole;
import de.brilaro.cewe.applib.core.ui.task.editor.configuration.ViewConfiguration;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.IViewProjectEngineCewe;
import de.brilaro.cewe.applib.core.ui.task.editor.dnd.DnDEHandlerPrjEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.dnd.DnDTransferableArea;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.IBarDnD;
import de.brilaro.cewe.applib.core.ui.task.editor.draw.DrawController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ToolMode;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.PEE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.PTE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.SelectionFilterArea;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.MenuBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.AbsProjectEngineController;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IGroupPreviewEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProductPreviewEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectTouchEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.views.IViewNavigation;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarLoading;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewHelpInformation;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewNavigation;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewTools;
import de.brilaro.cewe.applib.core.ui.task.editor.views.flownavigation.ViewFlowNavigation;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.AreaIssue;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.Issue;
import de.brilaro.cewe.applib.core.ui.views.filepicker.PhotoBucket;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.utils.DSStateChecker;
import de.brilaro.cewe.applib.core.utils.PerfCtr;
import de.brilaro.cewe.applib.core.utils.SimpleEvent;
import de.brilaro.cewe.applib.core.utils.UtilFaceDetection;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.project.DTArticles;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.LayoutProvider;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaRefinement;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.DTDependencies;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.log.Log;
import de.brilaro.projectmanager.Scrapers;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;

import std.Lang;
import std.None;
import std.Result;
import std.concurrent.Exec;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * Abstract editor screen. Subclasses supply the engine controller (createPrjEngineCtrl), the
 * drag-and-drop bar controller (createBarController) and the page navigation model
 * (getPrjNavigation). Everything else here wires those pieces together for one project.
 */
public abstract class UIS_Editor<UICtrl extends UIController<?>, Activity extends WDYActivity, PrjDoc extends ProjectDocument, PrjEngineCtrl extends AbsPrjEngineCtrl<PrjDoc>>
		extends AbsUIS_Editor<UICtrl, Activity, PrjDoc>
{

	public static final int PHOTOBAR_HEIGHT_DIP = 96;
	public static boolean DEBUG_DYNAMIC_HELP = false;
	/**
	 * When true and the platform is at least KITKAT, the engine view's touch listener logs the
	 * name of every motion action it receives.
	 */
	private static boolean DEBUG_TOUCH_EVENTS = false;
	private final AreaHelper mAreaHelper;
	private final ImageController mImageController;
	private final CWProject<PrjDoc> mPrjManager;
	protected AbsBarController mDnDBarController;
	protected IViewNavigation mViewNavigation;
	protected Dialog mDialogConfig;
	/**
	 * Decides whether the action bar's up arrow acts as back and whether back leaves at once or
	 * needs a second press. It is written to the saved-state bundle in onSaveInstanceState.
	 */
	protected EditorContext mEditorContext = null;
	/**
	 * Full-screen state, changed only by doAllOut. While it is true, the action bar and tool bar
	 * are hidden, state switches are blocked and onLayout counts the action bar height as 0.
	 */
	protected boolean mDoAllOutEnabled = false;
	/**
	 * Collects objects that release() destroys together with the engine and bar controllers.
	 */
	protected Destroyables mDestroyables = new Destroyables();
	/**
	 * Null until initViewEditor runs from onAppear, so code reachable before that point checks for
	 * null.
	 */
	private PrjEngineCtrl mProjectEngineController;
	/**
	 * The engine's drawing view, assigned near the end of initViewEditor. It is laid out directly
	 * below the tool bar and is hidden while draw mode is on.
	 */
	private View mViewProjectEngine;
	private ViewBarTools mViewBarTools;
	/**
	 * 40 dip converted to pixels once in the constructor, then used as the exact measured height
	 * of the tool bar.
	 */
	private int mViewBarToolsHeight;
	/**
	 * Set only when help info was requested. It holds the bar types whose opening shows the help
	 * overlay, and a type is removed as soon as a drag starts from that bar, so its help stops
	 * appearing.
	 */
	private Set<Class<? extends ViewBarTools.ToolType>> mShowHelpInfoPerBarType;
	private ViewBarLoading mViewBarLoading;
	private ViewHelpInformation mHelpInfo;
	/**
	 * Small page-preview engine for the flow storyboard. onAppear creates it after a delay, and
	 * releasePriorStateChange destroys it and sets it to null.
	 */
	private IGroupPreviewEngine mPrevEngine;
	private RecentColorController mRecentColorController;
	private RecentColorController mRecentBackgroundColorController;
	private ViewConfiguration mViewConfig;
	/**
	 * Notified in registration order by dispatchChangeGrpId. The constructor registers the first
	 * listener, which moves the engine to the new group.
	 */
	private List<GroupIdChangeListener> mGroupIdChangeListeners = new ArrayList<>();
	/**
	 * Views laid out over the whole editor rectangle and raised near the top of the stack in
	 * resetOrderOfViews.
	 */
	private final List<View> mExtraViews = new ArrayList<>();
	private DnDContext mDnDContext;
	private DnDViewLayer mViewDnDLayer;
	private MenuBarController mMenuBarController;
	private DrawController mDrawController;
	protected boolean mShowHelpInfo;
	/**
	 * Chooses one of the two stacking orders in resetOrderOfViews. It is set through the flow
	 * navigation's callback and cleared when an area drag ends.
	 */
	private boolean mStoryboardIsInForeground = false;
	/**
	 * Set by releasePriorStateChange and cleared by onAppear. The delayed preview-engine creation
	 * checks it, so no preview engine is built after a release.
	 */
	private boolean mPrevEngineReleased = false;

	/**
	 * The view on which the engine's tools are drawn.
	 */
	private ViewTools mViewTools;
	/**
	 * Registered with SimpleEvent only through a WeakReference in initViewEditor. This field holds
	 * the strong reference that keeps the adapter reachable while the editor lives. Both methods
	 * do nothing while the bar controller is null.
	 */
	AbsPrjEngineCtrl.InvalidateDnDBars mInvalidateDnDBars = new AbsPrjEngineCtrl.InvalidateDnDBars()
	{
		@Override
		public void invalidate()
		{
			if (mDnDBarController != null)
			{
				mDnDBarController.invalidate();
			}
		}

		@Override
		public void setProjectGroupId(GroupId grpid)
		{
			if (mDnDBarController != null)
			{
				mDnDBarController.setProjectGroupId(grpid);
			}
		}
	};
	private IDynamicHelp mDynamicHelp;
	/**
	 * Exists only while full-screen mode is on. It is created and removed inside posted runnables
	 * in doAllOut.
	 */
	private LeaveFullscreenButton mLeaveFullscreenButton;
	/**
	 * Whether the menu bar was visible at the last ACTION_DOWN. A later tap on the selected object
	 * passes it to mMenuBarController.edit.
	 */
	private boolean mMenuBarVisibleOnTouchDown;

	/**
	 * Time of the last back press that showed the leave hint. Starting at 0 makes the very first
	 * press always show the hint.
	 */
	private long mTimeFirstBackButtonClick = 0;
	private LayoutProvider.LayoutFilterRef mLayoutFilterRef;

	/**
	 * Restores an editor from a bundle. The help flag is read under "showHelpInfo" and the context
	 * through EditorContext.from, the same keys that onSaveInstanceState writes.
	 */
	public UIS_Editor(UICtrl controller, Bundle bundle) throws SwitchingException, InterruptedException
	{
		this(controller, UIS_Editor.class.getName(), AbsUIS_Editor.projectFromBundle(controller.getContext(), bundle), bundle.getBoolean("showHelpInfo"), EditorContext.from(bundle));
	}


	/**
	 * Convenience constructor that always uses the Legacy context, so leaving the editor needs the
	 * double back press.
	 */
	public UIS_Editor(UICtrl controller, String name, CWProject<PrjDoc> prjManager, boolean showHelpInfo, View... views) throws SwitchingException
	{
		this(controller, name, prjManager, showHelpInfo, EditorContext.Legacy, views);
	}

	/**
	 * Constructor receiving project manager
	 *
	 * @param controller The UIControler
	 * @param name       The name of the UIS
	 * @param prjManager Instance of project manager
	 */
	protected UIS_Editor(UICtrl controller, String name, CWProject<PrjDoc> prjManager
			, boolean showHelpInfo, EditorContext context, View... views) throws SwitchingException
	{
		super(controller, name, prjManager, views);
		mEditorContext = context;

		// Hands the project's photo bucket to the pool's "PhotoBucket" data source, so file-picker
		// code that reads from that source sees this project.
		PhotoBucket photoBucket = new PhotoBucket(prjManager);
		((DataSourcePhotoBucket) prjManager.getDSPool().getDataSource("PhotoBucket").get()).setPhotoBucket(photoBucket);
		controller.getCEWE().getModule(CWMAnalytics.class).getAnalytics().setActiveScreen(getClass().getSimpleName(), controller.getActivity());

		View backgroundView = new View(getContext());
		backgroundView.setBackgroundDrawable(controller.getContext().getResources().getDrawable(R.drawable.default_structured_background));
		mLayoutFilterRef = controller.getCEWE().getModule(CWMResources.class).getFactory().getLayoutProvider().loadLayoutFilters();
		((UIController) mController).getActivity().getWindow().getDecorView().setBackgroundDrawable(controller.getContext().getResources().getDrawable(R.drawable.default_structured_background));

		// Fails before any editor state is built. Much of the code below calls getModel().get()
		// without checking.
		if (getProject() == null || getProject().getModel() == null)
		{
			throw new NullPointerException();
		}
		// Decided early so that the controller's video flag is set before the bars and menus are
		// created.
		enableOrDisableVideo(controller);

		mShowHelpInfo = showHelpInfo;
		mAreaHelper = AreaHelper.CreateWithProject(getProject());
		// The recent element colours and the recent background colours are kept as two separate
		// lists, each in its own file in the project data.
		Path filePath = Path.create("recent_color.json");
		mRecentColorController = new RecentColorController(getProject().getData(), filePath);
		final Path filePath2 = Path.create("recent_bg_color.json");
		mRecentBackgroundColorController = new RecentColorController(getProject().getData(), filePath2);
		mPrjManager = prjManager;
		mViewBarToolsHeight = UIProperties.dipToPix(40);
		// The image controller reads from the project's data sources merged with the global VFS
		// pool, so images from either can be resolved.
		mImageController = ImageController.create(controller.getGraphicsForEngines(),
				DataSourcePool.merge(getProject().getDSPool(), ((UIController) mController).getGlobalVFSPool()));

		UIController.CWActionbarConfigurator actionbarConfig = getActionbarConfigurator();
		Log.w(getClass(), "Setting ActionBarCustomViewTitle from UIS_Editor! (Title: " + getRString(R.string.nav_editor) + ")");
		actionbarConfig.setTitle(R.string.nav_editor);
		actionbarConfig.setRespectInLayout(true);
		// Only in the Overview context does the up arrow behave like the back button.
		if (mEditorContext == EditorContext.Overview)
		{
			actionbarConfig.setHierarchyUpAction(item -> {
				dispatchBackButtonClick();
			});
		}
		actionbarConfig.setActionbarMenu(getActionBarMenu());
		// Ordering is ignored while state switches are blocked, for example in full-screen mode.
		actionbarConfig.addAction(R.id.action_cart, item -> {
			if (isStateSwitchAllowed())
			{
				order(getProject());
			}
		});

		actionbarConfig.addAction(R.id.action_center_faces, item -> {
			// Face detection reads through the global VFS pool with the shared VFS cache and works
			// on the engine's current group. When it finishes, the engine is redrawn on the main
			// thread, whatever the outcome.
			DataSourcePool dsPool = DataSourcePool.merge(((UIController) mController).getGlobalVFSPool());
			dsPool.setCache(VFS.getCache());
			UtilFaceDetection.runFaceDetection(mContext, dsPool, getProjectData(), getPrjEngineCtrl().getCurrentPrjGrpId()).whenDone(Exec.inMain(), (ignore) -> {
				mProjectEngineController.invalidate();
				return Result.none();
			});

		});

		actionbarConfig.addAction(R.id.action_reset_matrix, item -> {
			mProjectEngineController.resetViewMatrix(true);
			getController().getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventEditorAction(EditorAction.RESET_VIEW);
		});
		actionbarConfig.addAction(R.id.action_all_out, item -> doAllOut(true));
		actionbarConfig.addAction(R.id.action_undo, item -> mProjectEngineController.undo());
		actionbarConfig.addAction(R.id.action_redo, item -> mProjectEngineController.redo());
		// The analytics event records the state being left: SNAP_OFF is sent when snapping was on.
		// apply() rebuilds the menu, so onCreateOptionsMenu swaps the magnet icon.
		actionbarConfig.addAction(R.id.action_switch_helpline, item -> {
			if (mProjectEngineController.isSnappingEnabled())
			{
				getController().getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventEditorAction(EditorAction.SNAP_OFF);
			}
			else
			{
				getController().getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventEditorAction(EditorAction.SNAP_ON);
			}
			mProjectEngineController.setSnappingEnabled(!mProjectEngineController.isSnappingEnabled());
			getActionbarConfigurator().apply();
		});

		if (showActionbarConfigProduct())
		{
			actionbarConfig.addAction(R.id.action_config, item -> onClickActionbarConfigProduct());
		}
		// Subclasses add their own actions here, before the configurator is applied.
		addSpecificActions(actionbarConfig);
		actionbarConfig.setListenerOnCreateOptionsMenu(this::onCreateOptionsMenu);
		actionbarConfig.enableSideMenu(getStandardSideMenu(true, getProject()));
		// Applied only after every action and listener is registered, so the first menu build
		// already includes all of them.
		actionbarConfig.apply();

		mViewBarTools = createViewBarTools();
		addView(mViewBarTools);
		// A tap on empty parts of the tool bar or the toolbar clears the engine's selection. The
		// toolbar listener is posted, so it is attached after the constructor returns.
		mViewBarTools.setOnClickListener(v -> {
			mProjectEngineController.clearSelection();
		});
		((UIController) mController).post(() -> {
			getToolBar().setOnClickListener(v -> {
				mProjectEngineController.clearSelection();
			});
		});
		mViewBarLoading = new ViewBarLoading(mContext);
		addView(mViewBarLoading);
		mViewDnDLayer = new DnDViewLayer(mContext);
		addView(mViewDnDLayer);

		// One drag-and-drop context is shared by the bar controller, the engine view's swap
		// wrapper and the engine touch listener.
		mDnDContext = new DnDContext();
		long ttrcontr = PerfCtr.startMeasure();
		mDnDBarController = createBarController(getProject().getProjectModelKind(), this, mViewDnDLayer, mViewBarTools, mDnDContext);
		PerfCtr.stopMeasure("barController", ttrcontr);
		mDnDBarController.setListenerBar(new AbsBarController.ListenerBar()
		{
			@Override
			public void onDropEffect()
			{

			}

			@Override
			public void onBarOpen(IBarDnD bar)
			{
				// The help overlay appears only for bar types still in the set, that is, bars the
				// user has not yet dragged from.
				if (mHelpInfo != null)
				{
					if (mShowHelpInfoPerBarType != null &&
							mShowHelpInfoPerBarType.contains(bar.getBarType()))
					{
						mHelpInfo.show();
					}
				}
			}

			@Override
			public void onBarOpened(IBarDnD bar)
			{
				onDnDBarOpened(bar);
			}

			@Override
			public void onBarClose(IBarDnD bar)
			{
				if (mHelpInfo != null)
				{
					mHelpInfo.hide();
				}
			}

			@Override
			public void onBarClosed(IBarDnD bar)
			{
				onDnDBarClosed(bar);
			}

			@Override
			public void onDragStart(Class<? extends ViewBarTools.ToolType> barType, GroupId groupId, boolean newBar)
			{
				// The first drag out of a bar type removes that type, so opening the same bar
				// later no longer shows help.
				if (mShowHelpInfoPerBarType != null)
				{
					mShowHelpInfoPerBarType.remove(barType);
				}
			}

			@Override
			public void onDragEnd(Class<? extends ViewBarTools.ToolType> barType, GroupId groupId, boolean newBar)
			{

			}
		});

		// addDndBar skips a bar whose view is already attached, so a view listed twice is added
		// only once.
		for (IBarDnD viewBar : mDnDBarController.getBarViews())
		{
			addDndBar(viewBar);
		}
		addView(mDnDBarController.getExpandedImageView());
		addView(mDnDBarController.getInfoBar());

		mMenuBarController = createMenuBarController(this, getProject());
		for (View view : mMenuBarController.getViews())
		{
			addView(view);
		}

		// The flow storyboard asks the engine controller whether a touch belongs to the selected
		// area, and the final lambda lets it raise itself above the tools and bars.
		if (controller.getCEWE().getModule(CWMCustomization.class).getConfiguration().isFancyStoryboardEnabled())
		{
			mViewNavigation = new ViewFlowNavigation(controller, getPrjNavigation(), new ViewFlowNavigation.ViewFlowNavigationProvider()
			{
				@Override
				public boolean isTouchEventHandledByViewEngine(MotionEvent event, int maxAreaCount)
				{
					return mProjectEngineController.isTouchOnSelected(event, maxAreaCount);
				}

				@Override
				public boolean isEmptyDoublePageAppendedAfterPageDelete()
				{
					return mProjectEngineController.isEmptyDoublePageAppendedAfterPageDelete();
				}

				@Override
				public boolean shouldShowStoryboardHints()
				{
					return mProjectEngineController.shouldShowStoryboardHints();
				}
			}, (foregroundStoryboard) ->
			{
				moveStoryboardToForeground(foregroundStoryboard);
			});
		}
		else
		{
			mViewNavigation = new ViewNavigation(getContext(), getPrjNavigation());
		}

		// Routes navigation gestures to the engine controller. Page reordering and deletion also
		// report storyboard analytics when the flow navigation is in use.
		mViewNavigation.setListener(new IViewNavigation.ListenerNavBar()
		{

			@Override
			public void onPrev()
			{
				mProjectEngineController.gotoPrevPrjGrpId();
			}

			@Override
			public void onNext()
			{
				mProjectEngineController.gotoNextPrjGrpId();
			}

			@Override
			public boolean trySwitchToNextSubgroup(boolean clampToAreaBounds, boolean zoomToMax)
			{
				return mProjectEngineController.trySwitchToNextSubgroup(clampToAreaBounds, zoomToMax);
			}

			@Override
			public boolean trySwitchToPrevSubgroup(boolean clampToAreaBounds, boolean zoomToMax)
			{
				return mProjectEngineController.trySwitchToPrevSubgroup(clampToAreaBounds, zoomToMax);
			}

			@Override
			public void switchToMainSubgroup(boolean immediately)
			{
				mProjectEngineController.resetViewMatrix(immediately, true);
			}

			@Override
			public void onGroupIndexChange(GroupId groupId)
			{
				// Passes through dispatchChangeGrpId, so the navigation, the bars, the padding and
				// every group listener learn about the new group.
				dispatchChangeGrpId(groupId);
			}

			@Override
			public void onSwapGroup(GroupId groupId, GroupId groupToGetTheseTags)
			{
				mProjectEngineController.movePrjGrp(groupId, groupToGetTheseTags);
				if (UIS_Editor.this.mViewNavigation instanceof ViewFlowNavigation)
				{
					getController().getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventStoryBoard(StoryboardAction.PAGE_MOVE);
				}
			}

			@Override
			public void onRemoveGroup(GroupId groupId)
			{
				if (UIS_Editor.this.mViewNavigation instanceof ViewFlowNavigation)
				{
					getController().getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventStoryBoard(StoryboardAction.PAGE_DELETE);
				}

				mProjectEngineController.removePrjGrp(groupId);
			}
		});
		// Returning false leaves every touch to the navigation view's own handling.
		mViewNavigation.setOnTouchListener((v, event) -> false);

		addView(mViewNavigation.getView());

		// With fewer than two page groups there is nothing to navigate, so the navigation starts
		// hidden.
		if (getPrjNavigation().getGroupCount() < 2)
		{
			mViewNavigation.hide();
		}

		// The group id is compared by reference. The same object only redraws the engine; any
		// other id makes the engine go to that group.
		addGroupIdChangeListener(gid -> {
			if (mProjectEngineController != null)
			{
				if (gid == mProjectEngineController.getCurrentPrjGrpId())
				{
					mProjectEngineController.invalidate();
				}
				else
				{
					mProjectEngineController.gotoPrjGrpId(gid, false);
				}
			}
		});

		// The tools layer asks the engine controller to draw its tools and reports false, meaning
		// nothing drawn, until the controller exists.
		mViewTools = new ViewTools(mContext, canvas -> {
			if (mProjectEngineController != null)
			{
				return mProjectEngineController.drawTools(canvas);
			}
			return false;
		});
		addView(mViewTools);

		// Help info is only possible when it was requested. Every tool type of the tool bar then
		// starts out able to show help.
		if (mShowHelpInfo)
		{
			mShowHelpInfoPerBarType = mViewBarTools.getToolTypeSet();
		}

		if (mShowHelpInfoPerBarType != null)
		{
			mHelpInfo = new ViewHelpInformation(mContext);
			mHelpInfo.setVisibility(View.GONE);
			addView(mHelpInfo);
		}

		// Draw Controller
		mDrawController = new DrawController(this);
		// Draw mode hides the engine view and delays its high-resolution render jobs. Leaving draw
		// mode restores both and refreshes the page states in the navigation.
		mDrawController.setListener(new DrawController.ListenerDrawController()
		{
			@Override
			public void onDrawModeEnabled()
			{
				mViewProjectEngine.setVisibility(View.GONE);
				getPrjEngineCtrl().getEngineRender().setDelayHighResJobs(true);
			}

			@Override
			public void onDrawModeDisabled()
			{
				mViewProjectEngine.setVisibility(View.VISIBLE);
				if (mViewNavigation != null && mViewNavigation.isVisible())
				{
					mViewNavigation.updateAllGroupStates();
				}
				getPrjEngineCtrl().getEngineRender().setDelayHighResJobs(false);
			}
		});


		//Get all areas for which the drawing Area is not in the grouparea and adjust them to it.
		AreaHelper.fixDrawingAreas(getProject().getModel().get());

		// Cleared here so that the colour-profile tracking started by onFileAdd only covers files
		// added in this editor session.
		getController().getCEWE().getModule(CWMAnalytics.class).getAnalytics().clearColorProfileTrackingQueue();

		((UIController) mController).postDelayed(() -> {
			if (mDnDBarController != null)
			{
				mDnDBarController.unselectViewBarToolsItems();
			}
		}, 500);

		getController().postDelayed(() -> {
			updateFilepickerSelection(true);
		}, 500);
	}

	@Override
	public Bundle onSaveInstanceState()
	{
		// Stores the help flag and the editor context under the keys that the bundle constructor
		// reads back.
		Bundle onSaveInstanceState = super.onSaveInstanceState();
		onSaveInstanceState.putBoolean("showHelpInfo", mShowHelpInfo);
		mEditorContext.store(onSaveInstanceState);
		return onSaveInstanceState;
	}

	private void moveStoryboardToForeground(boolean foreground)
	{
		// Stores the flag and re-applies the whole stacking order, because the storyboard's
		// position depends on it.
		mStoryboardIsInForeground = foreground;
		resetOrderOfViews();
	}

	/**
	 * A view of a bar (e.g. drag targets) laid out over the whole editor.
	 */
	public void addExtraView(View view)
	{
		// Kept in mExtraViews so that onMeasure, onLayout and resetOrderOfViews handle it together
		// with the built-in views.
		mExtraViews.add(view);
		addView(view);
	}

	public void addDndBar(IBarDnD rightDnDBarView)
	{
		if (!hasView(rightDnDBarView.getView()))
		{
			addView(rightDnDBarView.getView());
		}
	}

	protected boolean removeView(final View view)
	{
		return super.removeView(view, false);
	}

	/**
	 * Switches full-screen mode and returns true, or returns false without any change when already
	 * in the requested state; for example, two doAllOut(true) calls in a row change nothing the
	 * second time. Entering hides the action bar and tool bar and blocks state switches. The close
	 * button is added and the view matrix reset in a posted runnable, after the bars are gone.
	 * Leaving reverses every step and also ends any open action mode.
	 */
	public boolean doAllOut(boolean doAllOut)
	{
		if (doAllOut == mDoAllOutEnabled)
		{
			return false;
		}

		if (doAllOut)
		{
			StandardActionbarConfigurator actionbarConfigurator = getActionbarConfigurator();

			// first apply new menu buttons, and then hide them
			actionbarConfigurator.apply();
			actionbarConfigurator.hide();
			mViewBarTools.hide();
			mDoAllOutEnabled = true;
			((UIController) mController).post(() -> {
				mProjectEngineController.resetViewMatrix(true);
				addView(mLeaveFullscreenButton = new LeaveFullscreenButton(mContext));
			});
			setStateSwitchAllowed(false);
			onAllOutEnabled();

		}
		else
		{
			StandardActionbarConfigurator actionbarConfigurator = getActionbarConfigurator();

			// first apply new menu buttons, and then show them
			actionbarConfigurator.apply();
			actionbarConfigurator.show();
			mViewBarTools.show();
			mDoAllOutEnabled = false;
			actionbarConfigurator.finishActionMode();
			((UIController) mController).post(() -> {
				removeView(mLeaveFullscreenButton);
				mLeaveFullscreenButton = null;
				mProjectEngineController.resetViewMatrix(true);
			});
			setStateSwitchAllowed(true);
			onAllOutDisabled();
		}
		return true;
	}

	private boolean isAllOutEnabled()
	{
		return mDoAllOutEnabled;
	}

	/**
	 * Video is enabled when the project's article has at least one addon category of the video
	 * storage kind, and disabled when the article is unknown. The project-kind check then runs
	 * last, so any kind other than "cwpostcard" or "cwbook" ends disabled, whatever the article
	 * says.
	 */
	protected void enableOrDisableVideo(UICtrl controller)
	{
		CWResourcesFactory resourcesFactory = controller
				.getCEWE().getModule(CWMResources.class)
				.getFactory();
		try
		{
			if (resourcesFactory.getArticleProvider()
					.getAddonCategories(getProject()
							.getModel().get().getArticleIdAsInt(), PEE_Cewe.ADDONS_VIDEO_STORAGE).size() > 0)
			{
				controller.setVideoEnabled(true);
			}
			else
			{
				controller.setVideoEnabled(false);
			}
		}
		catch (EntityNotFoundException enf)
		{
			controller.setVideoEnabled(false);
			Log.d(getClass(), "Article not found: " + getProject().getModel().get().getArticleIdAsInt() + " " + enf.getStackTrace());

		}

		// Only postcards and books may have video; this overrides the decision by article.
		if ((!getProject().getProjectModelKind().equals("cwpostcard"))
				&& (!getProject().getProjectModelKind().equals("cwbook")))
		{
			controller.setVideoEnabled(false);
		}
	}

	public RecentColorController getRecentColorController()
	{
		return mRecentColorController;
	}

	public RecentColorController getRecentBackgroundColorController()
	{
		return mRecentBackgroundColorController;
	}

	public IBitmap createScreenshotFromEngine()
	{
		return createScreenshotFromEngine(null, null);
	}

	/**
	 * Sets the renderer's draw-on-top and leave-out area lists, draws into a new bitmap the size
	 * of the engine view, then resets both lists to null so that normal rendering is unaffected.
	 * Pass null for a plain capture. The engine view must already exist, which is only true after
	 * onAppear.
	 */
	public IBitmap createScreenshotFromEngine(Collection<String> areaIdsNotToDraw, Collection<String> areaIdsToDrawOnTop)
	{
		AndroidGraphics gfx = AndroidGraphics.getInstance();
		PRE_Cewe rendererForScreenshot = ((IViewProjectEngineCewe) mViewProjectEngine).getProjectRenderEngine();
		rendererForScreenshot.setElementsToDrawOnTop(areaIdsToDrawOnTop);
		rendererForScreenshot.setElementsToLeaveOut(areaIdsNotToDraw);
		AndroidBitmap bmp = gfx.createBitmap(mViewProjectEngine.getWidth(), mViewProjectEngine.getHeight());
		rendererForScreenshot.draw(gfx.createCanvas(bmp));
		rendererForScreenshot.setElementsToLeaveOut(null);
		rendererForScreenshot.setElementsToDrawOnTop(null);
		return bmp;
	}

	protected ImageController getImageController()
	{
		return mImageController;
	}

	protected DnDContext getDnDContext()
	{
		return mDnDContext;
	}

	protected int getActionBarMenu()
	{
		return R.menu.editor;
	}

	/**
	 * Returns false, so the menu is not shown, when the reset item is absent. Reset is disabled
	 * while the engine view is full screen, undo and redo follow the project history, and the
	 * magnet icon shows the snapping state.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		if (menu.findItem(R.id.action_reset_matrix) == null)
		{
			return false;
		}

		if (mProjectEngineController != null && mProjectEngineController.getEngineTouch() != null)
		{
			if (mProjectEngineController.getEngineTouch().isViewFullscreen())
			{
				menu.findItem(R.id.action_reset_matrix).setEnabled(false);
			}
			else
			{
				menu.findItem(R.id.action_reset_matrix).setEnabled(true);
			}
		}

		CWProject<PrjDoc> project = getProject();

		MenuItem item = menu.findItem(R.id.action_center_faces);
		if (item != null)
		{
			item.setEnabled(true);
			// The face-detection item is always enabled and is only visible when the developer
			// console switch is on.
			if (ViewManagementConsole.facedetectorEnabled())
			{
				item.setVisible(true);
			}
			else
			{
				item.setVisible(false);
			}

		}

		menu.findItem(R.id.action_undo).setEnabled(project.getHistoryProvider(getProject()).canUndo());
		menu.findItem(R.id.action_redo).setEnabled(project.getHistoryProvider(getProject()).canRedo());
		menu.findItem(R.id.action_config).setVisible(showActionbarConfigProduct());
		MenuItem itemSnaps = menu.findItem(R.id.action_switch_helpline);
		if (itemSnaps != null && mProjectEngineController != null)
		{
			if (mProjectEngineController.isSnappingEnabled())
			{
				itemSnaps.setIcon(de.brilaro.cewe.applib.core.R.drawable.uis_editor_ic_action_magnet_on);
			}
			else
			{
				itemSnaps.setIcon(de.brilaro.cewe.applib.core.R.drawable.uis_editor_ic_action_magnet_off);
			}
		}
		return true;
	}

	protected MenuBarController createMenuBarController(UIS_Editor editor, CWProject<PrjDoc> prj)
	{
		return new MenuBarController(this, getProject(), getImageController());
	}

	/**
	 * Article ID used by onClickActionbarConfigProduct(). Subclasses whose project document
	 * has no article of its own but use the config view need to override this.
	 *
	 * @return ID of the article
	 */
	protected int getArticleIdForConfigView()
	{
		return getProject().getModel().get().getArticleIdAsInt();
	}

	/**
	 * Rebuilds the configuration view on each call, destroying the previous one first. The dialog
	 * needs at least two thirds of the controller width in landscape and half its height in
	 * portrait; a width of 1200 px gives 800 px. Confirming renames the project only when the new
	 * name is non-empty and differs from the current one, then re-checks video and refreshes the
	 * product name before closing.
	 */
	protected void onClickActionbarConfigProduct()
	{
		if (mViewConfig != null)
		{
			mViewConfig.destroy();
		}
		mViewConfig = new ViewConfiguration((UIController) mController, getArticleIdForConfigView(), getProject(), isProductNameEditable());

		addSpecificsToConfigView(mViewConfig);
		View test = mViewConfig.getContentView();
		// The shipping notice closes the dialog and moves forward to the price list, using the
		// category chosen by getPriceListSelectedCategory.
		mViewConfig.setOnShippingNoticeListener(v -> {
			mDialogConfig.dismiss_2();
			ProjectSpecifics.switchToUISPriceList(UIStates.UIDirection.Forward, (UIController) mController, "", ((UIController) mController).getPriceListCategoriesForStandardSideMenu(), getPriceListSelectedCategory(), getProject());
		});

		String configTitle = getConfigTitle();
		if (configTitle == null)
		{
			configTitle = mContext.getString(R.string.actionbar_configurations);
		}
		final boolean landscape = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		final FullscreenDialogBuilder fullscreenDialogBuilder =
				UtilDialog.createOptionalFullscreenWrapped(
						getContext(), test
						, configTitle, 0.8f,
						landscape ? DialogBuilderContent.SizeSpecDlg.contentMinWidth(
								(((UIController) mController).getWidth() * 2) / 3)
								: DialogBuilderContent.SizeSpecDlg.contentMinHeight(
								(((UIController) mController).getHeight() * 1) / 2));
		fullscreenDialogBuilder.setBackButtonListener(dlg -> mDialogConfig.dismiss_2());
		fullscreenDialogBuilder.setNextButtonListener(dlg -> {
			String newName = mViewConfig.getProjectName();

			if (newName.length() > 0 && !newName.equals(getProject().getDisplayName()))
			{
				getProject().save(CWProject.SafeKind.Maintenance, trx -> Scrapers.writeProjectName(trx, newName));
			}

			onChangedConfigurations();
			mViewConfig.updateProductName(getArticleIdForConfigView());
			mDialogConfig.dismiss_2();

		});
		mDialogConfig = fullscreenDialogBuilder.create();
		mDialogConfig.show_2();
	}

	protected void onChangedConfigurations()
	{
		// Re-evaluate whether video is enabled for the changed configuration
		enableOrDisableVideo(mController);
	}

	/**
	 * Get the current selected cotegory in the price list view
	 */
	protected ArticleCategory getPriceListSelectedCategory()
	{
		throw new NotYetImplementedException();
	}

	private ViewBarTools createViewBarTools()
	{
		return new ViewBarTools((UIController) mController);
	}

	/**
	 * Only the first issue is acted on. Error tags are kept through the page change, and then the
	 * issue's group is selected, together with its area when it is an area issue.
	 */
	@Override
	protected void onIssuesAction(List<Issue> getIssues)
	{
		if (getIssues.isEmpty())
		{
			return;
		}

		Issue info = getIssues.get(0);

		updateFilepickerSelection(true);

		mProjectEngineController.dontRemoveTagsDuringNextPageChange();

		if (info.getGroupId() != null)
		{
			final String areaId;
			if (info instanceof AreaIssue)
			{
				areaId = ((AreaIssue) info).getAreaId();
			}
			else
			{
				areaId = null;
			}
			mProjectEngineController.select(info.getGroupId(), areaId);
		}
	}

	@Override
	protected IProductPreviewEngine getProductPreviewEngine()
	{
		// Null until initViewEditor has created the engine controller.
		return mProjectEngineController == null ? null : mProjectEngineController.getProductPreviewEngine();
	}


	/**
	 * The new help inherits the previous help's active page and visibility; for example, replacing
	 * a hidden help that showed page 2 gives a hidden help on page 2. The old view is removed
	 * before the new one is added.
	 */
	public void addDynamicHelp(IDynamicHelp dynamicHelp)
	{
		int page = 0;
		if (mDynamicHelp != null)
		{
			page = mDynamicHelp.getActivePage();
			dynamicHelp.getView().setVisibility(mDynamicHelp.getView().getVisibility());
		}

		removeDynamicHelp();
		mDynamicHelp = dynamicHelp;
		if (mDynamicHelp != null)
		{
			mDynamicHelp.setActivePage(page);
		}
		addView(dynamicHelp.getView());
	}

	/**
	 * Removal errors are swallowed, so this can be called whether or not the view is attached, and
	 * the field is cleared either way.
	 */
	public void removeDynamicHelp()
	{
		if (mDynamicHelp != null)
		{
			try
			{
				removeView(mDynamicHelp.getView());
			}
			catch (Exception e)
			{
				// ignored: the help view may not have been added yet
			}
		}
		mDynamicHelp = null;
	}

	public IDynamicHelp getDynamicHelp()
	{
		return mDynamicHelp;
	}

	@Override
	protected CWProject getProjectManager()
	{
		return mPrjManager;
	}

	/**
	 * Turns every article id into its string form by concatenation; the ids 12 and 34 become "12"
	 * and "34".
	 */
	DTArticles getDTArticles()
	{
		List<?> articleIds = getProject().getArticleIds();
		String[] tmpArticleIds = new String[articleIds.size()];
		for (int i = 0; i < tmpArticleIds.length; i++)
		{
			tmpArticleIds[i] = "" + articleIds.get(i);
		}
		return new DTArticles(DTArticles.CWArticles.create(tmpArticleIds));
	}

	/**
	 * The bar controller saves first, and the engine's current group is stored as the active
	 * group. Dependencies are then gathered while holding the project data's lock, and one save
	 * transaction writes the article list and, only if that succeeds, the dependencies.
	 */
	@Override
	protected Result<None, DSErr> doSave(CWProject.SafeKind safeKind) throws InterruptedException
	{
		mDnDBarController.onSave();
		if (mProjectEngineController != null)
		{
			getProject().getModel().get().getEditorSettings().setActiveGroup(mProjectEngineController.getCurrentPrjGrpId());
		}

		synchronized (getProjectData())
		{
			DTDependencies.CCWDependencies dependencies = new DTDependencies.CCWDependencies();

			getProjectData().gatherDependencies(dependencies);

			return getProject().save(safeKind, trx -> CWProjectIndex.writeProjectArticles(trx, getDTArticles())
					.ifOk(ok -> CWProjectIndex.writeProjectDependencies(trx, new DTDependencies(dependencies))));
		}
	}

	/**
	 * Orders the project and resets the editing state.
	 *
	 * @param project The project to order
	 */
	@Override
	protected void onOrder(CWProject<PrjDoc> project)
	{
		// After ordering, cached images, the selection and any open bar are cleared so the editor
		// returns to a neutral state.
		super.onOrder(project);

		mImageController.clear();
		mProjectEngineController.clearSelection();
		mDnDBarController.close();
	}

	@Override
	public void activityOnResume()
	{
		super.activityOnResume();
		if (mProjectEngineController != null)
		{
			// The engine is redrawn only when error tags were actually removed from the active
			// group.
			if (mProjectEngineController.removeErrorTagsFromActiveGroup())
			{
				mProjectEngineController.invalidate();
			}
		}
	}

	@Override
	protected void onAppear()
	{
		super.onAppear();

		// Creates the engine controller and its view first, because everything below uses
		// mProjectEngineController.
		initViewEditor();
		mPrevEngineReleased = false;

		final int previewWidth = UIProperties.dipToPix(60);
		final int previewHeight = previewWidth;
		// For the flow storyboard, the 60 dip square preview engine is built 3 s later and
		// replaces any existing one. It is skipped if the editor was released in the meantime.
		if (((UIController) mController).getCEWE().getModule(CWMCustomization.class).getConfiguration().isFancyStoryboardEnabled())
		{
			((UIController) mController).postDelayed(() -> {
				if (mPrevEngineReleased)
				{
					return;
				}
				if (mPrevEngine != null)
				{
					mPrevEngine.destroy();
				}
				mPrevEngine = mProjectEngineController.createPreviewEngine(previewWidth, previewHeight);
				mViewNavigation.setPreviewEngine(mPrevEngine);
			}, 3000);
		}

		// When help is shown, the photo bar is opened so the help has the bar it explains.
		if (mHelpInfo != null)
		{
			openDndBarPhotos();
			mHelpInfo.show();
		}
		((UIController) mController).postDelayed(() -> {
			mProjectEngineController.getEngineEdit().setDrawViewToolsActive(true);
			mProjectEngineController.postInvalidateView();
		}, 2000);
		if (mProjectEngineController != null)
		{
			mProjectEngineController.setupDesignStyles();
		}
	}

	/**
	 * Every bringToFront call places its view above all views raised before it, so the last call
	 * ends up topmost: the expanded image view, then dynamic help, the drag layer, extra views,
	 * help info, the close button and the menu bar views. With the storyboard in the foreground,
	 * the navigation is raised after the tools and bars instead of before them.
	 */
	public void resetOrderOfViews()
	{
		mViewProjectEngine.bringToFront();
		if (mDrawController.isDrawModeEnabled())
		{
			mDrawController.getView().bringToFront();
		}
		onBroughtToFrontPrjEngine();
		View viewPreview = mMenuBarController.getViewPreview();
		viewPreview.bringToFront();

		mViewBarLoading.bringToFront();

		if (mStoryboardIsInForeground)
		{
			mViewTools.bringToFront();
			mDnDBarController.bringToFront();
			mViewBarTools.bringToFront();
			bringToolBarToFront();
			mViewNavigation.getView().bringToFront();
		}
		else
		{
			mViewNavigation.getView().bringToFront();
			mViewTools.bringToFront();
			mDnDBarController.bringToFront();
			mViewBarTools.bringToFront();
			bringToolBarToFront();
		}

		onBroughtToFrontNavigation();

		for (View view : mMenuBarController.getViews())
		{
			if (view == viewPreview)
			{
				continue;
			}
			view.bringToFront();
		}

		if (mLeaveFullscreenButton != null)
		{
			mLeaveFullscreenButton.bringToFront();
		}

		if (mHelpInfo != null)
		{
			mHelpInfo.bringToFront();
		}

		onBroughtToFrontHelpInfos();

		for (View view : mExtraViews)
		{
			view.bringToFront();
		}

		mViewDnDLayer.bringToFront();
		if (mDynamicHelp != null)
		{
			mDynamicHelp.getView().bringToFront();
		}
		mDnDBarController.getExpandedImageView().bringToFront();
	}

	/**
	 * Hooks of resetOrderOfViews for a product's own views: called after the engine view, the
	 * navigation and the help infos were brought to the front.
	 */
	protected void onBroughtToFrontPrjEngine()
	{
	}

	protected void onBroughtToFrontNavigation()
	{
	}

	protected void onBroughtToFrontHelpInfos()
	{
	}

	/**
	 * Initialize view editor
	 */
	private void initViewEditor()
	{
		mProjectEngineController = createPrjEngineCtrl(getController());

		SimpleEvent.register(mProjectEngineController.invalidateDnDBars,
				new WeakReference<>(mInvalidateDnDBars));
		// Redraw tools
		mProjectEngineController.setListenerTools(new ViewTools.ListenerTools()
		{

			@Override
			public void drawTools()
			{
				if (mViewTools != null)
				{
					mViewTools.invalidate();
				}
			}
		});

		// Render
		mProjectEngineController.setListenerRender(new AbsProjectEngineController.ListenerOnRender<GroupId>()
		{
			// Only the first completed render updates the navigation and, when there are several
			// pages, redoes the layout, the padding and the view matrix.
			boolean mRenderedFirstTime = false;

			@Override
			public void onRenderFailed(Throwable e)
			{
			}

			@Override
			public void onRender()
			{
				// The loading bar goes from 0 at the start of a render to 1 when it has finished.
				mViewBarLoading.setProgress(0.0f);
			}

			@Override
			public void onRender(float state)
			{
				mViewBarLoading.setProgress(state);
			}

			@Override
			public void onRendered(GroupId context)
			{
				mViewBarLoading.setProgress(1.0f);

				if (!mRenderedFirstTime)
				{
					mRenderedFirstTime = true;
					updateNavigation(getPrjNavigation().getCurrentGrpId());

					// set paddings after receiving bar heights and update matrix
					if (getPrjNavigation().getGroupCount() > 1)
					{
						((UIController) mController).requestLayout();
						setPrjEnginePadding(context);
						mProjectEngineController.resetViewMatrix(true);
					}
				}
			}
		});

		// On project render click object
		mProjectEngineController.setListenerOnSelectObject(new AbsProjectEngineController.ListenerOnSelectObject()
		{
			@Override
			public void onSelectObject(String objId)
			{
				mMenuBarController.open(objId);
			}

			@Override
			public void onClearSelection()
			{
				mMenuBarController.close();
			}
		});

		// Bottom Menubar show/hide
		mProjectEngineController.setListenerOnToolModeChanged(new PTE_Cewe.ListenerOnToolModeChanged()
		{
			// NONE shows the menu bar unless the previous mode was content swapping, in which case
			// the bar stays as the toggle left it. Content swapping toggles the bar, and every
			// other mode hides it.
			ToolMode mLastToolMode = ToolMode.NONE;

			@Override
			public void onToolModeChanged(ToolMode newTool)
			{

				// Show
				if (newTool == ToolMode.NONE || newTool == ToolMode.SEL_AREA_SWAP_CONTENT)
				{
					if (newTool == ToolMode.SEL_AREA_SWAP_CONTENT)
					{
						mMenuBarController.toggle();
					}
					else if (mLastToolMode !=
							ToolMode.SEL_AREA_SWAP_CONTENT)
					{
						mMenuBarController.show();
					}
				}
				else // Hide
				{
					mMenuBarController.hide();
				}
				mLastToolMode = newTool;
			}
		});

		mProjectEngineController.setOnSwapArea(() -> {

			mDnDBarController.updateBars();

		});

		// Menubar hide/show
		mProjectEngineController.setListenerViewMatrix(new IProjectTouchEngine.ListenerViewMatrix()
		{
			@Override
			public void onViewMatrixStart()
			{
				// The menu bar is hidden while the view is panned or zoomed and shown again when
				// the gesture ends.
				mMenuBarController.hide();
			}

			@Override
			public void onViewMatrixEnd()
			{
				mMenuBarController.show();
			}

			@Override
			public void onViewMatrixChanged(IMatrix mat)
			{
			}
		});

		// Touch
		mProjectEngineController.getView(mContext).setOnTouchListener(new View.OnTouchListener()
		{

			// handled becomes true when an ACTION_DOWN closed an open bar or cancelled the effects
			// preview. The whole gesture is then consumed until UP or CANCEL resets it. Otherwise
			// false is returned so the engine handles the touch. isSwapping latches once the
			// engine is swapping content, so the rest of the gesture is also fed to the
			// drag-and-drop context.
			private boolean handled = false;
			private boolean isSwapping = false;

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (DEBUG_TOUCH_EVENTS && API.SDK_CURRENT >= Build.VERSION_CODES.KITKAT)
				{
					Log.d(getClass(), "### ViewPrjEngineCewe: " + MotionEvent.actionToString(event.getAction()));
				}

				final int action = event.getAction();

				if (action == MotionEvent.ACTION_DOWN)
				{
					isSwapping = false;
					mMenuBarVisibleOnTouchDown = mMenuBarController.isMenuBarVisible();
					handled = false;
					// First Touch
					if (mDnDBarController.isOpen())
					{
						mDnDBarController.close();
						handled = true;
					}
					else if (mMenuBarController.isEffectsPreviewVisible())
					{
						mMenuBarController.cancelEffectsPreview();
						handled = true;
					}

					if (handled)
					{
						return true;
					}
				}
				else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				{
					if (handled)
					{
						isSwapping = false;
						handled = false;
						return true;
					}
				}

				if (handled)
				{
					return true;
				}

				if (!isSwapping)
				{
					isSwapping = mProjectEngineController.isSwappingContent();
				}

				if (isSwapping)
				{
					mDnDContext.onTouch(event);
				}
				if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				{
					isSwapping = false;
				}
				return false;
			}
		});

		// Modify area
		mProjectEngineController.setListenerOnModifyArea(new AbsPrjEngineCtrl.ListenerOnModifyArea()
		{

			@Override
			public void onModifyStart(String areaId, AbsPrjEngineCtrl.ListenerOnModifyArea.ModifyType modifyType)
			{
				// Tool information is shown for a selected area, except while the inner matrix of
				// an HTML area is being changed.
				Area sourceArea = mProjectEngineController.getSelArea();
				boolean showTaskBar = sourceArea != null;
				if (sourceArea != null)
				{
					if (modifyType == AbsPrjEngineCtrl.ListenerOnModifyArea.ModifyType.INNER_MATRIX && sourceArea.hasAbstraction(AreaHtml.class))
					{
						showTaskBar = false;
					}
				}
				if (showTaskBar)
				{
					mDnDBarController.showToolInfos(modifyType);
				}
			}

			@Override
			public void onModify(String areaId, AbsPrjEngineCtrl.ListenerOnModifyArea.ModifyType modifyType)
			{
				// The info bar is refreshed on every modification step, so it follows the area's
				// position, size and rotation live.
				updateInfoBar();
			}

			@Override
			public void onModifyEnd(String areaId, AbsPrjEngineCtrl.ListenerOnModifyArea.ModifyType modifyType)
			{
				mDnDBarController.hideToolInfos();
			}
		});

		// On click menubar item
		mProjectEngineController.setListenerOnClickObjSel(objId -> {
			// The engine view ignores input for 500 ms while the menu bar opens for editing, so
			// the same tap cannot also reach the engine.
			mViewProjectEngine.setEnabled(false);
			mMenuBarController.edit(mMenuBarVisibleOnTouchDown);
			((UIController) mController).postDelayed(() -> {
				mViewProjectEngine.setEnabled(true);
			}, 500);
		});

		mProjectEngineController.setListenerOnInvalidate(this::onInvalidate);
		// A new viewport size re-applies the padding for the current group.
		mProjectEngineController.setListenerOnSetViewport((viewWidth, viewHeight) -> setPrjEnginePadding(mProjectEngineController.getCurrentPrjGrpId()));

		mProjectEngineController.setListenerOnImage(new PEE_Cewe.ListenerOnFile()
		{
			@Override
			public void onFileRemove(Id fileId)
			{
				mDnDBarController.remImageToSelection(fileId);
			}

			@Override
			public void onFileAdd(Id fileId)
			{
				// A new file is first registered for colour-profile tracking, then marked as used
				// in the file picker, and its preview update is queued against the project pool.
				getController().getCEWE().getModule(CWMAnalytics.class).getAnalytics().trackNextColorProfile(fileId);
				mDnDBarController.addImageToSelection(fileId);
				getPrjEngineCtrl()
						.getImagePreviews()
						.queuePreviewUpdate(getProject().getDSPool(), fileId);


			}
		});

		mProjectEngineController.setListenerOnVideo((image, videoPreviewOnly, onVideoSelected) -> {
			mMenuBarController.configureTranscoding(videoPreviewOnly);
			mMenuBarController.onAreaEditVideo(image, videoPreviewOnly, onVideoSelected);
		});

		// A new undo snapshot refreshes the undo buttons, may trigger an automatic save and
		// refreshes the page states. Undo and redo run the same steps and differ only in the
		// toast's prefix.
		mProjectEngineController.setListenerHistory(new AbsProjectEngineController.ListenerHistory()
		{
			@Override
			public void onUndoSnapshot()
			{
				updateUndoRedoButtons();
				autoSaveIfNeeded();

				if (mViewNavigation.isVisible())
				{
					mViewNavigation.updateAllGroupStates();
				}
			}

			@Override
			public void onUndo(HistoryAction action)
			{
				updateUndoRedoButtons();
				mDnDBarController.updateFilePickerSelection(false);
				onUndoneRedone(action);
				mDnDBarController.close();

				if (action == HistoryAction.RESIZE_PAGE || action == HistoryAction.PROJECT_SETTINGS_CHANGED)
				{
					mProjectEngineController.resetViewMatrix(true);
				}
				// Actions that change pages or several backgrounds invalidate the preview of every
				// group, because any page may look different afterwards.
				if (action == HistoryAction.ADD_PAGES
						|| action == HistoryAction.REMOVE_PAGES
						|| action == HistoryAction.SWAP_PAGES
						|| action == HistoryAction.MULTIPLE_BACKGROUNDS_CHANGED)
				{
					if (mPrevEngine != null)
					{
						Collection<Group> groupsWithPreviewToInvalidate = getProjectData().getGroups();
						for (Group group : groupsWithPreviewToInvalidate)
						{
							mPrevEngine.invalidateGroupPreview(group.getId());
						}
					}
				}
				if (mViewNavigation != null && mViewNavigation.isVisible())
				{
					mViewNavigation.updateAllGroupStates();
				}
				// A toast appears only for actions with non-empty display text.
				if (!action.getDisplayedText(mContext).isEmpty())
				{
					Toast.makeText(mContext, mContext.getString(R.string.actionbar_undo) + ": " + action.getDisplayedText(mContext), Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onRedo(HistoryAction action)
			{
				updateUndoRedoButtons();
				mDnDBarController.updateFilePickerSelection(false);
				onUndoneRedone(action);
				mDnDBarController.close();

				if (action == HistoryAction.RESIZE_PAGE || action == HistoryAction.PROJECT_SETTINGS_CHANGED)
				{
					mProjectEngineController.resetViewMatrix(true);
				}
				if (action == HistoryAction.ADD_PAGES
						|| action == HistoryAction.REMOVE_PAGES
						|| action == HistoryAction.SWAP_PAGES
						|| action == HistoryAction.MULTIPLE_BACKGROUNDS_CHANGED)
				{
					if (mPrevEngine != null)
					{
						Collection<Group> groupsWithPreviewToInvalidate = getProjectData().getGroups();
						for (Group group : groupsWithPreviewToInvalidate)
						{
							mPrevEngine.invalidateGroupPreview(group.getId());
						}
					}
				}
				if (mViewNavigation != null && mViewNavigation.isVisible())
				{
					mViewNavigation.updateAllGroupStates();
				}
				if (!action.getDisplayedText(mContext).isEmpty())
				{
					Toast.makeText(mContext, mContext.getString(R.string.actionbar_redo) + ": " + action.getDisplayedText(mContext), Toast.LENGTH_SHORT).show();
				}
			}
		});

		mProjectEngineController.setListenerOnPrjOrientationChanged((prjOrientation, containsFoldableComponent) -> {
			mMenuBarController.notifyOrientationChanged(prjOrientation);
			mDnDBarController.notifyOrientationChanged(prjOrientation, containsFoldableComponent);
		});

		// The navigation element's rectangle is moved into engine view coordinates by subtracting
		// the engine's top and adding the navigation's top. With the engine top at 100, the
		// navigation top at 900 and an element top at 20, the result top is 820.
		mProjectEngineController.setSwapDiffGroupProvider((areaToSwapWith) -> {
			RectF rectOfGroup = mViewNavigation.getViewRectOfNavElement(areaToSwapWith.getParentGroup().getId());
			rectOfGroup.offset(0, -mViewProjectEngine.getTop() + mViewNavigation.getView().getTop());

			// keep the rect at least one pixel wide and high
			if (rectOfGroup.width() < 0.001)
			{
				rectOfGroup.right = rectOfGroup.left + 1;
			}
			if (rectOfGroup.height() < 0.001)
			{
				rectOfGroup.bottom = rectOfGroup.top + 1;
			}

			return rectOfGroup;
		});

		mProjectEngineController.setListenerOnContent(currentArea -> {

			// No effects preview if there are no effect settings or only one

			List<FilterSettings> imageEffects = currentArea.getImageEffects();
			// The preview is disabled when the list is null or has exactly one entry, and shown
			// for any other size.
			final boolean disablePreview = imageEffects == null || imageEffects.size() == 1;

			mMenuBarController.showEffectsPreview(!disablePreview);

		});

		// The action bar is re-applied on every full-screen change. In full-screen mode it is
		// hidden again in a posted step, after apply() has shown it.
		mProjectEngineController.getEngineTouch().setListenerOnFullscreenChanged(fullscreen -> {
			getActionbarConfigurator().apply();
			if (mDoAllOutEnabled)
			{
				getController().post(() -> getActionbarConfigurator().hide());
			}
		});


		// Dispatched before the engine view is assigned; only the engine controller is needed for
		// the padding and the bars.
		dispatchChangeGrpId(mProjectEngineController.getCurrentPrjGrpId());
		mViewProjectEngine = mProjectEngineController.getView(mContext);

		addView(mViewProjectEngine);
		addView(mDrawController.getView());

		mDnDBarController.setViewProjectEngine(mViewProjectEngine);

		// Must follow mViewProjectEngine, because the swap wrapper wraps the engine's view.
		initDnDSwapContent();

		DefaultFutureManager.getInstance(((UIController) mController).getContext())
				.prepare(mProjectEngineController.lazyInit())
				.attach();

		resetOrderOfViews();

		updateUndoRedoButtons();


		mDnDBarController.setProject(getProject());
		checkCachedActions();
		mDnDBarController.open(AbsBarController.TT_FilePicker.class);
		if (mViewNavigation != null && mViewNavigation.isVisible())
		{
			mViewNavigation.updateAllGroupStates();
		}
	}

	/**
	 * Asks for authentication of the image's data source and returns None.NIL at once, before that
	 * request completes. On success or failure, every area of the same source is re-checked.
	 */
	None resolveAreaImageDoingAuth(Area area, AreaImage ai)
	{
		revolveDoAuth(ai.getImage(), mContext.getResources().getQuantityString(R.plurals.pb_check_files_could_not_access, 1))
				.addCallback(new PostFutureCallback<DTO>()
				{
					@Override
					protected void onCompleted(DTO dto)
					{
						super.onCompleted(dto);
						checkAreaAuthentication(ai.getImage().getDataSourceId());
					}

					@Override
					protected void onFailed(Throwable e)
					{
						super.onFailed(e);
						checkAreaAuthentication(ai.getImage().getDataSourceId());
					}
				});
		return None.NIL;
	}

	/**
	 * For each non-empty image area from the given source whose stored exception trace contains an
	 * AuthenticationDenied DSErr, the issue flags are cleared, the marker is set to ALL_OK and the
	 * exception is removed. Other exceptions are left as they are. The file picker and the engine
	 * are refreshed at the end.
	 */
	private void checkAreaAuthentication(String dataSourceId)
	{
		for (Group group : getProjectData().getGroups())
		{
			for (Area area : group.getSortedAreas())
			{
				if (area.hasAbstraction(AreaImage.class))
				{
					AreaImage abstraction = area.getAbstraction(AreaImage.class);
					if (!abstraction.isEmpty())
					{
						if (abstraction.getImage().getDataSourceId().equals(dataSourceId))
						{
							Throwable e = getProjectData().getException(area.getId());
							if (e != null)
							{

								Lang.matchTrace(e,
										Lang.unmatched(e1 -> Result.none()),
										Lang.is(DSErr.class, DSErr.DSErrType.AuthenticationDenied, cause -> {
											mAreaHelper.clearAllIssueFlags(area);
											area.getMarkerHelper().changeStateTo(Markers.AreaState.ALL_OK);
											getProjectData().removeException(area.getId());
											return Result.none();
										})
								);
							}

						}
					}
				}
			}
		}
		updateFilepickerSelection(true);
		mProjectEngineController.invalidate();

	}

	/**
	 * The opposite of checkAreaAuthentication: marks every non-empty image area of the source as
	 * missing with an AuthenticationDenied error, then refreshes the picker and the engine.
	 */
	private void setMissingAreaAuthentication(String dataSourceId)
	{
		for (Group group : getProjectData().getGroups())
		{
			for (Area area : group.getSortedAreas())
			{
				if (area.hasAbstraction(AreaImage.class))
				{
					AreaImage abstraction = area.getAbstraction(AreaImage.class);
					if (!abstraction.isEmpty())
					{
						if (abstraction.getImage().getDataSourceId().equals(dataSourceId))
						{
							AreaHelper.setIssueResMissing(abstraction, new DSErr(DSErr.DSErrType.AuthenticationDenied).asException());
						}
					}
				}
			}
		}
		updateFilepickerSelection(true);
		mProjectEngineController.invalidate();
	}


	/**
	 * Does nothing without a selection. Image areas also show their DPI, truncated to an int
	 * (299.7 becomes 299), and a resolution-quality warning; other areas show only position, size
	 * and rotation.
	 */
	private void updateInfoBar()
	{
		Area sel = mProjectEngineController.getSelArea();
		if (sel != null)
		{
			if (sel.getType() == AreaType.Image)
			{
				AreaImage areaImage = sel.getAbstraction(AreaImage.class);

				AreaHelper.ResQuality resQ = mAreaHelper.checkResQuality(areaImage);

				final int dpi = (int) areaImage.getDPI();

				mDnDBarController.getInfoBar().setInfoAreaImage(sel.getLeft(), sel.getTop(), sel.getWidth(),
						sel.getHeight(), sel.getRotation(), dpi, mProjectEngineController.isSnappingEnabled());
				mDnDBarController.getInfoBar().setWarningResState(resQ);
			}
			else
			{
				mDnDBarController.getInfoBar().setInfoArea(sel.getLeft(), sel.getTop(), sel.getWidth(),
						sel.getHeight(), sel.getRotation(), mProjectEngineController.isSnappingEnabled());
			}
		}
	}

	protected void onUndoneRedone(HistoryAction action)
	{
		// Page size or project settings changed, so the engine's bounds are recomputed before the
		// matrix is reset.
		if (action == HistoryAction.RESIZE_PAGE || action == HistoryAction.PROJECT_SETTINGS_CHANGED)
		{
			mProjectEngineController.getEngineTouch().invalidateBounds();
			mProjectEngineController.resetViewMatrix(true);
		}
	}

	/**
	 * A visible navigation with fewer than two groups is hidden unless forced, otherwise it moves
	 * to the group. A hidden one is shown only with more than one group or when forced. One group
	 * while visible hides it, and three groups while hidden shows it. The time taken is recorded
	 * under "updateNavigation".
	 */
	private void updateNavigation(GroupId contextGroupId)
	{
		long t = PerfCtr.startMeasure();
		if (mViewNavigation.isVisible())
		{
			if (getPrjNavigation().getGroupCount() < 2 && !forceShowNavigation())
			{
				mViewNavigation.hide();
			}
			else
			{
				mViewNavigation.setGroupId(contextGroupId);
			}
		}
		else
		{
			if (getPrjNavigation().getGroupCount() > 1 || forceShowNavigation())
			{
				mViewNavigation.setGroupId(contextGroupId);
				mViewNavigation.show();
			}
		}
		PerfCtr.stopMeasure("updateNavigation", t);
	}

	protected void onInvalidate(GroupId contextGroupId)
	{
		updateNavigation(contextGroupId);
	}

	protected boolean forceShowNavigation()
	{
		return false;
	}

	/**
	 * The navigation updates first, then the bars, then the padding, which reads the navigation's
	 * visibility, and finally each registered listener.
	 */
	private void dispatchChangeGrpId(GroupId contextGroupId)
	{
		updateNavigation(contextGroupId);
		mDnDBarController.setProjectGroupId(contextGroupId);
		setPrjEnginePadding(contextGroupId);
		for (GroupIdChangeListener listener : mGroupIdChangeListeners)
		{
			listener.changeGroup(contextGroupId);
		}
	}

	protected boolean isProductNameEditable()
	{
		return true;
	}

	/**
	 * Default padding is 12 dip left and right and 8 dip top. The bottom uses the navigation's
	 * solid height when the navigation is visible and takes part in layout, so pages are not
	 * hidden behind it.
	 */
	protected void setPrjEnginePadding(GroupId contextGroupId)
	{
		mProjectEngineController.setPadding(getPaddingLeft(contextGroupId)
				, getPaddingTop(contextGroupId)
				, getPaddingRight(contextGroupId)
				, getPaddingBottom(contextGroupId));
	}

	protected float getPaddingLeft(GroupId gid)
	{
		return UIProperties.dipToPix(12);
	}

	protected float getPaddingTop(GroupId gid)
	{
		return UIProperties.dipToPix(8);
	}

	protected float getPaddingRight(GroupId gid)
	{
		return UIProperties.dipToPix(12);
	}

	protected float getPaddingBottom(GroupId gid)
	{
		return (mViewNavigation.isVisible() && mViewNavigation.getRespectInLayout()) ? mViewNavigation.getSolidHeight() : UIProperties.dipToPix(8);
	}

	private void updateUndoRedoButtons()
	{
		getActionbarConfigurator().apply();
	}

	/**
	 * Makes the engine view a drag source only: areas are exported through the engine drag handler
	 * and nothing can be dropped onto it. The wrapper is not stored; only its listener is
	 * attached.
	 */
	private void initDnDSwapContent()
	{
		IViewProjectEngineCewe viewPrj;
		viewPrj = (IViewProjectEngineCewe) mProjectEngineController.getView(mContext);
		DnDViewWrapper wrapper = new DnDViewWrapper((View) viewPrj, mDnDContext, false, 0)
		{
			DnDEHandlerPrjEngine mDndExporter = new DnDEHandlerPrjEngine(mContext, viewPrj, mProjectEngineController);

			@Override
			public ExportHandler getExportHandler()
			{
				return mDndExporter;
			}

			@Override
			public boolean canExport()
			{
				return true;
			}

			@Override
			public boolean canImport()
			{
				return false;
			}

			@Override
			public ImportHandler getImportHandler()
			{
				return null;
			}
		};

		wrapper.setDragSourceListener(new DnDListenerSwapContent());
	}

	/**
	 * top starts at t and moves down by the tool bar height when the tool bar is visible; with t =
	 * 0 and a 120 px tool bar, the engine, tools and draw views start at 120. The bar controller
	 * places its bars and returns the loading bar's top. When it needs another pass, a new layout
	 * is posted.
	 */
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int top = t;
		if (mViewBarTools.getVisibility() == View.VISIBLE)
		{
			mViewBarTools.layout(0, top, 0 + mViewBarTools.getMeasuredWidth(), top
					+ mViewBarTools.getMeasuredHeight());
			top += mViewBarTools.getMeasuredHeight();
		}

		if (mViewProjectEngine != null && mViewProjectEngine.getVisibility() != View.GONE)
		{
			int left = 0;
			mViewProjectEngine.layout(left, top, left + mViewProjectEngine.getMeasuredWidth(),
					top + mViewProjectEngine.getMeasuredHeight());
		}

		if (mViewTools != null && mViewTools.getVisibility() != View.GONE)
		{
			int left = 0;
			mViewTools.layout(left, top, left + mViewTools.getMeasuredWidth(),
					top + mViewTools.getMeasuredHeight());
		}

		if (mDrawController.isDrawModeEnabled())
		{
			int left = 0;
			mDrawController.getView().layout(left, top, left + mDrawController.getView().getMeasuredWidth(), top + mDrawController.getView().getMeasuredHeight());
		}

		int loadingTop = mDnDBarController.onLayout(top);

		mViewBarLoading.layout(0, loadingTop, 0 + mViewBarLoading.getMeasuredWidth(), loadingTop + mViewBarLoading.getMeasuredHeight());

		if (mDnDBarController.needMoreLayout())
		{
			((UIController) mController).postRequestLayout();
		}

		mViewDnDLayer.layout(0, t, 0 + mViewDnDLayer.getMeasuredWidth(), t + mViewDnDLayer.getMeasuredHeight());

		int w = ((UIController) mController).getWidth();
		int h = ((UIController) mController).getHeight();
		// In full-screen mode the tool bar is hidden, so the menu bar is laid out from the very
		// top.
		int actionBarHeight = (isAllOutEnabled()) ? 0 : mViewBarTools.getBottom();

		mMenuBarController.onLayout(0, actionBarHeight, w, h, mDnDBarController.getBarHeightCurrent());

		if (mViewNavigation.isVisible())
		{
			// top2 plus the measured height is always h, so the navigation view keeps its
			// measured height and its bottom edge sits on the bottom of the screen.
			int top2 = h - mViewNavigation.getView().getMeasuredHeight();
			mViewNavigation.getView().layout(0, top2, 0 + mViewNavigation.getView().getMeasuredWidth(),
					top2 + mViewNavigation.getView().getMeasuredHeight());
			mViewNavigation.setStartOfViewTools(top);
		}
		if (mLeaveFullscreenButton != null)
		{
			// The button's right edge sits on the screen edge, and the margin is added to its
			// width and height.
			final int padding = UIProperties.GetMarginMin();
			// place in upper right corner
			mLeaveFullscreenButton.layout(w - mLeaveFullscreenButton.getMeasuredWidth() - padding,
					0, w, 0 + mLeaveFullscreenButton.getMeasuredHeight() + padding);
			mLeaveFullscreenButton.bringToFront();
		}

		if (mHelpInfo != null)
		{
			//The y-axis is just to shift the image appropriate.
			mHelpInfo.layout(0, t, mHelpInfo.getMeasuredWidth(), mHelpInfo.getMeasuredHeight());
		}

		// Dynamic help covers the whole screen but is padded down below the tool bar, so its
		// content starts under the bar.
		if (mDynamicHelp != null)
		{
			mDynamicHelp.getView().setPadding(0, mViewBarTools.getMeasuredHeight() + t, 0, 0);
			mDynamicHelp.getView().layout(l, 0, w, h);
			mDynamicHelp.getView().bringToFront();
		}

		for (View view : mExtraViews)
		{
			view.layout(l, t, r, b);
		}
	}

	/**
	 * The engine, tools and draw views get the full width and the height minus the visible tool
	 * bar; with h = 2000 and a 120 px bar, that is 1880. The navigation and dynamic help may grow
	 * up to h plus the toolbar height when the toolbar takes part in layout. The close button is a
	 * square of half the minimum size.
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Apply dimensions of top level.
		final int w = View.MeasureSpec.getSize(widthMeasureSpec);
		final int h = View.MeasureSpec.getSize(heightMeasureSpec);
		final int menuMeasureSpec = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY);

		final int viewBarToolsMS = View.MeasureSpec.makeMeasureSpec(mViewBarToolsHeight, View.MeasureSpec.EXACTLY);

		mViewBarTools.measure(menuMeasureSpec, viewBarToolsMS);
		int vtbHeight = mViewBarTools.getVisibility() == View.VISIBLE ? mViewBarTools.getMeasuredHeight() : 0;
		mViewBarLoading.measure(menuMeasureSpec, heightMeasureSpec);

		mDnDBarController.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (mViewProjectEngine != null)
		{
			// measure the render
			mViewProjectEngine.measure(
					View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(h - vtbHeight, View.MeasureSpec.EXACTLY));
		}
		if (mViewTools != null)
		{
			mViewTools.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(h - vtbHeight, View.MeasureSpec.EXACTLY));
		}
		if (mDrawController.isDrawModeEnabled())
		{
			mDrawController.getView().measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(h - vtbHeight, View.MeasureSpec.EXACTLY));
		}

		mMenuBarController.onMeasure(w, h - vtbHeight, mDnDBarController.getBarHeightCurrent());

		mViewDnDLayer.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));

		int navBarHeight = h;

		if (getToolBar().isRespectInLayout() && getToolBar().getVisibility() == View.VISIBLE)
		{
			navBarHeight += getToolBar().getMeasuredHeight();
		}

		if (mViewNavigation.getView().getVisibility() == View.VISIBLE)
		{
			mViewNavigation.getView()
					.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
							View.MeasureSpec.makeMeasureSpec(navBarHeight, View.MeasureSpec.AT_MOST));
		}

		if (mDynamicHelp != null)
		{
			mDynamicHelp.getView().measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(navBarHeight, View.MeasureSpec.AT_MOST));
		}

		if (mHelpInfo != null)
		{
			mHelpInfo.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
		}

		if (mLeaveFullscreenButton != null)
		{
			int scale = 2;
			int spec1 = View.MeasureSpec.makeMeasureSpec(UIProperties.GetMinSize() / scale, View.MeasureSpec.EXACTLY);
			int spec2 = View.MeasureSpec.makeMeasureSpec(UIProperties.GetMinSize() / scale, View.MeasureSpec.EXACTLY);
			mLeaveFullscreenButton.measure(spec1, spec2);
		}

		for (View view : mExtraViews)
		{
			view.measure(widthMeasureSpec, heightMeasureSpec);
		}

	}

	@Override
	public String getName()
	{
		return UIS_Editor.class.getName();
	}

	@Override
	protected void release()
	{
		// Controllers are destroyed before the base class releases the screen's views.
		mProjectEngineController.destroy();
		mDnDBarController.destroy();
		mDestroyables.destroy();
		AbsUIS.destroyRecursive(mViewBarTools);
		super.release();
	}

	/**
	 * Release resources when changing state in current UIState.
	 */
	@Override
	protected final boolean releasePriorStateChange(Runnable runnable)
	{
		// The flag is set first, so a preview-engine creation still waiting in onAppear's delayed
		// runnable is skipped.
		mPrevEngineReleased = true;
		if (mPrevEngine != null)
		{
			mPrevEngine.destroy();
			mPrevEngine = null;
		}
		if (mViewConfig != null)
		{
			mViewConfig.destroy();
			mViewConfig = null;
		}

		if (mViewNavigation != null)
		{
			mViewNavigation.destroy();
		}

		return super.releasePriorStateChange(runnable);
	}


	/**
	 * Handles the back button.
	 */
	@Override
	public boolean dispatchBackButtonClick()
	{
		if (mDnDBarController.getExpandedImageView().onBackButtonPress())
		{
			return true;
		}
		if (mDnDBarController.onBackButtonPress())
		{
			return true;
		}
		if (mDynamicHelp != null && mDynamicHelp.getView().getVisibility() == View.VISIBLE)
		{
			mDynamicHelp.getView().setVisibility(View.GONE);
			return true;
		}
		else if (isAllOutEnabled())
		{
			doAllOut(false);
			return true;
		}

		switch (mEditorContext)
		{
			case Overview:
				goBackToPriorUIState();
				break;
			default:
				// A first press stores the time and shows a hint, and a second press within 3500
				// ms leaves. Because the field starts at 0, the first press always shows the hint.
				if ((System.currentTimeMillis() - mTimeFirstBackButtonClick) < 3500) // second click within 3.5s
				{
					goBackToPriorUIState();
				}
				else
				{
					mTimeFirstBackButtonClick = System.currentTimeMillis();
					Toast.makeText(getContext(), getContext().getResources().getString(R.string.editor_note_leave_editor), Toast.LENGTH_SHORT).show();

				}
		}
		return true;

	}


	/**
	 * Return EditorView bar
	 *
	 * @return the tool bar view
	 */
	public ViewBarTools getViewToolsBar()
	{
		return mViewBarTools;
	}

	/**
	 * @return The project engine controller.
	 */
	public PrjEngineCtrl getPrjEngineCtrl()
	{
		return mProjectEngineController;
	}

	protected abstract PrjEngineCtrl createPrjEngineCtrl(UICtrl controller);

	protected boolean showActionbarConfigProduct()
	{
		return false;
	}

	public int getBottomOfLoadingBar()
	{
		return mViewBarLoading.getBottom();
	}

	@Override
	protected boolean needsSave()
	{
		return true;
	}

	protected final PrjDoc getProjectData()
	{
		return getProject().getModel().get();
	}

	@Override
	protected void onCheckCancel(CWProject<PrjDoc> project)
	{
		super.onCheckCancel(project);
		mDnDBarController.updateFilePickerSelection(false);
		((UIController) mController).post(() -> getPrjEngineCtrl().invalidate());
		DSStateChecker.get().clear();
	}

	protected void onDnDBarOpened(IBarDnD bar)
	{
		//NOOP
	}

	public void openDndBarPhotos()
	{
		openDnDBarPhotos(null);
	}

	public void openDnDBarPhotos(Id albumId)
	{
		mDnDBarController.open(AbsBarController.TT_FilePicker.class);
		if (albumId != null)
		{
			mDnDBarController.openImageSource(albumId);
		}
	}

	public void closeDnDBar()
	{
		mDnDBarController.close();
	}

	protected void onDnDBarClosed(IBarDnD bar)
	{

	}

	public DrawController getDrawController()
	{
		return mDrawController;
	}

	/**
	 * Show Navigation area, e.g. for view navigation
	 */
	public void showNavigation()
	{
		updateNavigation(mProjectEngineController.getCurrentPrjGrpId());
	}

	/**
	 * Hide Navigation area, e.g. for view navigation
	 */
	public void hideNavigation()
	{
		mViewNavigation.hide();
	}

	/**
	 * This method is called to initialise the bar controller.
	 *
	 * @return Controller's instance
	 */
	protected abstract AbsBarController createBarController(String prjModelKind, UIS_Editor uisEditor, DnDViewLayer viewDnDLayer, ViewBarTools barBars, DnDContext mDndContext);

	protected abstract IProjectNavigation getPrjNavigation();

	/**
	 * Looks only at user-subgroup areas holding an image or HTML content, and counts entangled
	 * areas when deciding if one is empty. All empty gives EMPTY, which includes a page with no
	 * such areas, because all() on an empty collection is true. None empty gives FULL, and a mix
	 * gives PARTIALLY_FILLED.
	 */
	protected IProjectNavigation.GroupState getGroupStateForUserAreas(GroupId gid)
	{
		Collection<Area> areas = CollectionsKt.filter(getProjectData().getGroup(gid).getSortedAreas(), (a) ->
				a.getParentSubGroup().getId().equals(SubGroupId.USER())
						&& (a.hasAbstraction(AreaImage.class)
						|| a.hasAbstraction(AreaHtml.class)));

		Collection<Boolean> isEmpty = CollectionsKt.map(areas, (a) -> UtilArea.isEmptyIncludingEntangledAreas(a));


		if (CollectionsKt.all(isEmpty, (b) -> b))
		{
			return IProjectNavigation.GroupState.EMPTY;
		}
		else if (CollectionsKt.none(isEmpty, (b) -> b))
		{
			return IProjectNavigation.GroupState.FULL;
		}
		else
		{
			return IProjectNavigation.GroupState.PARTIALLY_FILLED;
		}
	}

	/**
	 * What the navigation views read about page groups: the current and cover group, their order
	 * and count, what may be moved or removed, and page number labels.
	 */
	public interface IProjectNavigation
	{
		enum GroupState
		{EMPTY, FULL, PARTIALLY_FILLED}

		GroupId getCurrentGrpId();

		GroupState getGroupState(GroupId gid);

		GroupId getGroupIdCover();

		List<GroupId> getGroupIdsOrdered();

		int getGroupCount();

		boolean isGroupMovable(GroupId gid);

		boolean isGroupRemovable(GroupId gid);

		String getFormattedPageNumber(int idx);
	}


	/**
	 * Follows a drag of an area out of the engine view. It draws the drag in the drag layer,
	 * limits the drop targets in the engine and forwards the touch to the navigation whenever the
	 * finger is over it.
	 */
	private class DnDListenerSwapContent extends DragSourceAdapter
	{

		private boolean mInTarget;
		private boolean mInNavBar;

		/**
		 * The drag layer is offset by the tool bar height. For an area drag, targets must pass the
		 * type filter and be refinement-compatible: a source that will be refined needs a
		 * refinable target, and a target that will be refined needs a refinable source. Errors are
		 * logged and the drag continues.
		 */
		@Override
		public void dragStart(DnDEvent e)
		{
			mViewDnDLayer.setOffset(0, mViewBarTools.getMeasuredHeight());
			mViewDnDLayer.dragStart(e);

			if (e.getTransferable() instanceof DnDTransferableArea)
			{
				DnDTransferableArea areaTransferable = (DnDTransferableArea) e.getTransferable();
				try
				{
					final String areaId = areaTransferable.getTransferData(DnDTransferableArea.AREA_FLAVOR);
					final Area sourceArea = getProjectData().getArea(areaId);
					getPrjEngineCtrl().enableDnDMode(
							new SelectionFilterArea(getProjectData().getArea(areaId)
									.getType())
							{

								@Override
								public boolean appliesTo(Area area)
								{
									if (!super.appliesTo(area))
									{
										return false;
									}

									AreaRefinement sourceAbs = sourceArea.getAbstractionOrNull(AreaRefinement.class);
									boolean isRefiningSource = sourceAbs != null && sourceAbs.willBeRefined();

									if (isRefiningSource)
									{
										if (AreaHelper.canBeRefined(area) == false)
										{
											return false;
										}
									}
									else if (area.hasAbstraction(AreaRefinement.class))
									{
										AreaRefinement abs = area.getAbstraction(AreaRefinement.class);
										if (abs.willBeRefined())
										{
											if (!AreaHelper.canBeRefined(sourceArea))
											{
												return false;
											}
										}
									}
									return true;
								}
							});
				}
				catch (Exception ex)
				{
					Log.e(getClass(), ex);
				}
			}

			MotionEvent motionEvent = e.getMotionEvent();
			mInTarget = isOutsideDnDBar(motionEvent);
			if (mInTarget)
			{
				mViewDnDLayer.dragEnter(e);
			}

			mViewNavigation.enableDnDMode();

			if (isInsideNavigationBar(motionEvent))
			{
				mInNavBar = true;
				mViewNavigation.getView().dispatchTouchEvent(motionEvent);
			}
			else
			{
				mInNavBar = false;
			}
		}

		/**
		 * Works in engine view coordinates: the touch is inside when it lies below the navigation
		 * bottom minus its solid height minus the engine top. With a bottom of 2000, a solid
		 * height of 300 and an engine top of 120, that is y > 1580.
		 */
		private boolean isInsideNavigationBar(MotionEvent motionEvent)
		{
			return motionEvent.getY() > mViewNavigation.getView().getBottom() - mViewNavigation.getSolidHeight() -
					mViewProjectEngine.getTop();
		}

		/**
		 * Returns true for every event, so a drag is in the target from its start and
		 * isOutsideEditor is always false.
		 */
		private boolean isOutsideDnDBar(MotionEvent motionEvent)
		{
			return true;
		}

		private boolean isOutsideEditor(MotionEvent motionEvent)
		{
			return !isOutsideDnDBar(motionEvent);
		}

		/**
		 * When the finger crosses into the navigation, a synthetic ACTION_DOWN is sent to it, and
		 * when it leaves, an ACTION_UP. The y value is shifted by the engine top into the
		 * navigation's coordinates. The original action and location are restored afterwards,
		 * because the same event object goes on to other receivers.
		 */
		@Override
		public void onDrag(DnDEvent e)
		{
			MotionEvent motionEvent = e.getMotionEvent();
			mViewDnDLayer.onDrag(e);

			if (!mInTarget)
			{
				mInTarget = isOutsideDnDBar(motionEvent);
				if (mInTarget)
				{
					mViewDnDLayer.dragEnter(e); // hint that now you enter the screen again
				}
			}

			if (mInTarget)
			{
				if (isOutsideEditor(motionEvent))
				{
					mInTarget = false;
					getPrjEngineCtrl().remMark();
					mViewDnDLayer.dragExit(e);
				}
				else
				{
					boolean insideNavBar = isInsideNavigationBar(motionEvent);
					if (mInNavBar != insideNavBar)
					{
						mInNavBar = insideNavBar;
						int actionHolder = motionEvent.getAction();

						if (insideNavBar)
						{
							motionEvent.setAction(MotionEvent.ACTION_DOWN);
						}
						else
						{
							motionEvent.setAction(MotionEvent.ACTION_UP);
						}

						float postX = motionEvent.getX();
						float posY = motionEvent.getY();
						motionEvent.setLocation(postX, posY + mViewProjectEngine.getTop());
						mViewNavigation.getView().dispatchTouchEvent(motionEvent);
						motionEvent.setAction(actionHolder);
						motionEvent.setLocation(postX, posY);

					}
					else if (mInNavBar)
					{
						mViewNavigation.getView().dispatchTouchEvent(motionEvent);
					}
				}
			}
		}

		@Override
		public void dragDropEnd(DnDEvent e)
		{
			// Ends drag-and-drop mode in both the engine and the navigation first. A drop over the
			// navigation is forwarded with the shifted location, and only then does the engine
			// finish the swap and the storyboard move back.
			MotionEvent motionEvent = e.getMotionEvent();
			mViewDnDLayer.dragDropEnd(e);
			mInTarget = false;

			getPrjEngineCtrl().disableDnDMode();
			mViewNavigation.disableDnDMode();

			if (isInsideNavigationBar(motionEvent))
			{
				final float posX = motionEvent.getX();
				float posY = motionEvent.getY();
				motionEvent.setLocation(posX, posY + mViewProjectEngine.getTop());
				mViewNavigation.getView().dispatchTouchEvent(motionEvent);
				motionEvent.setLocation(posX, posY);
			}

			getPrjEngineCtrl().endDnDSwapping();
			if (mViewNavigation != null && mViewNavigation.isVisible())
			{
				mViewNavigation.updateAllGroupStates();
				UIS_Editor.this.moveStoryboardToForeground(false);
			}

		}
	}

	/**
	 * Small close icon shown in full-screen mode. A click leaves full-screen mode through
	 * doAllOut(false).
	 */
	private class LeaveFullscreenButton extends AppCompatImageView implements View.OnClickListener
	{

		public LeaveFullscreenButton(Context context)
		{
			super(context);
			setOnClickListener(this);
			setImageResource(de.brilaro.cewe.applib.core.R.drawable.icon_close);
			setBackgroundColor(0);
			setScaleType(ScaleType.FIT_CENTER);
		}

		@Override
		public void onClick(View v)
		{
			doAllOut(false);
		}

	}

	protected void onAllOutEnabled()
	{
		//noop
	}

	protected void onAllOutDisabled()
	{
		//noop
	}

	/**
	 * Selects the object in the engine and opens the menu bar for the same id in edit mode.
	 */
	public void select(String grpId)
	{
		mProjectEngineController.select(grpId);
		mMenuBarController.open(grpId);
		mMenuBarController.edit(true);
	}

	@Override
	public void onConfigurationChanged(Configuration newconfig)
	{
		super.onConfigurationChanged(newconfig);
		((UIController) mController).postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (mProjectEngineController != null)
				{
					mProjectEngineController.resetViewMatrix(false, true);
				}
				else
				{
					((UIController) mController).postDelayed(this, 100);
				}
				createDynamicHelp(UIS_Editor.this.mShowHelpInfo);
			}

		}, 100);
	}

	protected void createDynamicHelp(boolean showHelpInfo)
	{
		//noop
	}

	public void updateFilepickerSelection(boolean restartObserver)
	{
		if (mDnDBarController != null)
		{
			mDnDBarController.updateFilePickerSelection(restartObserver);
		}
	}

	protected void addSpecificsToConfigView(ViewConfiguration vc)
	{
		//noop
	}

	protected String getConfigTitle()
	{
		return null;
	}

	/**
	 * The file-picker selection is refreshed so it matches the newly set project.
	 */
	@Override
	protected void setProject(CWProject<PrjDoc> project)
	{
		super.setProject(project);
		updateFilepickerSelection(true);
	}

	@Override
	public int getScreenOrientation()
	{
		if (getCEWE().getModule(CWMCustomization.class).getConfiguration().isScreenRotatable())
		{
			return 2;
		}
		return 0;
	}

	public void addGroupIdChangeListener(GroupIdChangeListener gidChangeListener)
	{
		mGroupIdChangeListeners.add(gidChangeListener);
	}

	public interface GroupIdChangeListener
	{
		void changeGroup(GroupId contextGroupId);
	}

	protected void addSpecificActions(UIController.CWActionbarConfigurator actionbarConfig)
	{
		//noop
	}

	/**
	 * Stored by ordinal under "EditorContext", so the order of the constants defines what saved
	 * bundles mean.
	 */
	public enum EditorContext
	{
		Legacy,
		Overview;


		static EditorContext from(Bundle bundle)
		{
			// -1 means the key is missing. Any value outside the constants falls back to Legacy; 1
			// gives Overview, while 5 gives Legacy.
			int value = bundle.getInt("EditorContext", -1);
			if (value > -1 && value < values().length)
			{
				return values()[value];
			}
			else
			{
				return Legacy;
			}
		}

		void store(Bundle onSaveInstanceState)
		{
			onSaveInstanceState.putInt("EditorContext", this.ordinal());
		}
	}
}
