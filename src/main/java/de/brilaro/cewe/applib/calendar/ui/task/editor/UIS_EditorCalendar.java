/*
 * Drives the calendar product editor on top of the generic UIS_Editor. Setup creates a
 * CalendarEditor over the project document, a start-date settings helper and two full-size
 * drag-target overlays (background and design style), each with a "this page" and an "all pages"
 * drop section. onAppear binds the overlays to handlers backed by the engine controller, and
 * onMeasure, onLayout, bringToFront and the back button keep them sized, on top and able to
 * consume back presses. When the configuration dialog changes the start month or year, the
 * calendar is regenerated in the background, and afterwards the workspace, bars, undo history and
 * canvas are refreshed. Page navigation labels each page with a month name counted from the start
 * month.
 */
package de.brilaro.cewe.applib.calendar.ui.task.editor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.MeasureSpec;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.dnd.DnDContext;
import de.brilaro.android.core.ui.dnd.DnDEvent;
import de.brilaro.android.core.ui.dnd.DnDViewLayer;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.calendar.R;
import de.brilaro.cewe.applib.calendar.ui.task.editor.cwprjenginectrl.PrjEngineCtrlCalendar;
import de.brilaro.cewe.applib.calendar.ui.task.editor.dnd.DnDIBackground;
import de.brilaro.cewe.applib.calendar.ui.task.editor.dndbars.BarControllerCalendar;
import de.brilaro.cewe.applib.calendar.ui.task.editor.settings.EditorSettingsCalendar;
import de.brilaro.cewe.applib.calendar.ui.task.overview.UIS_CalendarOverview;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.modules.AbsCWMWorkspace;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.configuration.ViewConfiguration;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.dnd.DnDIHandlerDesignStyles;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.views.DropTargetBg;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewDragTargets;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.cewe.calendar.CalendarEditor;
import de.brilaro.cewe.calendar.CalendariumSettings;
import de.brilaro.cewe.calendar.ProjectDocumentCalendar;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.PostFutureCallback;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import std.Optional;

