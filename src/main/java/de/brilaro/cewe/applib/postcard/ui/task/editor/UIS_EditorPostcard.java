/*
 * Runs the postcard editor screen on top of the generic editor: it sets up a postcard editor over
 * the project data, adds the postcard's separator text, and wires address edits from the menu bar
 * into the engine controller. While the screen is shown, the address area holds an example address
 * until the user enters a real one. The address dialog can be reopened after a restore, because
 * its open flag and menu bar state go into the saved Bundle. Ordering requires a real address and
 * a stamp first. Saving names the project after the recipient.
 */
package de.brilaro.cewe.applib.postcard.ui.task.editor;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.android.core.ui.dnd.DnDContext;
import de.brilaro.android.core.ui.dnd.DnDViewLayer;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.AppLibSpecificsFactory;
import de.brilaro.cewe.applib.core.GlobalConfig;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.configuration.ViewConfiguration;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.MenuBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.cewe.applib.postcard.R;
import de.brilaro.cewe.applib.postcard.ui.task.editor.cwprjenginectrl.PrjEngineCtrlPostcard;
import de.brilaro.cewe.applib.postcard.ui.task.editor.dndbars.BarControllerPostcard;
import de.brilaro.cewe.applib.postcard.ui.task.editor.menubars.MenuBarControllerPostcard;
import de.brilaro.cewe.postcard.PostcardEditor;
import de.brilaro.cewe.postcard.ProjectDocumentPostcard;
import de.brilaro.cewe.ppm.PostcardMarkupGenerator;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.Address;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaDrawing;
import de.brilaro.cewe.wdyppm.v1.AreaHtmlWithAddress;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.UID;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.enums.AddressEnums;
import de.brilaro.projectmanager.Scrapers;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSource;

public class UIS_EditorPostcard<Activity extends WDYActivity> extends UIS_Editor<UIController<?>, WDYActivity, ProjectDocumentPostcard, PrjEngineCtrlPostcard> {
	// ------------------------------------------------------------
	// --- static
	// ------------------------------------------------------------

	private static boolean ACTIVATE_FEATURE_SENDER_ADDRESS;


	// ------------------------------------------------------------
	// --- members
	// ------------------------------------------------------------

	private PostcardEditor mPostcardEditor;
	/**
	 * Assigned only in createPrjEngineCtrl; the address listener and order() dereference it.
	 */
	private PrjEngineCtrlPostcard mPrjEngineCtrl;
	/**
	 * Set at the end of init; onAppear reads it to decide whether to fill the example address and
	 * open the address dialog.
	 */
	private boolean mOpenAddressDialog = false;
	/**
	 * Set only by the restoring constructor, so it is null for a freshly created editor; onAppear
	 * then opens the dialog without restoring menu bar state.
	 */
	private Bundle mLastState;
	/**
	 * Assigned in createMenuBarController. init, onSaveInstanceState and the address dialog
	 * methods all require it to be non-null.
	 */
	private MenuBarControllerPostcard mMenuBarController;
	private ListenerOnCreateUIS_Shoppingcart mListenerOnCreateUIS_Shoppingcart;


	// ------------------------------------------------------------
	// --- interfaces
	// ------------------------------------------------------------

	public interface ListenerOnCreateUIS_Shoppingcart {

		/**
		 * Called lazily from onCheckSuccess, so the next screen is built only when the editor
		 * actually moves forward.
		 */
		AbsUserInterfaceState createUIS_Shoppingcart(CWProject<ProjectDocumentPostcard> project) throws SwitchingException;

	}


	/**
	 * Restores an editor from a saved Bundle. The dialog flag is read under the same key that
	 * onSaveInstanceState writes, and the next screen is always a plain shopping cart state.
	 */
	public UIS_EditorPostcard(UIController<?> activity, Bundle lastState) throws SwitchingException, InterruptedException {
		super(activity, lastState);
		mLastState = lastState;
		boolean openAddressDialog = lastState.getBoolean("openAdressDialog", false);
		init(activity, (project) -> {
			return new UIS_Shoppingcart<>(activity);
		}, openAddressDialog);
	}

