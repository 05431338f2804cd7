/*
 * Renders the card's product preview. render reads the card document from the project and takes
 * its first group as the front. It builds an ArtworkDrawerCard for that document and group with
 * transparent clipping, and lets the shared preview engine draw the group straight onto the target
 * canvas, with no offscreen bitmap and no 80% scaling.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render;

import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import de.brilaro.cewe.applib.card.ui.task.editor.engines.ArtworkDrawerCard;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PPE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.card.ProjectDocumentCard;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.core.lang.ProgressCallback;

/**
 * Builds the card product preview: its first group (the front) on a transparent background.
 */
public class PPE_CeweCard extends PPE_Cewe {

	private final CWProject<ProjectDocumentCard> mProject;
	private final UIController mController;
	private final IGraphics mGraphics;

	public PPE_CeweCard(final UIController controller, final PRE_Cewe engineRenderPreview, final CWProject<ProjectDocumentCard> project) {
		// The engine graphics back the ArtworkDrawerCard built in render.
		mGraphics = controller.getGraphicsForEngines();
		mEngineRenderPreview = engineRenderPreview;
		mProject = project;
		mController = controller;
	}

	@Override
	public void render(ICanvas canvas, int previewWidth, int previewHeight, ProgressCallback<Float> progressCallback) {
		final CWMResources module = mController.getCEWE().getModule(CWMResources.class);
		// The document comes from the project given to the constructor; setProject does not
		// replace it.
		ProjectDocumentCard document = mProject.getModel().get();
		// Assumes the document holds at least one group; the first one is taken as the front.
		GroupId front = document.getGroups().get(0).getId();
		ArtworkDrawerCard artworkDrawer = new ArtworkDrawerCard(mGraphics, module.getFactory(), 0.4f, document, front);
		artworkDrawer.setClippingMode(IArtworkDrawer.ClippingMode.TRANSPARENT);
		// The same front id goes to both the drawer and the engine, so both work on one group.
		mEngineRenderPreview.drawGroupPreview(canvas, front, previewWidth, previewHeight, artworkDrawer, progressCallback);
	}

	@Override
	public void setProject(CWProject project) {
		// The new project goes to the preview engine only.
		mEngineRenderPreview.setProject(project);
	}
}
