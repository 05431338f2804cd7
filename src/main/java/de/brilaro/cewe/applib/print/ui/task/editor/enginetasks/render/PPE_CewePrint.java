/*
 * Renders a collage-style preview of a print collection. It picks up to three prints that have an
 * image resource and decodes each onto its own full-size page bitmap. It then composites those
 * pages, rotated and offset, onto an offscreen bitmap, which is copied to the target canvas at the
 * end. The constructor captures the graphics factory, renderer and project, and render redoes all
 * work on every call. Images are decoded through the overridable decodeBitmap hook, with a minimum
 * size derived from the target's shorter side and the image orientation.
 */
package de.brilaro.cewe.applib.print.ui.task.editor.enginetasks.render;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.Rect;
import com.brilaro.wdg.UtilBitmap;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PPE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.utils.UtilsBitmap;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.model.PrintCollection;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.core.math.Vec2i;
import de.brilaro.wdg.android.AndroidBitmap;

import java.util.List;

import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;

/**
 * Generates the preview for a {@link PrintCollection} using up to three pages for preview.
 *
 */
public class PPE_CewePrint extends PPE_Cewe
{
    private final UIController mController;
    private IGraphics mGraphics;
    /**
     * Offscreen composition target. It is replaced by a new width-by-height bitmap on every render
     * call and drawn onto the caller's canvas as the last step.
     */
    private IBitmap mProductPreview;
    private final CWProject<PrintCollection> mProject;
    private IPaint mPreviewTextPaint;

    /**
     * Creates a preview rendering engine for a {@link Print}. It uses up to three pages of the
     * {@link PrintCollection} for the preview.
     *
     * @param context The context of the activity to mPreview
     * @param renderer This render engine used by this {@link PPE_Cewe}
     * @param project Project to mPreview
     */
    public PPE_CewePrint( UIController context, PRE_Cewe renderer, CWProject<PrintCollection> project )
    {
        // Every page bitmap and canvas in render is created from this graphics instance.
        mGraphics = context.getGraphicsForEngines();

        mEngineRenderPreview = renderer;
        // The renderer is stored in the inherited field, and its empty placeholders are switched
        // off as a side effect of constructing this engine.
        mEngineRenderPreview.setEmptyPlaceholdersEnabled( false );
        mProject = project;
        mController = context;
    }

    /**
     * Hook that subclasses can override to change decoding. By default it hands the pool, id and
     * minimum dimensions straight to graphics.meetImage.
     */
    protected IBitmap decodeBitmap( IGraphics graphics, DataSourcePool dsPool, Id id, int minWidth, int minHeight )
    {
        return graphics.meetImage( dsPool, id, minWidth, minHeight );

    }

