package de.brilaro.cewe.applib.core.ui.task.editor.dndbars;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dnd.DnDAbleView;
import de.brilaro.android.core.ui.dnd.DnDContext;
import de.brilaro.android.core.ui.dnd.DnDEvent;
import de.brilaro.android.core.ui.dnd.DnDTransferableImage;
import de.brilaro.android.core.ui.dnd.DnDViewLayer;
import de.brilaro.android.core.ui.dnd.DnDViewWrapper;
import de.brilaro.android.core.ui.dnd.DragSourceListener;
import de.brilaro.android.core.ui.dnd.ExportHandler;
import de.brilaro.android.core.ui.dnd.ImportHandler;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AbsAdapterBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterEffects;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterLayouts;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter.ViewLayoutFilter;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterTextboxes;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter.LayoutFilterDataProvider;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectEditEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.ISelectionFilter;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.SelectionFilterArea;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.SelectionFilterPlane;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.resources.LayoutProvider;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.applib.core.ui.views.ExpandedImageView;
import de.brilaro.cewe.applib.core.photobucket.DataSourcePhotoBucket;
import de.brilaro.cewe.applib.core.ui.views.filepicker.INav_DSPhotoSelectionWrapped;
import de.brilaro.cewe.applib.core.ui.views.filepicker.PhotoBucket;
import de.brilaro.cewe.applib.core.ui.views.filepicker.ViewNewFileSelection;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.EditorSettings;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneCategory;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.core.lang.Predicate;

import java.util.ArrayList;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import std.datasource.abstractions.dao.Id;

/**
 * Runs the editor's drag and drop bars (photos, layouts, backgrounds, texts, effects,
 * refinements): their items in the tool bar, opening one at a time, the drags from a bar onto the
 * page and the info bar shown while an area is moved. Products add their own bars and rules.
 */
public abstract class AbsBarController {

	/** The tools of the bars. */
	public static class TT_FilePicker implements ViewBarTools.ToolType {
	}

	public static class TT_Layouts implements ViewBarTools.ToolType {
	}

	public static class TT_Backgrounds implements ViewBarTools.ToolType {
	}

	public static class TT_Texts implements ViewBarTools.ToolType {
	}

	public static class TT_Effects implements ViewBarTools.ToolType {
	}

	public static class TT_Refinements implements ViewBarTools.ToolType {
	}

	/** Plane types that are in all the given categories (T only names what is filtered). */
	public static class CategoryAndCond<T> implements Predicate<PlaneType> {
		private final PlaneCategory[] mCategories;

		public CategoryAndCond(PlaneCategory... categories) {
			mCategories = categories;
		}

		@Override
		public boolean apply(PlaneType value) {
			for (PlaneCategory c : mCategories) {
				if (!value.is(c)) {
					return false;
				}
			}
			return true;
		}
	}

	public interface ListenerBar {
		void onDropEffect();

		void onBarOpen(IBarDnD bar);

		void onBarOpened(IBarDnD bar);

		void onBarClose(IBarDnD bar);

		void onBarClosed(IBarDnD bar);

		void onDragStart(Class<? extends ViewBarTools.ToolType> barType, GroupId groupId, boolean newBar);

		void onDragEnd(Class<? extends ViewBarTools.ToolType> barType, GroupId groupId, boolean newBar);
	}

	/** Told when a bar opens (and may fill it then). */
	public interface OnBarOpen {
		void onOpen(ViewBarDnD bar);
	}

	/** Whether an import is taken now. */
	public interface Condition {
		boolean isMet();
	}

	protected UIS_Editor mEditor;
	protected final ViewBarTools mViewBarTools;
	protected final DnDViewLayer mDnDViewLayer;
	protected final DnDContext mDnDContext;
	protected final EditorSettings mEditorSettings;
	protected final ThreadGroup mThreads = new ThreadGroup(getClass().getName());

	protected ViewBarDnD mBarTextboxes;
	protected ViewBarDnD mBarRefinements;
	protected ViewBarDnD mBarBackgrounds;
	protected ViewBarDnD mBarLayouts;
	protected ViewBarDnD mBarEffects;

