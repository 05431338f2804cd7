package de.brilaro.cewe.render.renderelements;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.IPaint;

import de.brilaro.cewe.render.model.RObject;

/**
 * Renders an object for production into a buffer of its size times the render factor.
 */
public abstract class AbsRenderElementProduction<T extends RObject>
{
    private final IGraphics mGraphics;
    private final T mObject;
    private IBitmap mRenderBuffer;

    protected AbsRenderElementProduction(IGraphics graphics, T object)
    {
        mGraphics = graphics;
        mObject = object;
    }

    public T getObject()
    {
        return mObject;
    }

    public IGraphics getContext()
    {
        return mGraphics;
    }

    /**
     * Renders the object into a new buffer, the object's units scaled by fac into pixels.
     */
    public void render(float fac) throws Exception
    {
        destroy();
        int w = Math.max(1, (int) Math.ceil(mObject.getWidth() * fac));
        int h = Math.max(1, (int) Math.ceil(mObject.getHeight() * fac));
        mRenderBuffer = mGraphics.createBitmap(w, h);
        render(mGraphics.createCanvas(mRenderBuffer), fac);
    }

    protected abstract void render(ICanvas canvas, float fac) throws Exception;

    /**
     * The buffer of the last render, or null.
     */
    public IBitmap getRenderBuffer()
    {
        return mRenderBuffer;
    }

    protected IMatrix createMatrix()
    {
        return mGraphics.createMatrix();
    }

    protected IPaint createPaint()
    {
        IPaint paint = mGraphics.createPaint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        return paint;
    }

    /**
     * Releases the buffer; a buffer handed out by getRenderBuffer stays the caller's.
     */
    public void destroy()
    {
        mRenderBuffer = null;
    }
}