public class UIS_EditorCalendar<Activity extends WDYActivity> extends
		UIS_Editor<UIController<?>, Activity, ProjectDocumentCalendar, PrjEngineCtrlCalendar> {

	/**
	 * Callback handed to PrjEngineCtrlCalendar in createPrjEngineCtrl; the implementation there
	 * forwards to updateCalendar and drops the returned future.
	 */
	public interface UpdateCalendarInterface {

		void updateCalendarMonths(CalendariumSettings settings);

	}

	/**
	 * Factory for the screen that onCheckSuccess moves forward to once the project has been placed
	 * in the cart.
	 */
	public interface ListenerOnCreateUIS_Shoppingcart {

		AbsUserInterfaceState createUIS_Shoppingcart(CWProject<ProjectDocumentCalendar> project) throws
				SwitchingException;
	}

	/**
	 * The editor context is derived from the controller's current state, i.e. the screen that is
	 * showing while this editor is being built.
	 */
	public UIS_EditorCalendar(UIController controller, String designId, CWProject project,
			boolean isNewlyCreated, ListenerOnCreateUIS_Shoppingcart listenerOnCreateUIS_Shoppingcart,
			View... viewGuidedTouristBtn) throws
			SwitchingException {
		super(controller, designId, project, isNewlyCreated, from(controller.getCurrentUIS()),
				viewGuidedTouristBtn);

		init(controller, listenerOnCreateUIS_Shoppingcart);
	}

	/**
	 * A listener cannot be restored from the Bundle, so the restored editor always falls back to a
	 * plain UIS_Shoppingcart and ignores the project argument.
	 */
	public UIS_EditorCalendar(UIController<?> controller, Bundle destroyedState) throws SwitchingException,
			InterruptedException {
		super(controller, destroyedState);
		init(controller, new ListenerOnCreateUIS_Shoppingcart() {

			@Override
			public AbsUserInterfaceState createUIS_Shoppingcart(
					CWProject<ProjectDocumentCalendar> project) throws SwitchingException {
				return new UIS_Shoppingcart(controller);
			}
		});
	}

	/**
	 * The editor was opened from the calendar overview or from any other (legacy) screen.
	 */
	static EditorContext from(AbsUserInterfaceState<?> state) {
		// instanceof is false for null, so a null state also yields Legacy.
		if (state instanceof UIS_CalendarOverview) {
			return EditorContext.Overview;
		}
		return EditorContext.Legacy;
	}

	private ListenerOnCreateUIS_Shoppingcart mListenerOnCreateUIS_Shoppingcart;

	/**
	 * Shared by both constructors and called after the super constructor, because it reads the
	 * project document through getProjectData.
	 */
	private void init(UIController controller, ListenerOnCreateUIS_Shoppingcart listenerOnCreateUIS_Shoppingcart) {

		mListenerOnCreateUIS_Shoppingcart = listenerOnCreateUIS_Shoppingcart;

		ProjectDocumentCalendar projectDocument = getProjectData();

		// The same CalendarEditor instance is later passed to the engine controller in
		// createPrjEngineCtrl.
		mCalendarEditor = CalendarEditor.edit(
				controller.getCEWE().getModule(CWMResources.class).getFactory(), projectDocument);
		initConfig();

		// Both overlays start INVISIBLE rather than GONE, so onMeasure and onLayout still size and
		// place them while they are hidden; hiding either one clears the engine selection.
		mViewMultiSingleBackground = new ViewDragTargets(mContext,
				new ViewDragTargets.Section(ViewDragTargets.DropSection.BACKGROUND_FOR_ONE,
						createDrawableCurrentPage(controller.getContext())),
				new ViewDragTargets.Section(ViewDragTargets.DropSection.BACKGROUND_FOR_ALL,
						createDrawableAllPages(controller.getContext())));
		mViewMultiSingleBackground.setVisibility(View.INVISIBLE);
		addView(mViewMultiSingleBackground);
		mViewMultiSingleBackground.setListener(new ViewDragTargets.ListenerViewDragTargets() {

			@Override
			public void onShow(final DnDEvent event) {
			}

			@Override
			public void onHide() {
				getPrjEngineCtrl().clearSelection();
			}
		});

		mViewMultiSingleDesignStyle = new ViewDragTargets(mContext,
				new ViewDragTargets.Section(ViewDragTargets.DropSection.BACKGROUND_FOR_ONE,
						createDrawableCurrentPage(controller.getContext())),
				new ViewDragTargets.Section(ViewDragTargets.DropSection.BACKGROUND_FOR_ALL,
						createDrawableAllPages(controller.getContext())));
		mViewMultiSingleDesignStyle.setVisibility(View.INVISIBLE);
		addView(mViewMultiSingleDesignStyle);
		mViewMultiSingleDesignStyle.setListener(new ViewDragTargets.ListenerViewDragTargets() {

			@Override
			public void onShow(final DnDEvent event) {
			}

			@Override
			public void onHide() {
				getPrjEngineCtrl().clearSelection();
			}
		});

		CWMCustomization customization = controller.getCEWE().getModule(CWMCustomization.class);
		addCopyrightToCalendars = !(customization.isCustPixum() || customization.isCustKruidvat());

		// mDnDBarController may still be null when the group changes, so open bars are refreshed
		// only once it exists.
		addGroupIdChangeListener(groupId -> {
			if (mDnDBarController != null) {
				mDnDBarController.refreshOpenBars();
			}
		});
	}

	/**
	 * The inner text "1" marks the drop section that affects only the current page.
	 */
	private Drawable createDrawableCurrentPage(Context ctx) {
		DropTargetBg result = new DropTargetBg(ctx, R.drawable.uis_editor_calendar_color_scheme_current);
		result.setInnerText("1");
		result.setOuterText(getRString(R.string.uiseditorcalendar_colorscheme_thispage));
		return result;
	}

	/**
	 * The inner text is the group count of the model at creation time; for example 13 groups show
	 * "13", and it is not updated later. If the model is absent, no inner text is set.
	 */
	private Drawable createDrawableAllPages(Context ctx) {
		DropTargetBg result = new DropTargetBg(ctx, R.drawable.uis_editor_calendar_color_scheme_all);
		Optional doc = getProject().getModel();
		if (doc.isPresent()) {
			result.setInnerText(((ProjectDocument) doc.get()).getGroups().size() + "");
		}
		result.setOuterText(getRString(R.string.uiseditorcalendar_colorscheme_allpages));
		return result;
	}

	private CalendarEditor mCalendarEditor;

	private boolean addCopyrightToCalendars = true;

	private EditorSettingsCalendar mEditorSettings;

	private ViewDragTargets mViewMultiSingleBackground;
	private ViewDragTargets mViewMultiSingleDesignStyle;

	/**
	 * super runs first; new handlers are created on each appearance and bound to the current
	 * engine controller, and each handler is passed in both handler roles.
	 */
	@Override
	protected void onAppear() {

		super.onAppear();

		DnDIBackground dndIBackground = new DnDIBackground(getPrjEngineCtrl());
		mViewMultiSingleBackground.initDnD(getDnDContext(), dndIBackground, dndIBackground);

		DnDIHandlerDesignStyles dndIDesignStyles = new DnDIHandlerDesignStyles(getPrjEngineCtrl());
		mViewMultiSingleDesignStyle.initDnD(getDnDContext(), dndIDesignStyles, dndIDesignStyles);
	}

	/**
	 * getViewConfiguration returns null here; the helper is used only by addSpecificsToConfigView
	 * and onChangedConfigurations.
	 */
	private void initConfig() {

		mEditorSettings = new EditorSettingsCalendar((UIController) mController) {

			@Override
			public View getViewConfiguration() {
				return null;
			}
		};
	}

	@Override
	protected void onClickActionbarConfigProduct() {

		// The cached dialog is dropped before the base class handles the click.
		mDialogConfig = null;
		super.onClickActionbarConfigProduct();
	}

	@Override
	protected void addSpecificsToConfigView(ViewConfiguration viewConfig) {

		// Prefills the start-date controls with the month id and year currently stored in the
		// document's settings.
		final CalendariumSettings settings = getProject().getModel().get()
				.getSettings();
		mEditorSettings.addViewStartDate(viewConfig);
		mEditorSettings.setMonthValue(settings.getStartMonth().getId());
		mEditorSettings.setYearValue(settings.getStartYear());
	}

	@Override
	protected String getConfigTitle() {
		return mContext.getString(R.string.productgroup_calendar);
	}

	/**
	 * Always returns Calendar, whatever categories the article has.
	 */
	private ArticleCategory getSpecificArticleCategory(List<ArticleCategory> allArticleCats) {
		return ArticleCategory.Calendar;
	}

	@Override
	protected ArticleCategory getPriceListSelectedCategory() {
		// If any step of the lookup throws, the result falls back to the first article category of
		// the first price-list category.
		try {
			ProjectDocumentCalendar data = getProjectData();
			int articleId = data.getArticleIdAsInt();
			List<ArticleCategory> allArticleCats = ((UIController) mController).getCEWE()
					.getModule(CWMResources.class).getFactory().getArticleProvider()
					.getArticleCategories(articleId);

			return getSpecificArticleCategory(allArticleCats);
		} catch (Exception e) {
			e.printStackTrace();
			PriceListCategories cat0 = PriceListCategories.allCategories().get(0);
			return cat0.getArticleCategories()[0];
		}
	}

	/**
	 * Runs CalendarEditor.updateCalendar on a GCD task named "updating". An interruption is
	 * swallowed and the future completes with null; any other exception escapes call() into the
	 * future.
	 */
	protected final ListenableFuture<Void> updateCalendar(CalendariumSettings calendar) {
		return GCD.submit("updating", new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				try {
					CalendarEditor.updateCalendar(AbsApplicationCewe.getCeweResources(getContext()),
							getProject().getData(), getProjectData(), calendar);
				} catch (InterruptedException e) {
					// nop;
				}
				return null;
			}
		});
	}

	@Override
	protected void onChangedConfigurations() {

		// The settings object is taken from the document and changed in place below. The month is
		// compared with equals and the year with !=, so any difference in either value triggers
		// regeneration.
		CalendariumSettings oldSettings = getProjectData().getSettings();
		if (!oldSettings.getStartMonth().equals(mEditorSettings.getStartMonth()) ||
				oldSettings.getStartYear() != mEditorSettings.getStartYear()) {

			oldSettings.setStartMonth(mEditorSettings.getStartMonth());
			oldSettings.setStartYear(mEditorSettings.getStartYear());

			((BarControllerCalendar) mDnDBarController).getAdapterBackground();

			// The callback runs only after the background regeneration completes, while
			// super.onChangedConfigurations below runs at once without waiting for it.
			DefaultFutureManager manager = DefaultFutureManager.getInstance(getContext());
			manager.prepare(updateCalendar(oldSettings)).attach().addCallback(new PostFutureCallback<Void>() {

				@Override
				protected void onCompleted(Void aVoid) {
					// In order, the callback reloads the project into the workspace by id, resets
					// the bar controller to its own current group id, records an undo snapshot for
					// the settings change and redraws the canvas.
					getCEWE().getModule(AbsCWMWorkspace.class).getWorkspace()
							.load(getProject().getId());
					mDnDBarController.setProjectGroupId(mDnDBarController.getPrjGrpId());

					getPrjEngineCtrl().dispatchUndoSnapshot(HistoryAction.PROJECT_SETTINGS_CHANGED);
					getPrjEngineCtrl().invalidate();

				}

			});

		}

		super.onChangedConfigurations();
	}

	/**
	 * Lazily built cache from month index 0..11 to localized month names; LinkedHashMap keeps
	 * insertion order.
	 */
	private Map<Integer, String> mMonths;

	private Map<Integer, String> getValuesMonths() {
		if (mMonths == null) {

			Resources res = ((UIController) mController).getContext().getResources();
			mMonths = new LinkedHashMap<>();
			mMonths.put(0, res.getString(R.string.calendar_month_1));
			mMonths.put(1, res.getString(R.string.calendar_month_2));
			mMonths.put(2, res.getString(R.string.calendar_month_3));
			mMonths.put(3, res.getString(R.string.calendar_month_4));
			mMonths.put(4, res.getString(R.string.calendar_month_5));
			mMonths.put(5, res.getString(R.string.calendar_month_6));
			mMonths.put(6, res.getString(R.string.calendar_month_7));
			mMonths.put(7, res.getString(R.string.calendar_month_8));
			mMonths.put(8, res.getString(R.string.calendar_month_9));
			mMonths.put(9, res.getString(R.string.calendar_month_10));
			mMonths.put(10, res.getString(R.string.calendar_month_11));
			mMonths.put(11, res.getString(R.string.calendar_month_12));

		}
		return mMonths;
	}

	/**
	 * Groups can never be moved or removed here, and the group id lookups return null until an
	 * engine controller exists.
	 */
	@Override
	protected IProjectNavigation getPrjNavigation() {

		return new IProjectNavigation() {

			@Override
			public int getGroupCount() {
				return getProjectData().getGroups().size();
			}

			@Override
			public GroupId getGroupIdCover() {
				return GroupId.Cover;
			}

			@Override
			public GroupId getCurrentGrpId() {

				if (getPrjEngineCtrl() == null) {
					return null;
				}
				return getPrjEngineCtrl().getCurrentPrjGrpId();
			}

			@Override
			public boolean isGroupMovable(GroupId groupId) {
				return false;
			}

			@Override
			public boolean isGroupRemovable(GroupId groupId) {
				return false;
			}

			@Override
			public List<GroupId> getGroupIdsOrdered() {

				if (getPrjEngineCtrl() == null) {
					return null;
				}
				return getPrjEngineCtrl().getGroupIdsOrdered();
			}

			@Override
			public GroupState getGroupState(GroupId grpId) {
				return getGroupStateForUserAreas(grpId);
			}

			@Override
			public String getFormattedPageNumber(int pageNum) {

				// Page 0 is always the cover.
				if (pageNum == 0) {
					return getContext().getResources().getString(R.string.calendar_cover);
				}

				CalendariumSettings.Month[] months = CalendariumSettings.Month.values();
				CalendariumSettings.Month currMonth = getProjectData().getSettings()
						.getStartMonth();

				// monthGrpId stays 0 when the start month is not found among the Month values.
				int monthGrpId = 0;
				for (int i = 0; i < months.length; i++) {
					if (currMonth == months[i]) {
						monthGrpId = i;
						break;
					}
				}
				// Pages count forward from the start month and wrap around; with twelve Month
				// values, a start at index 3 and page 12 give (3 + 12 - 1) % 12 = 2.
				monthGrpId += pageNum - 1;
				monthGrpId = monthGrpId % months.length;

				// Appending "" turns a missing map entry into the string "null".
				return getValuesMonths().get(monthGrpId) + "";
			}

		};

	}

	/**
	 * Returns a BarControllerCalendar holding the document's editor settings and calendar
	 * settings; onChangedConfigurations casts mDnDBarController to this type.
	 */
	@Override
	protected AbsBarController createBarController(String projectVersionKey, UIS_Editor uis_editor,
			DnDViewLayer dndViewLayer, ViewBarTools mBarTools, DnDContext dndCtx) {

		return new BarControllerCalendar(uis_editor, dndViewLayer, mBarTools, dndCtx,
				getProjectData().getEditorSettings(),
				getProjectData().getSettings());
	}

	@Override
	protected void onCheckSuccess(CWProject<ProjectDocumentCalendar> project) {

		// The project passed in is added to the cart, but the forward transition hands the
		// listener whatever getProject() returns when the transition runs.
		UtilProject.addProjectToCart(getContext(), project);
		setGoingForward(() -> mListenerOnCreateUIS_Shoppingcart.createUIS_Shoppingcart(getProject()));
	}

	/**
	 * Uses the mCalendarEditor built in init, and lets the engine controller trigger regeneration
	 * through updateCalendar.
	 */
	@Override
	protected PrjEngineCtrlCalendar createPrjEngineCtrl(UIController controller) {

		return new PrjEngineCtrlCalendar(controller, getImageController(), getProject(), mCalendarEditor,
				new UpdateCalendarInterface() {

					@Override
					public void updateCalendarMonths(CalendariumSettings settings) {
						updateCalendar(settings);
					}
				});
	}

	@Override
	protected boolean showActionbarConfigProduct() {
		return true;
	}

	/**
	 * Each overlay that is not GONE is measured EXACTLY at the full size given by the parent's
	 * specs.
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int pw = MeasureSpec.getSize(widthMeasureSpec);
		int ph = MeasureSpec.getSize(heightMeasureSpec);

		int wSizeMeasure = MeasureSpec.makeMeasureSpec(pw, MeasureSpec.EXACTLY);
		int hSizeMeasure = MeasureSpec.makeMeasureSpec(ph, MeasureSpec.EXACTLY);

		if (mViewMultiSingleBackground != null) {
			if (mViewMultiSingleBackground.getVisibility() == View.VISIBLE
					|| mViewMultiSingleBackground.getVisibility() == View.INVISIBLE) {
				mViewMultiSingleBackground.measure(wSizeMeasure, hSizeMeasure);
			}
		}

		if (mViewMultiSingleDesignStyle != null) {
			if (mViewMultiSingleDesignStyle.getVisibility() == View.VISIBLE
					|| mViewMultiSingleDesignStyle.getVisibility() == View.INVISIBLE) {
				mViewMultiSingleDesignStyle.measure(wSizeMeasure, hSizeMeasure);
			}
		}

	}

	/**
	 * Each overlay that is not GONE is placed at left 0 and top t with its measured size.
	 */
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		if (mViewMultiSingleBackground != null) {
			if (mViewMultiSingleBackground.getVisibility() == View.VISIBLE
					|| mViewMultiSingleBackground.getVisibility() == View.INVISIBLE) {
				mViewMultiSingleBackground.layout(0 + 0, t,
						0 + 0 + mViewMultiSingleBackground.getMeasuredWidth(),
						t + mViewMultiSingleBackground.getMeasuredHeight());
			}
		}

		if (mViewMultiSingleDesignStyle != null) {
			if (mViewMultiSingleDesignStyle.getVisibility() == View.VISIBLE
					|| mViewMultiSingleDesignStyle.getVisibility() == View.INVISIBLE) {
				mViewMultiSingleDesignStyle.layout(0 + 0, t,
						0 + 0 + mViewMultiSingleDesignStyle.getMeasuredWidth(),
						t + mViewMultiSingleDesignStyle.getMeasuredHeight());
			}
		}

	}

	/**
	 * After the base class raises its help views, both overlays are raised above them, with the
	 * design-style overlay placed on top.
	 */
	@Override
	protected void onBroughtToFrontHelpInfos() {
		super.onBroughtToFrontHelpInfos();
		mViewMultiSingleBackground.bringToFront();
		mViewMultiSingleDesignStyle.bringToFront();
	}

	/**
	 * Each overlay gets a chance to consume the back press, the background overlay first; the base
	 * class handles it only if neither overlay does.
	 */
	@Override
	public boolean dispatchBackButtonClick() {

		if (mViewMultiSingleBackground.onBackButtonPress()) {
			return true;
		}

		if (mViewMultiSingleDesignStyle.onBackButtonPress()) {
			return true;
		}

		return super.dispatchBackButtonClick();
	}

}
