/*
 * Connects the card document to the edit, render and preview engines, with the card's sides shown
 * in their logical page order. The edit engine is made once by createProjectEditEngine and kept in
 * mPrjEditEngine. The card callbacks may arrive before or after it exists, and either way they
 * reach it. The on-screen turn is kept in mRotated and turned into an orientation each time a side
 * is shown.
 */
package de.brilaro.cewe.applib.card.ui.task.editor.engines;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.PEE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProductPreviewEngine;
import de.brilaro.cewe.card.CardEditor;
import de.brilaro.cewe.card.ProjectDocumentCard;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;

import java.util.ArrayList;
import java.util.List;

/**
 * Engine controller of the card editor: the card's sides in their logical order, edited by
 * PEE_CeweCard. The user may turn the card on screen (rotateProduct); each side is then shown
 * turned by 90 degrees.
 */
public class PrjEngineCtrlCard extends AbsPrjEngineCtrl<ProjectDocumentCard> {

	private final CardEditor mCardEditor;
	private PEE_CeweCard mPrjEditEngine;
	private PEE_CeweCard.CardSpecificCallbacks mCallbacks;
	/**
	 * One flag for the whole card rather than one per side: false shows the DEFAULT orientation,
	 * true shows ROT_PLUS_90.
	 */
	private boolean mRotated;

	public PrjEngineCtrlCard(UIController<?> ctrl, ImageController images, CWProject<ProjectDocumentCard> prj, CardEditor editor) {
		super(ctrl, ctrl.getGraphicsForEngines(), prj, images, editor);
		// assigned before initEngines(), which reads it
		mCardEditor = editor;
		initEngines();
	}

	public void setCardCallbacks(PEE_CeweCard.CardSpecificCallbacks callbacks) {
		// Kept here so that an edit engine made later still gets the callbacks in
		// createProjectEditEngine.
		mCallbacks = callbacks;
		// If the engine already exists, it gets the callbacks now, and the picker is brought up to
		// date for the side currently shown.
		if (mPrjEditEngine != null) {
			mPrjEditEngine.setCardCallbacks(callbacks);
			mPrjEditEngine.showDesignInPicker(getCurrentPrjGrpId());
		}
	}

	/**
	 * Shows the side as the user turned the card.
	 */
	public void setProjectGroupOrientation(GroupId groupId) {
		// A group id that is not in the card document is ignored, and the orientation stays as it
		// is.
		if (mCardEditor.getDocument().getGroup(groupId) != null) {
			setProjectOrientation(mRotated ? UtilWDYPPM.Orientation.ROT_PLUS_90 : UtilWDYPPM.Orientation.DEFAULT);
		}
	}

	/**
	 * Turns the card on screen by 90 degrees, or back.
	 */
	public void rotateProduct() {
		// This is a toggle, so two calls bring the card back to DEFAULT.
		mRotated = !mRotated;
		// The new orientation is applied to the current side first, and only then is the undo step
		// recorded.
		setProjectGroupOrientation(getCurrentPrjGrpId());
		dispatchUndoSnapshot(HistoryAction.ROTATE_PROJECT_ORIENTATION);
	}

	@Override
	protected IArtworkDrawer createArtworkDrawer(float scaleCache) {
		// The drawer is built for the side that is current at the moment of the call.
		return ProjectSpecifics.createArtworkDrawer(mController, mGraphics, mProject, getCurrentPrjGrpId());
	}

	@Override
	protected PEE_Cewe createProjectEditEngine(UIController uiCtrl, ImageController images, int prjMargin, float scaleCache, SnapController snapController) {
		// Only the first call creates the engine; later calls return the same instance, so its
		// callbacks and state are kept.
		if (mPrjEditEngine == null) {
			mPrjEditEngine = new PEE_CeweCard(uiCtrl, images, prjMargin, scaleCache, mAreaHelper, snapController, mImagePreviewsCallbacks, mCardEditor);
			if (mCallbacks != null) {
				mPrjEditEngine.setCardCallbacks(mCallbacks);
			}
		}
		return mPrjEditEngine;
	}

	@Override
	public PRE_Cewe createProjectRenderEngine(UIController ctrl, ImageController images) {
		// Unlike the edit engine, a new render engine is made on every call.
		return new PRE_Cewe(ctrl, images, mAreaHelper, mImagePreviews);
	}

	@Override
	protected IProductPreviewEngine createProductPreviewEngine(UIController controller, PRE_Cewe prjRenderer, CWProject<ProjectDocumentCard> project) {
		return ProjectSpecifics.createProductPreviewEngine(controller, prjRenderer, project);
	}

	/**
	 * The sides by their logical page: front, back, inside.
	 */
	@Override
	protected List<Group> getGroupsOrdered() {
		// Copying into a new list keeps the sort from reordering the document's own group list.
		List<Group> groups = new ArrayList<>(mCardEditor.getDocument().getGroups());
		// Integer.compare gives an ascending order by logical page, e.g. pages 2, 0, 1 become 0,
		// 1, 2. List.sort is stable, so equal page numbers keep their order from the document.
		groups.sort((a, b) -> Integer.compare(a.getId().getLogicalPageNumber(), b.getId().getLogicalPageNumber()));
		return groups;
	}
}
