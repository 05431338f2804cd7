/*
 * Renders an SVG render object into the pinned bitmap or a high-res canvas. The file is read from
 * the project's data-source pool, the area's stylesheet is applied if present, and the document is
 * drawn through a native image output context whose bitmap is copied onto the target canvas.
 * getRenderKey and getPrepareKey hash the file path, the object's inner matrix and the stylesheet,
 * and the prepare key also hashes the scale, so a change to any of these yields a new key. The
 * last file path is kept between calls; updateRenderObject clears it, which makes
 * shouldDoPrepareAsUpdate return false on its next call. The nested SVGInputBindings serves files
 * and fonts to the SVG renderer during a single render.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Picture;

import com.caverock.androidsvg.SVGExternalFileResolver;
import com.caverock.androidsvg.SVGParseException;
import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.IXfermode;
import com.brilaro.wdg.RectF;

import de.brilaro.bellerophonjni.api.FontChain;
import de.brilaro.bellerophonjni.api.ImageOutputContext;
import de.brilaro.bellerophonjni.api.RawFont;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.ppm.PPMRSVG;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.model.RSVG;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaSVG;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.io_binding.MemBuffer;
import de.brilaro.io_binding.NativeInput;
import de.brilaro.svg.InputBindings;
import de.brilaro.svg.OutputContext;
import de.brilaro.svg.SVGDocument;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidCanvas;
import de.brilaro.wdg.android.AndroidGraphics;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSHandle;
import std.datasource.abstractions.dao.Id;

public class RE_Svg extends AbsRenderElementPinned<RSVG>
{
    public static SVGExternalFileResolver sInjectedResolver;
    private Picture               mPicture;
    private SVGDocument mSvg;
    /**
     * Path of the SVG last loaded; render and shouldDoPrepareAsUpdate compare against it, and
     * updateRenderObject sets it to null.
     */
    private String                mLastFilePath = "";
    private String                mLastStyleSheet = "";
    private ImageController       mImageController;
    private CWProject<?> mProject;

    public RE_Svg(IGraphics graphics, ImageCache imageCache, RSVG renderSVG, ImageController imageController, ImageCache imageCache1, CWProject<?> project)
    {
        // The base class takes its DS pool from the image controller, while render reads the SVG
        // through the project's pool.
        super(graphics, imageCache, renderSVG, imageCache1, imageController.getDSPool());
        mImageController = imageController;
        mProject = project;
    }

    /**
     * Throws ClassCastException unless the canvas is an AndroidCanvas.
     */
    private Canvas fixMeByRefactorAndroidSvgToWDGAPI(ICanvas canvas){
        return ((AndroidCanvas)canvas).getDelegate();
    }

    /**
     * Returns the stylesheet text only when the object is a PPMRSVG whose area has an AreaSVG
     * abstraction with a stylesheet set; every other case yields null.
     */
    String getStylesheet()
    {
        RSVG renderSVG = getObject();
        if(renderSVG instanceof PPMRSVG)
        {
            PPMRSVG ppmrsvg = (PPMRSVG) renderSVG;
            Area area = ppmrsvg.getArea();
            if(area.hasAbstraction(AreaSVG.class))
            {
                AreaSVG areaSVG = area.getAbstraction(AreaSVG.class);
                if(areaSVG.getStyleSheet() != null)
                    return areaSVG.getStyleSheet().toString();
            }

        }

        return null;
    }

    private Picture render(ICanvas canvas, float scale, Picture picture) throws IOException, SVGParseException {
        // An object with no file draws nothing and leaves the cached document untouched.
        if(getObject().getFile() == null)
            return null;
        String filePath = getObject().getFile().toString();
        String stylesheet = getStylesheet();

        // A different path closes the old document first; this includes the case after
        // updateRenderObject has set the last path to null.
        if(!filePath.equals(mLastFilePath))
        {
            if (mSvg != null)
            {
                mSvg.close();
            }
            mSvg = null;
        }
        mLastFilePath = filePath;


        // Fonts resolved during this render are collected here and closed after mSvg.render, so a
        // FontChain lives for one call only.
        Map<String, FontChain> fontCache=new TreeMap<>();
        InputBindings inputBindings = new SVGInputBindings(
                mProject.getDSPool(),
                fontCache);

        // The document is re-read from the pool on every call, and the previous one is closed
        // before it is replaced; filePath must parse as an Id for get() to yield one.
        if (mSvg != null)
        {
            mSvg.close();
        }
        mSvg = DS.read(mProject.getDSPool(),
                Id.parse(filePath).get(),
                i -> Result.ok(new SVGDocument(i))).get();




        mLastStyleSheet = null;
        // Styles are cleared first so a stylesheet from an earlier render is not combined with the
        // current one; a null stylesheet goes through the single-argument overload.
        mSvg.clearStyles();
        // reapply the current stylesheet
        if(stylesheet != null)
        {
            mSvg.applyStylesheets(inputBindings, stylesheet);
        }
        else
        {
            mSvg.applyStylesheets(null);
        }
        mLastStyleSheet = stylesheet;



        // Read as width at index 0 and height at index 1, in document units.
        double[] size = mSvg.documentSize();

        try(ImageOutputContext imageOutputContext = new ImageOutputContext(getWidth(), getHeight(), scale, ImageOutputContext.ColorFormat.RGBA))
        {


            OutputContext outputContext = new OutputContext(imageOutputContext, inputBindings);

            // Maps document units onto the element's size without keeping the aspect ratio; e.g. a
            // 200x100 document in a 400x100 element gives scaleByX 2 and scaleByY 1.
            float scaleByX = getWidth() / (float) size[0];
            float scaleByY = getHeight() / (float) size[1];

            Matrix m = new Matrix();
            float[] matrix = new float[9];
            getObject().getInnerMatrix(matrix);
            m.setValues(matrix);
            // postScale applies after the inner matrix, so the inner matrix works in document
            // units and the scale then fits the result to the element.
            m.postScale(scaleByX, scaleByY);
            imageOutputContext.setMatrix(m);

            // The finally closes the fonts even when rendering throws; try-with-resources closes
            // the output context only after its bitmap has been drawn.
            try{
                mSvg.render(outputContext);
            }
            finally {
                for(FontChain fchain : fontCache.values())
                {
                    fchain.close();
                }
            }
            IPaint p = AndroidGraphics.getInstance().createPaint();
            // SRC mode writes the rendered pixels, alpha included, over the target instead of
            // blending, so transparent SVG regions replace what the bitmap held.
            p.setXfermode(AndroidGraphics.getInstance().createXfermode(IXfermode.Mode.SRC));
            canvas.drawBitmap(AndroidBitmap.wrap(imageOutputContext.createBitmap()), 0,0, p);
        }



        return null;
    }

    private int getStylesheetHash()
    {

        String stylesheet = getStylesheet();
        // A null stylesheet maps to a fixed constant, so it still feeds a value into both keys.
        if(stylesheet != null)
            return stylesheet.hashCode();
        else
            return 7369489;
    }


    @Override
    protected int getRenderKey()
    {
        int r = super.getRenderKey();

        if(!isEmpty())
        {
            // Each field is folded in as r = 37*r + value; floatToIntBits hashes the exact bits of
            // the nine matrix entries, so any change to the matrix alters the key.
            r = 37 * r + getObject().getFile().toString().hashCode();
            final float[] matrix = new float[9];
            getObject().getInnerMatrix(matrix);
            for(int i = 0; i < matrix.length; i++)
            {
                r = 37 * r + Float.floatToIntBits(matrix[i]);
            }

            r = 37 * r + getStylesheetHash();


        }

        return r;
    }

    @Override
    protected Integer getPrepareKey(boolean forceHighRes, float mCurrentScale)
    {
        // Unlike the render key, scale and stylesheet are mixed in even when the element is empty,
        // and the base key gets one extra multiply by 37 before the file hash.
        int r = super.getPrepareKey(forceHighRes, mCurrentScale);
        r = 37 * r;
        if(!isEmpty())
        {
            r = 37 * r + (getObject().getFile().toString().hashCode());
            final float[] matrix = new float[9];
            getObject().getInnerMatrix(matrix);
            for(int i = 0; i < matrix.length; i++)
            {
                r = 37 * r + Float.floatToIntBits(matrix[i]);
            }
        }

        r = 37 * r + Float.floatToIntBits(mCurrentScale);

        r = 37 * r + getStylesheetHash();

        return r;
    }

    @Override
    protected void renderPinned(IBitmap bmp, float scale) throws Exception {
        // Wraps the pinned bitmap in a canvas from mGraphics and draws the SVG into it at the
        // given scale.
        ICanvas canvas = mGraphics.createCanvas(bmp);
        render(canvas, scale, (Picture) null);
    }

    @Override
    protected boolean shouldDoPrepareAsUpdate()
    {
        // True only when the path equals the last one loaded; after updateRenderObject, the null
        // last path makes it false.
        String newFilePath  = getObject().getFile().toString();
        if(mLastFilePath != null && mLastFilePath.equals(newFilePath))
            return true;
        else
            return false;
    }

    @Override
    protected void renderHighResSpecific(ICanvas canvas, ResScaleHighRes resScale) throws Exception
    {
        render(canvas, resScale.get(), mPicture);
    }


    @Override
    protected boolean isHighResNeededSpecific(ResScaleHighRes resScale)
    {
        // Compares the pixel size at the high-res scale with the pinned maximum; e.g. width 500 at
        // scale 3 gives 1500, which exceeds a maximum of 1024, so high-res is needed.
        int w = (int) (getWidth() * resScale.get());
        int h = (int) (getHeight() * resScale.get());

        MaxResPinned maxRes = getMaxResPinned();

        return Math.max(w,h) > maxRes.get();

    }

    @Override
    public float getPreviewAspectRatio()
    {
        // This is float division, so a zero height gives infinity or NaN rather than an exception.
        return getWidth() / getHeight();
    }

    @Override
    protected void renderClipped(ICanvas canvas, float scale, int subX) throws Exception
    {
        float w = getWidth() * scale;
        float h = getHeight() * scale;



        // The smaller ratio scales the pinned bitmap uniformly so it fits inside w x h; e.g. a
        // 600x300 bitmap into 300x200 gives r1 0.5, r2 about 0.67 and r 0.5, so it is drawn at
        // 300x150.
        float r1 = w / mPinnedBmp.getWidth();
        float r2 = h / mPinnedBmp.getHeight();
        float r = Math.min(r1, r2);


        IPaint paint = canvas.getGraphics().createPaint();

        canvas.save();
        try
        {
            canvas.scale(r, r);
            canvas.drawBitmap(mPinnedBmp, 0, 0, paint);
        }
        finally
        {
            canvas.restore();
        }

    }

    @Override
    protected void onSetSwapRenderElement(ISwapElement wrapped)
    {
        // The base runs first; the swap element it stored is then replaced only when the area
        // fixes its aspect ratio.
        super.onSetSwapRenderElement(wrapped);

        // The cast requires the render object to be a PPMRSVG here.
        if(((PPMRSVG) getObject()).getArea().getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_ASPECT_RATIO))
        {
            final ISwapElement prevObj = wrapped;
            // The rectangle is computed once here and shrunk to this object's width/height ratio,
            // so later changes to the wrapped element's position or size are not seen; alpha,
            // rotation, holder, placeholder flag and inner matrix are still read from it on each
            // call.
            final RectF rect = new RectF(wrapped.getSwapLeft(), wrapped.getSwapTop(), wrapped.getSwapLeft() + wrapped.getSwapWidth(), wrapped.getSwapTop() + wrapped.getSwapHeight());
            AreaHelper.shrinkToRatio(rect, getObject().getWidth() / getObject().getHeight());
            mSwapRenderElement = new ISwapElement()
            {
                @Override
                public float getSwapAlpha()
                {
                    return prevObj.getSwapAlpha();
                }

                @Override
                public float getSwapLeft()
                {
                    return rect.left;
                }

                @Override
                public float getSwapTop()
                {
                    return rect.top;
                }

                @Override
                public float getSwapWidth()
                {
                    return rect.width();
                }

                @Override
                public float getSwapHeight()
                {
                    return rect.height();
                }

                @Override
                public float getSwapRotation()
                {
                    return prevObj.getSwapRotation();
                }

                @Override
                public Object getSwapHolder()
                {
                    return prevObj.getSwapHolder();
                }

                @Override
                public boolean isSwapPlaceholderEnabled()
                {
                    return prevObj.isSwapPlaceholderEnabled();
                }

                @Override
                public float[] getInnerMatrix()
                {
                    return prevObj.getInnerMatrix();
                }
            };
        }

    }

    @Override
    protected boolean isBufferingNeeded()
    {
        return false;
    }

    @Override
    public boolean isRenderBufferTransparent()
    {
        // True because the SRC copy in render keeps the SVG's own alpha.
        return true;
    }

    @Override
    protected void drawPlaceholderEmpty(ICanvas canvas, float realWidth, float realHeight, float scale)
    {
        // no placeholder is drawn
    }

    @Override
    public void updateRenderObject(RSVG newRSVG)
    {

      // Clearing the last path makes the next render reload the document and makes
      // shouldDoPrepareAsUpdate return false.
      super.updateRenderObject(newRSVG);

      //delete state...
      mLastFilePath = null;
      mLastStyleSheet  = null;
    }

    /**
     * Resolves files and fonts for SVG rendering from the data source pool.
     */
    public static class SVGInputBindings implements InputBindings
    {
        private DSHandle pool;
        Map<String, FontChain> m_Fonts;

        public SVGInputBindings(DSHandle pool, Map<String, FontChain> fontCache)
        {
            this.pool = pool;
            this.m_Fonts = fontCache;
        }

        /**
         * Reads the whole stream into memory in 4096-byte chunks until read returns -1, then
         * rewinds the buffer to 0 so the native reader starts at the beginning; a read of 0 bytes
         * just loops again, and the stream is not closed here.
         */
        public static NativeInput copyToNativeInput(InputStream stream) throws IOException {
            MemBuffer mb = new MemBuffer();

            int nr = 0;
            byte[] buffer = new byte[4096];

            while (nr >= 0)
            {
                nr = stream.read(buffer);
                if(nr>0)
                    mb.write(buffer, nr);
            }
            mb.seek(0);
            return new NativeInput(mb);
        }




        @Override
        public NativeInput getFile(String filename)
        {
            // A name that does not parse as an Id yields null; otherwise the whole file is copied
            // into memory.
            Optional<Id> id = Id.parse(filename);
            if(id.isEmpty())
                return null;

            return DS.read(pool,
                    id.get(),
                    i -> Result.ok(copyToNativeInput(i))).get();


        }

        @Override
        public FontChain getFont(FontProperties fontProperties)
        {
            // Fonts are cached by family name in the map shared with render, so repeated lookups
            // within one render reuse one chain; only the family is used, with normal weight and
            // upright slant.
            FontChain c = m_Fonts.get(fontProperties.fontFamily);
            if(c!=null)
            {
                return c;
            }

            RawFont rf=null;
            if(!fontProperties.fontFamily.isEmpty()) {
                try {
                    rf = AndroidGraphics.getInstance().getFontManager().getFontFamily(fontProperties.fontFamily).getTypeface(FontStyle.Weight.NORMAL_WEIGHT, FontStyle.Slant.UPRIGHT_SLANT).createRawFont();
                } catch (Exception ex) {
                    // A named family that fails to load returns null and is not cached, so the
                    // next lookup tries it again.
                    return null;
                }
            } else {
                // An empty family reuses the cached chain with the smallest key if there is one;
                // otherwise it falls back to the family named below, and a failure there is
                // thrown.
                if(!m_Fonts.isEmpty()) {
                    return m_Fonts.values().iterator().next();
                } else {
                    try {
                        rf = AndroidGraphics.getInstance().getFontManager().getFontFamily("Arezzo").getTypeface(FontStyle.Weight.NORMAL_WEIGHT, FontStyle.Slant.UPRIGHT_SLANT).createRawFont();
                    } catch (Exception ex) {
                        throw new RuntimeException("Cannot get default font", ex);
                    }
                }
            }
            FontChain insert = new FontChain();
            insert.addFont(rf, false);
            // The chain is cached under the requested name, which is the empty string for the
            // fallback.
            m_Fonts.put(fontProperties.fontFamily, insert);
            return insert;
        }
    }
}