	private final List<IBarDnD> mBars = new ArrayList<>();
	private final Map<IBarDnD, OnBarOpen> mOnOpen = new HashMap<>();
	private final Map<IBarDnD, Runnable> mOnClose = new HashMap<>();
	private final BarPhotos mBarPhotos;
	private final List<DnDViewWrapper> mWrappers = new ArrayList<>();
	private final Set<Id> mImagesInProject = new LinkedHashSet<>();
	private final ViewInfoBar mInfoBar;
	private final ExpandedImageView mExpandedImageView;
	private ListenerBar mListenerBar;
	private IBarDnD mOpenBar;
	private Class<? extends ViewBarTools.ToolType> mLastOpenedOrOpening;
	private GroupId mPrjGrpId;
	private View mViewProjectEngine;
	private boolean mToolInfosShown;
	private int mTop;

	public AbsBarController(UIS_Editor editor, DnDViewLayer dndViewLayer, ViewBarTools viewTools, DnDContext dndContext, EditorSettings prefs) {
		mEditor = editor;
		mViewBarTools = viewTools;
		mDnDViewLayer = dndViewLayer;
		mDnDContext = dndContext;
		mEditorSettings = prefs;
		final Context ctx = editor.getContext();
		mInfoBar = new ViewInfoBar(ctx);
		mInfoBar.setVisibility(View.GONE);
		mExpandedImageView = new ExpandedImageView(ctx);

		mBarPhotos = new BarPhotos(ctx);
		mBars.add(mBarPhotos);
		if (prefs.getFilePickerDirectory() != null) {
			// the photos chosen before the editor (a calendar assistant's photo bucket) open first, once the bucket is read
			PhotoBucket bucket = ((DataSourcePhotoBucket) editor.getProject().getDSPool().getDataSource(DataSourcePhotoBucket.ID).get()).getBucket();
			Forked.forkInto(mThreads, () -> {
				bucket.loadFromFile();
				main.runLater(() -> {
					INav_DSPhotoSelectionWrapped chosen = new INav_DSPhotoSelectionWrapped(ctx);
					chosen.setParent(prefs.getFilePickerDirectory());
					mBarPhotos.mPicker.forwardTo(chosen);
				});
			});
		}
		addToolItem(TT_FilePicker.class, R.string.editor_tool_photos);
		mBarLayouts = initBar(new ViewBarDnD(ctx, TT_Layouts.class, true, R.string.editor_tool_layouts), bar -> {
			if (bar.getAdapter() == null) {
				setupLayoutBar(bar);
			}
		}, () -> {
		});
		initDnDExport(TT_Layouts.class, mBarLayouts.getDraggableView(), mBarLayouts, new BarItemExport(mBarLayouts));
		mBarBackgrounds = initBar(new ViewBarDnD(ctx, TT_Backgrounds.class, true, R.string.editor_tool_backgrounds), bar -> {
			if (bar.getAdapter() == null) {
				bar.setAdapter(createAdapterBackground());
			}
		}, () -> {
		});
		initDnDExport(TT_Backgrounds.class, mBarBackgrounds.getDraggableView(), mBarBackgrounds, new BarItemExport(mBarBackgrounds));
		setupTextBar(ctx);
		mBarEffects = initBar(new ViewBarDnD(ctx, TT_Effects.class, false, R.string.editor_tool_effects), bar -> {
			if (bar.getAdapter() == null) {
				bar.setAdapter(new AdapterEffects(ctx));
			}
		}, () -> {
		});
		initDnDExport(TT_Effects.class, mBarEffects.getDraggableView(), mBarEffects, new BarItemExport(mBarEffects));
		initRefinementsDnDBar(ctx, editor);
	}

	// ---- bars

	/**
	 * Joins the bar: its tool item opens it, onOpen runs each time it opens, onClose each time it
	 * closes.
	 */
	protected ViewBarDnD initBar(ViewBarDnD bar, OnBarOpen onOpen, Runnable onClose) {
		mBars.add(bar);
		mOnOpen.put(bar, onOpen);
		mOnClose.put(bar, onClose);
		addToolItem(bar.getBarType(), bar.getTitleRes());
		return bar;
	}

	private void addToolItem(Class<? extends ViewBarTools.ToolType> type, int titleRes) {
		mViewBarTools.addMenuItem(type, titleRes, v -> {
			if (mOpenBar != null && mOpenBar.getBarType() == type) {
				close();
			} else {
				open(type);
			}
		});
	}

