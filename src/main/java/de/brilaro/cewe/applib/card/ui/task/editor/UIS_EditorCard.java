/*
 * Greeting-card version of the generic project editor state. It lazily builds one CardEditor over
 * the project data and one BarControllerCard, and wires a card engine controller whose callbacks
 * redraw and refresh tool visibility when the model or design changes. It also names the four
 * sides of a card. Rotation, from the action bar or from undoing or redoing a rotation, re-runs
 * orientation, padding, view-matrix reset and redraw in that order. A successful check adds the
 * project to the cart and moves forward to the state built by the supplied shopping-cart factory.
 */
package de.brilaro.cewe.applib.card.ui.task.editor;

import android.graphics.Matrix;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.dnd.DnDContext;
import de.brilaro.android.core.ui.dnd.DnDViewLayer;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.card.R;
import de.brilaro.cewe.applib.card.ui.task.editor.bars.BarControllerCard;
import de.brilaro.cewe.applib.card.ui.task.editor.engines.PEE_CeweCard;
import de.brilaro.cewe.applib.card.ui.task.editor.engines.PrjEngineCtrlCard;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.cewe.card.CardEditor;
import de.brilaro.cewe.card.ProjectDocumentCard;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.svg_designs.Design;
import de.brilaro.cewe.wdyppm.v1.GroupId;

import java.util.List;
import java.util.concurrent.Callable;

import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.FlatLock;
import std.concurrent.Task;
import std.datasource.abstractions.dao.Id;

public class UIS_EditorCard<Activity extends WDYActivity> extends UIS_Editor<UIController<?>, Activity, ProjectDocumentCard, PrjEngineCtrlCard> {

	CardEditor     mCardEditor;
	BarControllerCard mBarController;
	/**
	 * Factory for the state entered after a successful check; it is only called when the forward
	 * transition set in onCheckSuccess runs.
	 */
	Callable<AbsUserInterfaceState> mCreateShoppingCart;

	public UIS_EditorCard(UIController controller, String prjId, CWProject project, boolean fresh, Callable<AbsUserInterfaceState> createShoppingCart, View... dodgeBl) throws SwitchingException {
		super(controller, prjId, project, fresh, dodgeBl);
		init(createShoppingCart);
	}

	public UIS_EditorCard(final UIController<?> controller, Bundle savedInstanceState) throws SwitchingException, InterruptedException {
		super(controller, savedInstanceState);
		// A restored state gets a plain UIS_Shoppingcart on the same controller as its forward
		// target.
		init(() -> new UIS_Shoppingcart<>(controller));
	}

	private void init(Callable<AbsUserInterfaceState> createShoppingCart) {
		mCreateShoppingCart = createShoppingCart;
		// Each change of the current group refreshes which edit tools are shown.
		addGroupIdChangeListener(gid -> updateToolVisibilityState());
	}

	@Override
	protected void goBackToPriorUIState() {
		getController().switchToUIStateStart(UIStates.UIDirection.Backward);
	}

	/**
	 * Synchronized lazy creation: the first call builds the editor from the resources module
	 * factory and the project data, and later calls return that same instance.
	 * getFormattedPageNumber and setPrjEnginePadding read mCardEditor directly, so this must have
	 * run first, as createPrjEngineCtrl does.
	 */
	public synchronized CardEditor getCardEditor() {
		if (mCardEditor != null) {
			return mCardEditor;
		}

		mCardEditor = new CardEditor(getCEWE()
				.getModule(CWMResources.class).getFactory(), getProjectData());

		return mCardEditor;
	}

	@Override
	protected ArticleCategory getPriceListSelectedCategory() {
		return ArticleCategory.GreetingCard;
	}

