/*
 * Connects the shared project engines to a photoscreen project. The base class gets the UI
 * controller, its engine graphics, the project, the image controller and the photoscreen editor,
 * and this class supplies the parts that depend on the product. Its edit engine turns a dropped
 * background into the document's production background on a background task. The only group the
 * engines see is the page group read from the project model, and artwork drawing and product
 * previews are handed to ProjectSpecifics.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.cwprjenginectrl;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AbsAdapterBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.PEE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProductPreviewEngine;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.photoscreen.PhotoscreenEditor;
import de.brilaro.cewe.photoscreen.ProjectDocumentPhotoscreen;
import de.brilaro.cewe.poster.PosterEditor;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;

import java.util.Collections;
import java.util.List;

import std.datasource.abstractions.dao.Id;

/**
 * Engine controller of the photoscreen editor: one group (PosterEditor.PAGE), drawn with the photoscreen's artwork.
 */
public class PrjEngineCtrlPhotoscreen extends AbsPrjEngineCtrl<ProjectDocumentPhotoscreen> {

	/**
	 * Model editor that the edit engine's background drops write into.
	 */
	private final PhotoscreenEditor mModelEditor;
	private final CWProject<ProjectDocumentPhotoscreen> mProject;
	/**
	 * Cached edit engine; null until createProjectEditEngine first runs, after which every call
	 * returns this same instance.
	 */
	private PEE_Cewe mPrjEditEngine;

	public PrjEngineCtrlPhotoscreen(UIController ctrl, ImageController images, CWProject<ProjectDocumentPhotoscreen> prj, PhotoscreenEditor editor) {
		super(ctrl, ctrl.getGraphicsForEngines(), prj, images, editor);
		// assigned before initEngines(), which reads it
		mModelEditor = editor;
		mProject = prj;
		initEngines();
	}

	@Override
	protected IArtworkDrawer createArtworkDrawer(float scaleCache) {
		// The drawer is built for whichever group is current at the moment of this call.
		return ProjectSpecifics.createArtworkDrawer(mController, mGraphics, mProject, getCurrentPrjGrpId());
	}

	/**
	 * The edit engine is created once; the photoscreen needs no more than the common one.
	 */
	@Override
	protected PEE_Cewe createProjectEditEngine(de.brilaro.cewe.applib.core.ui.UIController uiCtrl, ImageController images, int prjMargin, float scaleCache, SnapController selectionLayer) {
		if (mPrjEditEngine == null) {
			mPrjEditEngine = new PEE_Cewe(uiCtrl, mGraphics, images, prjMargin, scaleCache, mAreaHelper, selectionLayer, mImagePreviewsCallbacks) {
				/**
				 * A background dropped on the page becomes its production background.
				 */
				@Override
				protected ListenableFuture<List<String>> setBackground(Object background, RectF plane) {
					// Runs as a GCD task named setBackground; the returned future completes with
					// the list of strings that setProductionBackground returns.
					return GCD.submit("setBackground", () -> {
						// The dropped object must be an AbsAdapterBackgrounds.IBackground, or this
						// cast throws a ClassCastException.
						Id uri = ((AbsAdapterBackgrounds.IBackground) background).getUri();
						return mModelEditor.setProductionBackground(uri);
					});
				}
			};
		}
		return mPrjEditEngine;
	}

	/**
	 * A photoscreen has exactly one group, its page.
	 */
	@Override
	protected List<Group> getGroupsOrdered() {
		// Looks the page group up in the project's model each time; the list is immutable and
		// holds exactly one entry.
		return Collections.singletonList(mProject.getModel().get().getGroup(PosterEditor.PAGE));
	}

	@Override
	protected IProductPreviewEngine createProductPreviewEngine(de.brilaro.cewe.applib.core.ui.UIController controller, PRE_Cewe prjRenderer, CWProject<ProjectDocumentPhotoscreen> project) {
		return ProjectSpecifics.createProductPreviewEngine(controller, prjRenderer, project);
	}
}