	/**
	 * Fills the layouts bar with the layouts the product's layout filter lets through (at first its
	 * preselected option, any photo count), off the main thread.
	 */
	private void setupLayoutBar(ViewBarDnD bar) {
		final AdapterLayouts adapter = new AdapterLayouts(getContext());
		bar.setAdapter(adapter);
		final LayoutFilterDataProvider provider = createLayoutFilterDataProvider();
		final ViewLayoutFilter.DefaultOnSelectionHandler handler = new ViewLayoutFilter.DefaultOnSelectionHandler(provider, adapter);
		handler.setOnCurrentFilter(filter -> {
			try {
				final List<Template> layouts = provider.getLayouts(filter);
				main.runLater(() -> adapter.setLayouts(layouts));
			} catch (InterruptedException e) {
				// a newer filter replaced this one
			}
		});
		Forked.forkInto(mThreads, () -> {
			try {
				handler.onSelection(provider.getPreSelectedOption(provider.getOptions()), -1);
			} catch (InterruptedException e) {
				// the editor closed
			}
		});
	}

	/** The text bar; products with their own texts replace it. */
	protected void setupTextBar(Context ctx) {
		mBarTextboxes = initBar(new ViewBarDnD(ctx, TT_Texts.class, false, R.string.pb_button_text_boxes), bar -> {
			if (bar.getAdapter() == null) {
				final AdapterTextboxes adapter = new AdapterTextboxes(mEditor);
				adapter.setupFonts();
				bar.setAdapter(adapter);
			}
		}, () -> {
		});
		initDnDExport(TT_Texts.class, mBarTextboxes.getDraggableView(), mBarTextboxes, new BarItemExport(mBarTextboxes));
	}

	/** The refinements bar, for products that offer refinements (none by default). */
	protected void initRefinementsDnDBar(Context ctx, UIS_Editor<?, ?, ? extends ProjectDocument, ?> editor) {
	}

	protected int getResIdTitleRefinements() {
		return R.string.editor_tool_refinements;
	}

	protected AbsAdapterBackgrounds createAdapterBackground() {
		return new AdapterBackgrounds(mEditor.getController(), 1f, UIProperties.dipToPix(90));
	}

	/** What the layouts bar offers: by default all layouts of the resources. */
	public LayoutFilterDataProvider createLayoutFilterDataProvider() {
		return new LayoutFilterDataProvider() {
			@Override
			public LayoutProvider getLayoutProvider() {
				return mEditor.getCEWE().getModule(CWMResources.class).getFactory().getLayoutProvider();
			}
		};
	}

	public List<IBarDnD> getBarViews() {
		return Collections.unmodifiableList(mBars);
	}

	public ViewInfoBar getInfoBar() {
		return mInfoBar;
	}

	public ExpandedImageView getExpandedImageView() {
		return mExpandedImageView;
	}

	public void setListenerBar(ListenerBar listener) {
		mListenerBar = listener;
	}

	/** Opens the tool's bar (closing the open one); the photos tool opens the editor's picker. */
	public void open(Class<? extends ViewBarTools.ToolType> type) {
		mLastOpenedOrOpening = type;
		IBarDnD bar = null;
		for (IBarDnD b : mBars) {
			if (b.getBarType() == type) {
				bar = b;
			}
		}
		if (bar == mOpenBar) {
			return;
		}
		close();
		mLastOpenedOrOpening = type;
		mViewBarTools.setSelectedItem(type);
		if (bar == null) {
			return;
		}
		if (mListenerBar != null) {
			mListenerBar.onBarOpen(bar);
		}
		mOpenBar = bar;
		if (mOnOpen.containsKey(bar)) {
			mOnOpen.get(bar).onOpen((ViewBarDnD) bar);
		}
		bar.getView().setVisibility(View.VISIBLE);
		bar.getView().bringToFront();
		mEditor.getController().requestLayout();
		if (mListenerBar != null) {
			mListenerBar.onBarOpened(bar);
		}
	}

	public void close() {
		final IBarDnD bar = mOpenBar;
		mLastOpenedOrOpening = null;
		mViewBarTools.setSelectedItem(null);
		if (bar == null) {
			return;
		}
		if (mListenerBar != null) {
			mListenerBar.onBarClose(bar);
		}
		mOpenBar = null;
		bar.getView().setVisibility(View.GONE);
		if (mOnClose.containsKey(bar)) {
			mOnClose.get(bar).run();
		}
		mEditor.getController().requestLayout();
		if (mListenerBar != null) {
			mListenerBar.onBarClosed(bar);
		}
	}

	public boolean isOpen() {
		return mOpenBar != null;
	}

	protected Class<? extends ViewBarTools.ToolType> getLastOpenedOrOpeningBarType() {
		return mLastOpenedOrOpening;
	}

