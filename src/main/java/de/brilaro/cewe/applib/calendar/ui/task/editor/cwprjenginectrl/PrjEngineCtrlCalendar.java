/*
 * Builds the calendar's engines on top of the shared project engine controller. The overrides
 * below supply the base class with the artwork drawer, the edit, render and product preview
 * engines, and the ordered page groups. The edit engine is kept in a field and created once, so
 * every request returns the same instance. After each undo or redo, the month pages are rebuilt
 * from the project's settings through the update callback given to the constructor.
 */
package de.brilaro.cewe.applib.calendar.ui.task.editor.cwprjenginectrl;

import de.brilaro.cewe.applib.calendar.ui.task.editor.UIS_EditorCalendar;
import de.brilaro.cewe.applib.calendar.ui.task.editor.enginetasks.edit.PEE_CeweCalendar;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.PEE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProductPreviewEngine;
import de.brilaro.cewe.calendar.CalendarEditor;
import de.brilaro.cewe.calendar.ProjectDocumentCalendar;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.wdyppm.v1.Group;

import java.util.ArrayList;
import java.util.List;

/**
 * Engine controller of the calendar editor: the cover and the months in the document's order, edited
 * by PEE_CeweCalendar (designs and colour schemes). An undo or redo may bring back other calendar
 * settings (start month, year), so the months are then made anew.
 */
public class PrjEngineCtrlCalendar extends AbsPrjEngineCtrl<ProjectDocumentCalendar> {

	private final CalendarEditor mModelEditor;
	private final UIS_EditorCalendar.UpdateCalendarInterface mUpdateCalendar;
	private PEE_CeweCalendar mPrjEditEngine;

	public PrjEngineCtrlCalendar(UIController<?> ctrl, ImageController images, CWProject<ProjectDocumentCalendar> prj, CalendarEditor editor,
			UIS_EditorCalendar.UpdateCalendarInterface updateCalendar) {
		// The base class receives the editor as well, and the graphics it gets are the ones the UI
		// controller provides for engines.
		super(ctrl, ctrl.getGraphicsForEngines(), prj, images, editor);
		// assigned before initEngines(), which reads them
		mModelEditor = editor;
		mUpdateCalendar = updateCalendar;
		initEngines();
	}

	@Override
	protected IArtworkDrawer createArtworkDrawer(float scaleCache) {
		// The drawer is made for the page group shown at the time of the call; scaleCache is not
		// used.
		return ProjectSpecifics.createArtworkDrawer(mController, mGraphics, mProject, getCurrentPrjGrpId());
	}

	@Override
	protected PEE_Cewe createProjectEditEngine(UIController uiCtrl, ImageController images, int prjMargin, float scaleCache, SnapController snapController) {
		// The engine is created only on the first call; later calls return that engine and ignore
		// their arguments. For example, a second call with another margin still gets the engine
		// built with the first margin.
		if (mPrjEditEngine == null) {
			mPrjEditEngine = new PEE_CeweCalendar(uiCtrl, images, prjMargin, scaleCache, mAreaHelper, mModelEditor, snapController, mImagePreviewsCallbacks);
		}
		return mPrjEditEngine;
	}

	@Override
	public PRE_Cewe createProjectRenderEngine(UIController ctrl, ImageController images) {
		return new PRE_Cewe(ctrl, images, mAreaHelper, mImagePreviews);
	}

	@Override
	protected IProductPreviewEngine createProductPreviewEngine(UIController controller, PRE_Cewe prjRenderer, CWProject<ProjectDocumentCalendar> project) {
		return ProjectSpecifics.createProductPreviewEngine(controller, prjRenderer, project);
	}

	@Override
	protected List<Group> getGroupsOrdered() {
		// A fresh list in the document's own group order, so changes made to it leave the
		// document's list as it is.
		return new ArrayList<>(mModelEditor.getDocument().getGroups());
	}

	@Override
	protected void onUndone() {
		super.onUndone();
		// Runs after the base undo handling and rebuilds the months from the settings the data
		// holds afterwards.
		mUpdateCalendar.updateCalendarMonths(getData().getSettings());
	}

	@Override
	protected void onRedone() {
		super.onRedone();
		mUpdateCalendar.updateCalendarMonths(getData().getSettings());
	}
}
