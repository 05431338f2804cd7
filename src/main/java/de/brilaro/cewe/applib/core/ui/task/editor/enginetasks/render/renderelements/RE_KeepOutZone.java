/*
 * Draws a rectangular keep-out zone over an area of the page. When visible, it paints a filled
 * background, crosses it with 45-degree stripes and adds an outline; when hidden, it paints a
 * plain fill in another colour. The area supplies the id, position and size, and setVisible picks
 * which branch render takes. Most other render-element methods are no-ops or return fixed values,
 * so the element never prepares, buffers, animates or reports errors. destroy only sets a flag.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.IRegion;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.wdyppm.v1.border.BorderSettings;

import java.io.IOException;

import std.concurrent.TransferableLock;

public class RE_KeepOutZone implements IRenderElement
{

    /**
     * Set by destroy and reported by both destroy queries; render does not read it.
     */
    private boolean        mIsDestroyed;
    private int            mRenderOrder = 0;
    /**
     * Returned by getPreparationMetaLock; the lock methods below do nothing, so no code here locks
     * it.
     */
    protected TransferableLock    mPrepMLock = new TransferableLock();
    protected IGraphics        mGraphics;

    private final Area mArea;
    private final IPaint       mPaintBG;
    private final IPaint       mPaintStripes;
    /**
     * Stripe spacing and width in sub-pixels at preview scale 1; render divides both by
     * previewScale, so at scale 2 the spacing in area units is halved.
     */
    private final float        mStipesMargin;
    private final float        mStrokeWidth;
    private boolean            mVisible;
    /**
     * Outline paint; unlike the stripes, its stroke width is not divided by previewScale.
     */
    private final IPaint       mPaintRect;

    public RE_KeepOutZone(IGraphics graphics, Area area)
    {
        mGraphics = graphics;
        mArea = area;

        mPaintBG = mGraphics.createPaint();
        mPaintBG.setColor(0xffffffeb);
        mPaintStripes = mGraphics.createPaint();
        mPaintStripes.setColor(0xffe2e2e2);
        mStipesMargin = UIProperties.dipToSubPix(14);
        mStrokeWidth = UIProperties.dipToSubPix(2);

        mPaintRect = mGraphics.createPaint();
        mPaintRect.setColor(0xffe2e2e2);
        mPaintRect.setStyle(IPaint.Style.STROKE);
        mPaintRect.setStrokeWidth(UIProperties.dipToSubPix(3));
    }


    @Override
    public String getId()
    {
        return mArea.getId();
    }

    @Override
    public boolean render(ICanvas canvas, float previewScale, RenderMode renderMode) throws Exception
    {
        // Save/restore brackets the translate so the next element draws in the untranslated space;
        // everything below uses area-local coordinates from (0,0) to (width,height).
        canvas.save();
        canvas.translate(mArea.getLeft(), mArea.getTop());
        if(mVisible)
        {
            // The hidden branch recolours this same paint, so its colour must be set again on
            // every call.
            mPaintBG.setColor(0xffffffeb);
            canvas.drawRect(0,0,mArea.getWidth(),mArea.getHeight(),mPaintBG);

            mPaintStripes.setStrokeWidth(mStrokeWidth / previewScale);
            float step = (mStipesMargin / previewScale);
            float w = mArea.getWidth();
            float h = mArea.getHeight();
            // Stripes start on the top edge and run down-right at 45 degrees; the length min(h,
            // w-i) stops each one at the bottom or right edge. E.g. w=100, h=40, i=80 gives length
            // 20, a line from (80,0) to (100,20).
            for(float i = 0; i < w; i += step)
            {
                float vleng = Math.min(h, w-i);
                canvas.drawLine(i, 0, i+vleng, vleng, mPaintStripes);
            }
            // A second set starting on the left edge covers the lower-left triangle; for i=0 both
            // loops draw the corner diagonal.
            for(float i = 0; i < h; i += step)
            {
                float vleng = Math.min(w, h-i);
                canvas.drawLine(0, i, vleng, i+vleng, mPaintStripes);
            }
            // The outline is drawn last so the stripes do not cover it.
            canvas.drawRect(0,0,mArea.getWidth(),mArea.getHeight(),mPaintRect);


        }
        else
        {
            mPaintBG.setColor(0xffffffff);
            canvas.drawRect(0,0,mArea.getWidth(),mArea.getHeight(),mPaintBG);
        }
        canvas.restore();
        // Always false, whichever branch ran.
        return false;
    }

    @Override
    public void destroy()
    {
        mIsDestroyed = true;
    }

    @Override
    public boolean isDestroyingOrDestroyed()
    {
        return mIsDestroyed;
    }

    @Override
    public boolean isDestroyed()
    {
        return mIsDestroyed;
    }

    @Override
    public void setRenderOrder(int renderOrder)
    {
        mRenderOrder = renderOrder;
    }

    @Override
    public int getRenderOrder()
    {
        return mRenderOrder;
    }

    @Override
    public float getPreviewAspectRatio()
    {
        // Callers must not ask this element for a preview ratio: it always throws.
        throw new IllegalStateException();
    }

    @Override
    public void renderPreview(ICanvas canvas, float scale, float alpha, boolean bool)
    {
    }

    @Override
    public void setToError()
    {

    }

    @Override
    public void setToWarning()
    {

    }

    @Override
    public Throwable getError()
    {
        // The error and warning setters ignore their calls, so these queries always report none.
        return null;
    }

    @Override
    public void resetErrorAndWarning()
    {

    }

    @Override
    public boolean isError()
    {
        return false;
    }

    @Override
    public boolean isWarning()
    {
        return false;
    }

    @Override
    public void setForceDrawEmptyPlaceholder(boolean bool)
    {

    }

    @Override
    public void setDrawEmptyPlaceholders(boolean bool)
    {

    }

    @Override
    public void setDrawEmptyBorders(boolean bool)
    {

    }

    @Override
    public void setForceDrawLoadingPlaceholder(boolean bool)
    {

    }

    @Override
    public void setVisible(boolean bool)
    {
        // Apart from the area, this is the only state render reads; it takes effect on the next
        // render call.
        mVisible = bool;
    }

    @Override
    public boolean isForceDrawLoadingPlaceholder()
    {
        return false;
    }

    @Override
    public boolean isEmpty()
    {
        return false;
    }

    @Override
    public void updateEntangledAreas()
    {

    }

    @Override
    public void setForceHighRes(boolean bool)
    {

    }

    /**
     * Nothing is prepared or buffered, so high-res is reported ready and never needed.
     */
    @Override
    public boolean isHighResReady(float scale)
    {
        return true;
    }

    @Override
    public boolean isHighResNeeded(float scale)
    {
        return false;
    }

    @Override
    public void renderHighRes(float scale) throws Exception
    {

    }

    @Override
    public void resetAnimations()
    {

    }

    @Override
    public void setAnimationsEnabled(boolean bool)
    {

    }

    @Override
    public void disableContentSetAnim()
    {

    }

    @Override
    public void enableCreateAnim()
    {

    }

    @Override
    public void disableContentRemAnim()
    {

    }

    @Override
    public void enableDestroyAnim()
    {

    }

    @Override
    public boolean isPreparing()
    {
        return false;
    }

    @Override
    public TransferableLock getPreparationMetaLock()
    {
        return mPrepMLock;
    }

    @Override
    public boolean isPrepareNeeded(float scale)
    {
        return false;
    }

    @Override
    public void prepare(float scale, boolean bool) throws IOException
    {

    }

    @Override
    public boolean cancelPreparation()
    {
        return false;
    }

    /**
     * Reports success without taking any lock; lockPreparation and unlockPreparation likewise do
     * nothing.
     */
    @Override
    public boolean tryLockPreparation()
    {
        return true;
    }

    @Override
    public void lockPreparationInterruptibly() throws InterruptedException
    {

    }

    @Override
    public void unlockPreparation()
    {

    }

    @Override
    public void lockPreparation()
    {

    }

    @Override
    public void setBorderSettingsPreview(BorderSettings borderSettings)
    {

    }

    @Override
    public boolean isRenderBufferTransparent()
    {
        return false;
    }

    @Override
    public void setDrawingOnTop(DrawOnTopMode drawMode)
    {

    }

    @Override
    public void setSwapRenderElement(ISwapElement swapElement)
    {

    }

    @Override
    public void clearSwapRenderElement()
    {

    }

    @Override
    public ISwapElement getSwapRenderElement()
    {
        return null;
    }

    @Override
    public void setExpensiveEffectsEnabled(boolean bool)
    {

    }

    @Override
    public boolean getExpensiveEffectsEnabled()
    {
        return true;
    }

    @Override
    public void setProjectOrientation(UtilWDYPPM.Orientation orientation)
    {

    }

    @Override
    public boolean isBufferInvalidateNeeded()
    {
        return false;
    }

    @Override
    public void invalidateBuffer(float scale) throws Exception
    {

    }

    @Override
    public void addClipRect(ICanvas canvas, IRegion.Op operation)
    {

    }
}
