package de.brilaro.cewe.applib.core.ui.task.prjcheck.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import com.brilaro.wdg.DecodingException;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.IShader;

import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.AccessIssue;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.AreaIssue;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.Issue;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.view.state.PageModel;
import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.cewe.applib.core.utils.graphics.UtilRect;
import de.brilaro.cewe.applib.core.utils.graphics.ViewPort;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaDrawing;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaSVG;
import de.brilaro.cewe.wdyppm.v1.AreaSVGCalendarium;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneCategory;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;
import de.brilaro.wdg.android.AndroidMatrix;

import java.util.List;

import org.slf4j.LoggerFactory;

import std.datasource.DataSourcePool;
import std.datasource.VFS;

/**
 * The renderer is responsible for rendering a page preview of the given PPM data model. This consists of the rendered
 * image, the gray rect mask and the mask to cut out the marked issues.
 *
 * The renderer does not further process the resulting bitmaps. See {@link PPMPreviewDrawable} for a typical usage.
 */
public class PPMRenderer {

    //@formatter:off
    private com.brilaro.wdg.RectF mCutRect;
    private com.brilaro.wdg.RectF mBleedRect;
    private RectF mArtRect; //the drawable region, the cut rect extended by the artwork padding
    //@formatter:on

    protected UIController mController;
    protected CWProject mProject;

    protected PRE_Cewe mEngine;
    protected IArtworkDrawer mArtworkDrawer;

    protected Group mGroup;
    protected PageModel mPageModel;

    //the current ViewPort
    protected ViewPort mViewPort;

    public PPMRenderer(Context context, CWProject project) {
        mController = UIController.getInstance(context);
        DataSourcePool dsp = DataSourcePool.merge(SM.getDSP(), project.getDSPool());
        dsp.setCache(VFS.getCache());

        mEngine = new PRE_Cewe(mController, ImageController.create(AndroidGraphics.getInstance(), dsp),
                AreaHelper.CreateWithProject(project), null);
        mEngine.setProject(project);

        mEngine.setEmptyPlaceholdersEnabled(false);
        mEngine.setEmptyBordersEnabled(true);

        mProject = project;
    }

    protected List<Plane> getOtherCutPlanes(Plane plane) {
        // Other cut planes that contain the center of this plane's inset are excluded from the
        // result.
        final float cx = plane.getInset().asRectF().centerX();
        final float cy = plane.getInset().asRectF().centerY();

        Iterable<? extends Plane> otherCutPlanes = mGroup.filterPlanes(p -> p.is(PlaneCategory.CUT) && p != plane.getId());
        return Collections.filter(otherCutPlanes, p -> !p.getInset().asRectF().contains(cx, cy));
    }


    protected static void renderGroupPreview(ICanvas canvas, PRE_Cewe engine, Group group, final com.brilaro.wdg.RectF state) throws InterruptedException {
        IPaint paint = AndroidGraphics.getInstance().createPaint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        // Fill the state rect white first, so gaps the engine leaves empty show white.
        canvas.drawRect(state, paint);
        // This is the size of one canvas unit in device pixels. For example, a view matrix scaling
        // by 0.5 gives 0.5.
        float pixel = canvas.getMatrix().mapRadius(1); //how many native pixels are one of these
        // the engine may need several passes to complete the rendering. repeat until complete.
        for (int i = 0; i < 20; i++) {
            // The engine gets at most 20 passes. If it is still incomplete, whatever was drawn so
            // far is kept. Interrupt.check lets a cancelled thread leave between passes with
            // InterruptedException.
            boolean complete = engine.assembleForPreview(canvas, group, pixel, true, null);
            Interrupt.check();
            if (complete) {
                break;
            }
        }
        canvas.drawColor(Color.TRANSPARENT);
    }

    /**
     * Fades out the bitmap outside of the given rect. An ALPHA_8 mask is built, which is semi opaque everywhere
     * except the given rect, and is then cut out of the bitmap.
     *
     * @param whiteMask the rect on the bitmap which stays unchanged
     * @param matrix    the matrix of the whiteMask rect
     */
    protected static void renderAlphaMaskOnBitmap(Bitmap bitmap, Matrix matrix, RectF whiteMask) {
        final Canvas buildCanvas = new Canvas();
        final Bitmap workBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ALPHA_8);

