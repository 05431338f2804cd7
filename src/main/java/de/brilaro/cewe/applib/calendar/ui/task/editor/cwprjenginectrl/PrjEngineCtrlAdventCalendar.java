/*
 * Plugs the advent calendar into the generic project engine controller. The base class builds its
 * engines through the factory methods here during initEngines(), so the editor has to be stored
 * before that call. The edit engine is bound to the AdventCalendarEditor, while rendering, the
 * artwork drawer and the product preview come from the shared engine classes and ProjectSpecifics.
 * The engines see one group only: the cover of the editor's current document.
 */
package de.brilaro.cewe.applib.calendar.ui.task.editor.cwprjenginectrl;

import de.brilaro.cewe.adventcalendar.AdventCalendarEditor;
import de.brilaro.cewe.adventcalendar.ProjectDocumentAdventCalendar;
import de.brilaro.cewe.applib.calendar.ui.task.editor.enginetasks.edit.PEE_CeweAdventCalendar;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.PEE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProductPreviewEngine;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;

import java.util.Collections;
import java.util.List;

/**
 * Engine controller of the advent calendar editor: the one group is the box's cover.
 */
public class PrjEngineCtrlAdventCalendar extends AbsPrjEngineCtrl<ProjectDocumentAdventCalendar> {

	private final AdventCalendarEditor mModelEditor;
	/**
	 * The edit engine, built on the first request and reused afterwards.
	 */
	private PEE_Cewe mPrjEditEngine;

	public PrjEngineCtrlAdventCalendar(UIController<?> ctrl, ImageController images, CWProject<ProjectDocumentAdventCalendar> prj, AdventCalendarEditor editor) {
		super(ctrl, ctrl.getGraphicsForEngines(), prj, images, editor);
		// assigned before initEngines(), which reads it
		mModelEditor = editor;
		initEngines();
	}

	@Override
	protected IArtworkDrawer createArtworkDrawer(float scaleCache) {
		// The drawer draws the group that is current when the drawer is created.
		return ProjectSpecifics.createArtworkDrawer(mController, mGraphics, mProject, getCurrentPrjGrpId());
	}

	@Override
	protected PEE_Cewe createProjectEditEngine(UIController uiCtrl, ImageController images, int prjMargin, float scaleCache, SnapController snapController) {
		// Later calls return the engine built first, so arguments passed to them do not take
		// effect.
		if (mPrjEditEngine == null) {
			mPrjEditEngine = new PEE_CeweAdventCalendar(uiCtrl, images, prjMargin, scaleCache, mAreaHelper, mModelEditor, snapController, mImagePreviewsCallbacks);
		}
		return mPrjEditEngine;
	}

	@Override
	public PRE_Cewe createProjectRenderEngine(UIController ctrl, ImageController images) {
		// A new render engine on every call, unlike the cached edit engine.
		return new PRE_Cewe(ctrl, images, mAreaHelper, mImagePreviews);
	}

	@Override
	protected IProductPreviewEngine createProductPreviewEngine(UIController controller, PRE_Cewe prjRenderer, CWProject<ProjectDocumentAdventCalendar> project) {
		return ProjectSpecifics.createProductPreviewEngine(controller, prjRenderer, project);
	}

	@Override
	protected List<Group> getGroupsOrdered() {
		// Reads the editor's document at call time, so after setModel the new document's cover is
		// used; the returned list cannot be changed.
		return Collections.singletonList(mModelEditor.getDocument().getGroup(GroupId.Cover));
	}
}
