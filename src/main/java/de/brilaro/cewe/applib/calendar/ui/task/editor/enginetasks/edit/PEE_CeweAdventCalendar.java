/*
 * Edits an advent calendar page by extending the shared page edit engine and sending background
 * reads and changes to an AdventCalendarEditor. That editor is the single source of the
 * background. A read returns its current id, whatever region is asked about. A change passes the
 * chosen background's URI to the editor on a background task, and the returned future yields the
 * editor's result list.
 */
package de.brilaro.cewe.applib.calendar.ui.task.editor.enginetasks.edit;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.adventcalendar.AdventCalendarEditor;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AbsAdapterBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ImagePreviewsCallbacks;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.PEE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.resources.BackgroundProvider;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;

import java.util.List;

public class PEE_CeweAdventCalendar extends PEE_Cewe {
	private AdventCalendarEditor mModelEditor;
	private BackgroundProvider mBackgroundProvider;

	public PEE_CeweAdventCalendar(UIController controller, ImageController imageController, int page, float pxPerScreenPixel, AreaHelper areaHelper,
								  AdventCalendarEditor modelEditor, SnapController snapController,
								  ImagePreviewsCallbacks imagePreviewsCallbacks) {
		super(controller, controller.getGraphicsForEngines(), imageController, page, pxPerScreenPixel, areaHelper, snapController, imagePreviewsCallbacks);
		mModelEditor = modelEditor;
		mBackgroundProvider = controller.getCEWE().getModule(CWMResources.class)
				.getFactory()
				.getBackgroundProvider();
	}

	@Override
	protected String getCurrentBackgroundId(RectF rectF) {
		// The bounds are ignored, so every region gets the editor's one background id.
		return mModelEditor.getBackgroundId();
	}

	@Override
	protected ListenableFuture<List<String>> setBackground(Object background, RectF bounds) {
		return GCD.submit("setBackground", () -> {
			// Runs on a background task. A background that is not an IBackground fails this cast
			// inside the task, not at the call, so the failure reaches the caller only through the
			// returned future.
			return mModelEditor.setProductionBackground(((AbsAdapterBackgrounds.IBackground) background).getUri());
		});
	}

}
