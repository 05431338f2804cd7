package de.brilaro.cewe.render.renderelements;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.bitmap.BitmapLookAndFeel;
import com.brilaro.wdg.filter.FilterStack;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.render.model.RImage;

import java.io.IOException;

import std.Err;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

public class RE_ImageProduction extends AbsRenderElementProduction<RImage>
{
    /**
     * cache 3x3 matrix for performance reasons
     */
    private float mTmpMatrixValues[] = new float[9];
    /**
     * The context the bitmaps will be bound to
     */
    private IGraphics mContext;

    private final DataSourcePool mPool;


    public RE_ImageProduction(IGraphics context, RImage obj, DataSourcePool pool, IBitmap cacheBitmap)
    {
        super(context, obj);
        mContext = context;
        mPool = pool;
    }

    /**
     * The first decoder error, if there is one, becomes the cause. With no decoder errors the
     * cause is null.
     */
    protected static void throwIOException(String msg, Id fileId, BitmapLookAndFeel.AdvancedBitmapResult result) throws IOException
    {
        String message = String.format("%s (image=%s) (decState=%s)", msg, fileId.toString(), result.getState());

        Err.ErrException ee = null;
        if(result.getDecoderError().size() > 0)
        {
            ee = result.getDecoderError().get(0).asException();
        }

        throw new IOException(message, ee);
    }


    @Override
    public void render(ICanvas canvas, float scale) throws Exception
    {
        RImage rImage = getObject();
        IMatrix matrix = createMatrix();
        // this 3x3 matrix describes image-inner translation, scaling and rotating of the image. That means if the image
        // is cropped, some of its areas doesn't have to be visible within the document with this 3x3 Matrix (it describes
        // clipping). So we need to know which area if within the document
        rImage.getInnerImageMatrix(mTmpMatrixValues);
        matrix.setValues(mTmpMatrixValues);

        Result<ImageInfo, DecErr> imgInfo = UtilBitmap.decodeInfo(mContext, mPool, rImage.getFile());
        imgInfo.assertOk();

        Dimension renderSize = imgInfo.get().getRotatedSize();
        /**
         * this factor adjusts the resolution of the image to the requested render resolution.
         * This will try to fit the current objects size within the complete render size,else most of the object might
         * be clipped away and rendering is not performance efficient
         *
         * The 1.3f is a small safety factor because the bitmap may be used elsewhere and should have higher quality than
         * needed. So we create the rendering buffer with this big resolution and the render may use the image also with a
         * lightly higher zoom, without loosing quality of that image.
         */
        float scaleFac = Math.min(1.0f, matrix.mapRadius(1) * 1.3f * scale);

        int bitmapWidth = (int) (renderSize.getWidth() * scaleFac);
        int bitmapHeight = (int) (renderSize.getHeight() * scaleFac);

        // The int casts truncate, so a tiny scale can give a zero dimension.
        if(bitmapWidth == 0 || bitmapHeight == 0)
        {
            // nothing visible to render
            return;
        }

        /*
         * Decode the image to the computed resolution.
         */
        IBitmap bitmap = SkiaGraphics.getInstance().sliceImage(mPool, getObject().getFile(), bitmapWidth, bitmapHeight);

        if(rImage.getEffects() != null && rImage.getEffects().size() > 0)
        {
            /*
             * The dto is acquired to pass it as origin to the filter stack.
             */
            Result<DTO, DSErr> dtoResult = DS.get(mPool, getObject().getFile());
            dtoResult.assertOk();
            // The filter stack is destroyed even if an effect throws.
            if(dtoResult.isOk())
            {
                FilterStack filterStack = FilterStack.createWithOrigin(mPool, dtoResult.get());
                try
                {
                    filterStack.run(rImage.getEffects(), bitmap);
                }
                finally
                {
                    filterStack.destroy();
                }
            }
        }


        // set the Matrix (translate, scale, shear and rotate) and render the Bitmap
        try
        {
            drawBitmap(canvas, renderSize, bitmap, matrix, scale);
        }
        finally
        {
            // The sliced bitmap is released even if drawing fails.
            bitmap.destroy();
        }
    }

    private void drawBitmap(ICanvas canvas, Dimension renderSize, IBitmap bitmap, IMatrix matrix, float heightFac) throws IOException
    {
        RImage rImage = getObject();

        if(matrix == null)
        {
            matrix = createMatrix();
            rImage.getInnerImageMatrix(mTmpMatrixValues);
            matrix.setValues(mTmpMatrixValues);
        }

        // Maps bitmap pixels back to render size, then applies heightFac. For example, render
        // width 4000, bitmap width 2600 and heightFac 1 give about 1.538.
        float scale = (float) (heightFac * (renderSize.getWidth() / (double) bitmap.getWidth()));

        // now the render-size modified matrix is scaled to fit the current scaleFac
        float transX = 0, transY = 0;


        // Indices 2 and 5 are the X and Y translation of the 3x3 matrix. The translation is
        // removed before scaling and added back multiplied by heightFac only, so the offset does
        // not pick up the bitmap-to-render ratio. For a passed-in matrix, this relies on
        // mTmpMatrixValues still holding that matrix's values.
        transX = mTmpMatrixValues[2] * heightFac;
        transY = mTmpMatrixValues[5] * heightFac;
        matrix.postTranslate(-mTmpMatrixValues[2], -mTmpMatrixValues[5]);

        matrix.postScale(scale, scale);
        matrix.postTranslate(transX, transY);

        canvas.drawBitmap(bitmap, matrix, createPaint());
    }

    @Override
    public void destroy()
    {
        super.destroy();
    }


}