	/** Fills the open bars again (after the page changed). */
	public void refreshOpenBars() {
		if (mOpenBar instanceof ViewBarDnD && ((ViewBarDnD) mOpenBar).getAdapter() != null) {
			((ViewBarDnD) mOpenBar).getAdapter().notifyDataSetChanged();
		}
	}

	public void updateBars() {
	}

	/**
	 * The page changed its size or design, so the layouts shown no longer fit it: the layouts bar
	 * closes if it is open and loads the fitting layouts when it opens again.
	 */
	public void resetLayouts() {
		if (getLastOpenedOrOpeningBarType() == TT_Layouts.class) {
			close();
		}
		mBarLayouts.setAdapter(null);
	}

	public void unselectViewBarToolsItems() {
		mViewBarTools.setSelectedItem(null);
	}

	public void invalidate() {
		for (IBarDnD bar : mBars) {
			bar.getView().invalidate();
		}
	}

	public void bringToFront() {
		for (IBarDnD bar : mBars) {
			bar.getView().bringToFront();
		}
		mInfoBar.bringToFront();
	}

	public boolean onBackButtonPress() {
		if (mOpenBar != null) {
			close();
			return true;
		}
		return false;
	}

	// ---- project, page and photos

	public void setProject(CWProject<? extends ProjectDocument> project) {
		mImagesInProject.clear();
		final ProjectDocument doc = project.getModel().get();
		for (Group g : doc.getGroups()) {
			for (Area area : g.getSortedAreas()) {
				if (area.hasAbstraction(AreaImage.class) && area.getAbstraction(AreaImage.class).getImage() != null) {
					mImagesInProject.add(area.getAbstraction(AreaImage.class).getImage());
				}
			}
		}
		updateFilePickerSelection(false);
	}

	public void setProjectGroupId(GroupId prjGrpId) {
		mPrjGrpId = prjGrpId;
		refreshOpenBars();
	}

	public GroupId getPrjGrpId() {
		return mPrjGrpId;
	}

	protected ProjectDocument getData() {
		return (ProjectDocument) mEditor.getProject().getModel().get();
	}

	protected Context getContext() {
		return mEditor.getContext();
	}

	public UIS_Editor getEditor() {
		return mEditor;
	}

	/** Image areas of the group: one count per page (here one for the whole group). */
	public List<Integer> getCountAreaImage(GroupId group) {
		int count = 0;
		for (Area area : getData().getGroup(group).getSortedAreas()) {
			if (area.hasAbstraction(AreaImage.class)) {
				count++;
			}
		}
		return Collections.singletonList(count);
	}

	public void addImageToSelection(Id fileId) {
		mImagesInProject.add(fileId);
		updateFilePickerSelection(true);
	}

	public void remImageToSelection(Id fileId) {
		mImagesInProject.remove(fileId);
		updateFilePickerSelection(true);
	}

	/** Marks the project's photos in the photo picker. */
	public void updateFilePickerSelection(boolean changed) {
		mBarPhotos.mPicker.onSelectionChanged(new ArrayList<>(mImagesInProject));
	}

	/** Opens the photo picker at the album. */
	public void openImageSource(Id albumId) {
		mBarPhotos.mPicker.jumpTo(albumId);
	}

	public void notifyOrientationChanged(Object orientation, boolean containsFoldableComponent) {
		refreshOpenBars();
	}

	public void onSave() {
	}

	// ---- drag and drop

	/**
	 * Which areas or planes a drag from the tool's bar may land on: photos and effects on photo
	 * areas (effects not on empty ones), texts on text areas, layouts and backgrounds on the cut
	 * pages.
	 */
	protected ISelectionFilter getSelectionFilter(Class<? extends ViewBarTools.ToolType> mainToolType, GroupId prjGrpId, Transferable draggedItem) {
		if (mainToolType == TT_FilePicker.class) {
			return new SelectionFilterArea(AreaType.Image);
		}
		if (mainToolType == TT_Effects.class) {
			return new SelectionFilterArea(AreaType.Image).setIsEmptyPlaceholderAllowed(false);
		}
		if (mainToolType == TT_Texts.class || mainToolType == TT_Refinements.class) {
			return new SelectionFilterArea(AreaType.Html);
		}
		return new SelectionFilterPlane(getData().getGroup(prjGrpId).filterPlaneTypes(new CategoryAndCond<PlaneType>(PlaneCategory.CUT)).toArray(new PlaneType[0]));
	}