	/**
	 * Opens a given project; the caller supplies the factory for the following shopping cart
	 * screen and decides whether the address dialog opens on appearance.
	 */
	public UIS_EditorPostcard(UIController activity, String prjkind, CWProject project, boolean isNew, ListenerOnCreateUIS_Shoppingcart listenerOnCreateUIS_Shoppingcart, boolean openAddressDialog, View... viewsToAdd) throws SwitchingException {
		super(activity, prjkind, project, isNew, viewsToAdd);
		init(activity, listenerOnCreateUIS_Shoppingcart, openAddressDialog);
	}

	@Override
	public Bundle onSaveInstanceState() {
		// The open flag is saved first and then the menu bar's own state, so a later restore can
		// reopen the dialog and put its contents back.
		Bundle bundle = super.onSaveInstanceState();
		bundle.putBoolean("openAdressDialog", mMenuBarController.isAddressDialogOpen());
		mMenuBarController.onSaveInstanceState(bundle);
		return bundle;
	}

	/**
	 * Runs after the super constructor and dereferences mMenuBarController, so that field must
	 * already be set through createMenuBarController.
	 */
	private void init(final UIController activity, final ListenerOnCreateUIS_Shoppingcart listenerOnCreateUIS_Shoppingcart, boolean openAddressDialog) {
		mListenerOnCreateUIS_Shoppingcart = listenerOnCreateUIS_Shoppingcart;
		mPostcardEditor = PostcardEditor.edit(activity.getCEWE().getModule(CWMResources.class).getFactory(), getProjectData());
		// Address edits go to the engine controller together with their locale and status, and
		// mDialogConfig is then cleared.
		mMenuBarController.setListenerOnSetAddress(new MenuBarControllerPostcard.ListenerOnSetAddress() {
			@Override
			public void onSetAddress(ProjectDocument projectData, Address address, Locale locale, AddressEnums.Status status) {
				mPrjEngineCtrl.setAddress(projectData, address, locale, status);
				mDialogConfig = null;
			}
		});

		// Both branches set the separator, plus the optional sender placeholder, inside one
		// transaction at the Best isolation level. Errors are only printed, so init continues
		// without a separator.
		if (GlobalConfig.WDY_ACTION){

			final Result<None, DSErr> noneDSErrResult = getProject().getData().execute(DataSource.IsolationLevel.Best, transaction -> {
				mPostcardEditor.setSeparator("powered by exampleco", transaction);

				if (ACTIVATE_FEATURE_SENDER_ADDRESS) {
					mPostcardEditor.setEmptySenderPlaceholderText(getContext().getResources().getString(R.string.your_sender_address));
				}

				return Result.none();
			});

			if (noneDSErrResult.hasErr()) {
				noneDSErrResult.getErr().asException().printStackTrace();
			}
		} else {
			// Only the text part of the parsed pattern is used here. The logo flag in pair.first
			// is ignored.
			final Pair<Boolean, String> pair = parsePattern(AppLibSpecificsFactory.getAppSpecifics().getAppName(activity.getContext()), getRString(R.string.postcard_advertising_pattern));

			final Result<None, DSErr> noneDSErrResult = getProject().getData().execute(DataSource.IsolationLevel.Best, transaction -> {
				mPostcardEditor.setSeparator(pair.second, transaction);

				if (ACTIVATE_FEATURE_SENDER_ADDRESS) {
					mPostcardEditor.setEmptySenderPlaceholderText(getContext().getResources().getString(R.string.your_sender_address));
				}

				return Result.none();
			});

			if (noneDSErrResult.hasErr()) {
				noneDSErrResult.getErr().asException().printStackTrace();
			}
		}
		mOpenAddressDialog = openAddressDialog;
	}