    @Override
    public void render( ICanvas canvas, final int width, final int height )
    {
        // The merged pool gets the VFS cache attached so that the prints' resource ids can be
        // resolved by the size lookups and decodes below.
        final DataSourcePool dsPool = DataSourcePool.merge( mProject.getDSPool() );
        dsPool.setCache( VFS.getCache() );

        mProductPreview = mGraphics.createBitmap( width, height );
        // Color 0 leaves the offscreen bitmap fully transparent, so areas no page covers show
        // whatever the target canvas already holds.
        mProductPreview.eraseColor( 0 );
        ICanvas localCanvas = mGraphics.createCanvas( mProductPreview );

        IPaint paint = canvas.getGraphics().createPaint();
        paint.setAntiAlias( true );
        paint.setFilterBitmap( true );

        // Quarter of the shorter side, used to size decodes as 4x3 norm. For example, 800x600
        // gives norm 150, so the landscape minimum is 600x450, or 450x600 for portrait images.
        int norm = Math.min( width, height ) / 4;
        List<Print> prints = mProject.getModel().get().prints().get();
        // The three loops share j, so id1, id2 and id3 are the first, second and third prints with
        // a non-null resource, in list order. Prints without one are skipped, and an id stays null
        // when the list runs out.
        int j = 0;
        Id id1 = null;
        while( id1 == null && j < prints.size() )
        {
            id1 = prints.get( j ).resource().get();
            j++;
        }
        Id id2 = null;
        while( id2 == null && j < prints.size() )
        {
            id2 = prints.get( j ).resource().get();
            j++;
        }
        Id id3 = null;
        while( id3 == null && j < prints.size() )
        {
            id3 = prints.get( j ).resource().get();
            j++;
        }

        // With a second image the whole collage is drawn at half size. This scale is applied
        // outside any save/restore, so it stays in effect for every page drawn afterwards.
        if( id2 != null )
        {
            IBitmap pageLeft = mGraphics.createBitmap( width, height );
            ICanvas cnvsPageLeft = mGraphics.createCanvas( pageLeft );
            localCanvas.scale( 0.5f, 0.5f, width / 2f, height / 2f );

            {
                IBitmap img1 = null;
                Vec2i minSize = new Vec2i( 4 * norm, 3 * norm );
                try
                {
                    // Portrait images switch the minimum size to 3x4 norm. If the dimension lookup
                    // throws, the landscape size is kept.
                    Dimension dim = UtilBitmap.getRotatedDimension( mGraphics, dsPool, id2, VFS
                            .getCache(), false ).get();
                    if( dim.getWidth() < dim.getHeight() )
                    {
                        minSize = new Vec2i( 3 * norm, 4 * norm );
                    }
                }
                catch( Throwable e )
                {
                }
                img1 = decodeBitmap( mGraphics, dsPool, id2, minSize.x, minSize.y );

                cnvsPageLeft.drawBitmap( img1, 0, 0, null );
                img1.destroy();
            }

            // rotate this on the left page
            localCanvas.save();
            // The left page, showing the second image, is tilted 4.2 degrees around the center and
            // shifted right and up.
            localCanvas.rotate( 4.2f, width / 2, height / 2 );
            localCanvas.translate( width * 0.5f, height * -0.4f );
            localCanvas.drawBitmap( pageLeft, 0, 0, paint );
            pageLeft.destroy();
            localCanvas.restore();

        }
        // draw image on right page and rotate it
        IBitmap pageRight = mGraphics.createBitmap( width, height );
        ICanvas cnvsPageRight = mGraphics.createCanvas( pageRight );
        {
            IBitmap img2 = null;
            // Without any image resource, a placeholder drawable is decoded at 4x3 norm and drawn
            // shifted right by 5% of the width.
            if( id1 == null )
            {
                Vec2i size = new Vec2i( 4 * norm, 3 * norm );
                img2 = AndroidBitmap.wrap( UtilsBitmap.decodeSampledBitmapFromResource( mController.getResources(),
                        R.drawable.placedholder_image, size.x, size.y ) );
            }
            else
            {
                Vec2i minSize = new Vec2i( 4 * norm, 3 * norm );
                try
                {
                    // The right page shows the third image when one exists and otherwise the
                    // first. With three images, the first therefore moves to the top page drawn
                    // last.
                    ImageInfo info = UtilBitmap.decodeInfo( mGraphics, dsPool, id3 != null ? id3 : id1 ).get();
                    Dimension dim = info.getRotatedSize();
                    if( dim.getWidth() < dim.getHeight() )
                    {
                        minSize = new Vec2i( 3 * norm, 4 * norm );
                    }
                }
                catch( Throwable t )
                {
                }
                img2 = decodeBitmap( mGraphics, dsPool, id3 != null ? id3 : id1, minSize.x, minSize.y );
            }

            cnvsPageRight.drawBitmap( img2, id1 == null ? width * 0.05f : 0, 0, null );
            img2.destroy();
        }
        {
            localCanvas.save();
            // With two or more images, the right page is tilted opposite to the left page. A lone
            // page is instead shrunk to 80% around the center and moved right by 10% of the width.
            if( id2 != null )
            {
                localCanvas.rotate( -4.2f, width / 2, height / 2 );
                localCanvas.translate( width * -0.30f, height * -0.10f );
            }
            else
            {
                localCanvas.scale( 0.8f, 0.8f, width / 2f, height / 2f );
                localCanvas.translate( width * 0.10f, height * 0 );
            }
            Rect src = new Rect( 0, 0, pageRight.getWidth(), pageRight.getHeight() );
            Rect dst = new Rect( 0, 0, pageRight.getWidth(), pageRight.getHeight() );
            localCanvas.drawBitmap( pageRight, src, dst, paint );
            pageRight.destroy();
            localCanvas.restore();
        }

        // The third page shows the first image and is drawn last, so it lies on top of the other
        // two, tilted 10 degrees the other way.
        if( id3 != null )
        {

            // draw image on right page and rotate it
            IBitmap pageRightSide = mGraphics.createBitmap( width, height );
            ICanvas cnvsPageRightSide = mGraphics.createCanvas( pageRightSide );
            {
                IBitmap img3 = null;

                Vec2i minSize = new Vec2i( 4 * norm, 3 * norm );
                try
                {
                    Dimension dim = UtilBitmap.getRotatedDimension( mGraphics, dsPool, id1, VFS
                            .getCache(), false ).get();
                    if( dim.getWidth() < dim.getHeight() )
                    {
                        minSize = new Vec2i( 3 * norm, 4 * norm );
                    }
                }
                catch( Throwable e )
                {
                }

                img3 = decodeBitmap( mGraphics, dsPool, id1, minSize.x, minSize.y );

                cnvsPageRightSide.drawBitmap( img3, 0, 0, null );
                img3.destroy();
            }

            localCanvas.save();
            localCanvas.rotate( -10f, width / 2, height / 2 );
            localCanvas.translate( width * 0.20f, height * 0.30f );
            localCanvas.drawBitmap( pageRightSide, 0, 0, paint );
            pageRightSide.destroy();
            localCanvas.restore();

        }

        // local canvas is finished
        IPaint pi = canvas.getGraphics().createPaint();
        pi.setAntiAlias( true );
        pi.setFilterBitmap( true );
        // Only here does the composed offscreen bitmap reach the caller's canvas.
        canvas.drawBitmap( mProductPreview, 0, 0, pi );
    }
}