	public void setViewProjectEngine(View view) {
		mViewProjectEngine = view;
		setupDnD(view);
	}

	/** Joins the engine view as drop target; products add their own imports. */
	protected void setupDnD(View view) {
		setupDefaultDnd(view);
	}

	/** Drops from the open bar onto the page go to the engine, limited by the bar's filter. */
	protected void setupDefaultDnd(View view) {
		initDnDImport(view, new ImportHandler() {
			@Override
			public boolean canImport(Transferable data) {
				return mLastOpenedOrOpening != null;
			}

			@Override
			public boolean importData(Transferable data, DnDEvent event) {
				final Object content = toContent(data);
				return content != null && mEditor.getPrjEngineCtrl().dropOnPlane(content, event.getMotionEvent());
			}
		}, () -> mLastOpenedOrOpening != null);
	}

	/** Hands the picked item to the engine, onto what the filter allows (an empty area first). */
	protected boolean setContent(Transferable data, ISelectionFilter filter) {
		final Object content = toContent(data);
		return content != null && mEditor.getPrjEngineCtrl().getEngineEdit().setContent(content, filter, null);
	}

	/** The engine's form of a dragged item: photos and videos by their id and type; null if unreadable. */
	private static Object toContent(Transferable data) {
		final String flavor = data.getTransferDataFlavors()[0];
		final Object item;
		try {
			item = data.getTransferData(flavor);
		} catch (IOException e) {
			return null;
		}
		return item instanceof Id ? new IProjectEditEngine.VirtualDataObjectWithType() {
			@Override
			public Id getId() {
				return (Id) item;
			}

			@Override
			public String getContentType() {
				return flavor;
			}

			@Override
			public float getFrameToShow() {
				// a video shows its first frame
				return 0f;
			}
		} : item;
	}

	protected void initDnDImport(View view, ImportHandler handler, Condition condition) {
		mWrappers.add(new DnDViewWrapper(view, mDnDContext, true, 0) {
			@Override
			public boolean canExport() {
				return false;
			}

			@Override
			public ExportHandler getExportHandler() {
				return null;
			}

			@Override
			public boolean canImport() {
				return condition.isMet();
			}

			@Override
			public ImportHandler getImportHandler() {
				return handler;
			}
		});
	}

	protected void initDnDExport(Class<? extends ViewBarTools.ToolType> type, View view, IBarDnD bar, ExportHandler handler) {
		initDnDExport(type, view, bar, handler, null);
	}

	/**
	 * Drags start at the view (the bar's items); onDropped runs after a drop that took.
	 */
	protected void initDnDExport(Class<? extends ViewBarTools.ToolType> type, View view, IBarDnD bar, ExportHandler handler, Runnable onDropped) {
		final DnDViewWrapper w = new DnDViewWrapper(view, mDnDContext, false, UIProperties.dipToPix(8)) {
			@Override
			public boolean canExport() {
				return bar.getView().getVisibility() == View.VISIBLE;
			}

			@Override
			public ExportHandler getExportHandler() {
				return handler;
			}

			@Override
			public boolean canImport() {
				return false;
			}

			@Override
			public ImportHandler getImportHandler() {
				return null;
			}
		};
		w.setDragSourceListener(new DragSourceListener() {
			@Override
			public void dragStart(DnDEvent e) {
				mDnDViewLayer.dragStart(e);
				mEditor.getPrjEngineCtrl().enableDnDMode(getSelectionFilter(type, mPrjGrpId, e.getTransferable()));
				if (mListenerBar != null) {
					mListenerBar.onDragStart(type, mPrjGrpId, true);
				}
			}

			@Override
			public void onDrag(DnDEvent e) {
				mDnDViewLayer.onDrag(e);
			}

			@Override
			public void dragDropEnd(DnDEvent e) {
				mDnDViewLayer.dragDropEnd(e);
				mEditor.getPrjEngineCtrl().disableDnDMode();
				if (mListenerBar != null) {
					mListenerBar.onDragEnd(type, mPrjGrpId, true);
					if (e.getDropSuccess()) {
						mListenerBar.onDropEffect();
					}
				}
				if (e.getDropSuccess() && onDropped != null) {
					onDropped.run();
				}
			}
		});
		mWrappers.add(w);
		mDnDContext.feedTouches(view);
	}

	// ---- info bar