	@Override
	protected void onAppear() {
		super.onAppear();
		// The address area must exist with an AreaHtmlWithAddress abstraction, otherwise this line
		// fails.
		AreaHtmlWithAddress htmlStringWithAddressAddress = getProjectData().getArea(UID.ARTWORK_ADDRESS).getAbstraction(AreaHtmlWithAddress.class);
		// The example address is also written when the dialog is forced open, so the dialog always
		// starts from sample data while no real address is set.
		if (htmlStringWithAddressAddress.isPlaceholderAddress() || mOpenAddressDialog) {
			try {
				Address exampleAddress = PostcardEditor.getAddressExample(mPostcardEditor.getResources());

				String postcardMarkup = PostcardMarkupGenerator.getPostcardMarkup(mPostcardEditor.getResources());
				// The area is marked as a placeholder after the example is set. That keeps order()
				// and doSave() from treating the sample as a real address.
				htmlStringWithAddressAddress.setAddress(exampleAddress, postcardMarkup);
			} catch (InterruptedException ignored) {

			} catch (Exception e) {
				// An interruption leaves the area unchanged, and every other failure is rethrown
				// unchecked.
				throw new RuntimeException(e);
			}
			htmlStringWithAddressAddress.setPlaceholderAddress(true);
		}

		// With a saved state, the menu bar contents are restored after the dialog opens; otherwise
		// the dialog just opens in edit mode.
		if (mOpenAddressDialog && mLastState != null) {
			openAddressDialog(mLastState);
			LoggerFactory.getLogger(UIS_EditorPostcard.class.getName()).info("Opening address dialog with last state");
		} else if (mOpenAddressDialog) {
			openAddressDialog();
			LoggerFactory.getLogger(UIS_EditorPostcard.class.getName()).info("Opening address dialog without last state");
		}
	}

	@Override
	protected MenuBarController createMenuBarController(UIS_Editor uis_editor, CWProject<ProjectDocumentPostcard> prj) {
		// The controller is kept in a field because init, the dialog helpers and the state save
		// and restore call postcard-specific methods on it.
		mMenuBarController = new MenuBarControllerPostcard(uis_editor, prj, getImageController());

		return mMenuBarController;
	}

	@Override
	public void activityOnPause() {
		super.activityOnPause();
	}

	@Override
	protected ArticleCategory getPriceListSelectedCategory() {
		return ArticleCategory.Postcards;
	}

	@Override
	protected String getConfigTitle() {
		return mContext.getString(R.string.postcard);
	}

	@Deprecated
	public static Pair<Boolean, String> parsePattern(String appname, String pattern) {
		boolean logoUsed = pattern.contains("$logo");

		pattern = pattern.replaceAll(Pattern.quote("$logo"), "");
		pattern = pattern.replaceAll(Pattern.quote("$appname"), appname);
		pattern = pattern.trim();

		return new Pair<>(logoUsed, pattern);
	}

	@Override
	protected IProjectNavigation getPrjNavigation() {

		// A postcard has two fixed groups with no page numbers and no cover, and neither group can
		// be moved or removed. The current group and the group order come from the engine
		// controller, and both are null until that controller exists.
		return new IProjectNavigation() {

			@Override
			public String getFormattedPageNumber(int i) {
				return null;
			}

			@Override
			public int getGroupCount() {
				return 2;
			}

			@Override
			public GroupState getGroupState(GroupId gid) {
				return getGroupStateForUserAreas(gid);
			}

			@Override
			public boolean isGroupMovable(GroupId gid) {
				return false;
			}

			@Override
			public boolean isGroupRemovable(GroupId gid) {
				return false;
			}

			@Override
			public GroupId getCurrentGrpId() {
				return getPrjEngineCtrl() == null ? null : getPrjEngineCtrl().getCurrentPrjGrpId();
			}

			@Override
			public GroupId getGroupIdCover() {
				return null;
			}

			@Override
			public List<GroupId> getGroupIdsOrdered() {
				return getPrjEngineCtrl() == null ? null : getPrjEngineCtrl().getGroupIdsOrdered();
			}

		};

	}

