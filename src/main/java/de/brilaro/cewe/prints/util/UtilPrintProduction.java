/*
 * Works out the geometry and pixels for producing a print from its image resource. The resource's
 * pixel size and the construction-manual size scaled by the article density give the production
 * size. A matrix maps resource pixels into that size, and the bitmap methods load the resource
 * near target resolution and draw it through that matrix. Saving wraps rendering, encoding and
 * metadata copying in a CachedFile keyed by print, format and quality. The density methods reuse
 * the same matrix to compare the resource's effective density with the article's lower limit.
 */
package de.brilaro.cewe.prints.util;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.EncErr;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.bitmap.BitmapLookAndFeel;
import com.brilaro.wdg.bitmap.BitmapLookAndFeelFactory;
import com.brilaro.wdg.bitmap.StandardBitmapLoader;

import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.core.math.Vec2f;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import std.None;
import std.Result;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;

public class UtilPrintProduction {
    /**
     * The print matrix, tied to productionSize through the construction-manual size, is
     * concatenated first and the resource-to-production fit after. getPrintBitmap and
     * getPrintResourceProductionDensity read this matrix's scale through mapRadius(1).
     */
    public static IMatrix getPrintProductionMatrix(IGraphics graphics, CWResources pool, Print print, Vec2f resourceSize, Vec2f productionSize) {
        IMatrix returnee = graphics.createMatrix();

        IMatrix printMatrix = UtilPrint.getPrintMatrix(graphics, print);
        Vec2f printSizeManual = UtilPrint.getPrintSizeByConstructionManual(pool, print, resourceSize);
        UtilWdgMath.matrixConcatOtherDensity(returnee, productionSize, printMatrix, printSizeManual);


        UtilWdgMath.matrixFitOutsideCenter(returnee, resourceSize, productionSize);
        return returnee;
    }

    /**
     * Returns the resource size in pixels.
     *
     * @throws IOException If the file cannot be loaded properly
     */
    public static Vec2f getPrintResourceSize(IGraphics graphics, DataSourcePool pool, Print print) throws IOException {
        Id id = print.resource().get();
        // Any failure to read the rotated dimension is wrapped in an IOException, so callers see
        // only that checked type.
        Dimension intDim = UtilBitmap.getRotatedDimension(graphics, pool, id, VFS.getCache(), false)
                .getOrThrow(e -> new IOException(e.asException()));
        return new Vec2f(intDim.getWidth(), intDim.getHeight());
    }

    public static Vec2f getPrintProductionSize(CWResources pool, Print print, Vec2f resourceSize) {
        float prodDensity = getPrintArticleProductionDensity(pool, print);
        // For example, with getDotsPermm of 120 the density is 12, so a manual size of 100x150
        // becomes 1200x1800.
        return UtilPrint.getPrintSizeByConstructionManual(pool, print, resourceSize).mul(prodDensity);
    }

    public static IBitmap getPrintResourceBitmap(IGraphics graphics, DataSourcePool pool, Print print, Vec2f resourceSize, float scale) throws IOException {
        Id id = print.resource().get();
        Vec2f reqSize = resourceSize.mul(scale);
        // The requested size is truncated to int before fitting, so with a 4000x3000 resource and
        // scale 0.5 the bitmap is fit inside 2000x1500.
        BitmapLookAndFeel laf = BitmapLookAndFeelFactory.fitInside(graphics, (int) reqSize.getX(), (int) reqSize.getY());
        BitmapLookAndFeel.AdvancedBitmapResult build = laf.execute(pool, id, StandardBitmapLoader.EXACT);
        // Only the first decoder error becomes the cause of the thrown IOException.
        if (!build.getBitmap().isPresent()) {
            IOException ioException = new IOException(build.getDecoderError().get(0).asException());
            throw ioException;
        }
        return build.getBitmap().get();
    }

    private static IBitmap getPrintBitmap(IGraphics graphics, CWResources cwres, DataSourcePool pool, Print print, Vec2f orgResSize, Vec2f dstRes) throws IOException {

        // Load the source
        IMatrix reverseMatrix = getPrintProductionMatrix(graphics, cwres, print, orgResSize, dstRes);
        // mapRadius(1) is how far the production matrix stretches a unit length, so a 4000 px wide
        // resource going into a 1000 px target is decoded near a quarter size, not at full size.
        float supersampling = reverseMatrix.mapRadius(1);
        IBitmap org = getPrintResourceBitmap(graphics, pool, print, orgResSize, supersampling);

        // Now transform to dstRes size
        try {
            // The matrix is rebuilt from the decoded bitmap's real size, because fitting and int
            // truncation can make it differ from orgResSize times supersampling.
            IMatrix matrix = getPrintProductionMatrix(graphics, cwres, print, UtilWdgBitmap.getSize(org), dstRes);
            return UtilWdgBitmap.createTransformedBitmap(dstRes, matrix, org);
        } finally {
            // The intermediate bitmap is released even when the transform throws; the returned
            // bitmap is a separate one.
            org.destroy();
        }
    }