	/** Shows the position and size of the area being moved. */
	public void showToolInfos(AbsPrjEngineCtrl.ListenerOnModifyArea.ModifyType modifyType) {
		mToolInfosShown = true;
		mInfoBar.setVisibility(View.VISIBLE);
		mInfoBar.bringToFront();
	}

	public void hideToolInfos() {
		mToolInfosShown = false;
		mInfoBar.setVisibility(View.GONE);
	}

	// ---- layout

	public int getBarHeightCurrent() {
		return mOpenBar == null ? 0 : mOpenBar.getBarHeight();
	}

	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int w = View.MeasureSpec.getSize(widthMeasureSpec);
		for (IBarDnD bar : mBars) {
			bar.getView().measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(bar.getBarHeight(), View.MeasureSpec.EXACTLY));
		}
		mInfoBar.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		mExpandedImageView.measure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Lays the open bar out from top down (the info bar at top while shown).
	 * @return where the views below the bar start
	 */
	public int onLayout(int top) {
		mTop = top;
		for (IBarDnD bar : mBars) {
			final View v = bar.getView();
			v.layout(0, top, v.getMeasuredWidth(), top + v.getMeasuredHeight());
		}
		if (mToolInfosShown) {
			mInfoBar.layout(0, top, mInfoBar.getMeasuredWidth(), top + mInfoBar.getMeasuredHeight());
		}
		mExpandedImageView.layout(0, 0, mExpandedImageView.getMeasuredWidth(), mExpandedImageView.getMeasuredHeight());
		return top + getBarHeightCurrent();
	}

	/** Whether a bar changed its size since it was laid out. */
	public boolean needMoreLayout() {
		return mOpenBar != null && mOpenBar.getView().getTop() != mTop;
	}

	public void destroy() {
		for (DnDViewWrapper w : mWrappers) {
			mDnDContext.unregister(w);
		}
		mWrappers.clear();
		mThreads.interrupt();
	}

	/**
	 * Drags the bar's item under the finger (a layout, background, effect, text style): the
	 * importing side takes the item as the transferable's data.
	 */
	protected static class BarItemExport implements ExportHandler {
		static final String BAR_ITEM_FLAVOR = "application/x-cewe-bar-item";
		private final ViewBarDnD mBar;

		public BarItemExport(ViewBarDnD bar) {
			mBar = bar;
		}

		@Override
		public Transferable createTransferable(View source, MotionEvent event) {
			final Object item = mBar.getItemAt(event);
			if (item == null) {
				return null;
			}
			return new Transferable() {
				@Override
				public String[] getTransferDataFlavors() {
					return new String[]{BAR_ITEM_FLAVOR};
				}

				@Override
				public boolean isDataFlavorSupported(String flavor) {
					return BAR_ITEM_FLAVOR.equals(flavor);
				}

				@Override
				public Object getTransferData(String flavor) {
					return item;
				}
			};
		}

		@Override
		public DnDAbleView createDragView(Transferable data) {
			// the layer shows no picture of the item
			return null;
		}

		@Override
		public void exportDone(View source, Transferable data, boolean dropped) {
		}
	}

	/**
	 * The photos bar: the photo picker; a photo picked there goes onto the page (into an empty
	 * photo area first), the project's photos show as picked.
	 */
	private class BarPhotos extends FrameLayout implements IBarDnD {
		final ViewNewFileSelection mPicker;

		BarPhotos(Context context) {
			super(context);
			mPicker = new ViewNewFileSelection(context) {
				@Override
				public boolean ownsActionBar() {
					// the editor keeps its title and actions
					return false;
				}
			};
			addView(mPicker);
			setVisibility(GONE);
			mPicker.addOnSelectionChanged(mOnPicked);
		}

		// held here: the picker keeps its listeners weakly
		private final de.brilaro.cewe.applib.core.ui.views.filepicker.AllSourcesAdapter.IChangeRunnable mOnPicked = (newSelection, eventId) -> {
			for (Id id : newSelection) {
				if (!mImagesInProject.contains(id)) {
					setContent(new DnDTransferableImage(id), getSelectionFilter(TT_FilePicker.class, mPrjGrpId, null));
				}
			}
		};

		@Override
		public Class<? extends ViewBarTools.ToolType> getBarType() {
			return TT_FilePicker.class;
		}

		@Override
		public View getView() {
			return this;
		}

		@Override
		public int getBarHeight() {
			return UIProperties.dipToPix(220);
		}
	}
}