	@Override
	protected Result<None, DSErr> doSave(CWProject.SafeKind safeKind) throws InterruptedException {

		// The recipient name is written only after the base save succeeds. A failed base save is
		// returned unchanged.
		Result<None, DSErr> saveResult = super.doSave(safeKind);
		if (saveResult.hasErr()) {
			return saveResult;
		}

		AreaHtmlWithAddress areaHtmlWithAddress = UIS_EditorPostcard.this.getProjectData().getArea(UID.ARTWORK_ADDRESS).getAbstraction(AreaHtmlWithAddress.class);
		// Placeholder addresses do not rename the project; a real one names it with the
		// recipient's first and last name in a second transaction.
		if (!areaHtmlWithAddress.isPlaceholderAddress()) {
			final String to = areaHtmlWithAddress.getAddress().getFirstname() + " "
					+ areaHtmlWithAddress.getAddress().getLastname();
			final String name = mContext.getString(R.string.adr_postcard_to, to);

			final Map<String, String> metaData = new HashMap<>();

			return getProject().getData().execute(DataSource.IsolationLevel.Best, transaction -> {
				Scrapers.writeProjectName(transaction, name);
				return Result.none();
			});
		}
		return Result.none();
	}

	@Override
	protected AbsBarController createBarController(String view, UIS_Editor uis_editor, DnDViewLayer dragLayer, ViewBarTools tools, DnDContext dnd) {
		// The bar controller is created with the project's editor settings. The view name passed
		// in is not used.
		return new BarControllerPostcard(uis_editor, dragLayer, tools, dnd, getProjectData().getEditorSettings());
	}

	@Override
	protected void onCheckSuccess(CWProject<ProjectDocumentPostcard> prj) {
		// The project is added to the cart before the forward transition is registered. That
		// transition calls the listener only when it runs.
		UtilProject.addProjectToCart(getContext(), prj);
		setGoingForward(() -> {
			return mListenerOnCreateUIS_Shoppingcart.createUIS_Shoppingcart(getProject());
		});
	}

	@Override
	protected PrjEngineCtrlPostcard createPrjEngineCtrl(final UIController activity) {
		// Hands the current mPostcardEditor, which init creates, to the new controller.
		mPrjEngineCtrl = new PrjEngineCtrlPostcard(activity, getProject(), mPostcardEditor, getImageController());
		return mPrjEngineCtrl;
	}