	@Override
	protected UIS_Editor.IProjectNavigation getPrjNavigation() {
		return new UIS_Editor.IProjectNavigation() {

			// Names are indexed by logical page number modulo 4: 0 is front, 1 is flipside, and 2
			// and 3 are the inside faces, right/left for left folding and bottom/top for top
			// folding.
			final int[] pageNamesResourceIds_FoldingOnLeft = new int[]{R.string.editor_front, R.string.editor_flipside, R.string.editor_inside_right, R.string.editor_inside_left};
			final int[] pageNamesResourceIds_FoldingOnTop = new int[]{R.string.editor_front, R.string.editor_flipside, R.string.editor_inside_bottom, R.string.editor_inside_top};

			@Override
			public int getGroupCount() {
				return getCardEditor().getDocument().getGroups().size();
			}

			@Override
			public GroupId getCurrentGrpId() {
				PrjEngineCtrlCard engineCtrl = getPrjEngineCtrl();
				return engineCtrl.getCurrentPrjGrpId();
			}

			@Override
			public List<GroupId> getGroupIdsOrdered() {
				return getPrjEngineCtrl().getGroupIdsOrdered();
			}

			@Override
			public GroupState getGroupState(GroupId gid) {
				return getGroupStateForUserAreas(gid);
			}

			@Override
			public String getFormattedPageNumber(int i) {
				List<GroupId> ids = getGroupIdsOrdered();
				// An index past the known groups falls back to a 1-based number, e.g. i=5 with
				// four ids gives "6".
				if (ids.size() <= i) { //plain page number when undefined
					return "" + (i + 1);
				}
				// E.g. logical page 6 gives 6 % 4 = 2, which is inside right when horizontal and
				// inside bottom otherwise.
				int groupPageNumber = ids.get(i).getLogicalPageNumber() % 4;

				int[] pageNameIds;
				if (mCardEditor.isOrientationHorizontal(ids.get(i))) {//Horizontal folding
					pageNameIds = pageNamesResourceIds_FoldingOnLeft;
				} else {
					pageNameIds = pageNamesResourceIds_FoldingOnTop;
				}

				return mContext.getResources().getString(pageNameIds[groupPageNumber]);
			}

			@Override
			public GroupId getGroupIdCover() {
				// A card has no cover group, and its sides can be neither moved nor removed.
				return null;
			}

			@Override
			public boolean isGroupMovable(GroupId o) {
				return false;
			}

			@Override
			public boolean isGroupRemovable(GroupId o) {
				return false;
			}

		};
	}

	@Override
	protected synchronized BarControllerCard createBarController(String prjId, UIS_Editor editor, DnDViewLayer dnDViewLayer, ViewBarTools uiProjectEditor, DnDContext dnDContext) {
		// Later calls return the first controller and ignore their arguments.
		if (mBarController != null) {
			return mBarController;
		}

		mBarController = new BarControllerCard(editor, dnDViewLayer, uiProjectEditor, dnDContext, getProjectData().getEditorSettings());

		return mBarController;
	}

	/**
	 * Null until createBarController has run.
	 */
	protected BarControllerCard getBarController() {
		return mBarController;
	}

