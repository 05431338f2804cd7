/*
 * Builds a postcard product preview in which the address side and the image side are each drawn
 * into their own full-size bitmap by the preview render engine. The two bitmaps are then
 * composited onto an offscreen bitmap as two overlapping, oppositely tilted cards, shrunk around
 * the centre, and that bitmap is drawn onto the caller's canvas. Progress is split evenly between
 * the two sides. Project access goes straight through to the preview engine, which the constructor
 * sets and setPreviewRenderEngine can replace.
 */
package de.brilaro.cewe.applib.postcard.ui.task.editor.enginetasks.render;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PPE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.ArtworkDrawer;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.lang.ComposedProgress;
import de.brilaro.core.lang.ProgressCallback;

public class PPE_CewePostcard<PrjDocument extends ProjectDocument> extends PPE_Cewe
{
	/**
	 * Replaced on every render call; holds the most recent composite.
	 */
	private IBitmap		mProductPreview;
	private boolean		forceRedraw		= false;
	private IGraphics	mGraphics;
	private final UIController mController;

	public PPE_CewePostcard(UIController uiController, PRE_Cewe mEngineRenderPreview)
	{
		this.mGraphics = uiController.getGraphicsForEngines();

		this.mEngineRenderPreview = mEngineRenderPreview;
		this.mController = uiController;
	}

	@Override
	public void render(ICanvas canvas, int width, int height, ProgressCallback<Float> prog)
	{
		// A fresh drawer is made per render call, and both sides share it.
		ArtworkDrawer artDrawer = new ArtworkDrawer(mController.getGraphicsForEngines(),mController.getCEWE().getModule(CWMResources.class).getFactory(),0.4f);

		artDrawer.setClippingMode(IArtworkDrawer.ClippingMode.TRANSPARENT);

		// Sized to the target canvas and cleared to colour 0 before any card is drawn onto it.
		mProductPreview = mGraphics.createBitmap(width, height);
		mProductPreview.eraseColor(0);
		ICanvas previewCanvas = mGraphics.createCanvas(mProductPreview);
		ICanvas productCanvas = previewCanvas;

		IPaint paint = canvas.getGraphics().createPaint();

		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);

		//address side
		IBitmap addressSide = mGraphics.createBitmap(width, height);
		ICanvas addressSideCanvas = mGraphics.createCanvas(addressSide);

		// Set before the first save(), so this scale survives both restore() calls and applies to
		// both cards. Example: with 1000x600 the pivot is (500,300), so the corner (0,0) maps to
		// (175,105).
		productCanvas.scale(0.65f, 0.65f, (float) width / 2f, (float) height / 2f);

		// The address side reports progress over the first half, 0 to 0.5.
		mEngineRenderPreview.drawGroupPreview(addressSideCanvas, GroupId.AddressSide, width, height, artDrawer, ComposedProgress.interval(prog, 0f, 0.5f));

		// save/restore limits the following rotation and shift to this card only.
		productCanvas.save();

		// Rotates by -4.2 degrees about the centre, then shifts up-left by 20% (-200, -120 for
		// 1000x600, in pre-scale units). The pivot uses integer division, so a width of 1001
		// pivots at 500.
		productCanvas.rotate(-4.2f, width / 2, height / 2);
		productCanvas.translate(-0.2f * (float) width, -0.2f * (float) height);
		productCanvas.drawBitmap(addressSide, 0, 0, paint);

		productCanvas.restore();

		//image side
		IBitmap imageSide = mGraphics.createBitmap(width, height);
		ICanvas imageSideCanvas = mGraphics.createCanvas(imageSide);

		// The image side reports progress over the second half, 0.5 to 1.
		mEngineRenderPreview.drawGroupPreview(imageSideCanvas, GroupId.ImageSide, width, height, artDrawer, ComposedProgress.interval(prog, 0.5f, 1f));

		productCanvas.save();
		// Tilts the opposite way and shifts right 25% and down 10% (250, 60 for 1000x600). Because
		// this card is drawn after the address side, it lies on top where the two overlap.
		productCanvas.rotate(4.2f, width / 2, height / 2);
		productCanvas.translate((float) width * 0.25f, (float) height * 0.1f);
		productCanvas.drawBitmap(imageSide, 0, 0, paint);
		productCanvas.restore();

		IPaint finalHereThatsGonnaSuck = canvas.getGraphics().createPaint();

		finalHereThatsGonnaSuck.setAntiAlias(true);
		finalHereThatsGonnaSuck.setFilterBitmap(true);

		// The finished composite is placed at the canvas origin without further scaling.
		canvas.drawBitmap(mProductPreview, 0, 0, finalHereThatsGonnaSuck);
	}

	public void setForceRedraw(boolean redraw)
	{
		this.forceRedraw = redraw;
	}

	@Override
	public void setProject(CWProject project)
	{
		// Keeps no project of its own; the preview engine holds it.
		mEngineRenderPreview.setProject(project);
	}

	public CWProject getProject()
	{
		return this.mEngineRenderPreview.getProject();
	}

	public void setPreviewRenderEngine(PRE_Cewe ren)
	{
		this.mEngineRenderPreview=ren;
	}

	public PRE_Cewe getPreviewRenderEngine()
	{
		return mEngineRenderPreview;
	}
}