	/**
	 * A missing stamp area counts as no stamp. A set stamp image counts as a stamp. Otherwise any
	 * area entangled with the stamp that carries a drawing also counts.
	 */
	private boolean hasStamp() {
		Area areaStamp = getProjectData().getArea(UID.STAMP_USERAREA);
		if(areaStamp == null){
			return false;
		}
		AreaImage stampImage = areaStamp.getAbstraction(AreaImage.class);
		if (!stampImage.isEmpty()) {
			return true;
		}
		// Prepares AreaHelper with this project before querying the entangled areas.
		AreaHelper.CreateWithProject(getProject());
		List<Area> entangledStamps = AreaHelper.getAllEntangledAreas(areaStamp);

		for (Area area : entangledStamps) {
			if (area.hasAbstraction(AreaDrawing.class)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Selects the address area on the address side, then opens the menu bar on that area in edit
	 * mode. The restoring overload relies on this order.
	 */
	private void openAddressDialog() {
		Area area = getProjectData().getArea(UID.ARTWORK_ADDRESS);
		getPrjEngineCtrl().select(GroupId.AddressSide, area);
		mMenuBarController.open(area.getId());
		mMenuBarController.edit(true);
	}

	private void openAddressDialog(Bundle lastState) {
		openAddressDialog();
		mMenuBarController.onRestoreInstanceState(lastState);
	}

	@Override
	protected void order(final CWProject<ProjectDocumentPostcard> prj) {

		// Ordering goes through two gates in turn: a real address, then a stamp. Failing either
		// shows a dialog and returns without calling super.order, so the user must trigger
		// ordering again.
		AreaHtmlWithAddress areaHtmlWithAddress = getProjectData().getArea(UID.ARTWORK_ADDRESS).getAbstraction(AreaHtmlWithAddress.class);

		if (areaHtmlWithAddress.isPlaceholderAddress()) {
			Dlg.buildMessage(mContext).setMessage(TextRes.from(R.string.adr_postcard_needs_address))
					.addButton(R.string.adr_postcard_enter_address, new OnClickListener() {
						@Override
						public void onClick(final Dialog which) {
							which.dismiss_2();
							openAddressDialog();
						}
					})
					.create().show_2();
			return;
		}
		if (!hasStamp()) {
			Dlg.buildMessage(mContext).setMessage(TextRes.from(R.string.pb_check_stamp_image))
					.addButton(R.string.pb_check_stamp_image_btn_choose, new OnClickListener() {
						@Override
						public void onClick(Dialog dialog) {
							dialog.dismiss_2();
							getController().isVideoEnabled();

							// Opens the file picker to choose a stamp image, then clears the
							// selection on the address side.
							mDnDBarController.open(AbsBarController.TT_FilePicker.class);
							mPrjEngineCtrl.select(GroupId.AddressSide, (Area)null);
						}
					})
					.addButton(R.string.pb_check_stamp_image_btn_std, new OnClickListener() {
						@Override
						public void onClick(Dialog dialog) {
							dialog.dismiss_2();
							Area stampArea = getProjectData().getArea(UID.STAMP_USERAREA);
							AreaImage stampAi = stampArea.getAbstraction(AreaImage.class);
							((UIController) mController).getCEWE().getModule(CWMResources.class).getFactory();
							// Puts a bundled raw image into the stamp area and scales and crops it
							// to center using the rotated image size. An IOException from scaling
							// is only printed, and the image stays set.
							stampAi.setImage(CWResourcesFactory.getRAWResource("motive_postcard_01.png"));
							try {
								UtilWDYPPM.scale_cropCenter(getImageController().getRotImageSize(stampAi.getImage()), stampAi);
							} catch (IOException e) {
								e.printStackTrace();
							}

							// Records the default stamp as an undoable step, redraws, and clears
							// the selection.
							mPrjEngineCtrl.dispatchUndoSnapshot(HistoryAction.SET_DEFAULT_STAMP);
							getPrjEngineCtrl().invalidate();
							mPrjEngineCtrl.select(GroupId.AddressSide, (Area)null);
						}
					})
					.create().show_2();

			return;
		}
		super.order(prj);
	}

	@Override
	protected void addSpecificsToConfigView(ViewConfiguration configuration) {
		super.addSpecificsToConfigView(configuration);
		// The configuration view is shown with setPortoIncluded turned on.
		configuration.setPortoIncluded(true);
	}

	@Override
	protected boolean showActionbarConfigProduct() {
		return true;
	}

	@Override
	protected boolean isProductNameEditable() {
		// The product name is not editable here. doSave instead sets the project name from the
		// recipient address.
		return false;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

		if (mPrjEngineCtrl != null) {
			// A taller-than-wide space rotates the project by plus 90 degrees; a square or
			// landscape space uses the default orientation. For example, 1080 by 1920 gives
			// ROT_PLUS_90. Nothing changes before the engine controller exists.
			mPrjEngineCtrl.setProjectOrientation(heightSize > widthSize ? UtilWDYPPM.Orientation.ROT_PLUS_90 : UtilWDYPPM.Orientation.DEFAULT);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