    /**
     * Creates a bitmap representing the production result. Ensures antialiasing in case of non rectilinear output.
     *
     * @param maxSize the maximum size of the target resource
     * @return the computed bitmap
     * @throws IOException if the source cannot be loaded
     */
    public static IBitmap getPrintPreviewBitmap(IGraphics g, CWResources cwres, DataSourcePool pool, Print print, Vec2f maxSize) throws IOException {

        // Determine the source size
        Vec2f orgResSize = UtilPrintProduction.getPrintResourceSize(g, pool, print);
        Vec2f printSizeManual = UtilPrint.getPrintSizeByConstructionManual(cwres, print, orgResSize);

        // The preview keeps the manual size's proportions and is bounded by maxSize, independent
        // of article density.
        Vec2f prodSize = UtilWdgMath.dimFitInside(printSizeManual, maxSize);

        return getPrintBitmap(g, cwres, pool, print, orgResSize, prodSize);
    }

    public static IBitmap getPrintProductionBitmap(IGraphics g, CWResources cwres, DataSourcePool pool, Print print) throws IOException {

        // Determine the source size
        Vec2f orgResSize =
                UtilPrintProduction.getPrintResourceSize(g, pool, print);
        Vec2f prodSize = getPrintProductionSize(cwres, print, orgResSize);
        return getPrintBitmap(g, cwres, pool, print, orgResSize, prodSize);
    }

    private static CachedFile getCachedFile(Print print, IGraphics.IImageFormat format, int quality) {
        // Changing the print descriptor, the format's string form or the quality yields a
        // different cache key.
        String descriptor = UtilPrint.getPrintImageDescriptor(print) +
                format +
                quality;
        return new CachedFile(descriptor);
    }

    /**
     * Returns true if a print in the desired format and quality as defined by the arguments already exists.
     */
    public static boolean hasPrintProductionFileInCache(Print print, IGraphics.IImageFormat imageFormat, int quality) {
        return getCachedFile(print, imageFormat, quality).exists();
    }

    /**
     * Saves the print bitmap as a new file of the given format to the dest
     *
     * @throws IOException
     */
    public static void savePrintProductionToFile(IGraphics g, CWResources cwres, DataSourcePool pool, Print print, File dest, IGraphics.IImageFormat imageFormat, int quality) throws IOException {
        CachedFile cachedSrc = getCachedFile(print, imageFormat, quality);
        // The bitmap is destroyed after encoding whether or not encoding succeeds. Tags are copied
        // only after the stream is closed, because decoding and re-encoding drop them.
        cachedSrc.ensure(dest, () -> {
            IBitmap bitmap = getPrintProductionBitmap(g, cwres, pool, print);
            try (OutputStream out = new FileOutputStream(dest)) {
                Result<None, EncErr> result = UtilBitmap.encodeBitmap(bitmap, out, imageFormat, quality);
                if (!result.isOk()) {
                    throw new IOException(result.getErr().asException());
                }
            } finally {
                bitmap.destroy();
            }
            UtilWdgBitmap.transferMetaData(pool, print.resource().get(), dest);
        });
    }

    /**
     * Returns the production density of the print's article.
     */
    public static float getPrintArticleProductionDensity(CWResources pool, Print print) {
        // For example, 120 dots per mm gives 12.
        return UtilPrint.getArticle(pool, print).getSize().getDotsPermm() / 10f;
    }

    /**
     * Returns the lower density, below which the print is not expected to be brilliant anymore.
     */
    public static float getPrintArticleYellowDensity(CWResources pool, Print print) {
        return UtilPrint.getArticle(pool, print).getSize().getDpmmYellow() / 10f;
    }

    public static float getPrintResourceProductionDensity(IGraphics len, CWResources pool, DataSourcePool dpp, Print print) throws IOException {
        Vec2f resourceSize = getPrintResourceSize(len, dpp, print);
        Vec2f productionSize = getPrintProductionSize(pool, print, resourceSize);
        IMatrix m = getPrintProductionMatrix(len, pool, print, resourceSize, productionSize);
        // d is the resource-to-production scale: 1.5 means each resource pixel covers 1.5
        // production pixels.
        float d = m.mapRadius(1);

        // The article density is divided by that scale, so an article density of 12 with d = 1.5
        // gives 8.
        return getPrintArticleProductionDensity(pool, print) / d;
    }


    /**
     * Returns true, if the print resource is actually capable of producing a brilliant result
     *
     * @throws IOException
     */
    public static boolean isPrintResourceDensityOkay(IGraphics len, CWResources pool, DataSourcePool dpp, Print print) throws IOException {
        // The comparison is strict, so a density exactly at the yellow limit counts as not okay.
        return getPrintResourceProductionDensity(len, pool, dpp, print) > getPrintArticleYellowDensity(pool, print);
    }
}
