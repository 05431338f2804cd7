/*
 * Renders the poster's product preview. render builds a plain ArtworkDrawer with transparent
 * clipping and has the shared preview engine draw the single group PosterEditor.PAGE into an
 * offscreen bitmap the size of the preview. That bitmap is then painted onto the target canvas at
 * 80% scale about the centre. setProject forwards a new project to the preview engine only.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PPE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.poster.PosterEditor;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.ArtworkDrawer;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.lang.ProgressCallback;

/**
 * Builds the poster product preview: its one group (PosterEditor.PAGE) on a transparent background.
 */
public class PPE_CewePoster<PrjDocument extends ProjectDocument> extends PPE_Cewe {

	private final PosterEditor mModelEditor;
	private final CWProject<PrjDocument> mProject;
	private final UIController mController;
	private final IGraphics mGraphics;

	public PPE_CewePoster(final UIController controller, final PRE_Cewe engineRenderPreview, final CWProject<PrjDocument> project,
			final PosterEditor modelEditor) {
		// mGraphics backs the drawer, the offscreen bitmap and its canvas; the final paint comes
		// from the target canvas's graphics.
		mGraphics = controller.getGraphicsForEngines();
		// mEngineRenderPreview is inherited from PPE_Cewe; render and setProject delegate to it.
		mEngineRenderPreview = engineRenderPreview;
		mProject = project;
		mController = controller;
		mModelEditor = modelEditor;
	}

	@Override
	public void render(ICanvas canvas, int previewWidth, int previewHeight, ProgressCallback<Float> progressCallback) {
		final CWMResources module = mController.getCEWE().getModule(CWMResources.class);
		ArtworkDrawer artworkDrawer = new ArtworkDrawer(mGraphics, module.getFactory(), 0.4f);
		artworkDrawer.setClippingMode(IArtworkDrawer.ClippingMode.TRANSPARENT);

		// the group is drawn into its own transparent bitmap, then shrunk to 80% around the centre
		final IBitmap groupBitmap = mGraphics.createBitmap(previewWidth, previewHeight);
		// The transparent clear keeps pixels the group leaves undrawn see-through once composited.
		groupBitmap.eraseColor(0x00000000);
		final ICanvas groupCanvas = mGraphics.createCanvas(groupBitmap);
		// Drawing into groupCanvas rather than the target lets the whole finished group be scaled
		// as one image afterwards.
		mEngineRenderPreview.drawGroupPreview(groupCanvas, PosterEditor.PAGE, previewWidth, previewHeight, artworkDrawer, progressCallback);

		IPaint paint = canvas.getGraphics().createPaint();
		// Anti-aliasing and bitmap filtering smooth the group image as it is drawn at the reduced
		// scale.
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		canvas.save();
		// With the centre as pivot, a 1200 px wide preview maps x 0 to 120 and x 1200 to 1080, a
		// 10% margin per side.
		canvas.scale(0.8f, 0.8f, previewWidth / 2f, previewHeight / 2f);
		canvas.drawBitmap(groupBitmap, 0f, 0f, paint);
		canvas.restore();
	}

	@Override
	public void setProject(CWProject project) {
		// Only the preview engine receives the new project; mProject keeps the constructor's
		// value.
		mEngineRenderPreview.setProject(project);
	}
}