	@Override
	protected PrjEngineCtrlCard createPrjEngineCtrl(UIController<?> controller) {
		final PrjEngineCtrlCard ctrl = new PrjEngineCtrlCard(controller, getImageController(), getProject(), getCardEditor());
		ctrl.setCardCallbacks(new PEE_CeweCard.CardSpecificCallbacks() {
			// Serializes the background picker updates, so overlapping onDesignSet calls do not
			// interleave selectDesign and updateFilePickerSelection.
			FlatLock selectLock = new FlatLock();

			@Override
			public void onModelChanged() {
				ctrl.invalidate();
				updateToolVisibilityState();
			}


			@Override
			public void makeUndoSnapshot(HistoryAction action) {
				getPrjEngineCtrl().dispatchUndoSnapshot(action);
			}

			@Override
			public void onDesignSet(final Id designId) {
				// Posted to the controller: the current group is reoriented for the new design,
				// redrawn, has its tools refreshed and has its view matrix reset, before the
				// picker sync starts.
				getController().post(() -> {
					getPrjEngineCtrl().setProjectGroupOrientation(getPrjEngineCtrl().getCurrentPrjGrpId());
					getPrjEngineCtrl().invalidate();
					updateToolVisibilityState();
					getPrjEngineCtrl().resetViewMatrix(true);

					mDestroyables.addTask(Task.create(Exec.inBackground(), () -> {
						try {
							// An interrupt while waiting ends the task with an Interrupted error
							// and leaves the picker untouched.
							selectLock.lock();
						} catch (InterruptedException e) {
							return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted));
						}
						try {
							mBarController.selectDesign(designId);
							mBarController.updateFilePickerSelection(false);
							// Opening the design picker is posted back to the controller instead
							// of running on the background thread.
							getController().post(() -> mBarController.open(BarControllerCard.TT_DesignPicker.class));
						} finally {
							selectLock.unlock();
						}
						return Result.none();
					}));
				});
			}

			@Override
			public void selectDesignInPicker(Design d) {
				mBarController.selectDesign(d);
				mBarController.updateFilePickerSelection(false);
			}

			@Override
			public void invalidateRenderEngine() {
				ctrl.invalidate();
			}
		});
		return ctrl;
	}

	@Override
	protected void onUndoneRedone(HistoryAction historyAction) {
		super.onUndoneRedone(historyAction);

		// Only a rotation undo or redo changes geometry, so only it repeats the rotate action's
		// sequence of orientation, padding, matrix reset and redraw.
		if (historyAction == HistoryAction.ROTATE_PROJECT_ORIENTATION) {
			getPrjEngineCtrl().setProjectGroupOrientation(getPrjEngineCtrl().getCurrentPrjGrpId());
			setPrjEnginePadding(getPrjEngineCtrl().getCurrentPrjGrpId());
			getPrjEngineCtrl().resetViewMatrix(true);
			getPrjEngineCtrl().invalidate();
		}
	}

	@Override
	protected void onCheckSuccess(CWProject<ProjectDocumentCard> project) {
		// The project is put in the cart before the forward transition is set.
		UtilProject.addProjectToCart(getContext(), project);
		setGoingForward(() -> {
			try {
				return mCreateShoppingCart.call();
			} catch (Exception e) {
				// Checked exceptions from the factory are rethrown unchecked, because the lambda
				// cannot declare them.
				throw new RuntimeException(e);
			}
		});
	}


	public void updateToolVisibilityState() {
		GroupId gid = getPrjEngineCtrl().getCurrentPrjGrpId();
		CardEditor cardEditor = getCardEditor();
		boolean design = cardEditor.groupHasDesign(gid);
		// New text is only allowed when the group has a design. In that case the design doc is
		// chosen by logical page modulo 4, e.g. page 5 uses doc 1. Without a design, false is
		// passed and getDesign is never called.
		mBarController.setHideEditTools(cardEditor.isRealGroup(gid), design, design ? cardEditor.getDesign(gid).getDesignDocs()[gid.getLogicalPageNumber() % 4].allowsNewText() : false);
	}

	@Override
	protected void setPrjEnginePadding(GroupId gid) {
		super.setPrjEnginePadding(gid);

		// Indices into extra follow setPadding's left, top, right, bottom order.
		final int TOP = 1;
		final int BOTTOM = 3;
		final int LEFT = 0;
		final int RIGHT = 2;

		float cardWidthCm = 0f;
		float cardHeightCm = 0f;

		float[] extra = new float[4];

		//assign values depending on the folding
		switch (mCardEditor.getFolding()) {
			case ShortFold:
			case LeftFold:
				cardWidthCm = 100f;
				cardHeightCm = 50f;
				break;
			case LongFold:
				cardWidthCm = 50f;
				cardHeightCm = 100f;
				break;
			default:
				break;
		}

		//rotate the size with the project orientation
		float[] diagonal = new float[]{cardWidthCm, cardHeightCm};
		Matrix rot = new Matrix();
		rot.setRotate(getPrjEngineCtrl().getProjectOrientation().getRotationDegree());
		// Rotation can make coordinates negative, e.g. 90° maps (100, 50) to about (-50, 100), so
		// Math.abs is applied below.
		rot.mapPoints(diagonal);

		float upperLeftAbsolutePadding = 50;

		float scale = getPrjEngineCtrl().getFullViewportScale(false);
		// Worked example: scale 2, unrotated (100, 50) gives 100 on the top and bottom and 50 +
		// 200 = 250 on the left and right, each added to the base padding for the group.
		extra[BOTTOM] = extra[TOP] = Math.abs(diagonal[1]*scale);
		extra[LEFT] = extra[RIGHT] = upperLeftAbsolutePadding + Math.abs(diagonal[0]*scale);
		getPrjEngineCtrl().setPadding(getPaddingLeft(gid) + extra[LEFT], getPaddingTop(gid) + extra[TOP],
				getPaddingRight(gid) + extra[RIGHT], getPaddingBottom(gid) + extra[BOTTOM]);
	}

	@Override
	protected int getActionBarMenu() {
		return R.menu.editor_card;
	}

	@Override
	protected void addSpecificActions(UIController.CWActionbarConfigurator conf) {

		// Rotating the product changes the orientation first, so the padding is recomputed from it
		// before the matrix is reset and the view redrawn.
		conf.addAction(R.id.action_rotate_product, (MenuItem item) -> {
			getPrjEngineCtrl().rotateProduct();
			setPrjEnginePadding(getPrjEngineCtrl().getCurrentPrjGrpId());
			getPrjEngineCtrl().resetViewMatrix(true);
			getPrjEngineCtrl().invalidate();
		});

		// The card rotate action is registered before the base editor's actions.
		super.addSpecificActions(conf);
	}

	@Override
	protected boolean showActionbarConfigProduct() {
		return true;
	}
}
