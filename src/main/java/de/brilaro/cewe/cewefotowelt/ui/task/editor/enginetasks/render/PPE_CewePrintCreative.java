/*
 * Builds a product preview for a print creative by having the render-preview engine draw each page
 * group into its own bitmap. Those bitmaps are then composited onto a transparent intermediate
 * bitmap, which is finally drawn onto the caller's canvas. With more than one group, Page1 is
 * drawn first, tilted +4.2 degrees and shifted right, and Page0 is drawn on top of it, tilted -4.2
 * degrees and shifted left, so the two overlap like fanned cards. With a single group, Page0 is
 * drawn alone at 80% scale around the centre.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.Rect;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PPE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.printcreative.PrintCreativeEditor;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.ArtworkDrawer;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.lang.ProgressCallback;

public class PPE_CewePrintCreative<PrjDocument extends ProjectDocument> extends PPE_Cewe {
	
	private final PrintCreativeEditor mModelEditor;
	private final CWProject<PrjDocument> mProject;
	private final UIController mController;
	
	/**
	 * Engine graphics from the controller, used to create every intermediate bitmap and canvas in
	 * render.
	 */
	private IGraphics mGraphics;
	/**
	 * Replaced by a new bitmap of the requested preview size on each render call.
	 */
	private IBitmap mProductPreview;
	private IPaint mPreviewTextPaint;
	
	
	int drawnGroupNr = 2;
	
	public PPE_CewePrintCreative(final UIController controller, final PRE_Cewe engineRenderPreview,
			final CWProject<PrjDocument> project,
			final PrintCreativeEditor modelEditor) {
		mGraphics = controller.getGraphicsForEngines();
		// Inherited field; render draws every group through it, so it has to be set here.
		mEngineRenderPreview = engineRenderPreview;
		mProject = project;
		mController = controller;
		mModelEditor = modelEditor;
	}
	
	@Override
	public void render(ICanvas canvas, int previewWidth, int previewHeight, ProgressCallback<Float> progressCallback) {

		final CWMResources module = mController.getCEWE().getModule(CWMResources.class);
		// One drawer is created per render call and shared by both group draws; its clipping mode
		// is set before any drawing.
		ArtworkDrawer artworkDrawer = new ArtworkDrawer(mController.getGraphicsForEngines(),
				module.getFactory(), 0.4f);
		artworkDrawer.setClippingMode(IArtworkDrawer.ClippingMode.TRANSPARENT);
		
		// The intermediate bitmap matches the target size, so the final draw at (0, 0) covers the
		// canvas one to one.
		mProductPreview = mGraphics.createBitmap(previewWidth, previewHeight);
		mProductPreview.eraseColor(0x00000000); // transparent background
		ICanvas previewCanvas = mGraphics.createCanvas(mProductPreview);

		IPaint bitmapPaint = canvas.getGraphics().createPaint();
		bitmapPaint.setAntiAlias(true);
		bitmapPaint.setFilterBitmap(true);
		
		if (mModelEditor.getGroupCount() > 1) {
			final IBitmap groupDoubleBitmap = mGraphics.createBitmap(previewWidth, previewHeight);

			final ICanvas groupDoubleCanvas = mGraphics.createCanvas(groupDoubleBitmap);
			// This scale is applied outside save/restore, so it stays in effect for both pages and
			// shrinks the whole pair to 70% around the centre.
			previewCanvas.scale(0.7f, 0.7f, previewWidth / 2f, previewHeight / 2f);
			mEngineRenderPreview.drawGroupPreview(groupDoubleCanvas, GroupId.Page1, previewWidth, previewHeight,
					artworkDrawer, progressCallback);
			
			previewCanvas.save();
			// Rotation and translation are undone by restore, so Page0 starts again from the plain
			// 70% scale; for a 1000x800 preview, Page1 moves by (200, -40) in the rotated frame.
			previewCanvas.rotate(4.2f, previewWidth/2, previewHeight/2);
			previewCanvas.translate(previewWidth*0.2f, previewHeight*- 0.05f);
			previewCanvas.drawBitmap(groupDoubleBitmap, 0f, 0f, bitmapPaint);
			previewCanvas.restore();
		}
		
		// Page0 is drawn after Page1 so that it lies on top.
		final IBitmap groupSingleBitmap = mGraphics.createBitmap(previewWidth, previewHeight);
		final ICanvas groupSingleCanvas = mGraphics.createCanvas(groupSingleBitmap);
		mEngineRenderPreview.drawGroupPreview(groupSingleCanvas, GroupId.Page0, previewWidth, previewHeight,
				artworkDrawer, progressCallback);
		
		previewCanvas.save();
		
		// Mirrors the Page1 tilt; for a 1000-wide preview, Page0 moves 200 to the left in the
		// rotated frame.
		if (mModelEditor.getGroupCount() > 1) {
			previewCanvas.rotate(-4.2f, previewWidth/2, previewHeight/2);
			previewCanvas.translate(previewWidth*-0.2f, 0f);
		} else {
			previewCanvas.scale(0.8f, 0.8f, previewWidth / 2f, previewHeight / 2f);
			previewCanvas.translate(previewWidth*- 0f, 0f);
		}
		
		// Source and destination rectangles are the same full-bitmap rectangle, so all placement
		// comes from the canvas matrix.
		Rect targetRect = new Rect(0, 0, groupSingleBitmap.getWidth(), groupSingleBitmap.getHeight()); 
		previewCanvas.drawBitmap(groupSingleBitmap, targetRect, targetRect, bitmapPaint);
		previewCanvas.restore();
		
		IPaint photoPaint = canvas.getGraphics().createPaint();
		photoPaint.setAntiAlias(true);
		photoPaint.setFilterBitmap(true);
		canvas.drawBitmap(mProductPreview, 0f, 0f, photoPaint);
	}
}