        buildCanvas.setBitmap(workBitmap);
        buildCanvas.save();
        // start creating the semi transparent mask
        Paint paint = new Paint();
        // The whole mask gets alpha 210. It is drawn without a matrix, so it covers every pixel.
        paint.setAlpha(255 - 45);
        buildCanvas.drawPaint(paint);

        paint.setAlpha(0);
        // SRC replaces the pixel instead of blending. With the default SRC_OVER an alpha of 0
        // would draw nothing, and the rect would stay semi-opaque.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC)); //draw transparent without clipping
        buildCanvas.setMatrix(matrix);
        buildCanvas.drawRect(whiteMask, paint);
        // The restore drops the view matrix, so workBitmap is later drawn unscaled at pixel origin
        // and lines up 1:1.
        buildCanvas.restore();

        //now we can apply the bitmap mask
        buildCanvas.setBitmap(bitmap);
        paint.reset();
        // DST_OUT scales the bitmap's alpha by (1 - mask alpha). Outside the rect 210/255 is
        // removed, so about 18% of the original alpha remains. Inside the rect the mask is 0 and
        // the pixels stay unchanged.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        buildCanvas.drawBitmap(workBitmap, 0, 0, paint);
        workBitmap.recycle();
    }

    /**
     * Lets the engine leave out the areas of the access issues.
     */
    protected void leaveOutAccessIssueAreas(final List<Issue> issues) {
        Iterable<Issue> accessIssues = Collections.filter(issues, AccessIssue.class::isInstance);

        // Every AccessIssue must also be an AreaIssue, otherwise this cast throws
        // ClassCastException.
        Iterable<String> integerIterable = Collections.map(accessIssues, iss -> ((AreaIssue) iss).getAreaId());
        mEngine.setElementsToLeaveOut(integerIterable);
    }

    /**
     * Render the engine in a way so that only the elements have the native resolution, which could be easily
     * input resolution dependant, like fonts or drawings. These should render pretty too.
     */
    public void setHighResEnabled(boolean b) {
        // Requires mGroup, so setRenderParams must have run first.
        if (b) {
            // the areas to draw in high resolution
            Iterable<? extends Area> stylableTextObjects =
                    Collections.filter(mGroup.getSortedAreas(), a -> a.hasAbstraction(AreaSVG.class)
                            || a.hasAbstraction(AreaDrawing.class)
                            || a.hasAbstraction(AreaSVGCalendarium.class)
                            || a.hasAbstraction(AreaImage.class)
                            || a.hasAbstraction(AreaHtml.class)
                            || a.hasAbstraction(AreaDrawing.class)
                            || a.hasAbstraction(AreaDrawing.class)
                    );
            Iterable<String> integerIterable = Collections.map(stylableTextObjects, area -> area.getId());
            mEngine.setElementsToDrawInHighRes(integerIterable);
        } else {
            mEngine.setElementsToDrawInHighRes(Collections.emptyList());
        }
    }

    protected void obfuscateOtherPages(Bitmap bitmap) {

        Plane plane = mPageModel.getPlane();

        // Only the current page's inset keeps full alpha. The rest of the double page fades.
        renderAlphaMaskOnBitmap(bitmap, mViewPort.getViewMatrix(), UtilRect.asRectF(plane.getInset()));


        //render a checkerboard texture on all other cut planes
        try {
            ICanvas canvas = AndroidGraphics.getInstance().createCanvas(AndroidBitmap.wrap(bitmap));
            Matrix viewMatrix = mViewPort.getViewMatrix();
            AndroidMatrix androidMatrix = new AndroidMatrix(viewMatrix);
            com.brilaro.wdg.IPaint paint = canvas.getGraphics().createPaint();
            IBitmap bmp = paint.getGraphics().decodeStream(mController.getContext().getResources().openRawResource(R.raw.checkerboard_tile));
            paint.setShader(paint.getGraphics().createBitmapShader(bmp, IShader.TileMode.REPEAT, IShader.TileMode.REPEAT));
            // The tile is drawn at 40/255, about 16% opacity, over the faded pages.
            paint.setAlpha(40);
            paint.setStyle(IPaint.Style.FILL);
            List<Plane> cutPlanes = getOtherCutPlanes(plane);
            for (Plane next : cutPlanes) {
                com.brilaro.wdg.RectF inset = next.getInset().asRectF();
                // This canvas wraps the raw bitmap without a view matrix, so insets in page units
                // are mapped to bitmap pixels here.
                androidMatrix.mapRect(inset);
                canvas.drawRect(inset, paint);
            }
        } catch (DecodingException e) {
            // If the tile cannot be decoded, the other pages keep only the fade and get no
            // checkerboard.
            LoggerFactory.getLogger(getClass()).warn("could not read shader graphic from stream", e);
        }

    }

    private void drawIssueRects(final Paint paint, Canvas canvas) {
        // layers:
        // ******
        // - base rendered group
        // - gray mask for markable issues
        // - group mask


        Iterable<Issue> issues = mPageModel.getIssues();
        for (Issue iss : issues) {
            //only area issues have a rect to draw
            if (iss instanceof AreaIssue) {
                AreaIssue areaIssue = (AreaIssue) iss;
                Area area = areaIssue.getArea();
                //draw the bounding rect, rotated like the area
                final com.brilaro.wdg.RectF boundRect = new com.brilaro.wdg.RectF();
                // These bounds are in page coordinates. The canvas matrix maps them to pixels.
                area.get(boundRect);

                canvas.save();
                // Rotate about the rect's center so the drawn rect matches the area's orientation.
                canvas.rotate(area.getRotation(), boundRect.centerX(), boundRect.centerY());
                canvas.drawRect(UtilRect.asRectF(boundRect), paint);
                canvas.restore();
            }
        }
    }

    /**
     * Renders a mask of the area issues, where the rects are filled opaque.
     */
    public Bitmap renderIssuesMask() {
        Paint paint = new Paint();
        final Canvas buildCanvas = new Canvas();
        // This is the same size as the base and marked bitmaps, so the ripple mask lines up with
        // them.
        final Bitmap workBitmap = Bitmap.createBitmap(mViewPort.getInnerWidth(), mViewPort.getInnerHeight(), Bitmap.Config.ALPHA_8);

        buildCanvas.setBitmap(workBitmap);
        buildCanvas.setMatrix(mViewPort.getViewMatrix());
        paint.setAlpha(255);

        drawIssueRects(paint, buildCanvas);

        return workBitmap;
    }

    /**
     * Render the areas with issues while the rest of the page is being darkened with a fixed amount of transparency
     *
     * @param maxAlpha    the alpha of the white highlight over the issue areas. A value of 0 would mean completely transparent and 255 a solid white.
     */
    public Bitmap renderIssuesMarked(final int maxAlpha) {

        Paint paint = new Paint();
        final Canvas buildCanvas = new Canvas();
        final Bitmap workBitmap = Bitmap.createBitmap(mViewPort.getInnerWidth(), mViewPort.getInnerHeight(), Bitmap.Config.ARGB_8888);

        buildCanvas.setBitmap(workBitmap);
        buildCanvas.setMatrix(mViewPort.getViewMatrix());

        //paint black mask
        paint.setColor(0xFF000000);
        // setAlpha must follow setColor, because setColor overwrites the alpha. 100/255 darkens by
        // about 39%.
        paint.setAlpha(100);
        // For books only the current page plane is darkened. Other projects darken the whole cut
        // rect.
        if (UtilProject.isBook(mProject)) {
            buildCanvas.drawRect(UtilRect.asRectF(mPageModel.getPlane().getInset()), paint);
        } else {
            buildCanvas.drawRect(UtilRect.asRectF(mCutRect), paint);
        }

        //cut the issue areas out of the mask with a blurred edge
        paint.setMaskFilter(new BlurMaskFilter(20, BlurMaskFilter.Blur.SOLID));
        paint.setAlpha(0);
        // SRC with alpha 0 clears the black mask where the issue rects are, instead of drawing
        // nothing.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        drawIssueRects(paint, buildCanvas);
        paint.setMaskFilter(null);

        //paint final layer
        paint.setColor(0xFFFFFFFF);
        paint.setAlpha(maxAlpha);
        // The highlight blends over the cleared rects. A maxAlpha of 0 leaves them fully
        // transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        drawIssueRects(paint, buildCanvas);

        return workBitmap;
    }

    public Bitmap renderGroup() throws InterruptedException {

        // This matches the viewport's inner size, like the mask and marked bitmaps, so all layers
        // have equal dimensions.
        Bitmap tmp = Bitmap.createBitmap(mViewPort.getInnerWidth(), mViewPort.getInnerHeight(), Bitmap.Config.ARGB_8888);
        AndroidBitmap bitmap = AndroidBitmap.wrap(tmp);
        ICanvas canvas = AndroidGraphics.getInstance().createCanvas(bitmap);
        canvas.setMatrix(new AndroidMatrix(mViewPort.getViewMatrix()));

        //fill and draw the complete area which is guaranteed to be rendered by the engine, before clip and masking (due to AA!) the engine contents
        mArtworkDrawer.drawBackground(canvas, mBleedRect, mCutRect, mBleedRect.left, mBleedRect.top, mBleedRect.width(), mBleedRect.height());
        canvas.clipRect(UtilRect.asAndroidRectF(mArtRect));
        renderGroupPreview(canvas, mEngine, mGroup, mCutRect);
        // clipRect intersects with the current clip, so the foreground is limited to the overlap
        // of mArtRect and mBleedRect.
        canvas.clipRect(mBleedRect);
        mArtworkDrawer.drawForeground(canvas, mBleedRect, mCutRect, mBleedRect.left, mBleedRect.top, mBleedRect.width(), mBleedRect.height());

        if (UtilProject.isBook(mProject)) {
            // Only book double pages get the neighbouring pages faded.
            if (mPageModel.getGroupPageType().isAnyBookDoublePage()) {
                //fade out and mark the other pages of the double page
                obfuscateOtherPages(tmp);
            }
        }


        return tmp;
    }

    protected Matrix getPageMatrix(PageModel pageModel) {
        return new Matrix();
    }

    /**
     * Sets the rendering parameters. The parameters should not change or only change very rarely, since heavy
     * computation may be involved.
     */
    public void setRenderParams(PageModel pageModel, List<Issue> issues, int width, int height) {
        GroupId groupId = pageModel.getGroupId();

        // The artwork drawer is created only once, with the first group id. Later calls only
        // re-point it with setProjectGroup.
        if (mArtworkDrawer == null) {
            mArtworkDrawer = ProjectSpecifics.createArtworkDrawer(mController, AndroidGraphics.getInstance(), mProject, groupId);
            mEngine.setArtworkDrawer(mArtworkDrawer);
        }

        mEngine.setProjectGroupId(groupId);
        mArtworkDrawer.setProjectGroup(groupId, mEngine.getProjectRotation());

        // mGroup and mPageModel must be set before leaveOutAccessIssueAreas and any render call,
        // which read them.
        mGroup = mEngine.getData().getGroup(groupId);
        mPageModel = pageModel;


        leaveOutAccessIssueAreas(issues);

        mBleedRect = mEngine.getFullRectBleed(groupId);
        mCutRect = mEngine.getFullRectCut(groupId);
        // The drawable region starts as a copy of the cut rect and is then extended by the artwork
        // padding.
        mArtRect = UtilRect.asRectF(mCutRect);
        UtilRect.addPadding(mArtRect, mArtworkDrawer.getPaddingLeft(), mArtworkDrawer.getPaddingTop(), mArtworkDrawer.getPaddingRight(), mArtworkDrawer.getPaddingBottom());
        // A new ViewPort is built on every call. Bitmaps rendered earlier keep their old size.
        mViewPort = new ViewPort(width, height);


        //also re-set the ViewPort,
        RectF tmp = UtilRect.asRectF(mBleedRect);
        // The inner bounds are fitted to the bleed rect, so rendered bitmaps cover the whole bleed
        // area.
        mViewPort.adjustInnerBounds(getPageMatrix(pageModel), tmp);
    }

}
