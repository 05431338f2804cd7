/*
 * Drives interactive editing of one project group. It keeps the selected area, the marked area and
 * the marked plane, and paints selection frames, handles, safe and bleed bounds, custom help lines
 * and snap lines onto an Android Canvas; world coordinates are multiplied by mViewMatrixS by hand.
 * Dropped or chosen content enters through the setContent overloads, which fill the marked area,
 * apply a template or background to the marked plane, or create a new image, HTML, SVG or video
 * area. Slow work runs off the calling thread: template layout on mThreadPoolSetLayout, photo and
 * video loading in GCD tasks, and bounds fixing in mThreads; results come back through controller
 * posts, OnSetContentListener and the dirty-objects listener. Document edits synchronize on
 * getData(), and nested locks go document, then group, then area; geometry changes are followed by
 * updates of entangled drawing areas through AreaHelper and the PEE_Logic field.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.Scalar;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.TextStyle;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.VideoInfo;
import com.brilaro.wdg.bitmap.VideoCreatorQueue;
import com.brilaro.wdg.ds.DTFaces;
import com.brilaro.wdg.filter.FilterSettings;
import com.brilaro.wdg.filter.ImageFilterFactory;
import com.brilaro.wdg.filter.effects.FilmStrip;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.android.core.concurrent.RunnableOnce;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dnd.DnDTransferableImage;
import de.brilaro.android.core.ui.dnd.DnDTransferableVideo;
import de.brilaro.cewe.UtilArea;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.RefListenableFuture;
import de.brilaro.cewe.applib.core.analytics.actions.EffectAction;
import de.brilaro.cewe.applib.core.analytics.actions.PhotoSource;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.model.FontSettings;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AbsAdapterBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterEffects;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AbsEngineTask;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ImagePreviewsCallbacks;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.OutsideToolLocation;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ToolMode;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.infoproviders.IAreaInfoProvider;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.SelectionFilterArea;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects.EffectsFactory;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectEditEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.ISelectionFilter;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewDragTargets;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.utils.UtilAreaInnerMatrixKt;
import de.brilaro.cewe.ppm.AreaSubType;
import de.brilaro.cewe.ppm.UtilEditor;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectPPM;
import de.brilaro.cewe.resources.AddonCategory;
import de.brilaro.cewe.resources.BackgroundProvider;
import de.brilaro.cewe.resources.CWColor;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.svg_designs.elements.DesignDocument;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground;
import de.brilaro.cewe.wdyppm.v1.AreaDecoration;
import de.brilaro.cewe.wdyppm.v1.AreaDrawing;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaSVG;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.EffectType;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.PropertiesVideo;
import de.brilaro.cewe.wdyppm.v1.Rect;
import de.brilaro.cewe.wdyppm.v1.RefinementType;
import de.brilaro.cewe.wdyppm.v1.SubGroupCategory;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.UID;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.FutureCallback;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.MoreExecutors;
import de.brilaro.core.concurrent.NamedThreadFactory;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.concurrent.SimpleCondition;
import de.brilaro.core.concurrent.SingleTaskExecutor;
import de.brilaro.core.lang.InterruptedRuntimeException;
import de.brilaro.core.lang.Predicate;
import de.brilaro.core.lang.RefInt;
import de.brilaro.core.lang.RefObject;
import de.brilaro.core.log.Log;
import de.brilaro.core.math.Vec2f;
import de.brilaro.html.Unit;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

import std.ExceptionalSupplier;
import std.Functions;
import std.Optional;
import std.Panic;
import std.Procedure;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.implementations.DataSourceCache;

/**
 * The logic for a project edit engine. It is based on an abstract engine and provides:
 * * Objects and abstracts for editable objects (areas and planes)
 * * Rendering of these objects (including edit tools)
 * * Modes of editing (@ToolMode)
 * * Snap! And help lines
 * * Editing / reading content
 */
public abstract class PEE_Cewe extends AbsEngineTask implements IProjectEditEngine<Canvas, GroupId> {

    /**
     * Upper video length in minutes. In createOrFillAreaVideo a longer video gets a dummy property
     * and a hint dialog instead of the video listener. The test is strictly greater, so a video of
     * exactly 5.0 minutes still passes.
     */
    public static final int MAX_VIDEO_LENGTH_MINUTES = 5;
    /**
     * Storage add-on categories that getPropertiesVideo asks the article provider for. Of those
     * the article offers, the 1-year entry is preferred, then the 3-year one, else the first
     * element the returned set yields.
     */
    public static final AddonCategory[] ADDONS_VIDEO_STORAGE = new AddonCategory[]{AddonCategory.VideoStorage1Year,
            AddonCategory.VideoStorage3Years,
            AddonCategory.VideoStorage5Years,
            AddonCategory.VideoStorage10Years,
            AddonCategory.VideoStorage30Years};
    /**
     * Stroke colours of the dashed help circle. drawHelpLineCircle uses the active colour while
     * the rotate tool runs without the outside rotate handle, and the inactive one when the circle
     * is shown around a corner scale.
     */
    private static final int HELP_CIRCLE_COLOR_INACTIVE = 0xFF5F5F5F;
    private static final int HELP_CIRCLE_COLOR_ACTIVE = 0xFF000000;

    /**
     * Builds every Paint, icon, size and executor once, so draw only changes alpha and stroke
     * width on existing paints. Sizes from dipToPix are screen pixels; area coordinates stay in
     * world units and are scaled by mViewMatrixS while drawing.
     */
    public PEE_Cewe(UIController controller, IGraphics graphics, ImageController imageController, int outsideToolOffset, float density, AreaHelper areaHelper, SnapController snapController,
                    ImagePreviewsCallbacks iCb) {
        super(graphics);

        mController = controller;
        mImageController = imageController;
        mImagePreviewsCallbacks = iCb;
        mSnapController = snapController;

        // The background provider is read once from the controller's resources module. It is later
        // used for production background colours in setContent and for the multi-colour lookup in
        // setFontColorBasedOnBackground.
        CWMResources resources = mController.getCEWE().getModule(CWMResources.class);
        mBackgroundProvider = resources.getFactory().getBackgroundProvider();

        // mAreaInfos draws the per-area info overlays in draw and drawToolsSelectedArea; it gets
        // this engine and the screen density.
        mAreaInfos = new AreaInfosEdit(this, density);

        // The 10 dp gap is the dash length of every hand-drawn dashed help line, which advance two
        // gaps per dash. The circle's DashPathEffect uses the gap as dash and twice the gap as
        // space.
        mHelpLinesGap = UIProperties.dipToPix(10);

        // Frame of the marked area: 3 dp stroke in the selection colour. The "loose" paints below
        // are 2 dp versions drawn on areas that share an area-set meta marker with the marked or
        // selected area.
        mPaintMark = new Paint();
        mPaintMark.setAntiAlias(true);
        mPaintMark.setDither(true);
        mPaintMark.setFilterBitmap(true);
        mPaintMark.setStrokeWidth(UIProperties.dipToPix(3));
        mPaintMark.setStyle(Paint.Style.STROKE);
        mPaintMark.setColor(controller.getContext().getResources().getColor(R.color.cd_selection));

        mPaintLooseMark = new Paint();
        mPaintLooseMark.setAntiAlias(true);
        mPaintLooseMark.setDither(true);
        mPaintLooseMark.setFilterBitmap(true);
        mPaintLooseMark.setStrokeWidth(UIProperties.dipToPix(2));
        mPaintLooseMark.setStyle(Paint.Style.STROKE);
        mPaintLooseMark.setColor(controller.getContext().getResources().getColor(R.color.cd_selection));

        // Frame of the selected area. It is also used for the connector lines between an area and
        // its outside tools in drawToolLine.
        mPaintSelect = new Paint();
        mPaintSelect.setAntiAlias(true);
        mPaintSelect.setDither(true);
        mPaintSelect.setFilterBitmap(true);
        mPaintSelect.setStrokeWidth(UIProperties.dipToPix(3));
        mPaintSelect.setStyle(Paint.Style.STROKE);
        mPaintSelect.setColor(controller.getContext().getResources().getColor(R.color.selected_area_color));

        mPaintLooseSelect = new Paint();
        mPaintLooseSelect.setAntiAlias(true);
        mPaintLooseSelect.setDither(true);
        mPaintLooseSelect.setFilterBitmap(true);
        mPaintLooseSelect.setStrokeWidth(UIProperties.dipToPix(2));
        mPaintLooseSelect.setStyle(Paint.Style.STROKE);
        mPaintLooseSelect.setColor(controller.getContext().getResources().getColor(R.color.selected_area_color));

        mOutsideToolOffset = outsideToolOffset;

        initBitmaps(controller.getContext(), density);

        mSizeOfNewAreaImage = UIProperties.dipToPix(150);
        mSizeOfNewAreaText = UIProperties.dipToPix(80);

        // Solid black stroke for the dashed diagonal that drawHelpLineDiag shows during corner
        // scaling.
        mHelpLinesPaintSolid = new Paint();
        mHelpLinesPaintSolid.setColor(0xff000000);
        mHelpLinesPaintSolid.setStyle(Paint.Style.STROKE);
        mHelpLinesPaintSolid.setStrokeWidth(UIProperties.dipToPix(1));
        mHelpLinesPaintSolid.setAntiAlias(true);

        // WeakA and WeakB are drawn as a pair: a translucent dark stroke and, 1.5 stroke widths
        // further on, a translucent light stroke, so bounds and custom help lines show on both
        // light and dark content.
        mHelpLinesPaintWeakA = new Paint();
        mHelpLinesPaintWeakA.setColor(0x44000000);
        mHelpLinesPaintWeakA.setStyle(Paint.Style.STROKE);
        mHelpLinesPaintWeakA.setStrokeWidth(UIProperties.dipToPix(1, 0.75F));
        mHelpLinesPaintWeakA.setAntiAlias(true);

        mHelpLinesPaintWeakB = new Paint();
        mHelpLinesPaintWeakB.setColor(0x44ffffff);
        mHelpLinesPaintWeakB.setStyle(Paint.Style.STROKE);
        mHelpLinesPaintWeakB.setStrokeWidth(UIProperties.dipToPix(1, 0.75F));
        mHelpLinesPaintWeakB.setAntiAlias(true);

        // Snap line paint. drawCustomHelpLines resets its stroke width and alpha on every frame,
        // so values set here only hold until the first draw.
        mHelpLinesPaintWeakTransient = new Paint();
        mHelpLinesPaintWeakTransient.setColor(0xff4affff);
        mHelpLinesPaintWeakTransient.setStyle(Paint.Style.STROKE);
        mHelpLinesPaintWeakTransient.setStrokeWidth(UIProperties.dipToPix(2));
        mHelpLinesPaintWeakTransient.setAntiAlias(true);

        // Label paint for custom help lines that were given texts; the same translucent dark
        // colour as WeakA.
        mHelpLinesPaintText = new Paint();
        mHelpLinesPaintText.setColor(0x44000000);
        mHelpLinesPaintText.setTypeface(Typeface.DEFAULT_BOLD);
        mHelpLinesPaintText.setTextSize(UIProperties.dipToPix(16));
        mHelpLinesPaintText.setAntiAlias(true);

        // The circle paint's colour is overwritten on each drawHelpLineCircle call; only the
        // stroke and dash pattern set here persist.
        mHelpLineCirclePaint = new Paint();
        mHelpLineCirclePaint.setColor(HELP_CIRCLE_COLOR_INACTIVE);
        mHelpLineCirclePaint.setStyle(Paint.Style.STROKE);
        mHelpLineCirclePaint.setStrokeWidth(UIProperties.dipToPix(1));
        mHelpLineCirclePaint.setAntiAlias(true);
        mHelpLineCirclePaint.setPathEffect(new DashPathEffect(new float[]{mHelpLinesGap, mHelpLinesGap * 2}, 0));

        // Label placement for custom help lines: margin from the canvas edge along the line, and
        // the small distance between label and line.
        mCustomHelpLinesMargin = UIProperties.dipToPix(16);
        mCustomHelpLinesMarginToLine = UIProperties.dipToPix(2);

        // Screen pixels that help lines reach beyond the bleed rectangle on each side;
        // drawHelpLine* adds it to half the bleed excess.
        mHelpLineOverdrawLength = UIProperties.dipToPix(60);

        // Frame extraction queue for videos; createOrFillAreaVideo asks it for one preview frame
        // per dropped video.
        mVideoCreatorQueue = new VideoCreatorQueue<>(mGraphics);

        // Listening executor, built on a SingleTaskExecutor with a named thread, that runs
        // template layout and applyToEach jobs. destroy shuts it down and sets the field to null.
        mThreadPoolSetLayout = MoreExecutors.listeningDecorator(
                new SingleTaskExecutor(new NamedThreadFactory("set layout", Thread.NORM_PRIORITY)));
    }

    /**
     * Stops background work: the layout executor is shut down with interrupts, then the threads
     * forked into mThreads by fixupAreaBounds are killed. An interrupt while waiting for them is
     * ignored, so destroy returns normally.
     */
    @Override
    public void destroy() {
        super.destroy();
        if (mThreadPoolSetLayout != null) {
            mThreadPoolSetLayout.shutdownNow();
        }
        mThreadPoolSetLayout = null;
        try {
            Interrupt.killThreadGroup(mThreads);
        } catch (InterruptedException ignore) {
        }
    }

    /**
     * When enabled, the rotate handle is drawn outside the area at mToolLocRotate. When disabled,
     * rotation and corner scaling show a dashed circle around the area instead.
     */
    public void setOutsideToolRotateEnabled(boolean enabled) {
        mOutsideToolRotateEnabled = enabled;
    }

    private void initBitmaps(Context context, float density) {
        mIcoScale = new BmpIcon(context, density, R.drawable.uis_editor_ico_tool_scale,
                R.drawable.uis_editor_ico_tool_scale_active);
        mIcoScaleProp = new BmpIcon(context, density, R.drawable.uis_editor_ico_tool_prop_scale,
                R.drawable.uis_editor_ico_tool_scale_prop_active);
        mIcoMove = new BmpIcon(context, density, R.drawable.uis_editor_ico_tool_move,
                R.drawable.uis_editor_ico_tool_move_active);
        mIcoRotate = new BmpIcon(context, density, R.drawable.uis_editor_ico_tool_rotate,
                R.drawable.uis_editor_ico_tool_rotate_active);
    }

    /**
     * onSelectionChanged fires only if an area was selected. The marked area and marked plane are
     * dropped without notification.
     */
    @Override
    public void clearSelection() {
        if (mObjSelected != null) {
            mObjSelected = null;

            onSelectionChanged(null);
        }
        mObjMarked = null;
        clearPlaneMark();
    }

    /**
     * The id is resolved through getData().getArea, and the result replaces any earlier mark. In
     * draw a marked area takes precedence over a marked plane.
     */
    @Override
    public void mark(String id) {
        mObjMarked = getData().getArea(id);
    }

    /**
     * The id is not compared: any mark is cleared.
     */
    @Override
    public void remMark(String id) {
        mObjMarked = null;
    }

    /**
     * Selecting the already selected area does nothing. Otherwise the cached z-order answers are
     * reset, so canChangeZUp and canChangeZDown recompute them for the new area.
     */
    @Override
    public void select(String id) {
        Area a = getData().getArea(id);
        if (a != mObjSelected) {
            mObjSelected = a;

            mObjSelCanZUp = null;
            mObjSelCanZDown = null;

            onSelectionChanged(a);
        }
    }

    /**
     * The id is not compared: any current selection is cleared and reported as null.
     */
    @Override
    public void remSelect(String id) {
        if (mObjSelected != null) {
            mObjSelected = null;

            onSelectionChanged(null);
        }
    }

    /**
     * Only the plane's inset rectangle is kept. setContent later applies templates and backgrounds
     * to this rectangle when no area is marked.
     */
    public void markPlane(Plane p) {
        RectF f = p.getInset().asRectF();
        mPlaneMarked = f;
    }

    public void clearPlaneMark() {
        mPlaneMarked = null;
    }

    /**
     * PEE_Logic receives the project as well. The cast makes a project of any other type throw
     * ClassCastException here, after super.setProject has already run.
     */
    @Override
    public void setProject(CWProject project) {
        super.setProject(project);
        PEE_Logic.setProject((CWProjectPPM) project);
    }

    /**
     * Paints the overlays and returns whether anything still animates. The canvas is shifted by
     * the view translation and, for a rotated project, turned about the cut rectangle's centre in
     * screen units; every world coordinate after that is multiplied by mViewMatrixS. The returned
     * flag is true when the area infos report visibility or the view tools report animation.
     */
    @Override
    public boolean draw(Canvas c) {
        c.save();
        c.translate(mViewMatrixX, mViewMatrixY);
        if (hasProjectRotation()) {
            c.rotate(getProjectRotation(), getFullRectCut().centerX() * mViewMatrixS,
                    getFullRectCut().centerY() * mViewMatrixS);
        }

        // Bounds and custom lines are drawn first, so marks, frames and handles drawn afterwards
        // lie on top of them.
        drawBounds(c);
        boolean animating = drawCustomHelpLines(c);
        // In multi-group mode no marks, selection frames, handles or view tools are drawn; only
        // the area infos further down.
        if (!mMultiGroup) {
            // draw loose marks
            if (mObjMarked != null) {
                drawLooseAreas(c, mObjMarked);

                // Each area frame is drawn in area-local space: translate to its top-left, then
                // rotate about its centre, both scaled. An area at (100, 50) sized 200×100 at
                // scale 0.5 is translated by (50, 25) and rotated about (50, 25).
                c.save();
                c.translate(mObjMarked.getLeft() * mViewMatrixS, mObjMarked.getTop() * mViewMatrixS);
                c.rotate(mObjMarked.getRotation(), mObjMarked.getWidth() / 2 * mViewMatrixS, mObjMarked.getHeight() / 2 * mViewMatrixS);
                drawObjRect(c, mObjMarked, mPaintMark);
                c.restore();
            } else if (mPlaneMarked != null) {
                c.drawRect(mPlaneMarked.left * mViewMatrixS, mPlaneMarked.top * mViewMatrixS,
                        (mPlaneMarked.left + mPlaneMarked.width()) * mViewMatrixS,
                        (mPlaneMarked.top + mPlaneMarked.height()) * mViewMatrixS, mPaintMark);
            }

            // draw selection mark
            // except marked and selected obj are the same
            if (mObjMarked == null && mObjSelected != null || mObjMarked != null && mObjSelected != null && mObjMarked != mObjSelected) {
                drawLooseAreas(c, mObjSelected);

                c.save();
                c.translate(mObjSelected.getLeft() * mViewMatrixS, mObjSelected.getTop() * mViewMatrixS);
                c.rotate(mObjSelected.getRotation(), mObjSelected.getWidth() / 2 * mViewMatrixS, mObjSelected.getHeight() / 2 * mViewMatrixS);

                // The selection frame is skipped when hidden, when the area is also the marked
                // one, or while a move, rotate or scale drag is in edit mode. Outside edit mode,
                // with a tool chosen and nothing marked, the mark paint replaces the select paint.
                if (mIsSelectionVisible && mObjMarked != mObjSelected && ((mToolMode != ToolMode.SEL_AREA_MOVE && mToolMode != ToolMode.SEL_AREA_ROTATE
                        && !mToolMode.isAreaScale()) || !mInToolEditMode)) {
                    drawObjRect(c, mObjSelected,
                            !mInToolEditMode && mToolMode != ToolMode.NONE && mObjMarked == null ? mPaintMark : mPaintSelect);
                }

                // Handles are drawn before restore, so they share the area's translated and
                // rotated space and turn with it.
                if (mIsEditToolsVisible) {
                    boolean isAnimating = drawToolsSelectedArea(mObjSelected, c);
                    animating |= isAnimating;
                }

                c.restore();
            }
        }

        // draw custom view tools
        final boolean isVisibleAnyViewAreaInfo = mAreaInfos.drawAreaInfos(mObjSelected, c,
                mViewMatrixS, getProjectRotation(), mToolMode.type == ToolMode.TMType.ANY_AREA_INFO, getProjectGroupId());
        // Area infos are drawn even in multi-group mode. Any visible info sets the animating flag,
        // so the caller keeps getting true while one is shown.
        animating |= isVisibleAnyViewAreaInfo;

        if (!mMultiGroup) {
            animating |= drawToolsView(c);
        }

        c.restore();
        return animating;
    }

    /**
     * Frames every other area that shares one of obj's AREA_SET_META marker ids, such as the
     * storage QR area linked to a video preview. obj itself is skipped, because draw frames it
     * with the full-weight paints.
     */
    private void drawLooseAreas(Canvas c, Area obj) {
        if (obj == null) {
            return;
        }
        for (String id : obj.getMarkers().get(Markers.Namespace.AREA_SET_META)) {
            List<Area> areas = getData().collectAreasByMarker(Markers.Namespace.AREA_SET_META, id);
            for (Area a : areas) {
                if (a == obj) {
                    continue;
                }

                drawObjectMarkings(c, a, mPaintLooseMark, mPaintLooseSelect);
            }
        }
    }

    /**
     * Same frame rules as the main pass in draw, but drawn with the given loose paints and without
     * the selection-visibility and scale-mode checks.
     */
    private void drawObjectMarkings(Canvas c, Area objParent, Paint paintMark, Paint paintSelect) {
        // draw loose mark
        if (mObjMarked != null) {
            c.save();
            c.translate(objParent.getLeft() * mViewMatrixS, objParent.getTop() * mViewMatrixS);
            c.rotate(objParent.getRotation(), objParent.getWidth() / 2 * mViewMatrixS, objParent.getHeight() / 2 * mViewMatrixS);
            drawObjRect(c, objParent, paintMark);
            c.restore();
        }

        // draw loose selection mark
        // except marked and selected obj are the same
        if (mObjMarked == null && mObjSelected != null || mObjMarked != null && mObjSelected != null && mObjMarked != mObjSelected) {
            c.save();
            c.translate(objParent.getLeft() * mViewMatrixS, objParent.getTop() * mViewMatrixS);
            c.rotate(objParent.getRotation(), objParent.getWidth() / 2 * mViewMatrixS, objParent.getHeight() / 2 * mViewMatrixS);

            if (mObjMarked != mObjSelected && ((mToolMode != ToolMode.SEL_AREA_MOVE && mToolMode != ToolMode.SEL_AREA_ROTATE) || !mInToolEditMode)) {
                drawObjRect(c, objParent,
                        !mInToolEditMode && mToolMode != ToolMode.NONE && mObjMarked == null ? paintMark : paintSelect);
            }

            c.restore();
        }
    }

    /**
     * draw the safe and bleed bounds while a tool mode is active that changes the area bounds
     */
    private void drawBounds(Canvas c) {
        // The listed modes do not move or resize area bounds, so the safe and bleed rectangles are
        // drawn only for the remaining tool modes.
        switch (mToolMode.type) {
            case NONE:
            case SEL_AREA_INNER_MATRIX:
            case ANY_AREA_INFO:
            case SEL_AREA_CUSTOM:
            case SEL_AREA_SWAP_CONTENT:
            case VIEW_CUSTOM:
            case VIEW_VIEW:
                break;
            default:
                // One RectF is reused for both rectangles. Left and right edges become vertical
                // lines, top and bottom horizontal ones, each drawn as the WeakA/WeakB pair.
                RectF r = new RectF();
                r.set(getFullRectSafe());
                drawHelpLineSolidV(c, mHelpLinesPaintWeakA, mHelpLinesPaintWeakB, r.left);
                drawHelpLineSolidV(c, mHelpLinesPaintWeakA, mHelpLinesPaintWeakB, r.right);
                drawHelpLineSolidH(c, mHelpLinesPaintWeakA, mHelpLinesPaintWeakB, r.top);
                drawHelpLineSolidH(c, mHelpLinesPaintWeakA, mHelpLinesPaintWeakB, r.bottom);

                r.set(getFullRectBleed());
                drawHelpLineSolidV(c, mHelpLinesPaintWeakA, mHelpLinesPaintWeakB, r.left);
                drawHelpLineSolidV(c, mHelpLinesPaintWeakA, mHelpLinesPaintWeakB, r.right);
                drawHelpLineSolidH(c, mHelpLinesPaintWeakA, mHelpLinesPaintWeakB, r.top);
                drawHelpLineSolidH(c, mHelpLinesPaintWeakA, mHelpLinesPaintWeakB, r.bottom);
                break;
        }
    }

    /**
     * draw custom help lines (for example for frontimage) as white/black ore black/white dashed/solid lines
     */
    private boolean drawCustomHelpLines(Canvas c) {
        // A text list, when present, has the size of its line list (the setters enforce this), so
        // text i labels line i. Without texts the lines are drawn unlabelled.
        if (mHelpLinesSolidV != null) {
            if (mHelpLinesSolidVText != null) {
                for (int i = 0; i < mHelpLinesSolidV.size(); i++) {
                    drawHelpLineSolidV(c, mHelpLinesPaintWeakA, mHelpLinesPaintWeakB, mHelpLinesSolidV.get(i),
                            mHelpLinesSolidVText.get(i));
                }
            } else {
                for (Float f : mHelpLinesSolidV) {
                    drawHelpLineSolidV(c, mHelpLinesPaintWeakA, mHelpLinesPaintWeakB, f);
                }
            }
        }
        if (mHelpLinesSolidH != null) {
            if (mHelpLinesSolidHText != null) {
                for (int i = 0; i < mHelpLinesSolidH.size(); i++) {
                    drawHelpLineSolidH(c, mHelpLinesPaintWeakA, mHelpLinesPaintWeakB, mHelpLinesSolidH.get(i),
                            mHelpLinesSolidHText.get(i));
                }
            } else {
                for (Float f : mHelpLinesSolidH) {
                    drawHelpLineSolidH(c, mHelpLinesPaintWeakA, mHelpLinesPaintWeakB, f);
                }
            }
        }

        if (mHelpLinesDashedV != null) {
            if (mHelpLinesDashedVText != null) {
                for (int i = 0; i < mHelpLinesDashedV.size(); i++) {
                    drawHelpLineDashedV(c, mHelpLinesPaintWeakA, mHelpLinesPaintWeakB, mHelpLinesDashedV.get(i),
                            mHelpLinesDashedVText.get(i));
                }
            } else {
                for (Float f : mHelpLinesDashedV) {
                    drawHelpLineDashedV(c, mHelpLinesPaintWeakA, mHelpLinesPaintWeakB, f);
                }
            }
        }
        if (mHelpLinesDashedH != null) {
            if (mHelpLinesDashedHText != null) {
                for (int i = 0; i < mHelpLinesDashedH.size(); i++) {
                    drawHelpLineDashedH(c, mHelpLinesPaintWeakA, mHelpLinesPaintWeakB, mHelpLinesDashedH.get(i),
                            mHelpLinesDashedHText.get(i));
                }
            } else {
                for (Float f : mHelpLinesDashedH) {
                    drawHelpLineDashedH(c, mHelpLinesPaintWeakA, mHelpLinesPaintWeakB, f);
                }
            }
        }

        // Snap lines fade in with their progress but never set this flag, so the method returns
        // false.
        boolean animating = false;
        SnapController.ActiveSnap activeSnapX = mSnapController.getActiveSnapX();

        List<Vec2f> marks = new ArrayList<>();
        // Snap lines are drawn 2 dp wide with alpha = 255 × progress, so progress 0.5 gives alpha
        // 127. When both snaps are active, the Y snap's alpha is the one left for the dashed mark
        // segments below.
        mHelpLinesPaintWeakTransient.setStrokeWidth(UIProperties.dipToPix(2));
        if (activeSnapX != null) {
            marks.addAll(activeSnapX.getMark());

            float dt = activeSnapX.getProgress();
            int a = (int) (255 * dt);
            mHelpLinesPaintWeakTransient.setAlpha(a);

            float x = activeSnapX.getPosSnap();
            drawHelpLineSolidV(c, mHelpLinesPaintWeakTransient, x);
        }

        SnapController.ActiveSnap activeSnapY = mSnapController.getActiveSnapY();
        if (activeSnapY != null) {
            marks.addAll(activeSnapY.getMark());

            float dt = activeSnapY.getProgress();
            int a = (int) (255 * dt);
            mHelpLinesPaintWeakTransient.setAlpha(a);

            float y = activeSnapY.getPosSnap();
            drawHelpLineSolidH(c, mHelpLinesPaintWeakTransient, y);
        }
        mHelpLinesPaintWeakTransient.setStrokeWidth(UIProperties.dipToPix(1));
        // getMark results are consumed as point pairs: points i and i+1 form one dashed segment,
        // so the combined list needs an even size.
        for (int i = 0; i < marks.size(); i += 2) {
            Vec2f from = marks.get(i);
            Vec2f to = marks.get(i + 1);
            drawHelpLineDashed(c, mHelpLinesPaintWeakTransient, from, to);
        }

        return animating;
    }

    /**
     * These dispatchers forward to the listener from setListenerOnDirtyObjects; calling them
     * before it is set throws NullPointerException.
     */
    protected void dispatchOnDirtyObjectsAll() {
        mListenerOnDirtyObjects.onDirtyObjectsAll();
    }

    protected void onPreviewInvalidated(GroupId groupId) {
        mListenerOnDirtyObjects.onPreviewInvalidated(groupId);
    }

    final void dispatchOnRedraw() {
        mListenerOnDirtyObjects.onRedraw();
    }

    /**
     * Moving, resizing or rotating the selection can change which areas it intersects, so the
     * cached z-order answers are reset here.
     */
    private void onDirtyExtrinsic() {
        mObjSelCanZUp = null;
        mObjSelCanZDown = null;
    }

    /**
     * Exchanges two areas: z-order first, then either their SVG content (when area1 is an SVG
     * area) or their position, size and rotation. After a geometry swap, image areas get a new
     * face-preserving crop for their new size, attached drawings are refitted, and the video
     * storage QR codes are rebuilt. Equal ids return at once.
     */
    @Override
    public void swapAreas(String a1, String a2) {
        if (a1.equals(a2)) {
            return;
        }
        Area area1 = getData().getArea(a1);
        Area area2 = getData().getArea(a2);
        getData().swapAreasZ(a1, a2);
        // Only area1's type is checked. The SVG path hands over to swapContent, which swaps
        // borders, SVG, meta tags and exceptions while both areas keep their place.
        if (area1.hasAbstraction(AreaSVG.class)) {
            swapContent(a1, a2);
        } else {
            // swap geometries
            float left = area1.getLeft();
            float top = area1.getTop();
            float width = area1.getWidth();
            float height = area1.getHeight();
            int rotation = area1.getRotation();
            area1.setLeft(area2.getLeft());
            area1.setTop(area2.getTop());
            area1.setWidth(area2.getWidth());
            area1.setHeight(area2.getHeight());
            area1.setRotation(area2.getRotation());
            area2.setLeft(left);
            area2.setTop(top);
            area2.setWidth(width);
            area2.setHeight(height);
            area2.setRotation(rotation);
            // important: swap before reset matrix
            if (area1.hasAbstraction(AreaImage.class)) {
                resetMatrixIntrinsic(area1.getAbstraction(AreaImage.class));
            }

            // Drawings entangled with the area are moved to its new geometry before the attached
            // drawing matrices are reset from it.
            AreaHelper.updateEntangledDrawingMatrices(area1);
            PEE_Logic.mAreaHelper.resetAttachedDrawingMatrices(area1);
            // important: swap before reset matrix
            if (area2.hasAbstraction(AreaImage.class)) {
                resetMatrixIntrinsic(area2.getAbstraction(AreaImage.class));
            }
            AreaHelper.updateEntangledDrawingMatrices(area2);
            PEE_Logic.mAreaHelper.resetAttachedDrawingMatrices(area2);

            reInitializeQRCodeInNewArea(area2, area1);
        }
    }

    /**
     * Exchanges the content of two areas while each keeps its place: borders first, then, by
     * area1's type, the SVG, the image with its effects, exception tag and drawings, or the HTML
     * markup. Both ids stay locked against preview preparation until the finally block, also when
     * an unsupported type throws. mPreparationLocker must be set before this is called.
     */
    @Override
    public void swapContent(String a1, String a2) {
        if (a1.equals(a2)) {
            return;
        }
        mPreparationLocker.lockPreparation(a1);
        mPreparationLocker.lockPreparation(a2);
        try {
            // A project-bound AreaHelper is created for this call; the static helpers and this
            // instance both work on the same areas.
            AreaHelper areaHelper = AreaHelper.CreateWithProject(mProject);
            Area area1 = getData().getArea(a1);
            Area area2 = getData().getArea(a2);
            // swap geometries
            AreaHelper.swapBorders(area1, area2);
            // area1's type picks the branch, and area2's abstraction of the same kind is fetched
            // for it.
            switch (area1.getType()) {
                case SVG:
                    AreaSVG svg1 = area1.getAbstraction(AreaSVG.class);
                    AreaSVG svg2 = area2.getAbstraction(AreaSVG.class);
                    AreaHelper.swapSVGs(svg1, svg2);
                    areaHelper.swapMetaTags(area1, area2);
                    // swap exception tags
                    Throwable exception = getData().getException(area1.getId());
                    getData().putException(area1.getId(), getData().getException(area2.getId()));
                    getData().putException(area2.getId(), exception);

                    break;
                case Image:
                    AreaImage image1 = area1.getAbstraction(AreaImage.class);
                    AreaImage image2 = area2.getAbstraction(AreaImage.class);

                    // swap resources
                    Id target = image2.getImage();
                    image2.setImage(image1.getImage());
                    image1.setImage(target);

                    // clear all flags because we have correct resource now
                    areaHelper.clearAllIssueFlags(area1);
                    areaHelper.clearAllIssueFlags(area2);

                    // swap exception tags
                    exception = ((ProjectDocument) mProject.getModel().get()).getException(a1);
                    ((ProjectDocument) mProject.getModel().get())
                            .putException(a1, ((ProjectDocument) mProject.getModel().get()).getException(a2));
                    ((ProjectDocument) mProject.getModel().get()).putException(a2, exception);

                    // swap effects
                    List<FilterSettings> effects = image2.getImageEffects();
                    image2.setImageEffects(image1.getImageEffects());
                    image1.setImageEffects(effects);

                    // important: swap before reset matrix
                    if (!image1.isEmpty()) {
                        resetMatrixIntrinsic(image1);
                    }
                    // important: swap before reset matrix
                    if (!image2.isEmpty()) {
                        resetMatrixIntrinsic(image2);
                    }

                    // swap drawings
                    areaHelper.swapDrawingAreas(area1, area2);
                    areaHelper.swapMetaTags(image1.getArea(), image2.getArea());
                    // After the drawings are exchanged, each image's entangled areas are put back
                    // in z-order around it.
                    PEE_Logic.restoreZOrderForEntangledAreas(image2.getArea());
                    PEE_Logic.restoreZOrderForEntangledAreas(image1.getArea());
                    reInitializeQRCodeInNewArea(image1.getArea(), image2.getArea());

                    // do not change matrix of image, because matrix is set above!
                    if (image1.isEmpty()) {
                        // Empty images got no new crop above, so their attached drawings are reset
                        // instead of keeping matrices based on the old content.
                        areaHelper.resetAttachedDrawingMatrices(image1.getArea());
                    }
                    if (image2.isEmpty()) {
                        areaHelper.resetAttachedDrawingMatrices(image2.getArea());
                    }
                    AreaHelper.updateEntangledDrawingMatrices(image1.getArea());
                    AreaHelper.updateEntangledDrawingMatrices(image2.getArea());

                    // swap both images to the other decorations
                    AreaHelper.swapAreaDecorations(area1, area2);
                    break;
                // Markup and the empty flag move together, so an empty text box stays empty in its
                // new place. Decorations stay with their areas.
                case Html:
                    AreaHtml html1 = area1.getAbstraction(AreaHtml.class);
                    AreaHtml html2 = area2.getAbstraction(AreaHtml.class);
                    String text = html2.getMarkup();
                    boolean empty = html2.isEmpty();
                    html2.setMarkup(html1.getMarkup());
                    html2.setEmpty(html1.isEmpty());
                    html1.setMarkup(text);
                    html1.setEmpty(empty);

                    exception = ((ProjectDocument) mProject.getModel().get()).getException(a1);
                    ((ProjectDocument) mProject.getModel().get())
                            .putException(a1, ((ProjectDocument) mProject.getModel().get()).getException(a2));
                    ((ProjectDocument) mProject.getModel().get()).putException(a2, exception);

                    // swap drawings
                    areaHelper.swapDrawingAreas(area1, area2);
                    areaHelper.swapMetaTags(html1.getArea(), html2.getArea());
                    PEE_Logic.restoreZOrderForEntangledAreas(html2.getArea());
                    PEE_Logic.restoreZOrderForEntangledAreas(html1.getArea());
                    areaHelper.resetAttachedDrawingMatrices(html1.getArea());
                    areaHelper.resetAttachedDrawingMatrices(html2.getArea());
                    AreaHelper.updateEntangledDrawingMatrices(html1.getArea());
                    AreaHelper.updateEntangledDrawingMatrices(html2.getArea());
                    // do not swap decorations
                    break;
                // These types are refused; the finally block still unlocks both ids.
                case HtmlWithAddress:
                case SVGCalendarium:
                case ProductionBackground:
                    throw new UnsupportedOperationException("Unsupported area type: " + area1.getType());
                default:
                    break;
            }
        } finally {
            mPreparationLocker.unlockPreparation(a1);
            mPreparationLocker.unlockPreparation(a2);
        }
    }

    /**
     * Creates a new user area of the same type at pos and gives it the source's content, then
     * exchanges borders and drawing areas between source and copy and restores their z-order.
     * Returns the new id, or null for types that are not handled. done runs in every case that
     * does not throw.
     */
    @Override
    public String createAreaFrom(String id, Vec2f pos, RunnableOnce done) {
        Area area = getData().getArea(id);
        String areaId = null;
        switch (area.getType()) {
            case Image:
                AreaImage image = area.getAbstraction(AreaImage.class);
                // The source size is passed, so createAreaImage does not refit the new width to
                // the photo's aspect ratio.
                Area areaImage = createAreaImage(image.getImage(), pos, true, null, true,
                        new Vec2f(area.getWidth(), area.getHeight()));
                // Effects move rather than copy: the source is left with an empty list.
                areaImage.getAbstraction(AreaImage.class).setImageEffects(image.getImageEffects());
                image.setImageEffects(new ArrayList<>());

                PEE_Logic.mAreaHelper.swapMetaTags(image.getArea(), areaImage);
                reInitializeQRCodeInNewArea(image.getArea(), areaImage);

                if (area.hasAbstraction(AreaDecoration.class)) {
                    AreaDecoration decorationFrom = area.getAbstraction(AreaDecoration.class);
                    AreaDecoration decorationTo = areaImage.getAbstraction(AreaDecoration.class);
                    AreaHelper.copyAreaDecorations(decorationFrom, decorationTo);
                }

                dispatchOnDirtyObjectsAll();
                areaId = areaImage.getId();
                break;
            case Html:
                AreaHtml html = area.getAbstraction(AreaHtml.class);
                AreaHtml areaHtml = createAreaHtml(pos);

                float[] m = new float[9];
                html.getInnerMatrix(m);
                areaHtml.setInnerMatrix(m);

                // copy properties
                areaHtml.setBackgroundColor(html.getBackgroundColor());
                areaHtml.setAutomaticallyManagedTextSize(html.isAutomaticallyManagedTextSize());
                areaHtml.setMaxAutoTextSize(html.getMaxAutoTextSize());
                areaHtml.setCeweTag(html.getCeweTag());

                setHtml(areaHtml, html.getMarkup());

                // set width and height after setHtml, so that they are the ones of the source area
                areaHtml.setWidth(area.getWidth());
                areaHtml.setHeight(area.getHeight());

                areaId = areaHtml.getArea().getId();
                break;
            case SVG:
                AreaSVG svg = area.getAbstraction(AreaSVG.class);
                AreaSVG areaSvg = createAreaSvg(pos);

                float[] ms = new float[9];
                svg.getInnerMatrix(ms);
                areaSvg.setInnerMatrix(ms);

                areaSvg.setSVG(svg.getSVG());
                areaSvg.setWidth(area.getWidth());
                areaSvg.setHeight(area.getHeight());

                // Only these two restriction flags are carried over to the SVG copy.
                if (area.getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_REMOVAL_CONTENT)) {
                    areaSvg.getArea().getMarkerHelper().getRestrictions().put(
                            Markers.AreaRestrictionFlag.FIXED_REMOVAL_CONTENT);
                }
                if (area.getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_ASPECT_RATIO)) {
                    areaSvg.getArea().getMarkerHelper().getRestrictions().put(
                            Markers.AreaRestrictionFlag.FIXED_ASPECT_RATIO);
                }

                areaId = areaSvg.getArea().getId();
                break;
            case HtmlWithAddress:
            case SVGCalendarium:
            case ProductionBackground:
                throw new UnsupportedOperationException("Unsupported area type: " + area.getType());
            default:
                areaId = null;
                break;
        }

        // Steps shared by all handled types, done only when an area was created.
        if (areaId != null) {
            Area dest = getData().getArea(areaId);

            AreaHelper.swapBorders(area, dest);
            PEE_Logic.mAreaHelper.swapDrawingAreas(area, dest);
            PEE_Logic.mAreaHelper.resetAttachedDrawingMatrices(dest);
            AreaHelper.updateEntangledDrawingMatrices(getData().getArea(areaId));
            PEE_Logic.restoreZOrderForEntangledAreas(getData().getArea(areaId));
        }

        if (done != null) {
            done.run();
        }
        return areaId;
    }

    /**
     * Used when content arrives without a drop point. The first empty area of the filter's type is
     * filled if there is one. Otherwise a random centre is picked so that a square of the default
     * size stays inside the spawn plane, or the safe rectangle when there is none: safe left 0,
     * width 1000 and w 100 give bx 50 and rw 900, so x lies in [50, 950). Always returns true for
     * a new area.
     */
    @Override
    public boolean setContent(Object o, ISelectionFilter filter, OnSetContentListener done) {
        synchronized (getData()) {
            Area empty = getEmptyArea((SelectionFilterArea) filter);
            if (empty == null) {
                // Divide by mViewMatrixS to get back from screen resolution space to world resolution space.
                float w = mSizeOfNewAreaImage / mViewMatrixS;
                float h = w;
                float rw;
                float rh;
                float bx;
                float by;
                if (getGroup().hasPlane(PlaneType.Spawn)) {
                    Plane p = getGroup().getPlane(PlaneType.Spawn);
                    RectF spawn = p.getInset().asRectF();
                    bx = spawn.left + w / 2;
                    by = spawn.top + h / 2;

                    rw = spawn.width() - w;
                    rh = spawn.height() - h;
                } else {
                    rw = getFullRectSafe().width() - w;
                    rh = getFullRectSafe().height() - h;
                    bx = getFullRectSafe().left + w / 2;
                    by = getFullRectSafe().top + h / 2;
                }
                float x = (float) (bx + Math.random() * rw);
                float y = (float) (by + Math.random() * rh);
                setContent(o, new Vec2f(x, y), done);
                return true;
            } else {
                return setContent(empty, o, done);
            }
        }
    }

    /**
     * Applies template t to rectangle r under the document lock. Drawing-area centres are recorded
     * before and restored after the layout so drawings keep their places; a failure while
     * restoring is only printed. Returns the area ids from UtilEditor.setTemplate.
     */
    protected String[] setLayout(Template t, RectF r) {
        synchronized (getData()) {
            AreaHelper.DrawingAreasCenterInfos gatherDrawingAreaCenterInfos =
                    PEE_Logic.mAreaHelper.gatherDrawingAreaCenterInfos(getGroup());
            String[] areas = UtilEditor.setTemplate(getData(), getProjectGroupId(), mImagePreviewsCallbacks, t,
                    getTemplateFontConfig(),
                    (a, rect) -> isAreaInPlane(a, rect), r, getFullRectSafe(), getFullRectBleed(),
                    getProjectOrientation(),
                    true, getMatrixOperations());
            try {
                PEE_Logic.mAreaHelper.restoreDrawingAreaCenters(gatherDrawingAreaCenterInfos);
            } catch (Exception e) {
                e.printStackTrace();
            }
            PEE_Logic.updateDrawingAreas(getGroup());
            AreaHelper.fixRefinedAreas(getData(), getProjectGroupId());
            return areas;
        }
    }

    public UtilEditor.MatrixOperations getMatrixOperations() {
        return PEE_Logic.mAreaHelper.createMatrixOperations(mImagePreviewsCallbacks);
    }

    public void updateDrawingAreas() {
        PEE_Logic.updateDrawingAreas(getGroup());
    }

    public void updateDrawingAreas(Group g) {
        PEE_Logic.updateDrawingAreas(g);
    }

    /**
     * Add a film strip effect to an image, oriented by the aspect ratio of its area.
     */
    protected void addFilmStripEffect(AreaImage abstraction) {
        // Landscape areas (width greater than height) get a top/bottom strip; portrait and square
        // areas a left/right one. Any existing effects are replaced by this one.
        FilmStrip.SettingsFilmStrip filmSettings = ImageFilterFactory.modifiableTemplate(FilmStrip.SettingsFilmStrip.class);
        if (abstraction.getArea().getWidth() > abstraction.getArea().getHeight()) {
            filmSettings.orientation().set(FilmStrip.StripOrientation.TopBottom);
        } else {
            filmSettings.orientation().set(FilmStrip.StripOrientation.LeftRight);
        }
        abstraction.setImageEffects(new ArrayList<>());
        abstraction.getImageEffects().add(filmSettings);
    }

    /**
     * Main drop handler. A marked area takes the content directly. A marked plane takes a
     * template, laid out on the executor, or a background from setBackground. Otherwise a photo or
     * video drop, a font setting or a video property creates a new area at pos. Returns whether
     * the content was accepted. done is called in every branch that does not throw, in the
     * asynchronous ones only after the work ends.
     */
    @Override
    public boolean setContent(Object o, Vec2f pos, OnSetContentListener done) {
        synchronized (getData()) {
            if (mObjMarked != null) {
                return setContent(mObjMarked, o, done);
            } else if (mPlaneMarked != null) {
                if (o instanceof Template) {
                    if (mListenerOnTemplate != null) {
                        mListenerOnTemplate.onTemplate((Template) o);
                    }

                    // The layout job gets its own copy of the marked plane rectangle and its own
                    // reference to the locker.
                    RectF rtClone = new RectF(mPlaneMarked);
                    // Low-resolution preview work is held back while the layout runs; the posted
                    // step or onFailed lifts the hold.
                    PreparationLocker pl = mPreparationLocker;
                    if (pl != null) {
                        pl.delayLowRes(true);
                    }
                    // The job lays out, runs the subclass hooks, then posts the notifications with
                    // a 750 ms delay and blocks on the condition until the posted runnable has
                    // finished, so the future completes only after listeners and done were called.
                    Future fut = mThreadPoolSetLayout.submit(() -> {
                        final String[] areas = setLayout((Template) o, rtClone);
                        getProjectOrientation().getRotationDegree();
                        setAreaPropertiesAfterSetTemplate(areas);
                        onSetTemplate(areas);

                        SimpleCondition wait = new SimpleCondition();
                        mController.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    dispatchOnDirtyObjectsAll();

                                    if (pl != null) {
                                        pl.delayLowRes(false);
                                    }

                                    if (mListenerOnTemplate != null) {
                                        mListenerOnTemplate.onTemplateSet((Template) o);
                                    }

                                    if (done != null) {
                                        done.onSetContent(Optional.none(), HistoryAction.SET_CONTENT);
                                    }
                                } finally {
                                    wait.signal();
                                }
                            }
                        }, 750);
                        // An interrupt while waiting ends the job without rethrowing.
                        try {
                            wait.await();
                        } catch (InterruptedException e) {
                        }
                    });
                    // Progress shows at once. onCompleted does nothing because the posted runnable
                    // has already notified; onFailed calls done without an id and lifts the
                    // low-res hold.
                    DefaultFutureManager.getInstance(mController.getContext()).prepare(fut).setProgressDelay(0).attach()
                            .addCallback(new PostFutureCallback<String[]>() {
                                @Override
                                protected void onFailed(Throwable e) {
                                    super.onFailed(e);
                                    if (done != null) {
                                        done.onSetContent(Optional.none(), HistoryAction.SET_CONTENT);
                                    }
                                    if (pl != null) {
                                        pl.delayLowRes(false);
                                    }
                                }

                                @Override
                                protected void onCompleted(String[] ids) {
                                }
                            });
                    return true;
                } else if (o instanceof AbsAdapterBackgrounds.IBackground) {
                    // Background creation is delegated to the subclass's setBackground for the
                    // marked plane. When more than one area was created, done gets
                    // MULTIPLE_BACKGROUNDS_CHANGED, otherwise SET_CONTENT.
                    DefaultFutureManager.getInstance(mController.getContext())
                            .prepare(setBackground(o, mPlaneMarked))
                            .attach()
                            .addCallback(new PostFutureCallback<List<String>>() {
                                @Override
                                protected void onCompleted(List<String> createdAreaIds) {
                                    if (createdAreaIds != null) {
                                        // a one-colour background is drawn in its colour, an image background in none
                                        for (String id : createdAreaIds) {
                                            // Only ids still present that carry a production
                                            // background get a colour, taken from the provider for
                                            // their background.
                                            if (getData().hasArea(id) && getData().getArea(id).hasAbstraction(AreaProductionBackground.class)) {
                                                AreaProductionBackground bg = getData().getArea(id).getAbstraction(AreaProductionBackground.class);
                                                bg.setBackgroundColor(mBackgroundProvider.getBackgroundColor(bg.getBackground()));
                                            }
                                        }
                                        dispatchOnDirtyObjectsAll();
                                    }
                                    if (done != null) {
                                        if (createdAreaIds != null && createdAreaIds.size() > 1) {
                                            done.onSetContent(Optional.none(), HistoryAction.MULTIPLE_BACKGROUNDS_CHANGED);
                                        } else {
                                            done.onSetContent(Optional.none(), HistoryAction.SET_CONTENT);
                                        }
                                    }
                                }

                                @Override
                                protected void onFailed(Throwable e) {
                                    Log.e(getClass(), e);
                                    if (done != null) {
                                        done.onSetContent(Optional.none(), HistoryAction.SET_CONTENT);
                                    }
                                }
                            });
                    return true;
                } else {
                    // Any other object on a marked plane is rejected.
                    if (done != null) {
                        done.onSetContent(Optional.none(), HistoryAction.SET_CONTENT);
                    }
                    return false;
                }
            } else {
                // A drag-and-drop object: its photo source is logged for analytics before the area
                // is created.
                if (o instanceof IProjectEditEngine.VirtualDataObjectWithType) {
                    IProjectEditEngine.VirtualDataObjectWithType data = (IProjectEditEngine.VirtualDataObjectWithType) o;

                    logPhotoSource(data.getId());

                    if (data.getContentType().equals(DnDTransferableImage.PICTURE_FLAVOR)) {
                        Id uri = data.getId();
                        // createAreaImage stores its load future in this holder. done gets the id
                        // from the future's onFinished callback, while this method returns true at
                        // once.
                        RefListenableFuture onResultCallback = new RefListenableFuture();
                        Area area = createAreaImage(uri, pos, true, onResultCallback, true);
                        onResultCallback.get().addCallback(new PostFutureCallback() {
                            @Override
                            public void onFinished() {
                                super.onFinished();
                                if (done != null) {
                                    done.onSetContent(Optional.some(area.getId()), HistoryAction.SET_CONTENT);
                                }
                            }
                        });
                        dispatchOnDirtyObjectsAll();
                        return true; // callback has to deal with areaId and success of drawing
                    } else if (data.getContentType().equals(DnDTransferableVideo.VIDEO_FLAVOR)) {
                        // don't pass the existing area in here
                        createOrFillAreaVideo(pos, done, null, data, true);
                        return true; // callback has to deal with areaId and success of drawing
                    } else { // not image or video
                        // Any other content type throws InternalError instead of reporting to
                        // done.
                        throw new InternalError("implement me: " + data.getContentType());
                    }
                } else if (o instanceof FontSettings) {
                    // A template font colour supplied by the subclass overwrites the dropped
                    // FontSettings colour in the passed object.
                    TextStyle ts = getTemplateFontConfig();
                    if (ts != null) {
                        ((FontSettings) o).color = ts.getColor();
                    }

                    AreaHtml areaHtml = createAreaHtml(pos);
                    // isDragging is true, so colour, alignment and point size are applied as well
                    // as the typeface.
                    setFontSettings(areaHtml, (FontSettings) o, true);

                    dispatchOnDirtyObjectsAll();
                    if (done != null) {
                        done.onSetContent(Optional.some(areaHtml.getArea().getId()), HistoryAction.SET_CONTENT);
                    }
                    return true;
                } else if (o instanceof PropertiesVideo) {
                    // A video property makes a new preview area only when exactly one area carries
                    // its meta tag and that area is the video storage QR code. The preview falls
                    // back to the video URI when there is no preview image, and gets the
                    // film-strip effect.
                    PropertiesVideo v = (PropertiesVideo) o;
                    List<Area> areas = PEE_Logic.mAreaHelper.findAreasWithSameMeta(null, v.getAreaSetMeta());
                    if (areas.size() == 1) {
                        Markers.MarkerSet<AreaSubType> areaSubTypeFlags = areas.get(0).getMarkers()
                                .get(Markers.Namespace.AREA_SUBTYPE, AreaSubType.class);
                        if (areaSubTypeFlags.has(AreaSubType.QR_CODE_FOR_VIDEO_STORAGE)) {
                            Id previewURI = v.getPreviewURI();
                            if (previewURI == null) {
                                previewURI = v.getVideoURI();
                            }
                            // The preview is placed with its top-left at pos (centered false) and
                            // keeps LOADING shown until its load ends.
                            Area area = createAreaImage(previewURI, pos, false, null, true);
                            area.getMarkers().get(Markers.Namespace.AREA_SET_META).put(v.getAreaSetMeta());

                            addFilmStripEffect(area.getAbstraction(AreaImage.class));

                            // The new preview is selected right away.
                            select(area.getId());
                            dispatchOnDirtyObjectsAll();
                        }

                        if (done != null) {
                            done.onSetContent(Optional.none(), HistoryAction.SET_CONTENT);
                        }
                        return true;
                    }
                }
                if (done != null) {
                    done.onSetContent(Optional.none(), HistoryAction.SET_CONTENT);
                }
                return false;
            }
        }
    }

    /**
     * Null ids and ids without a known photo source are not logged.
     */
    private void logPhotoSource(Id uri) {
        if (uri != null) {
            PhotoSource photoSource = PhotoSource.getById(uri);
            if (photoSource != null) {
                CWMAnalytics analyticsModule = mController.getCEWE().getModule(CWMAnalytics.class);
                analyticsModule.getAnalytics().eventPhotoSource(photoSource);
            }
        }
    }

    /**
     * Clamps left and top, then right and bottom, so an area wider than the safe rectangle ends
     * flush with its right edge: safe 0..1000, width 1200 at left -50 gives left 0, then 0 + 1200
     * > 1000 gives left -200. Size is not changed here; checkForSpawnPlanes may shrink it
     * afterwards.
     */
    private void moveAreaIntoSafeRectIfNeeded(Area a) {
        RectF safeRect = getFullRectSafe();
        if (a.getLeft() < safeRect.left) {
            a.setLeft(safeRect.left);
        }
        if (a.getTop() < safeRect.top) {
            a.setTop(safeRect.top);
        }
        if (a.getLeft() + a.getWidth() > safeRect.right) {
            a.setLeft(safeRect.right - a.getWidth());
        }
        if (a.getTop() + a.getHeight() > safeRect.bottom) {
            a.setTop(safeRect.bottom - a.getHeight());
        }
        checkForSpawnPlanes(a);
    }

    /**
     * With a spawn plane the area is shrunk uniformly to fit its width, then its height, keeping
     * the aspect ratio, and then clamped inside. Spawn 500×400 and area 1000×400 give s = 0.5, so
     * 500×200, which fits the height.
     */
    private void checkForSpawnPlanes(Area a) {
        if (!getGroup().hasPlane(PlaneType.Spawn)) {
            return;
        }

        RectF spawn = getGroup().getPlane(PlaneType.Spawn).getInset().asRectF();
        if (a.getWidth() > spawn.width()) {
            float s = spawn.width() / a.getWidth();
            a.setWidth(a.getWidth() * s);
            a.setHeight(a.getHeight() * s);
        }
        if (a.getHeight() > spawn.height()) {
            float s = spawn.height() / a.getHeight();
            a.setWidth(a.getWidth() * s);
            a.setHeight(a.getHeight() * s);
        }
        if (a.getLeft() < spawn.left) {
            a.setLeft(spawn.left);
        }
        if (a.getTop() < spawn.top) {
            a.setTop(spawn.top);
        }
        if (a.getLeft() + a.getWidth() > spawn.right) {
            a.setLeft(spawn.right - a.getWidth());
        }
        if (a.getTop() + a.getHeight() > spawn.bottom) {
            a.setTop(spawn.bottom - a.getHeight());
        }
    }

    /**
     * Only the right side is handled: an area whose right edge, or left edge, lies between the
     * safe and bleed right edges is shifted left by that overhang. Safe right 1000, bleed right
     * 1030 and right edge 1020 move it 20 to the left. Returns whether it moved.
     */
    private boolean avoidBleedRect(Area a) {
        boolean changed = false;
        RectF safeRct = getFullRectSafe();
        RectF bleedRect = getFullRectBleed();
        RectF aRect = getBounds(a);

        // x in bleed area
        if (aRect.right > safeRct.right && aRect.right < bleedRect.right) {
            float dr = aRect.right - safeRct.right;
            a.setLeft(a.getLeft() - dr);
            changed = true;
        }

        if (aRect.left > safeRct.right && aRect.left < bleedRect.right) {
            float dl = aRect.left - safeRct.right;
            a.setLeft(a.getLeft() - dl);
            changed = true;
        }
        return changed;
    }

    /**
     * Walks the group's sorted areas; an area that moved is checked once more and triggers a
     * redraw.
     */
    public void avoidBleedRect() {
        for (Area a : getGroup().getSortedAreas()) {
            if (avoidBleedRect(a)) {
                avoidBleedRect(a);
                dispatchOnRedraw();
            }
        }
    }

    /**
     * Fills an existing area. Image areas first lose their flags and stored exception, then take a
     * photo (an Id or a picture drop), an effect or a video. HTML areas take FontSettings or
     * markup. Any other combination calls done with the area id and returns false.
     */
    protected boolean setContent(Area obj, Object o, OnSetContentListener done) {
        synchronized (getData()) {
            if (obj.hasAbstraction(AreaImage.class)) {
                obj.getMarkerHelper().clearAreaFlags();
                getData().removeException(obj.getId());

                AreaImage img = obj.getAbstraction(AreaImage.class);
                if (o instanceof IProjectEditEngine.VirtualDataObjectWithType) {
                    IProjectEditEngine.VirtualDataObjectWithType data = (IProjectEditEngine.VirtualDataObjectWithType) o;
                    Id id = data.getId();
                    logPhotoSource(id);
                }

                if ((o instanceof Id) || (o instanceof IProjectEditEngine.VirtualDataObjectWithType &&
                        ((IProjectEditEngine.VirtualDataObjectWithType) o).getContentType()
                                .equals(DnDTransferableImage.PICTURE_FLAVOR))) {
                    Id uri;
                    if (o instanceof Id) {
                        uri = (Id) o;
                    } else {
                        uri = ((IProjectEditEngine.VirtualDataObjectWithType) o).getId();
                    }
                    // The file listener sees the old image removed before the new one is added.
                    if (mListenerOnImage != null) {
                        if (img.getImage() != null) {
                            mListenerOnImage.onFileRemove(img.getImage());
                        }
                        mListenerOnImage.onFileAdd(uri);
                    }

                    // LOADING is set before the asynchronous load, so the area shows as loading
                    // until setImageToArea clears it.
                    obj.getMarkerHelper().putAreaFlag(Markers.AreaFlag.LOADING);
                    dispatchOnRedraw();
                    setImageToArea(obj, new RunnableOnce() {
                        @Override
                        protected void runOnce() {
                            if (done != null) {
                                done.onSetContent(Optional.some(obj.getId()), HistoryAction.SET_CONTENT);
                            }
                        }
                    }, img, uri);
                    return true;
                } else if (o instanceof AdapterEffects.Effect) {
                    AdapterEffects.Effect effect = (AdapterEffects.Effect) o;
                    setEffectImage(img, effect, new RunnableOnce() {
                        @Override
                        protected void runOnce() {
                            if (done != null) {
                                done.onSetContent(Optional.some(obj.getId()), HistoryAction.SET_CONTENT);
                            }
                        }
                    });
                    return true;
                } else if (o instanceof IProjectEditEngine.VirtualDataObjectWithType &&
                        ((IProjectEditEngine.VirtualDataObjectWithType) o).getContentType().equals(
                                DnDTransferableVideo.VIDEO_FLAVOR)) {
                    // The video fills this area; the position argument is only used when no area
                    // is given.
                    createOrFillAreaVideo(new Vec2f(), done, obj, (IProjectEditEngine.VirtualDataObjectWithType) o, true);
                    return true;
                }
            } else if (obj.getType() == AreaType.Html) {
                AreaHtml areaHtml = obj.getAbstraction(AreaHtml.class);
                if (o instanceof FontSettings) {
                    setFontSettings(areaHtml, (FontSettings) o, false);
                    dispatchOnRedraw();
                    if (done != null) {
                        done.onSetContent(Optional.some(obj.getId()), HistoryAction.SET_CONTENT);
                    }
                    return true;
                } else if (o instanceof String) {
                    setHtml(areaHtml, (String) o);
                    dispatchOnRedraw();
                    if (done != null) {
                        done.onSetContent(Optional.some(obj.getId()), HistoryAction.SET_CONTENT);
                    }
                    return true;
                }
            }
            if (done != null) {
                done.onSetContent(Optional.some(obj.getId()), HistoryAction.SET_CONTENT);
            }
            return false;
        }
    }

    /**
     * Sets the uri at once, after clearing effects and video tags. A GCD task then queues the
     * preview and caches the DTO, and under document, group and area locks clears issue flags,
     * recomputes the crop, applies project rotation and restores entangled drawings before
     * removing LOADING. The dirty notification and done are posted through the controller.
     */
    private void setImageToArea(Area obj, RunnableOnce done, AreaImage img, Id uri) {
        removeVideoAreaTags(img.getArea());
        img.setImageEffects(new ArrayList<>());
        img.setImage(uri);
        GCD.submit("setting photo", () -> {
            mImagePreviewsCallbacks.queueUpdate(getVFSPool(), uri);

            // The DTO goes into the VFS cache because resetMatrixIntrinsic without a size reads it
            // from that cache.
            DataSourceCache.putDTO(VFS.getCache(), DS.get(getVFSPool(), uri).get());

            synchronized (getData()) {
                synchronized (img.getArea().getParentGroup()) {
                    synchronized (img.getArea()) {
                        PEE_Logic.mAreaHelper.clearAllIssueFlags(obj);
                    }
                    // Drawing matrices are captured before the crop changes and restored
                    // afterwards, so drawings keep their place relative to the area.
                    Map mtxMap = PEE_Logic.mAreaHelper.getEntangledDrawingMatrices(img.getArea());

                    // transform image to fit new size
                    resetMatrixIntrinsic(img);
                    // For image areas applyProjectRotation computes the crop again after rotating.
                    applyProjectRotation(obj);

                    PEE_Logic.mAreaHelper.preserveEntangledDrawingMatrices(img.getArea(), mtxMap);
                    PEE_Logic.restoreZOrderForEntangledAreas(img.getArea());

                    synchronized (obj) {
                        obj.getMarkerHelper().removeAreaFlag(Markers.AreaFlag.LOADING);
                    }
                }
            }

            // Notification and done are posted through the controller, after the locks are
            // released.
            mController.post(() -> {
                dispatchOnDirtyObjectsAll();
                if (done != null) {
                    done.run();
                }
            });
            return null;
        }).addCallback(new FutureCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
            }

            @Override
            public void onFailure(Throwable t) {
                // A failure anywhere in the task marks the resource missing and clears LOADING;
                // done is not run in this case.
                LoggerFactory.getLogger(getClass()).warn("failed to setContent", t);
                AreaHelper.setIssueResMissing(img, t);
                obj.getMarkerHelper().removeAreaFlag(Markers.AreaFlag.LOADING);
                dispatchOnRedraw();
            }
        });
    }

    /**
     * Returns the first area, in filter order, of the filter's first type that is empty, not
     * blocked and without entangled areas. Only areas in EDITABLE subgroups are seen, and only
     * Image and HTML can qualify, so other types give null.
     */
    protected Area getEmptyArea(SelectionFilterArea filter) {
        // Only the first listed type counts; an empty type array throws
        // ArrayIndexOutOfBoundsException.
        AreaType type = filter.getAreaTypes()[0];
        for (Area area : getGroup().filterAreasBySubGroupId(mSubGroupFilter)) {
            if (area.getType() != type) {
                continue;
            }
            if (filter.isIdBlocked(area.getId())) {
                continue;
            }

            switch (type) {
                case Image:
                    if (area.getAbstraction(AreaImage.class).isEmpty() && AreaHelper.getAllEntangledAreas(area).size() == 0) {
                        return area;
                    }
                    break;
                case Html:
                    if (area.getAbstraction(AreaHtml.class).isEmpty() && AreaHelper.getAllEntangledAreas(area).size() == 0) {
                        return area;
                    }
                    break;
                default:
                    break;
            }
        }
        return null;
    }

    @Override
    public String removeContent() {
        return removeContent(mObjSelected);
    }

    @Override
    public void removeContent(String id) {
        removeContent(getData().getArea(id));
    }

    /**
     * Detaches the area from its video: the video's meta tag is removed, the PropertiesVideo is
     * deleted when no area carries that tag any more, and the listener hears that the video file
     * was removed.
     */
    protected void removeVideoAreaTags(Area imageArea) {
        AreaHelper areaHelper = AreaHelper.CreateWithProject(mProject);
        String videoMetaId = getVideoMetaTag(imageArea);
        PropertiesVideo videoData = getVideoFromQR(imageArea);

        if (videoMetaId != null) {
            imageArea.getMarkers().get(Markers.Namespace.AREA_SET_META).remove(videoMetaId);
            List<Area> areas = areaHelper.findAreasWithSameMeta(null, videoMetaId);
            if (areas.size() == 0) {
                // videoData is non-null whenever videoMetaId is, since both come from the same
                // search over the same markers.
                getData().propertiesRemove(videoData);
            }
            if (mListenerOnImage != null) {
                mListenerOnImage.onFileRemove(videoData.getVideoURI());
            }
        }
    }

    /**
     * Empties an area without deleting it and returns the affected id or null.
     * FIXED_REMOVAL_CONTENT areas are left alone. Entangled areas are always deleted first, so an
     * already empty image or HTML area still returns its id when one of them was a drawing.
     * Unhandled types throw UnsupportedOperationException.
     */
    private String removeContent(Area obj) {
        if (obj.getMarkerHelper().isFixedRemovalContent()) {
            return null;
        }
        obj.getMarkerHelper().removeAreaFlag(Markers.AreaFlag.LOADING);

        boolean hasDrawingAble = false;
        for (Area area : AreaHelper.getAllEntangledAreas(obj)) {
            if (area.hasAbstraction(AreaDrawing.class)) {
                hasDrawingAble = true;
            }
            obj.getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED).remove(obj.getId());
            getData().removeArea(area.getId());
        }
        if (obj.getType() == AreaType.Image) {
            AreaImage img = obj.getAbstraction(AreaImage.class);
            if (img.isEmpty()) {
                return hasDrawingAble ? obj.getId() : null;
            }
            if (mListenerOnImage != null) {
                mListenerOnImage.onFileRemove(img.getImage());
            }
            final String id = obj.getId();
            // Entangled drawing matrices are kept across clearing the image and its effects.
            Map mtxMap = PEE_Logic.mAreaHelper.getEntangledDrawingMatrices(img.getArea());
            img.setImageEffects(null);
            img.setImage(null);
            PEE_Logic.mAreaHelper.preserveEntangledDrawingMatrices(img.getArea(), mtxMap);
            PEE_Logic.mAreaHelper.clearAllIssueFlags(obj);

            removeVideoAreaTags(obj);

            return id;
        } else if (obj.getType() == AreaType.Html) {
            final AreaHtml html = obj.getAbstraction(AreaHtml.class);
            if (html.isEmpty()) {
                return hasDrawingAble ? obj.getId() : null;
            }
            final HtmlTextEditorPPM editor = HtmlTextEditorPPM.editHTML(html);
            // The text is reset to empty and the background colour set to 0.
            editor.resetWithText("");
            html.setBackgroundColor(0);
            PEE_Logic.mAreaHelper.clearAllIssueFlags(obj);
            return obj.getId();
        } else if (obj.getType() == AreaType.SVG) {
            AreaSVG svg = obj.getAbstraction(AreaSVG.class);
            if (svg.isEmpty()) {
                return null;
            }
            if (mListenerOnImage != null) {
                mListenerOnImage.onFileRemove(svg.getSVG());
            }
            final String id = obj.getId();
            svg.setSVG(null);
            PEE_Logic.mAreaHelper.clearAllIssueFlags(obj);
            return id;
        } else {
            throw new UnsupportedOperationException("Unsupported area type: " + obj.getType().toString());
        }
    }

    /**
     * Deletes the selected area with its entangled areas and video tags, then clears the
     * selection. A selection must exist when this is called.
     */
    @Override
    public String delete() {
        for (Area area : AreaHelper.getAllEntangledAreas(mObjSelected)) {
            getData().removeArea(area.getId());
        }
        removeVideoAreaTags(mObjSelected);
        final String id = mObjSelected.getId();
        getData().removeArea(id);

        if (mObjSelected != null) {
            mObjSelected = null;

            onSelectionChanged(null);
        }

        return id;
    }

    /**
     * Moves the area to (x, y) and sets its width while keeping the height, then clamps it into
     * the safe and spawn rectangles. Locks go document, group, area, the order used in
     * setImageToArea.
     */
    private void setCorrectAreaWidth(Area areaAdded, float x, float y, float width) {
        synchronized (areaAdded.getParentDocument()) {
            synchronized (areaAdded.getParentGroup()) {
                synchronized (areaAdded) {
                    areaAdded.setLeft(x);
                    areaAdded.setTop(y);
                    areaAdded.setWidth(width);
                }
                moveAreaIntoSafeRectIfNeeded(areaAdded);
            }
        }
    }

    /**
     * Converts the screen size to world units with a floor of 360. With mSizeOfNewAreaImage at 450
     * px, scale 0.25 gives 1800, and scale 2 gives 225, raised to 360.
     */
    private float getSizeOfNewArea() {
        return Math.max(mSizeOfNewAreaImage / mViewMatrixS, 360);
    }

    /**
     * Same rule for new text and SVG areas, based on mSizeOfNewAreaText.
     */
    private float getSizeOfNewAreaText() {
        return Math.max(mSizeOfNewAreaText / mViewMatrixS, 360);
    }

    private Area createAreaImage(Id uri, Vec2f pos, boolean centered, RefListenableFuture future,
                                 boolean hideLoadingFlag) {
        return createAreaImage(uri, pos, centered, future, hideLoadingFlag, null);
    }

    /**
     * Create a new area and set an image to it.
     *
     * @param uri             - the URI to an image
     * @param future          - a future to be set with a listenable future to completion
     * @param hideLoadingFlag - remove the loading flag once the image has been set
     * @param size            - the size of the new area; if null, the width is adjusted to the image aspect ratio
     */
    private Area createAreaImage(Id uri, Vec2f pos, boolean centered, RefListenableFuture future,
                                 boolean hideLoadingFlag, Vec2f size) {
        // Adds an Image area to the user subgroup, placed centred on pos or with its top-left at
        // pos, clamped and turned against the project rotation; it gets the uri and the LOADING
        // flag and is returned at once. A GCD task reads the photo size, then under document and
        // area locks refits the width to the photo when no size was given and computes the
        // face-preserving crop. A ValidationException from addArea returns null.
        try {
            Area area = getData().addArea(getProjectGroupId(), SubGroupId.USER(), AreaType.Image);
            float w = getSizeOfNewArea();
            float h = w;
            Vec2f areaSize;
            if (size == null) {
                areaSize = new Vec2f(w, h);
            } else {
                areaSize = size;
            }

            if (centered) {
                area.setLeft(pos.x - areaSize.getX() / 2);
                area.setTop(pos.y - areaSize.getY() / 2);
            } else {
                area.setLeft(pos.x);
                area.setTop(pos.y);
            }
            area.setWidth(areaSize.getX());
            area.setHeight(areaSize.getY());

            // The position after placement but before clamping is kept; the refit after loading
            // starts from it and clamps again.
            float oldX = area.getLeft();
            float oldY = area.getTop();

            moveAreaIntoSafeRectIfNeeded(area);
            area.setRotation(-getProjectRotation());
            AreaImage img = area.getAbstraction(AreaImage.class);

            if (mListenerOnImage != null) {
                mListenerOnImage.onFileAdd(uri);
            }
            area.getMarkerHelper().putAreaFlag(Markers.AreaFlag.LOADING);
            img.setImage(uri);

            ListenableFuture<Void> f = GCD.submit("setting effect", new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // expectedHeight is read when the task runs. Height 360 and a 4000×3000 photo
                    // give ar 1.333 and a width of about 480.
                    final float expectedHeight = area.getHeight();
                    // The photo's size is read before the locks are taken: reading its file under
                    // them could hang with a task holding the file's lock and waiting for them.
                    Dimension imgSize = null;
                    try {
                        imgSize = mImageController.getRotImageSize(uri);
                    } catch (Throwable t) {
                        Log.e(getClass(), t);
                    }
                    synchronized (getData()) {
                        synchronized (area) {
                            setAreaPropertiesForNewArea(area);
                            mImagePreviewsCallbacks.queueUpdate(getVFSPool(), uri);

                            // When the size could not be read, the area stays square and
                            // resetMatrixIntrinsic reads the file itself.
                            if (size == null && imgSize != null) {
                                float ar = imgSize.getWidth() / (float) imgSize.getHeight();
                                setCorrectAreaWidth(area, oldX, oldY, expectedHeight * ar);
                            }

                            resetMatrixIntrinsic(img, imgSize);
                            PEE_Logic.mAreaHelper.clearAllIssueFlags(area);
                        }
                    }

                    return null;
                }
            });
            f.addCallback(new PostFutureCallback<Void>() {
                @Override
                protected void onFailed(Throwable t) {
                    Log.e(getClass(), t);
                    AreaHelper.setIssueResMissing(img, t);
                    // With hideLoadingFlag false, LOADING stays on after this task; the video flow
                    // clears it when its frame is set or fails.
                    if (hideLoadingFlag) {
                        area.getMarkerHelper().removeAreaFlag(Markers.AreaFlag.LOADING);
                    }
                    dispatchOnRedraw();
                }

                @Override
                protected void onCompleted(Void result) {
                    if (hideLoadingFlag) {
                        area.getMarkerHelper().removeAreaFlag(Markers.AreaFlag.LOADING);
                    }
                    dispatchOnRedraw();
                }
            });
            // Callers that need to wait for the load get the future through the holder.
            if (future != null) {
                future.set(f);
            }
            return area;
        } catch (ProjectDocument.ValidationException e1) {
            LoggerFactory.getLogger(getClass()).error("failed to createAreaImage", e1);
            return null;
        }
    }

    /**
     * Adds a video to a new or given image area. The area is marked LOADING; a GCD task then
     * resolves the video, makes its file local and asks mVideoCreatorQueue for one frame at
     * object.getFrameToShow(). getFrames gets two callbacks: onInfoLoadedCallback builds the
     * PropertiesVideo from the video info, and onResultCallback1 stores the decoded frame as the
     * area's preview image. The area is returned before this work ends; null on a
     * ValidationException.
     */
    private Area createOrFillAreaVideo(Vec2f pos,
                                       OnSetContentListener done,
                                       Area existingArea,
                                       IProjectEditEngine.VirtualDataObjectWithType object,
                                       boolean notifyOnListener) {
        Area area = existingArea;
        PropertiesVideo properties;
        boolean createdNew = false;

        try {

            ProjectDocument doc = getData();
            RefListenableFuture onResultCallback = new RefListenableFuture();

            // we either have an area or an empty photo area for the video that will be added
            if (existingArea == null) {
                // A new area starts with no image (uri null) and keeps LOADING after its setup
                // task.
                area = createAreaImage(null, pos, true, onResultCallback, false);
                properties = null;
                createdNew = true;
            } else {
                properties = getVideoFromQR(existingArea);
            }

            area.getMarkerHelper().putAreaFlag(Markers.AreaFlag.LOADING);

            CWMResources res = mController.getCEWE().getModule(CWMResources.class);
            CWResourcesFactory factory = res.getFactory();

            VideoCreatorQueue.VideoFrameIndex toBeShownFrameIndex =
                    VideoCreatorQueue.VideoFrameIndex.fromFraction(object.getFrameToShow());
            List<VideoCreatorQueue.VideoFrameIndex> frameIndices = new ArrayList<>();
            frameIndices.add(toBeShownFrameIndex);

            final RefObject<PropertiesVideo> videoPropHolder = new RefObject<>();
            final PropertiesVideo finalProperties = properties;
            Area finalArea = area;
            final Procedure<Result<VideoInfo, DecErr>> onInfoLoadedCallback = (result) -> {
                try {
                    // Waits for the new area's setup future, if any, so the property work starts
                    // after the area's initial setup.
                    ListenableFuture<Void> videoPreviewResult = onResultCallback.get();
                    if (videoPreviewResult != null) {
                        videoPreviewResult.get();
                    }

                    // A decode error only shows a message dialog; no property is created and done
                    // is not called here.
                    if (result.hasErr()) {
                        mController.post(() -> Dlg.buildMessage(mController.getContext())
                                .setTitle(R.string.say_error)
                                .setMessage(String.format(mController.getResources().getString(R.string.error_player),
                                        mController.getResources().getString(R.string.error_decoding_image)))
                                .addButtonOk(Dialog::dismiss)
                                .create()
                                .show());
                        return;
                    }
                    double videoLength = result.get().getLength().getAs(Scalar.UnitTime.MINUTES).doubleValue();

                    // Too-long videos and the stamp area still get a property, built as a dummy so
                    // the file listener is not told about the video, plus a hint dialog. Other
                    // videos get a regular property.
                    if (videoLength > MAX_VIDEO_LENGTH_MINUTES) {
                        PropertiesVideo properties1 = getPropertiesVideo(factory, doc, finalProperties, object, finalArea,
                                true);
                        videoPropHolder.set(properties1);
                        Area plane = UtilArea.setVideoStorage(factory, doc.getGroup(getProjectGroupId()), properties1,
                                null);
                        if (plane != null) {
                            moveQRAreaIfNeeded(plane);
                        }

                        mController.post(() -> {
                            String s1 = mController.getResources()
                                    .getString(R.string.assetloader_error_video_length_exceeded,
                                            Integer.toString(MAX_VIDEO_LENGTH_MINUTES));
                            DialogBuilderFactory.showMessageDialog(mController.getContext(),
                                    TextRes.from(R.string.message_title_hint), TextRes.from(s1));
                        });
                    } else if (finalArea.getId().equals(UID.STAMP_USERAREA)) {
                        PropertiesVideo properties1 = getPropertiesVideo(factory, doc, finalProperties, object, finalArea,
                                true);
                        videoPropHolder.set(properties1);
                        Area plane = UtilArea.setVideoStorage(factory, doc.getGroup(getProjectGroupId()), properties1,
                                null);
                        if (plane != null) {
                            moveQRAreaIfNeeded(plane);
                        }

                        mController.post(() -> {
                            String s1 = mController.getResources()
                                    .getString(R.string.video_not_available_on_stamp);
                            DialogBuilderFactory.showMessageDialog(mController.getContext(),
                                    TextRes.from(R.string.message_title_hint), TextRes.from(s1));
                        });
                    } else {
                        videoPropHolder.set(getPropertiesVideo(factory, doc, finalProperties, object, finalArea,
                                false));
                    }
                } catch (Exception | Panic e) {
                    // Failures in this callback are logged and done is called without an id.
                    LoggerFactory.getLogger(getClass()).warn("todo: fixme i was used wrong: ", e);
                    if (done != null) {
                        done.onSetContent(Optional.none(), HistoryAction.SET_CONTENT);
                    }
                }
            };

            boolean finalCreatedNew = createdNew;
            // On a decoded frame the preview is stored. On a decode error a new area keeps its
            // current width (the call only re-clamps it) and LOADING is cleared.
            Procedure<Result<VideoCreatorQueue.VideoFrame, DecErr>> onResultCallback1 = (result) -> result
                    .match((frame) -> {
                        RunnableOnce onDone = new RunnableOnce() {
                            @Override
                            protected void runOnce() {
                                if (done != null) {
                                    done.onSetContent(Optional.some(finalArea.getId()), HistoryAction.SET_CONTENT);
                                }
                            }
                        };

                        Log.d(getClass(), "### onResultCallback, is VideoInfo null: " + (frame.getInfo() == null));
                        boolean showVideoDialog = false;
                        // The video listener gets the area only for videos within the limit and
                        // outside the stamp area; otherwise onDone is dropped. onDone reaches done
                        // only through the listener or the fallback path below.
                        if (notifyOnListener && mListenerOnVideo != null) {
                            double videoLength = frame.getInfo().getLength().getAs(Scalar.UnitTime.MINUTES).doubleValue();
                            if (videoLength <= MAX_VIDEO_LENGTH_MINUTES && !finalArea.getId().equals(UID.STAMP_USERAREA)) {
                                showVideoDialog = true;
                            } else {
                                onDone = null;
                            }
                        }

                        // The frame is written as a quality-100 JPEG under a random name in the
                        // project's videopreviews folder, then read back to get its id.
                        Path previewLocation = Path.create("videopreviews", UUID.randomUUID().toString() + ".jpg");
                        try {
                            Result<std.None, DSErr> res3 = DS.write(getProject().getData(), previewLocation, (os) -> {
                                AndroidBitmap a = (AndroidBitmap) frame.getBuffer();
                                a.getDelegate().compress(Bitmap.CompressFormat.JPEG, 100, os);
                                return Result.none();
                            });
                            if (res3.hasErr()) {
                                throw new Exception(res3.getErr().asException());
                            }

                            DTO dto = DS.get(getProject().getData(), previewLocation).get();
                            Id effectID = dto.get(DTId.class).get();

                            // New areas are refitted to the frame's aspect ratio, keeping the
                            // height: a 1920×1080 frame in a 360-high area gives width 640.
                            if (finalCreatedNew) {
                                setCorrectAreaWidth(finalArea, finalArea.getLeft(), finalArea.getTop(),
                                        finalArea.getHeight() * (frame.getBuffer().getWidth() / (float) frame.getBuffer().getHeight()));
                            }
                            setImageToArea(finalArea, null, finalArea.getAbstraction(AreaImage.class), effectID);

                            AreaHelper.setVideoProperties(finalArea, videoPropHolder.get());
                            if (videoPropHolder.get() != null) {
                                videoPropHolder.get().setPreviewURI(effectID);
                            }
                        } catch (Exception e) {
                            // If storing the preview fails, the video id itself becomes the image
                            // and preview, and onDone runs after that image is set.
                            if (finalCreatedNew) {
                                setCorrectAreaWidth(finalArea, finalArea.getLeft(), finalArea.getTop(),
                                        finalArea.getHeight() * (frame.getBuffer().getWidth() / (float) frame.getBuffer().getHeight()));
                            }
                            setImageToArea(finalArea, onDone, finalArea.getAbstraction(AreaImage.class), object.getId());
                            if (videoPropHolder.get() != null) {
                                videoPropHolder.get().setPreviewURI(object.getId());
                            }
                            e.printStackTrace();
                        }

                        Log.d(getClass(), "### onResultCallback, is PropertiesVideo null: " + (videoPropHolder.get() == null));
                        // requireNonNull throws if no property has been stored in the holder by
                        // the info callback.
                        if (showVideoDialog) {
                            PropertiesVideo videoProps = videoPropHolder.get();
                            Objects.requireNonNull(videoProps, "video can't be null here!");
                            RunnableOnce finalOnDone = onDone;
                            mController.post(() -> mListenerOnVideo
                                    .onVideoAreaAdd(finalArea.getAbstraction(AreaImage.class), videoProps,
                                            finalOnDone));
                        }
                        return Result.noValue();
                    }, (error) -> {
                        LoggerFactory.getLogger(getClass()).warn("failed to decode videoframe: {}", error);
                        if (finalCreatedNew) {
                            setCorrectAreaWidth(finalArea, finalArea.getLeft(), finalArea.getTop(),
                                    finalArea.getWidth());
                        }
                        finalArea.getMarkerHelper().removeAreaFlag(Markers.AreaFlag.LOADING);
                        dispatchOnRedraw();
                        return Result.noValue();
                    });

            // The load task is registered with the future manager as not cancellable and with a
            // 100 ms progress delay.
            DefaultFutureManager.getInstance(mController.getContext())
                    .prepare(GCD.submit("load video", () -> {
                        DTO dto = DS.get(mController.getGlobalVFSPool(), object.getId()).get();

                        // A merged pool with the VFS cache lets provideLocalFile make the video
                        // readable as a local file before frames are requested.
                        DataSourcePool dataSourcePool = DataSourcePool.merge(getProject().getDSPool());
                        dataSourcePool.setCache(VFS.getCache());
                        DS.provideLocalFile(dataSourcePool, dto.get(DTId.class).get());

                        mVideoCreatorQueue.getFrames(
                                dataSourcePool,
                                dto,
                                frameIndices,
                                Scale.none(),
                                onInfoLoadedCallback,
                                onResultCallback1
                        );
                        return Result.none();
                    }))
                    .setCancelable(false)
                    .setProgressDelay(100)
                    .attach();

            dispatchOnDirtyObjectsAll();
            return area;
        } catch (ProjectDocument.ValidationException e1) {
            LoggerFactory.getLogger(getClass()).error("failed to createAreaImage", e1);
            if (done != null) {
                done.onSetContent(Optional.none(), HistoryAction.SET_CONTENT);
            }
            return null;
        }
    }

    /**
     * Moves video storage QR codes after two areas changed places. video1, read from areaSwap1, is
     * reset in areaSwap2's group (setVideoStorage with no addon) and then set in areaSwap1's group
     * with the addon id its QR had in areaSwap2's group; video2 the other way round. Addon ids are
     * read before any change. An EntityNotFoundException stops the rest and is printed.
     */
    private void reInitializeQRCodeInNewArea(Area areaSwap1, Area areaSwap2) {
        PropertiesVideo video2 = getVideoFromQR(areaSwap2);
        PropertiesVideo video1 = getVideoFromQR(areaSwap1);

        ProjectDocument document = getData();
        Group group1 = document.getGroup(areaSwap1.getParentGroup().getId());
        Group group2 = document.getGroup(areaSwap2.getParentGroup().getId());
        CWResourcesFactory resourcesFactory =
                mController.getCEWE().getModule(CWMResources.class).getFactory();

        String addonCategory2 = null;
        if (video2 != null) {
            List<Area> areas = group1.collectAreasByMarker(Markers.Namespace.AREA_SET_META, video2.getAreaSetMeta());
            addonCategory2 = getVideoAddonIdFromArea(areas);
        }
        String addonCategory1 = null;
        if (video1 != null) {
            List<Area> areas = group2.collectAreasByMarker(Markers.Namespace.AREA_SET_META, video1.getAreaSetMeta());
            addonCategory1 = getVideoAddonIdFromArea(areas);
        }

        try {
            if (video1 != null) {
                Area plane = UtilArea.setVideoStorage(resourcesFactory, group2, video1, null);
                if (plane != null) {
                    moveQRAreaIfNeeded(plane);
                }

                plane = UtilArea.setVideoStorageWithId(resourcesFactory, group1, video1, addonCategory1);
                if (plane != null) {
                    moveQRAreaIfNeeded(plane);
                }
            }

            if (video2 != null) {
                Area plane = UtilArea.setVideoStorage(resourcesFactory, group1, video2, null);
                if (plane != null) {
                    moveQRAreaIfNeeded(plane);
                }

                plane = UtilArea.setVideoStorageWithId(resourcesFactory, group2, video2, addonCategory2);
                if (plane != null) {
                    moveQRAreaIfNeeded(plane);
                }
            }
        } catch (EntityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the last QR-code area in the list and returns the first of its ADDONS markers, or null
     * when there is no QR area. A QR area without ADDONS markers makes next() throw
     * NoSuchElementException.
     */
    private String getVideoAddonIdFromArea(List<Area> areas) {
        Area vsAreaBack = null;
        for (Area a : areas) {
            Markers.MarkerSet<AreaSubType> areaSubTypeFlags = a.getMarkers()
                    .get(Markers.Namespace.AREA_SUBTYPE, AreaSubType.class);
            if (areaSubTypeFlags.has(AreaSubType.QR_CODE_FOR_VIDEO_STORAGE)) {
                vsAreaBack = a;
            }
        }
        return vsAreaBack != null
                ? vsAreaBack.getMarkers().get(Markers.Namespace.ADDONS).iterator().next()
                : null;
    }

    /**
     * Returns the PropertiesVideo for object on area. The old property is reused when the same
     * video is set again; otherwise the old one's storage QR is reset and a new property with a
     * "qr_" meta tag is created. The area gets the tag, and a storage QR is placed with the
     * suggested addon, or none for the stamp area. Non-dummy calls report the file to the
     * listener.
     */
    private PropertiesVideo getPropertiesVideo(CWResourcesFactory resources, ProjectDocument doc,
                                               PropertiesVideo properties,
                                               IProjectEditEngine.VirtualDataObjectWithType object, Area area,
                                               boolean isDummy) throws EntityNotFoundException {
        AddonCategory addon = null;
        AddonCategory suggested = null;
        try {
            // Options are the storage add-ons the article allows; an EntityNotFoundException
            // leaves no suggestion.
            Set<AddonCategory> options = resources.getArticleProvider()
                    .getAddonCategories(doc.getArticleIdAsInt(), (ADDONS_VIDEO_STORAGE));
            if (options.contains(AddonCategory.VideoStorage1Year)) {
                suggested = AddonCategory.VideoStorage1Year;
            } else if (options.contains(AddonCategory.VideoStorage3Years)) {
                suggested = AddonCategory.VideoStorage3Years;
            } else if (options.size() > 0) {
                suggested = options.iterator().next();
            }
        } catch (EntityNotFoundException e) {
            suggested = null;
        }

        boolean createNew = true;
        PropertiesVideo videoProps = null;
        // An existing property's meta tag is removed from the area in both cases and put back
        // below when the property is reused.
        if (properties != null) {
            if (mListenerOnImage != null) {
                List<Area> areas = area.getParentGroup()
                        .collectAreasByMarker(Markers.Namespace.AREA_SET_META, properties.getAreaSetMeta());
                for (Area a : areas) {
                    mListenerOnImage.onFileRemove(properties.getVideoURI());
                }
            }

            // Same video again: the property is kept. A different video resets the old property's
            // storage QR with no addon.
            if (object.getId().equals(properties.getVideoURI())) {
                createNew = false;
                videoProps = properties;
            } else {
                Area plane = UtilArea.setVideoStorage(resources, doc.getGroup(getProjectGroupId()), properties, null);
                if (plane != null) {
                    moveQRAreaIfNeeded(plane);
                }
            }

            area.getMarkers().get(Markers.Namespace.AREA_SET_META).remove(properties.getAreaSetMeta());
        }

        if (createNew) {
            videoProps = doc.createProperties(PropertiesVideo.class);
            String uuid = doc.nextUUID();
            videoProps.setAreaSetMeta("qr_" + uuid);
        }
        videoProps.setVideoURI(object.getId());

        area.getMarkers().get(Markers.Namespace.AREA_SET_META).put(videoProps.getAreaSetMeta());

        // no storage addon on stamps
        AddonCategory finalAddon = area.getId().equals(UID.STAMP_USERAREA) ? addon : suggested;
        Area plane = UtilArea.setVideoStorage(resources, doc.getGroup(getProjectGroupId()), videoProps, finalAddon);
        if (plane != null) {
            moveQRAreaIfNeeded(plane);
        }

        if (mListenerOnImage != null && !isDummy) {
            mListenerOnImage.onFileAdd(object.getId());
            if (finalAddon != null) {
                mListenerOnImage.onFileAdd(object.getId());
            }
        }

        return videoProps;
    }

    /**
     * Empty in this class; every place that puts a storage QR area calls it with that area.
     */
    public void moveQRAreaIfNeeded(Area plane) {
    }

    /**
     * Returns the first AREA_SET_META tag of the area that names a PropertiesVideo of its
     * document, or null.
     */
    private String getVideoMetaTag(Area imageArea) {
        for (String s : imageArea.getMarkers().get(Markers.Namespace.AREA_SET_META)) {
            for (PropertiesVideo video : imageArea.getParentDocument().getProperties(PropertiesVideo.class)) {
                if (video.getAreaSetMeta().equals(s)) {
                    return s;
                }
            }
        }
        return null;
    }

    /**
     * Same search as getVideoMetaTag, but returns the matching PropertiesVideo.
     */
    private PropertiesVideo getVideoFromQR(Area imageArea) {
        for (String s : imageArea.getMarkers().get(Markers.Namespace.AREA_SET_META)) {
            for (PropertiesVideo video : imageArea.getParentDocument().getProperties(PropertiesVideo.class)) {
                if (video.getAreaSetMeta().equals(s)) {
                    return video;
                }
            }
        }

        return null;
    }

    @Override
    public RectF getBoundsWnd() {
        return getBoundsWnd(mObjSelected);
    }

    private List<Area> getIntersectingAreasSorted(Area area, RefInt level, AreaType... filterBy) {
        return PEE_Logic.getIntersectingAreasSorted(area, level, filterBy);
    }

    private List<Area> getIntersectingAreasSortedFiltered(Area area, RefInt level) {
        return PEE_Logic.getIntersectingAreasSortedFiltered(area, level);
    }

    /**
     * level receives the selection's index among intersecting areas in z-order, lowest first.
     * Index 1 of 3 allows up and down; index 2 of 3 only down.
     */
    private void checkChangeZOrder() {
        RefInt level = new RefInt();
        List<Area> intersectingAreas = PEE_Logic.getIntersectingAreasSortedFiltered(mObjSelected, level);
        mObjSelCanZUp = level.get() < intersectingAreas.size() - 1;
        mObjSelCanZDown = level.get() > 0;
    }

    /**
     * Recomputes the flags first, so a stale cache cannot allow a move. Then puts the selection in
     * front of the next intersecting area and predicts the new flags: from index 1 of 3 it reaches
     * 2, so up becomes false.
     */
    @Override
    public boolean changeZUp() {
        RefInt level = new RefInt();
        List<Area> intersectingAreas = PEE_Logic.getIntersectingAreasSortedFiltered(mObjSelected, level);
        mObjSelCanZUp = level.get() < intersectingAreas.size() - 1;
        mObjSelCanZDown = level.get() > 0;
        if (!canChangeZUp()) {
            return false;
        }

        final String fromID = mObjSelected.getId();
        final String toID = intersectingAreas.get(level.get() + 1).getId();

        getData().areaInFrontOf(fromID, toID);

        mObjSelCanZUp = (level.get() + 1) < intersectingAreas.size() - 1;
        mObjSelCanZDown = true;
        PEE_Logic.restoreZOrderForEntangledAreas(mObjSelected);
        dispatchOnDirtyObjectsAll();

        return true;
    }

    /**
     * Mirror of changeZUp: from index 2 of 3 it lands at 1, so up becomes true and down stays true
     * (2 - 1 > 0).
     */
    @Override
    public boolean changeZDown() {
        RefInt level = new RefInt();
        List<Area> intersectingAreas = PEE_Logic.getIntersectingAreasSortedFiltered(mObjSelected, level);
        mObjSelCanZUp = level.get() < intersectingAreas.size() - 1;
        mObjSelCanZDown = level.get() > 0;
        if (!canChangeZDown()) {
            return false;
        }

        final String fromID = mObjSelected.getId();
        final String toID = intersectingAreas.get(level.get() - 1).getId();
        getData().areaBehindOf(fromID, toID);

        mObjSelCanZUp = true;
        mObjSelCanZDown = level.get() - 1 > 0;
        PEE_Logic.restoreZOrderForEntangledAreas(mObjSelected);
        dispatchOnDirtyObjectsAll();

        return true;
    }

    @Override
    public boolean canChangeZUp() {
        // null means not computed since the last selection or geometry change.
        if (mObjSelCanZUp == null) {
            checkChangeZOrder();
        }

        return mObjSelCanZUp;
    }

    @Override
    public boolean canChangeZDown() {
        if (mObjSelCanZDown == null) {
            checkChangeZOrder();
        }
        return mObjSelCanZDown;
    }

    @Override
    public void hideEditTools() {
        mIsEditToolsVisible = false;
    }

    @Override
    public void showEditTools() {
        mIsEditToolsVisible = true;
    }

    @Override
    public void hideSelection() {
        mIsSelectionVisible = false;
    }

    @Override
    public void showSelection() {
        mIsSelectionVisible = true;
    }

    @Override
    public boolean isEditToolsVisible() {
        return mIsEditToolsVisible;
    }

    @Override
    public void setListenerOnDirtyObjects(ListenerOnDirtyObjects listenerOnDirtyObjects) {
        mListenerOnDirtyObjects = listenerOnDirtyObjects;
    }

    /**
     * Reset the matrix of an image to a face preserving crop for the size of its area
     */
    protected final void resetMatrixIntrinsic(AreaImage img) {
        resetMatrixIntrinsic(img, null);
    }

    /**
     * As above; a known size of the image as shown is taken as it is, so no file is read.
     */
    protected final void resetMatrixIntrinsic(AreaImage img, Dimension size) {
        // Empty images are skipped. With a size the crop is computed from it; without one the DTO
        // comes from the VFS cache. Any exception is logged and leaves the old matrix.
        if (img.isEmpty()) {
            return;
        }

        try {
            float[] areaSize = {img.getArea().getWidth(), img.getArea().getHeight()};
            IMatrix mtx = size != null ? DTFaces.faceRectPreservingCropMatrix(AndroidGraphics.getInstance(), size, img.getImage(), areaSize)
                    : DTFaces.faceRectPreservingCropMatrix(AndroidGraphics.getInstance(),
                    getVFSPool(),
                    DataSourceCache.getDTO(VFS.getCache(), img.getImage()).get(),
                    areaSize);

            Log.d(getClass(), "resetMatrixIntrinsic: m=" + mtx.toString());

            float[] m2 = new float[9];
            mtx.getValues(m2);
            img.setImageMatrix(m2);
        } catch (Exception e) {
            Log.e(getClass(), e);
        }
    }

    protected boolean isApplyProjectRotationEnabled(Area a) {
        // do not rotate areas which are excluded from autorotation
        return !a.getMarkerHelper().isFixedAutoRotation();
    }

    /**
     * Apply project rotation on area which was set before.
     * This method also rotates the image correctly.
     */
    public boolean applyProjectRotation(Area obj) {
        // do not rotate areas which are excluded from autorotation
        if (!isApplyProjectRotationEnabled(obj)) {
            return false;
        } else {
            // The area is turned by an orientation from -projectRotation - areaRotation; project
            // rotation 90 and area rotation 0 ask for the orientation of -90.
            UtilWDYPPM.rotateArea(obj, UtilWDYPPM.Orientation.getOrientation(-getProjectRotation() - obj.getRotation()));
            if (obj.hasAbstraction(AreaImage.class)) {
                resetMatrixIntrinsic(obj.getAbstraction(AreaImage.class));
            }
            return true;
        }
    }

    /**
     * Places the handle bitmap so that its anchor sits at (x, y): corner and edge handles are
     * offset by thirds of the icon, so most of it lies outside the area. A 60 px icon at top-left
     * is drawn from (x - 40, y - 40). Offsets always use mIcoScaleProp's size, even when bmp is
     * the plain scale icon.
     */
    private void drawToolScale(Canvas c, Bitmap bmp, float x, float y, ToolMode.TMType type) {
        float offsetX;
        float offsetY;
        switch (type) {
            case SEL_AREA_SCALE_TOPLEFT:
                offsetX = mIcoScaleProp.get().getWidth() * 2 / 3F;
                offsetY = mIcoScaleProp.get().getHeight() * 2 / 3F;
                break;
            case SEL_AREA_SCALE_TOP:
                offsetX = mIcoScaleProp.get().getWidth() / 2;
                offsetY = mIcoScaleProp.get().getHeight() * 2 / 3F;
                break;
            case SEL_AREA_SCALE_TOPRIGHT:
                offsetX = mIcoScaleProp.get().getWidth() * 1 / 3F;
                offsetY = mIcoScaleProp.get().getHeight() * 2 / 3F;
                break;
            case SEL_AREA_SCALE_LEFT:
                offsetX = mIcoScaleProp.get().getWidth() * 2 / 3F;
                offsetY = mIcoScaleProp.get().getHeight() / 2;
                break;
            case SEL_AREA_SCALE_RIGHT:
                offsetX = mIcoScaleProp.get().getWidth() * 1 / 3F;
                offsetY = mIcoScaleProp.get().getHeight() / 2;
                break;
            case SEL_AREA_SCALE_BOTTOMLEFT:
                offsetX = mIcoScaleProp.get().getWidth() * 2 / 3F;
                offsetY = mIcoScaleProp.get().getHeight() * 1 / 3F;
                break;
            case SEL_AREA_SCALE_BOTTOM:
                offsetX = mIcoScaleProp.get().getWidth() / 2;
                offsetY = mIcoScaleProp.get().getHeight() * 1 / 3F;
                break;
            case SEL_AREA_SCALE_BOTTOMRIGHT:
                offsetX = mIcoScaleProp.get().getWidth() * 1 / 3F;
                offsetY = mIcoScaleProp.get().getHeight() * 1 / 3F;
                break;
            default:
                offsetX = mIcoScaleProp.get().getWidth() / 2;
                offsetY = mIcoScaleProp.get().getHeight() / 2;
                break;
        }

        c.drawBitmap(bmp, x - offsetX, y - offsetY, null);
    }

    public void setDrawViewToolsActive(boolean drawViewToolsActive) {
        mDrawViewToolsActive = drawViewToolsActive;
    }

    /**
     * VIEW_CUSTOM forces the touched state; otherwise setDrawViewToolsActive decides.
     */
    private boolean drawToolsView(Canvas c) {
        switch (mToolMode.type) {
            case VIEW_CUSTOM:
                return drawViewToolCustom(c, true);
            default:
                return drawViewToolCustom(c, mDrawViewToolsActive);
        }
    }

    /**
     * Draws handles for the selected area in its local, already rotated space, chosen by tool
     * mode. In NONE all allowed handles appear; while a tool runs only that tool's active icon and
     * guides. Handles respect the area's fixed flags. Always returns false.
     */
    private boolean drawToolsSelectedArea(Area obj, Canvas c) {
        float width = obj.getWidth() * mViewMatrixS;
        float height = obj.getHeight() * mViewMatrixS;

        switch (mToolMode.type) {
            case NONE:
                if (PEE_Logic.mAreaHelper.hasIssues(obj)) {
                    mAreaInfos.drawAreaInfo(obj, c, false, width, height, getProjectRotation(), mInToolProcessingMode);
                }
                // The rotate handle needs the outside rotate tool and an area whose rotation is
                // not fixed.
                if (mOutsideToolRotateEnabled && !obj.getMarkerHelper().isFixedRotation()) {
                    drawToolLine(c, width, height, mToolLocRotate);
                    drawToolOutside(c, mIcoRotate.get(), width, height, mToolLocRotate);
                }

                if (!obj.getMarkerHelper().isFixedTopLeft()) {
                    drawToolLine(c, width, height, mToolLocMove);
                    drawToolOutside(c, mIcoMove.get(), width, height, mToolLocMove);
                }

                // Scale handles need a resizable area that is not loading.
                if (!obj.getMarkerHelper().isFixedWidthHeight() && !obj.getMarkerHelper().hasAreaFlag(Markers.AreaFlag.LOADING)) {
                    drawToolScale(c, mIcoScaleProp.get(), 0, 0, ToolMode.TMType.SEL_AREA_SCALE_TOPLEFT);
                    drawToolScale(c, mIcoScaleProp.get(), width, 0, ToolMode.TMType.SEL_AREA_SCALE_TOPRIGHT);
                    // Fixed-aspect areas get no edge handles, so only proportional corner scaling
                    // is offered.
                    if (!obj.getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_ASPECT_RATIO)) {
                        drawToolScale(c, mIcoScale.get(), width / 2, 0, ToolMode.TMType.SEL_AREA_SCALE_TOP);
                        drawToolScale(c, mIcoScale.get(), 0, height / 2, ToolMode.TMType.SEL_AREA_SCALE_LEFT);
                        drawToolScale(c, mIcoScale.get(), width, height / 2, ToolMode.TMType.SEL_AREA_SCALE_RIGHT);
                        drawToolScale(c, mIcoScale.get(), width / 2, height, ToolMode.TMType.SEL_AREA_SCALE_BOTTOM);
                    }
                    drawToolScale(c, mIcoScaleProp.get(), 0, height, ToolMode.TMType.SEL_AREA_SCALE_BOTTOMLEFT);
                    drawToolScale(c, mIcoScaleProp.get(), width, height, ToolMode.TMType.SEL_AREA_SCALE_BOTTOMRIGHT);
                }

                // The subclass's custom handle is drawn unhighlighted here and highlighted in
                // SEL_AREA_CUSTOM.
                drawToolCustom(c, width, height, false);

                return false;
            // Inner-matrix editing shows only issue infos, no handles.
            case SEL_AREA_INNER_MATRIX:
                if (PEE_Logic.mAreaHelper.hasIssues(obj)) {
                    mAreaInfos.drawAreaInfo(obj, c, false, width, height, getProjectRotation(), mInToolProcessingMode);
                }
                break;

            // Without the outside rotate tool, rotation shows an active dashed circle through the
            // area's corners around its centre.
            case SEL_AREA_ROTATE:
                if (mOutsideToolRotateEnabled) {
                    if (!obj.getMarkerHelper().isFixedRotation()) {
                        drawToolOutside(c, mIcoRotate.getActive(), width, height, mToolLocRotate);
                    }
                } else {
                    drawHelpLineCircle(c, width / 2, height / 2, 0, 0, true);
                }
                break;
            // Only the active move icon is drawn while moving, and only for areas whose top-left
            // is not fixed.
            case SEL_AREA_MOVE:
                if (!obj.getMarkerHelper().isFixedTopLeft()) {
                    drawToolOutside(c, mIcoMove.getActive(), width, height, mToolLocMove);
                }
                break;
            case SEL_AREA_CUSTOM:
                drawToolCustom(c, width, height, true);

                return false;

            // Edge scaling shows the active edge handle, hidden for fixed-aspect areas, plus any
            // issue infos.
            case SEL_AREA_SCALE_BOTTOM:
                if (PEE_Logic.mAreaHelper.hasIssues(obj)) {
                    mAreaInfos.drawAreaInfo(obj, c, false, width, height, getProjectRotation(), mInToolProcessingMode);
                }
                if (!obj.getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_ASPECT_RATIO)) {
                    drawToolScale(c, mIcoScale.getActive(), width / 2, height, mToolMode.type);
                }
                break;
            case SEL_AREA_SCALE_LEFT:
                if (PEE_Logic.mAreaHelper.hasIssues(obj)) {
                    mAreaInfos.drawAreaInfo(obj, c, false, width, height, getProjectRotation(), mInToolProcessingMode);
                }
                if (!obj.getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_ASPECT_RATIO)) {
                    drawToolScale(c, mIcoScale.getActive(), 0, height / 2, mToolMode.type);
                }
                break;
            case SEL_AREA_SCALE_RIGHT:
                if (PEE_Logic.mAreaHelper.hasIssues(obj)) {
                    mAreaInfos.drawAreaInfo(obj, c, false, width, height, getProjectRotation(), mInToolProcessingMode);
                }
                if (!obj.getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_ASPECT_RATIO)) {
                    drawToolScale(c, mIcoScale.getActive(), width, height / 2, mToolMode.type);
                }
                break;
            case SEL_AREA_SCALE_TOP:
                if (PEE_Logic.mAreaHelper.hasIssues(obj)) {
                    mAreaInfos.drawAreaInfo(obj, c, false, width, height, getProjectRotation(), mInToolProcessingMode);
                }
                if (!obj.getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_ASPECT_RATIO)) {
                    drawToolScale(c, mIcoScale.getActive(), width / 2, 0, mToolMode.type);
                }
                break;
            case SEL_AREA_SCALE_BOTTOMLEFT:
                if (PEE_Logic.mAreaHelper.hasIssues(obj)) {
                    mAreaInfos.drawAreaInfo(obj, c, false, width, height, getProjectRotation(), mInToolProcessingMode);
                }
                // Corner scaling shows the inactive circle (when outside rotate is off), a dashed
                // diagonal through the dragged corner and its opposite, and the active corner
                // handle.
                if (!mOutsideToolRotateEnabled) {
                    drawHelpLineCircle(c, width / 2, height / 2, 0, 0, false);
                }
                drawHelpLineDiag(c, 0, height, width, 0);
                drawToolScale(c, mIcoScaleProp.getActive(), 0, height, mToolMode.type);
                break;
            case SEL_AREA_SCALE_BOTTOMRIGHT:
                if (PEE_Logic.mAreaHelper.hasIssues(obj)) {
                    mAreaInfos.drawAreaInfo(obj, c, false, width, height, getProjectRotation(), mInToolProcessingMode);
                }
                if (!mOutsideToolRotateEnabled) {
                    drawHelpLineCircle(c, width / 2, height / 2, 0, 0, false);
                }
                drawHelpLineDiag(c, width, height, 0, 0);
                drawToolScale(c, mIcoScaleProp.getActive(), width, height, mToolMode.type);
                break;
            case SEL_AREA_SCALE_TOPLEFT:
                if (PEE_Logic.mAreaHelper.hasIssues(obj)) {
                    mAreaInfos.drawAreaInfo(obj, c, false, width, height, getProjectRotation(), mInToolProcessingMode);
                }
                if (!mOutsideToolRotateEnabled) {
                    drawHelpLineCircle(c, width / 2, height / 2, 0, 0, false);
                }
                drawHelpLineDiag(c, 0, 0, width, height);
                drawToolScale(c, mIcoScaleProp.getActive(), 0, 0, mToolMode.type);
                break;
            case SEL_AREA_SCALE_TOPRIGHT:
                if (PEE_Logic.mAreaHelper.hasIssues(obj)) {
                    mAreaInfos.drawAreaInfo(obj, c, false, width, height, getProjectRotation(), mInToolProcessingMode);
                }
                if (!mOutsideToolRotateEnabled) {
                    drawHelpLineCircle(c, width / 2, height / 2, 0, 0, false);
                }
                drawHelpLineDiag(c, width, 0, 0, height);
                drawToolScale(c, mIcoScaleProp.getActive(), width, 0, mToolMode.type);
                break;
            // Swap mode always shows the area info, highlighted.
            case SEL_AREA_SWAP_CONTENT:
                mAreaInfos.drawAreaInfo(obj, c, true, width, height, getProjectRotation(), mInToolProcessingMode);
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * Draws the connector from an edge midpoint to the outside tool, mOutsideToolOffset pixels
     * long; the *_INSIDE cases run inward from the edge. Locations not listed draw nothing.
     */
    private final void drawToolLine(Canvas c, float width, float height, OutsideToolLocation toolLoc) {
        switch (toolLoc) {
            case BOTTOM:
                c.drawLine(width / 2, height, width / 2, height + mOutsideToolOffset, mPaintSelect);
                break;
            case BOTTOM_INSIDE:
                c.drawLine(width / 2, height - mOutsideToolOffset, width / 2, height, mPaintSelect);
                break;
            case LEFT:
                c.drawLine(-mOutsideToolOffset, height / 2, 0, height / 2, mPaintSelect);
                break;
            case RIGHT:
                c.drawLine(width, height / 2, width + mOutsideToolOffset, height / 2, mPaintSelect);
                break;
            case RIGHT_INSIDE:
                c.drawLine(width - mOutsideToolOffset, height / 2, width, height / 2, mPaintSelect);
                break;
            case TOP:
                c.drawLine(width / 2, -mOutsideToolOffset, width / 2, 0, mPaintSelect);
                break;
        }
    }

    /**
     * Centres bmp on the far end of the connector, e.g. BOTTOM on (width / 2, height + offset).
     */
    private void drawToolOutside(Canvas c, Bitmap bmp, float width, float height, OutsideToolLocation toolLoc) {
        switch (toolLoc) {
            case BOTTOM:
                c.drawBitmap(bmp, width / 2 - bmp.getWidth() / 2, height + mOutsideToolOffset - bmp.getHeight() / 2, null);
                break;
            case BOTTOM_INSIDE:
                c.drawBitmap(bmp, width / 2 - bmp.getWidth() / 2, height - bmp.getHeight() / 2 - mOutsideToolOffset, null);
                break;
            case LEFT:
                c.drawBitmap(bmp, -bmp.getWidth() / 2 - mOutsideToolOffset, height / 2 - bmp.getHeight() / 2, null);
                break;
            case RIGHT:
                c.drawBitmap(bmp, width + mOutsideToolOffset - bmp.getWidth() / 2, height / 2 - bmp.getHeight() / 2, null);
                break;
            case RIGHT_INSIDE:
                c.drawBitmap(bmp, width - mOutsideToolOffset - bmp.getWidth() / 2, height / 2 - bmp.getHeight() / 2, null);
                break;
            case TOP:
                c.drawBitmap(bmp, width / 2 - bmp.getWidth() / 2, -bmp.getHeight() / 2 - mOutsideToolOffset, null);
                break;
        }
    }

    private final void drawObjRect(Canvas c, Area obj, Paint paint) {
        c.drawRect(0, 0, obj.getWidth() * mViewMatrixS, obj.getHeight() * mViewMatrixS, paint);
    }

    /**
     * The empty flag comes from the plain text of the markup: markup without text characters
     * counts as empty.
     */
    private void setHtml(AreaHtml o, String html) {
        o.setMarkup(html);
        final HtmlTextEditorPPM editor = HtmlTextEditorPPM.editHTML(o);
        o.setEmpty(editor.getText().length() < 1);
    }

    /**
     * New text areas are squares of getSizeOfNewAreaText centred on pos, clamped into the safe and
     * spawn rectangles and turned by -projectRotation, which cancels the canvas rotation in draw
     * so they look upright. They start marked empty.
     */
    protected AreaHtml createAreaHtml(Vec2f pos) {
        Area area = getData().addArea(getProjectGroupId(), SubGroupId.USER(), AreaType.Html);

        final float side = getSizeOfNewAreaText();
        final Vec2f sz = new Vec2f(side, side);
        area.setLeft(pos.x - sz.getX() / 2);
        area.setTop(pos.y - sz.getY() / 2);
        area.setWidth(sz.getX());
        area.setHeight(sz.getY());

        moveAreaIntoSafeRectIfNeeded(area);
        area.setRotation(-getProjectRotation());

        final AreaHtml obj = area.getAbstraction(AreaHtml.class);
        obj.setEmpty(true);

        return obj;
    }

    /**
     * Same placement as createAreaHtml, also using the text size; the SVG is set by the caller.
     */
    protected AreaSVG createAreaSvg(Vec2f pos) {
        Area area = getData().addArea(getProjectGroupId(), SubGroupId.USER(), AreaType.SVG);

        final float side = getSizeOfNewAreaText();
        final Vec2f sz = new Vec2f(side, side);
        area.setLeft(pos.x - sz.getX() / 2);
        area.setTop(pos.y - sz.getY() / 2);
        area.setWidth(sz.getX());
        area.setHeight(sz.getY());

        moveAreaIntoSafeRectIfNeeded(area);
        area.setRotation(-getProjectRotation());

        return area.getAbstraction(AreaSVG.class);
    }

    /**
     * Applies FontSettings through an HTML editor. Empty areas are reset to blank text first.
     * Dropped settings (isDragging) also set colour, alignment and point size; a plain apply
     * changes only the typeface. Validation errors are logged.
     */
    private void setFontSettings(AreaHtml areaHtml, FontSettings s, boolean isDragging) {
        try {
            final HtmlTextEditorPPM html = HtmlTextEditorPPM.editHTML(areaHtml);
            if (areaHtml.isEmpty()) {
                html.resetWithText("");
            }

            RectF rect = new RectF();
            areaHtml.getArea().get(rect);

            // only change text for dnd, else set normal font
            if (isDragging) {
                // The background-based colour wins unless the settings mark their colour as final
                // or no multi-colour background was found.
                if (s.isColorFinal || !setFontColorBasedOnBackground(rect, html)) {
                    html.setColor(s.color);
                }
                html.setAlignment(s.modeAlignment);
                html.setTextSize(s.size, Unit.POINT);
            }

            html.setFont(s.typeface);

            html.invalidate();
        } catch (ProjectDocument.ValidationException e) {
            Log.e(getClass(), e);
        }
    }

    /**
     * Looks up the background under rect and, if it is a multi-colour background, sets white text
     * on dark and black on light; returns whether it chose a colour. getCurrentBackgroundId
     * returns null in this class, so the base version returns false.
     */
    protected boolean setFontColorBasedOnBackground(RectF rect, HtmlTextEditorPPM html) {
        String background = getCurrentBackgroundId(rect);
        if (background != null) {
            // Everything from the first dot on is dropped: an id "a.b" is looked up as "a".
            background = background.split(Pattern.quote("."))[0];
            CWColor multiColorBackground = mBackgroundProvider.getMultiColorBackground(background);
            if (multiColorBackground != null) {
                if (multiColorBackground.isColorDark()) {
                    html.setColor(Color.WHITE);
                } else {
                    html.setColor(Color.BLACK);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * subclass dependent override, to return the id of the current background touched by the given text field rect
     */
    protected String getCurrentBackgroundId(RectF rect) {
        return null;
    }

    /**
     * Hook called after the selection changes, with the new area or null.
     */
    protected void onSelectionChanged(Area obj) {
    }

    private void onDirtyIntrinsic() {
    }

    public boolean areaQualifiesForRefinement(Area a) {
        return areaQualifiesForRefinement(a, null);
    }

    /**
     * 0 means the area qualifies; the raw value is also written into result when one is given.
     */
    public boolean areaQualifiesForRefinement(Area a, RefInt result) {
        int res = areaRefinementRequirements(a);
        if (result != null) {
            result.set(res);
        }
        return res == 0;
    }

    /**
     * Returns -1 in this class, so no area qualifies unless a subclass overrides it.
     */
    public int areaRefinementRequirements(Area a) {
        return -1;
    }

    public void markAreaAsRefined(Area a, RefinementType type) {
    }

    /**
     * Used by swapContent and by the template path of setContent, which checks it for null.
     */
    public void setPreparationLocker(PreparationLocker preparationLocker) {
        mPreparationLocker = preparationLocker;
    }

    /**
     * Adds an effect through a runnable posted via the controller. If the image already has an
     * effect of the same type nothing changes; otherwise the type's default settings are appended,
     * done and the content listener are told, and analytics and a redraw follow. For the three
     * listed effect types, access to the image is resolved through resolveDoAuth before the
     * runnable is posted.
     */
    private void setEffectImage(final AreaImage areaImage, AdapterEffects.Effect effect, RunnableOnce done) {
        Log.d(getClass(), "setEffectImage " + areaImage.getId());

        Runnable action = new Runnable() {
            @Override
            public void run() {
                EffectType type = effect.getType();
                List<FilterSettings> current = areaImage.getImageEffects();
                if (current == null) {
                    current = new ArrayList<>();
                } else {
                    for (FilterSettings each : current) {
                        // if same effect, do nothing
                        if (EffectType.isSameEffect(type, each.filterId().get())) {
                            // Returning here skips done, the listener, the analytics event and the
                            // redraw.
                            return;
                        }
                    }
                }

                FilterSettings props = EffectsFactory.createEffectProperties(type);
                EffectAction action = EffectAction.getByType(type);
                try {
                    current.add(props);
                    areaImage.setImageEffects(current);

                    if (done != null) {
                        done.run();
                    }

                    if (mListenerOnContent != null) {
                        mListenerOnContent.onSetImageEffect(areaImage);
                    }
                } finally {
                    Log.d(getClass(), "setEffectImage postLock " + areaImage.getArea().getId());
                    if (action != null) {
                        CWMAnalytics analyticsModule = mController.getCEWE().getModule(CWMAnalytics.class);
                        analyticsModule.getAnalytics().eventEffectAction(action);
                    }

                    dispatchOnRedraw();
                }
            }
        };

        // These three types need the image resolved through resolveDoAuth first; the action is
        // posted only on completion.
        boolean isPCClick = effect.getType() == EffectType.PerfectlyClearDefault
                || effect.getType() == EffectType.PerfectlyClearFixDark
                || effect.getType() == EffectType.PerfectlyClearFixTint;

        if (isPCClick) {
            final String message = mController.getContext().getResources().getQuantityString(
                    R.plurals.pb_check_files_could_not_access, 1);
            DefaultFutureManager.getInstance(mController.getContext())
                    .prepare(mController.resolveDoAuth(getVFSPool(), areaImage.getImage(), message))
                    .setProgressDelay(0)
                    .attach()
                    .addCallback(new PostFutureCallback() {
                        @Override
                        protected void onCompleted(Object result) {
                            mController.post(action);
                        }
                    });
        } else {
            mController.post(action);
        }
    }

    /**
     * Applies rot modulo 360, cut to int, to the non-drawing entangled areas and then the
     * selection, after which drawing matrices are rebuilt from the rotated area. 370.5 becomes 10;
     * Java's % keeps the sign, so -30 stays -30.
     */
    public void setRotation(float rot) {
        rot = rot % 360;

        AreaHelper areaHelper = PEE_Logic.mAreaHelper;
        List<Area> entangledAreas = AreaHelper.getAllEntangledAreas(mObjSelected);
        if (entangledAreas.size() > 0) {
            for (Area area : entangledAreas) {
                if (area.hasAbstraction(AreaDrawing.class)) {
                    continue;
                }
                area.setRotation((int) rot);
            }
        }
        // in the end we also set the rotation of the main area, because afterwards the drawing matrixes will be created over intrinsic and extrinsic values of the area
        mObjSelected.setRotation((int) rot);
        if (entangledAreas.size() > 0) {
            for (Area area : entangledAreas) {
                if (area.hasAbstraction(AreaDrawing.class)) {
                    AreaHelper.updateDrawingMatrix(area.getAbstraction(AreaDrawing.class).getArea(), mObjSelected);
                }
            }
        }
        onDirtyExtrinsic();
    }

    private boolean isMinSize(float width, float height) {
        return width > AbsEngineTask.getAreaMinSize() && height > AbsEngineTask.getAreaMinSize();
    }

    /**
     * Runs on a thread forked into mThreads and blocks the caller until it signals. It fixes
     * refined areas at coord, reads the image's rotated size, and if snapToSafeOrBleedPlane
     * returns true refits the image matrix to that size. A null area means the selection; with
     * neither, nothing happens. An interrupt while waiting throws InterruptedRuntimeException.
     */
    public void fixupAreaBounds(Area a, Vec2f coord) {
        if (a == null) {
            a = mObjSelected;
        }
        if (a == null)
            return;

        SimpleCondition wait = new SimpleCondition();
        Area finalA = a;
        Forked.forkInto(mThreads, () -> {
            DataSourcePool pool = DataSourcePool.merge(getVFSPool());
            pool.setCache(VFS.getCache());

            Dimension size = null;
            AreaHelper.fixRefinedArea(finalA, coord, null);
            try {
                Id res = null;
                if (finalA.hasAbstraction(AreaImage.class)) {
                    res = finalA.getAbstraction(AreaImage.class).getImage();
                }
                if (res != null) {
                    // An image whose info cannot be read leaves size null, so only the bounds are
                    // snapped and the matrix stays.
                    try {
                        ImageInfo imageInfo = UtilBitmap.getImageInfo(SkiaGraphics.getInstance(), pool, res, false).get();
                        size = imageInfo.getRotatedSize();
                    } catch (Panic panic) {
                    }
                }

                synchronized (finalA.getParentDocument()) {
                    synchronized (finalA) {
                        if (AreaHelper.snapToSafeOrBleedPlane(finalA) && size != null) {
                            UtilAreaInnerMatrixKt.fitMatrix(finalA.getAbstraction(AreaImage.class), size);
                        }
                    }
                }
            } finally {
                wait.signal();
            }
        });
        try {
            wait.await();
        } catch (InterruptedException e) {
            throw new InterruptedRuntimeException(e);
        }
    }

    public void setListenerOnDesignDocument(ListenerOnDesignDocument listenerOnDesignDocument) {
        mListenerOnDesignDocument = listenerOnDesignDocument;
    }

    /**
     * Moves the selection and shifts its non-drawing entangled areas by the same delta, then
     * updates every entangled area's drawing matrix. Moving from (100, 50) to (120, 40) gives diff
     * (-20, 10), so each entangled area moves +20 in x and -10 in y.
     */
    public void setPosition(float left, float top) {
        float oldLeft = mObjSelected.getLeft();
        float oldTop = mObjSelected.getTop();
        mObjSelected.setLeft(left);
        mObjSelected.setTop(top);

        List<Area> entangledAreas = AreaHelper.getAllEntangledAreas(mObjSelected);
        if (entangledAreas.size() > 0) {
            float diffX = oldLeft - mObjSelected.getLeft();
            float diffY = oldTop - mObjSelected.getTop();
            for (Area area : entangledAreas) {
                if (area.hasAbstraction(AreaDrawing.class)) {
                    continue;
                }
                area.setLeft(area.getLeft() - diffX);
                area.setTop(area.getTop() - diffY);
            }
        }

        // in the end we also set the left/top of the main area, because afterwards the drawing matrixes will be created over intrinsic and extrinsic values of the area
        mObjSelected.setLeft(left);
        mObjSelected.setTop(top);

        if (entangledAreas.size() > 0) {
            for (Area area : entangledAreas) {
                AreaHelper.updateDrawingMatrix(area, mObjSelected);
            }
        }
        onDirtyExtrinsic();
    }

    /**
     * Set size, position and inner matrix of the selected area
     */
    public void setScale(float width, float height, float offsetX, float offsetY, float[] mtx) {
        // chain the top left entanglement, when adjusting the outer dimensions, before modifying the matrices
        List<Area> entangledAreas = AreaHelper.getAllEntangledAreas(mObjSelected);
        // Entangled non-drawing areas follow only the top-left shift; their size stays as it is.
        if (entangledAreas.size() > 0) {
            float diffX = mObjSelected.getLeft() - offsetX;
            float diffY = mObjSelected.getTop() - offsetY;
            for (Area area : entangledAreas) {
                if (area.hasAbstraction(AreaDrawing.class)) {
                    continue;
                }
                area.setLeft(area.getLeft() - diffX);
                area.setTop(area.getTop() - diffY);
            }
        }

        mObjSelected.setLeft(offsetX);
        mObjSelected.setTop(offsetY);
        mObjSelected.setWidth(width);
        mObjSelected.setHeight(height);

        // mtx becomes the image matrix for image areas or the inner matrix for HTML areas; other
        // types ignore it. For HTML one cached editor is re-pointed at the area and invalidated.
        if (mObjSelected.hasAbstraction(AreaImage.class)) {
            AreaImage img = mObjSelected.getAbstraction(AreaImage.class);
            img.setImageMatrix(mtx);
        } else if (mObjSelected.hasAbstraction(AreaHtml.class)) {
            AreaHtml t = mObjSelected.getAbstraction(AreaHtml.class);
            t.setInnerMatrix(mtx);

            if (mHtmlEditor == null) {
                mHtmlEditor = HtmlTextEditorPPM.editHTML(t);
            } else {
                mHtmlEditor.setTextArea(t);
            }
            mHtmlEditor.invalidate();
        }

        // chain the update of the the drawings to the outer dimensions and base for their update on the intrinsic dimensions
        entangledAreas = AreaHelper.getAllEntangledAreas(mObjSelected);
        for (Area area : entangledAreas) {
            if (area.hasAbstraction(AreaDrawing.class)) {
                AreaHelper.updateDrawingMatrix(area, mObjSelected);
            }
        }

        onDirtyExtrinsic();
        onDirtyIntrinsic();
    }

    /**
     * Same matrix rule as setScale, without moving or resizing. A missing selection is ignored.
     */
    public void setInnerMatrix(float[] mtx) {
        if (mObjSelected == null) return;
        if (mObjSelected.hasAbstraction(AreaImage.class)) {
            AreaImage img = mObjSelected.getAbstraction(AreaImage.class);
            img.setImageMatrix(mtx);
        } else if (mObjSelected.hasAbstraction(AreaHtml.class)) {
            AreaHtml r = mObjSelected.getAbstraction(AreaHtml.class);
            r.setInnerMatrix(mtx);
        }

        List<Area> allEntangledAreas = AreaHelper.getAllEntangledAreas(mObjSelected);
        for (Area area : allEntangledAreas) {
            if (area.hasAbstraction(AreaDrawing.class)) {
                AreaHelper.updateDrawingMatrix(area.getAbstraction(AreaDrawing.class).getArea(), mObjSelected);
            }
        }
        onDirtyIntrinsic();
    }

    /**
     * Draws a horizontal paired line at y = posX in world units, across the cut width plus half
     * the bleed excess and the overdraw on each side. Cut 1000, bleed 1040 and overdraw 60 span
     * -80 to 1080 before scaling. The label sits mCustomHelpLinesMargin from the left, just above
     * the line.
     */
    @SuppressWarnings("SameParameterValue")
    private final void drawHelpLineSolidH(Canvas c, Paint paintA, Paint paintB, float posX, String value) {
        RectF r = getFullRectCut();
        float ext = (getFullRectBleed().width() - r.width()) / 2 + mHelpLineOverdrawLength;

        // solid
        c.drawLine((-ext) * mViewMatrixS, posX * mViewMatrixS, (r.width() + ext) * mViewMatrixS, posX * mViewMatrixS, paintA);
        c.drawLine((-ext) * mViewMatrixS, posX * mViewMatrixS + paintA.getStrokeWidth() * 1.5F,
                (r.width() + ext) * mViewMatrixS, posX * mViewMatrixS + paintA.getStrokeWidth() * 1.5F, paintB);
        if (value != null) {
            c.drawText(value, mCustomHelpLinesMargin, posX * mViewMatrixS - mCustomHelpLinesMarginToLine, mHelpLinesPaintText);
        }
    }

    @SuppressWarnings("SameParameterValue")
    private final void drawHelpLineSolidH(Canvas c, Paint paintA, Paint paintB, float posX) {
        drawHelpLineSolidH(c, paintA, paintB, posX, null);
    }

    /**
     * Vertical counterpart at x = posY; its label's baseline is the top margin plus paintA's text
     * size.
     */
    private final void drawHelpLineSolidV(Canvas c, Paint paintA, Paint paintB, float posY, String value) {
        RectF r = getFullRectCut();
        float ext = (getFullRectBleed().height() - r.height()) / 2 + mHelpLineOverdrawLength;

        // solid
        c.drawLine(posY * mViewMatrixS, (-ext) * mViewMatrixS, posY * mViewMatrixS, (r.height() + ext) * mViewMatrixS, paintA);
        c.drawLine(posY * mViewMatrixS + paintA.getStrokeWidth() * 1.5F, (-ext) * mViewMatrixS,
                posY * mViewMatrixS + paintA.getStrokeWidth() * 1.5F, (r.height() + ext) * mViewMatrixS, paintB);
        if (value != null) {
            c.drawText(value, posY * mViewMatrixS + mCustomHelpLinesMarginToLine, mCustomHelpLinesMargin + paintA.getTextSize(), mHelpLinesPaintText);
        }
    }

    @SuppressWarnings("SameParameterValue")
    private final void drawHelpLineSolidV(Canvas c, Paint paint, float posY) {
        RectF r = getFullRectCut();
        float ext = (getFullRectBleed().height() - r.height()) / 2 + mHelpLineOverdrawLength;

        // solid
        c.drawLine(posY * mViewMatrixS, (-ext) * mViewMatrixS, posY * mViewMatrixS, (r.height() + ext) * mViewMatrixS, paint);
    }

    @SuppressWarnings("SameParameterValue")
    private final void drawHelpLineSolidH(Canvas c, Paint paint, float posX) {
        RectF r = getFullRectCut();
        float ext = (getFullRectBleed().width() - r.width()) / 2 + mHelpLineOverdrawLength;

        // solid
        c.drawLine((-ext) * mViewMatrixS, posX * mViewMatrixS, (r.width() + ext) * mViewMatrixS, posX * mViewMatrixS, paint);
    }

    @SuppressWarnings("SameParameterValue")
    private final void drawHelpLineSolidV(Canvas c, Paint paintA, Paint paintB, float posY) {
        drawHelpLineSolidV(c, paintA, paintB, posY, null);
    }

    /**
     * Dashes are mHelpLinesGap long and repeat every two gaps; the dash count is half the line
     * length in gaps, rounded. A 600 px line with a 10 px gap gives 30 dashes.
     */
    private final void drawHelpLineDashedH(Canvas c, Paint paintA, Paint paintB, float posA, String value) {
        RectF r = getFullRectCut();
        float ext = (getFullRectBleed().width() - r.width()) / 2 + mHelpLineOverdrawLength;

        float pos = posA * mViewMatrixS;
        // dashed white
        float n = Math.round(((r.width() + 2 * ext) * mViewMatrixS / mHelpLinesGap) / 2);
        float gap = mHelpLinesGap;
        float x = (-ext) * mViewMatrixS;
        for (int i = 0; i < n; i++) {
            c.drawLine(x, pos, x + gap, pos, paintA);
            c.drawLine(x, pos + paintA.getStrokeWidth() * 1.5F, x + gap, pos + paintA.getStrokeWidth() * 1.5F, paintB);
            x += gap * 2;
        }
        if (value != null) {
            c.drawText(value, mCustomHelpLinesMargin, pos - mCustomHelpLinesMarginToLine, mHelpLinesPaintText);
        }
    }

    /**
     * Dashes between two world points after scaling to screen. The loop runs ceil(length / gap /
     * 2) times, and a dash that would overshoot posB is cut there: 25 px with a 10 px gap gives n
     * = 1.25 and two dashes, the second 5 px long.
     */
    @SuppressWarnings("SameParameterValue")
    private final void drawHelpLineDashed(Canvas c, Paint paint, Vec2f posA, Vec2f posB) {
        posA = new Vec2f(posA.x * mViewMatrixS, posA.y * mViewMatrixS);
        posB = new Vec2f(posB.x * mViewMatrixS, posB.y * mViewMatrixS);

        Vec2f line = posB.sub(posA);
        float length = line.length();
        line = line.mul(mHelpLinesGap / length);

        float n = (length / mHelpLinesGap) / 2;
        Vec2f move = posA.clone();

        for (int i = 0; i < n; i++) {
            if (move.add(line).sub(posA).length() > length) {
                line = posB.sub(move);
                c.drawLine(move.getX(), move.getY(),
                        move.getX() + line.getX(), move.getY() + line.getY(), paint);
            } else {
                c.drawLine(move.getX(), move.getY(),
                        move.getX() + line.getX(), move.getY() + line.getY(), paint);
            }
            move.x += line.getX() * 2;
            move.y += line.getY() * 2;
        }
    }

    @SuppressWarnings("SameParameterValue")
    private final void drawHelpLineDashedH(Canvas c, Paint paintA, Paint paintB, float posA) {
        drawHelpLineDashedH(c, paintA, paintB, posA, null);
    }

    /**
     * Vertical counterpart of drawHelpLineDashedH with the same dash count rule.
     */
    private final void drawHelpLineDashedV(Canvas c, Paint paintA, Paint paintB, float posA, String value) {
        RectF r = getFullRectCut();
        float ext = (getFullRectBleed().height() - r.height()) / 2 + mHelpLineOverdrawLength;

        float pos = posA * mViewMatrixS;
        // dashed white
        float n = Math.round(((r.height() + 2 * ext) * mViewMatrixS / mHelpLinesGap) / 2);
        float gap = mHelpLinesGap;
        float y = (-ext) * mViewMatrixS;

        for (int i = 0; i < n; i++) {
            c.drawLine(pos, y, pos, y + gap, paintA);
            c.drawLine(pos + paintA.getStrokeWidth() * 1.5F, y, pos + paintA.getStrokeWidth() * 1.5F, y + gap, paintB);
            y += gap * 2;
        }
        if (value != null) {
            c.drawText(value, pos + mCustomHelpLinesMarginToLine, mCustomHelpLinesMargin + paintA.getTextSize(), mHelpLinesPaintText);
        }
    }

    @SuppressWarnings("SameParameterValue")
    private final void drawHelpLineDashedV(Canvas c, Paint paintA, Paint paintB, float posA) {
        drawHelpLineDashedV(c, paintA, paintB, posA, null);
    }

    /**
     * Dashed diagonal along the line through start and end, reaching about 1.2 viewport diagonals
     * past start on each side; n is rounded up to even. A 600×800 viewport (diagonal 1000) with a
     * 10 px gap gives n = 120 dashes.
     */
    @SuppressWarnings("SameParameterValue")
    private final void drawHelpLineDiag(Canvas c, float startX, float startY, float endX, float endY) {
        int length = Math.round(1.2F * (float) Math.sqrt(mViewportWidth * mViewportWidth + mViewportHeight * mViewportHeight) / mHelpLinesGap);
        int n = length + length % 2;
        float diffX = startX - endX;
        float diffY = startY - endY;
        float lengthLine = (float) Math.sqrt(diffX * diffX + diffY * diffY);
        float addX = diffX / lengthLine * mHelpLinesGap;
        float addY = diffY / lengthLine * mHelpLinesGap;
        float altMidX = (endX - startX) % (addX * 2);
        float posX = startX + altMidX - n * addX;
        float altMidY = (endY - startY) % (addY * 2);
        float posY = startY + altMidY - n * addY;
        for (int i = 0; i < n; i++) {
            c.drawLine(posX, posY, posX + addX, posY + addY, mHelpLinesPaintSolid);
            posX += addX * 2;
            posY += addY * 2;
        }
    }

    /**
     * The radius is the distance from the centre to the point; callers pass (0, 0), the area's
     * corner, so the circle goes through all four corners.
     */
    private final void drawHelpLineCircle(Canvas c, float centerX, float centerY, float pointX, float pointY, boolean active) {
        float diffX = centerX - pointX;
        float diffY = centerY - pointY;
        float radius = (float) Math.sqrt(diffX * diffX + diffY * diffY);
        mHelpLineCirclePaint.setColor(active ? HELP_CIRCLE_COLOR_ACTIVE : HELP_CIRCLE_COLOR_INACTIVE);
        c.drawCircle(centerX, centerY, radius, mHelpLineCirclePaint);
    }

    public void setToolMode(ToolMode toolMode) {
        mToolMode = toolMode;
    }

    /**
     * True while a tool drag is in progress; draw then hides the selection frame for move, rotate
     * and scale.
     */
    public void setIsInEditMode(boolean inEditMode) {
        mInToolEditMode = inEditMode;
    }

    public void setToolLocMove(OutsideToolLocation toolLocMove) {
        mToolLocMove = toolLocMove;
    }

    public void setToolLocRotate(OutsideToolLocation toolLocRotate) {
        mToolLocRotate = toolLocRotate;
    }

    /**
     * The viewport size is only used to size the diagonal guide.
     */
    @Override
    public void setViewPort(int width, int height) {
        mViewportWidth = width;
        mViewportHeight = height;
    }

    public void setListenerOnImage(ListenerOnFile listenerOnImage) {
        mListenerOnImage = listenerOnImage;
    }

    protected void setAreaPropertiesForNewArea(Area a) {

    }

    protected void setAreaPropertiesAfterSetTemplate(String[] areas) {
        // nothing to do (intentionally)
    }

    protected void onSetTemplate(String[] areas) {
        // nothing to do (intentionally)
    }

    /**
     * Passed to UtilEditor.setTemplate as the area filter; this version accepts every area.
     */
    protected boolean isAreaInPlane(Area a, RectF on) {
        return true;
    }

    /**
     * Setting lines without texts drops any earlier labels.
     */
    public void setCustomHelpLinesSolidV(List<Float> posXList) {
        mHelpLinesSolidV = posXList;
        mHelpLinesSolidVText = null;
    }

    /**
     * Lines and labels are matched by index, so both lists must have the same size; otherwise
     * IllegalStateException is thrown and nothing changes.
     */
    public void setCustomHelpLinesSolidV(List<Float> posXList, List<String> textList) {
        if (posXList.size() != textList.size()) {
            throw new IllegalStateException("lines and texts have to have the same length");
        }
        mHelpLinesSolidV = posXList;
        mHelpLinesSolidVText = textList;
    }

    public void setCustomHelpLinesSolidH(List<Float> posYList) {
        mHelpLinesSolidH = posYList;
        mHelpLinesSolidHText = null;
    }

    public void setCustomHelpLinesSolidH(List<Float> posYList, List<String> textList) {
        if (posYList.size() != textList.size()) {
            throw new IllegalStateException("lines and texts have to have the same length");
        }
        mHelpLinesSolidH = posYList;
        mHelpLinesSolidHText = textList;
    }

    public void setCustomHelpLinesDashedV(List<Float> posXList) {
        mHelpLinesDashedV = posXList;
        mHelpLinesDashedVText = null;
    }

    public void setCustomHelpLinesDashedV(List<Float> posXList, List<String> textList) {
        if (posXList.size() != textList.size()) {
            throw new IllegalStateException("lines and texts have to have the same length");
        }
        mHelpLinesDashedV = posXList;
        mHelpLinesDashedVText = textList;
    }

    public void setCustomHelpLinesDashedH(List<Float> posYList) {
        mHelpLinesDashedH = posYList;
        mHelpLinesDashedHText = null;
    }

    public void setCustomHelpLinesDashedH(List<Float> posYList, List<String> textList) {
        if (posYList.size() != textList.size()) {
            throw new IllegalStateException("lines and texts have to have the same length");
        }
        mHelpLinesDashedH = posYList;
        mHelpLinesDashedHText = textList;
    }

    public Area getObjSelected() {
        return mObjSelected;
    }

    public Area getObjMarked() {
        return mObjMarked;
    }

    public void setListenerOnTemplate(ListenerOnTemplate listenerOnTemplate) {
        mListenerOnTemplate = listenerOnTemplate;
    }

    public void setListenerOnVideo(ListenerOnVideo listenerOnVideo) {
        mListenerOnVideo = listenerOnVideo;
    }

    public void setListenerOnContent(ListenerOnContent listenerOnContent) {
        mListenerOnContent = listenerOnContent;
    }

    public void disableSideButtons() {
        mSideButtonsDisabled = true;
    }

    public void enableSideButtons() {
        mSideButtonsDisabled = false;
    }

    @Override
    public void setContentSection(ViewDragTargets.DropSection mSetContentSection) {
        this.mSetContentSection = mSetContentSection;
    }

    public String getTitleFont() {
        return null;
    }

    public TextStyle getTemplateFontConfig() {
        return null;
    }

    /**
     * These wrappers hand work to PEE_Logic for the current group; the Group overloads take any
     * group.
     */
    public void saveMatrices() {
        PEE_Logic.saveMatrices(getGroup());
    }

    public void saveMatrices(Group g) {
        PEE_Logic.saveMatrices(g);
    }

    public void resizeContentIfNeeded(float oldWidth, float newWidth, boolean fixedRatio) {
        PEE_Logic.resizeContentIfNeeded(oldWidth, newWidth, fixedRatio, getGroup());
    }

    public void resizeContentIfNeeded(float oldWidth, float newWidth, boolean fixedRatio, Group g) {
        PEE_Logic.resizeContentIfNeeded(oldWidth, newWidth, fixedRatio, g);
    }

    /**
     * Scales mtx by the smaller of (child_width + 2) / imgWidth and (child_height + 2) /
     * imgHeight: child 98×48 and image 200×100 give min(0.5, 0.5) = 0.5. With cut the result is
     * written into mtx and mtx is returned. Without cut a new array is returned, whose translation
     * moves by half the new width or height on each axis where the old scale lies within 3.5 of
     * the factor, or where the factor is 0.
     */
    public static float[] scaleMatrix_cropMove(
            float width, float height, float child_width,
            float child_height, float[] mtx, float newWidth,
            float newHeight, boolean cut, float imgHeight, float imgWidth) {
        // gather some data
        float[] padding = new float[9];
        float siVal = mtx[Matrix.MSCALE_X];
        float sjVal = mtx[Matrix.MSCALE_Y];
        double sizeFactor = Math.min((double) (child_width + 2) / imgWidth, (double) (child_height + 2) / imgHeight);

        IMatrix m = AndroidGraphics.getInstance().createMatrix();
        m.setValues(mtx);
        m.postScale((float) sizeFactor, (float) sizeFactor);
        m.getValues(padding);

        if (!cut) {
            if (sizeFactor == 0 || Math.abs(siVal - sizeFactor) < 3.5) {
                padding[Matrix.MTRANS_X] += newWidth / 2;
            }
            if (sizeFactor == 0 || Math.abs(sjVal - sizeFactor) < 3.5) {
                padding[Matrix.MTRANS_Y] += newHeight / 2;
            }
            return padding;
        } else {
            m.getValues(mtx);
            return mtx;
        }
    }

    public void computeAreaPositions(float cut, float distanceA) {
        PEE_Logic.computeAreaPositions(cut, distanceA, getGroup());
    }

    public void computeAreaPositions(float cut, float distanceA, Group g) {
        PEE_Logic.computeAreaPositions(cut, distanceA, g);
    }

    private Dimension getImgSize(Area obj) {
        return PEE_Logic.getImgSize(obj);
    }

    public ListenerOnFile getListenerOnImage() {
        return mListenerOnImage;
    }

    protected void nullifyAreaPositions() {
        PEE_Logic.nullifyAreaPositions(getGroup());
    }

    protected void nullifyAreaPositions(Group g) {
        PEE_Logic.nullifyAreaPositions(g);
    }

    public void restoreZOrderForEntangledAreas(Area a) {
        PEE_Logic.restoreZOrderForEntangledAreas(a);
    }

    protected boolean drawViewToolCustom(Canvas c, boolean isTouched) {
        return false;
    }

    protected boolean drawToolCustom(Canvas c, float width, float height, boolean highlight) {
        return false;
    }

    public OutsideToolLocation getToolLocMove() {
        return mToolLocMove;
    }

    public OutsideToolLocation getToolLocRotate() {
        return mToolLocRotate;
    }

    public float getOutsideToolOffset() {
        return mOutsideToolOffset;
    }

    @Override
    public void addAreaInfo(Area area, IAreaInfoProvider.IAreaInfo info) {
        mAreaInfos.add(area, info);
    }

    @Override
    public void remAreaInfo(String id) {
        mAreaInfos.rem(id);
    }

    /**
     * In multi-group mode the area infos are kept.
     */
    @Override
    public void clearAreaInfos() {
        if (!mMultiGroup) {
            mAreaInfos.clear();
        }
    }

    public void setIsInToolProcessingMode(boolean isInToolProcessingMode) {
        mInToolProcessingMode = isInToolProcessingMode;
    }

    public boolean isInToolProcessingMode() {
        return mInToolProcessingMode;
    }

    /**
     * Changing the group always leaves tool processing mode.
     */
    @Override
    protected void onSetProjectGroupId(GroupId oldGroupId, GroupId newGroupId) {
        super.onSetProjectGroupId(oldGroupId, newGroupId);
        mInToolProcessingMode = false;
    }

    /**
     * On the layout executor the dependency is supplied once, before any lock. Then, under the
     * document lock, the engine switches to each target's group and runs cmd for targets whose
     * group has an EDITABLE subgroup and whose plane exists inside the spawn plane. Returns the
     * AND of all results, true when none ran; the previous group is restored in finally, also
     * after an exception.
     */
    protected <Dependency> ListenableFuture<Boolean> applyToEachWithDependency(ExceptionalSupplier<Dependency, InterruptedException> dependencySupplier,
                                                                     Functions.Function2<Boolean, Dependency, ToApply> cmd,
                                                                     List<ToApply> ids) {
        return mThreadPoolSetLayout.submit(() -> {
            Dependency arg = dependencySupplier.supply();
            final boolean[] ret = {true};
            synchronized (getData()) {
                GroupId old = mPrjGroupId;
                try {
                    for (ToApply ta : ids) {
                        // The engine's current group is the target's for the duration of cmd, so
                        // getGroup and getProjectGroupId refer to it.
                        mPrjGroupId = ta.group;

                        setProjectGroupId(mPrjGroupId);
                        boolean hasEditType = false;
                        synchronized (getData().getGroup(mPrjGroupId)) {
                            for (SubGroupId sg : getData().getGroup(mPrjGroupId).getSubGroupIds()) {
                                if (sg.getCategories().contains(SubGroupCategory.EDITABLE)) {
                                    hasEditType = true;
                                    break;
                                }
                            }
                        }

                        if (hasEditType) {
                            // Only the first plane of the target's plane type is checked against
                            // the spawn plane.
                            List<Plane> planes = getData().getGroup(ta.group)
                                    .filterPlanes(e -> e == ta.plane);
                            if (!planes.isEmpty() && planeIsInSpawnPlane(ta.group, planes.get(0))) {
                                ret[0] &= cmd.apply(arg, ta);
                            }
                        }
                    }

                    return ret[0];
                } finally {
                    setProjectGroupId(old);
                }
            }
        });
    }

    /**
     * Same loop as applyToEachWithDependency, without a dependency.
     */
    protected ListenableFuture<Boolean> applyToEach(de.brilaro.core.lang.Function<ToApply, Boolean> cmd, List<ToApply> ids) {
        return mThreadPoolSetLayout.submit(() -> {
            final boolean[] ret = {true};
            synchronized (getData()) {
                GroupId old = mPrjGroupId;
                try {
                    for (ToApply ta : ids) {
                        mPrjGroupId = ta.group;

                        setProjectGroupId(mPrjGroupId);
                        boolean hasEditType = false;
                        synchronized (getData().getGroup(mPrjGroupId)) {
                            for (SubGroupId sg : getData().getGroup(mPrjGroupId).getSubGroupIds()) {
                                if (sg.getCategories().contains(SubGroupCategory.EDITABLE)) {
                                    hasEditType = true;
                                    break;
                                }
                            }
                        }

                        if (hasEditType) {
                            List<Plane> planes = getData().getGroup(ta.group)
                                    .filterPlanes(e -> e == ta.plane);
                            if (!planes.isEmpty() && planeIsInSpawnPlane(ta.group, planes.get(0))) {
                                ret[0] &= cmd.apply(ta);
                            }
                        }
                    }

                    return ret[0];
                } finally {
                    setProjectGroupId(old);
                }
            }
        });
    }

    private Plane getSpawnPlane(GroupId id) {
        Plane prSpawn = null;
        if (getData().getGroup(id).hasPlane(PlaneType.Spawn)) {
            prSpawn = getData().getGroup(id).getPlane(PlaneType.Spawn);
        }
        return prSpawn;
    }

    /**
     * Inclusive containment on the insets: shared edges count as inside.
     */
    private boolean planeContainsPlane(Plane prSpawn, Plane p) {
        Rect r1 = prSpawn.getInset();
        Rect r2 = p.getInset();

        return (r1.getLeft() <= r2.getLeft() && r1.getTop() <= r2.getTop() &&
                r1.getBottom() >= r2.getBottom() && r1.getRight() >= r2.getRight());
    }

    /**
     * Returns true if there is no spawn plane or the given plane lies completely inside it
     */
    protected boolean planeIsInSpawnPlane(GroupId groupId, final Plane p) {
        Plane prSpawn = getSpawnPlane(groupId);
        return prSpawn == null || planeContainsPlane(prSpawn, p);
    }

    /**
     * Acts only on video storage QR areas on the cover. While its rotated bounds meet the spine
     * bleed plane, the area moves one unit per step towards the side its centre is on. A QR
     * centred at 495 with the spine centred at 500 moves left until rectsIntersect is false; a
     * centre exactly on the spine centre moves right.
     */
    public void relocateIfQRCode(String id) {
        Area area = getData().getArea(id);
        Markers.MarkerSet<AreaSubType> areaSubTypeFlags = area.getMarkers()
                .get(Markers.Namespace.AREA_SUBTYPE, AreaSubType.class);
        if (!areaSubTypeFlags.has(AreaSubType.QR_CODE_FOR_VIDEO_STORAGE)) {
            return;
        }
        GroupId groupId = area.getParentGroup().getId();
        if (groupId == GroupId.Cover) {
            // move the qr code step by step out of the spine, towards the nearer side
            while (true) {
                android.graphics.RectF spineBounds = getData().getPlaneBounds(groupId, PlaneType.CoverSpineBleed);
                RectF spine = new RectF(spineBounds.left, spineBounds.top, spineBounds.right, spineBounds.bottom);
                RectF bounds = new RectF(area.getLeft(), area.getTop(), area.getLeft() + area.getWidth(),
                        area.getTop() + area.getHeight());
                if (!AreaHelper.rectsIntersect(spine, 0, bounds, area.getRotation())) {
                    return;
                }
                if (bounds.left + bounds.width() / 2 < spine.left + spine.width() / 2) {
                    area.setLeft(area.getLeft() - 1);
                } else {
                    area.setLeft(area.getLeft() + 1);
                }
            }
        }
    }

    /**
     * Subclasses create the background areas for the plane rectangle and complete with their ids,
     * or null.
     */
    protected abstract ListenableFuture<List<String>> setBackground(Object background, RectF plane);

    /**
     * swapContent locks both area ids against preview preparation while it edits them; delayLowRes
     * holds back low-resolution previews around template layout.
     */
    public interface PreparationLocker {
        void lockPreparation(String areaId);

        void cancelAndLockPreparation(String areaId);

        void unlockPreparation(String areaId);

        void delayLowRes(boolean onOff);
    }

    /**
     * Gets the area and property of a newly added video within the length limit; running done
     * reports the set-content result.
     */
    public interface ListenerOnVideo {
        void onVideoAreaAdd(AreaImage areaImage, PropertiesVideo propertiesVideo, RunnableOnce done);
    }

    /**
     * Told when photo, SVG and video files are taken into or dropped from areas.
     */
    public interface ListenerOnFile {
        void onFileAdd(Id uri);

        void onFileRemove(Id uri);
    }

    public interface ListenerOnDesignDocument {
        void onDesignDocument(DesignDocument designDocument);

        void onDesignDocumentSet(DesignDocument designDocument);

        void onStyleApplied(String id);
    }

    /**
     * onTemplate runs before the layout job; onTemplateSet runs from the posted step after it.
     */
    public interface ListenerOnTemplate {
        void onTemplate(Template t);

        void onTemplateSet(Template t);
    }

    /**
     * Told after an effect was added to an image.
     */
    public interface ListenerOnContent {
        void onSetImageEffect(AreaImage obj);
    }

    /**
     * One target for applyToEach: a group and the plane type to look for in it.
     */
    public static class ToApply {
        public GroupId group;
        public PlaneType plane;

        public ToApply(GroupId group, PlaneType plane) {
            this.group = group;
            this.plane = plane;
        }
    }

    /**
     * Set to null by destroy.
     */
    protected de.brilaro.core.concurrent.ListeningExecutorService mThreadPoolSetLayout;
    private VideoCreatorQueue<?> mVideoCreatorQueue;
    private Paint mHelpLinesPaintSolid;
    private Paint mHelpLinesPaintWeakA;
    private Paint mHelpLinesPaintWeakB;
    private Paint mHelpLinesPaintWeakTransient;

    private Paint mHelpLinesPaintText;
    private final int mHelpLinesGap;
    private int mHelpLineOverdrawLength;
    private Paint mHelpLineCirclePaint;
    private final AreaInfosEdit mAreaInfos;
    private ListenerOnVideo mListenerOnVideo;

    private ListenerOnFile mListenerOnImage;
    protected ListenerOnTemplate mListenerOnTemplate;
    private ListenerOnContent mListenerOnContent;
    protected ListenerOnDesignDocument mListenerOnDesignDocument;
    private Paint mPaintMark;
    private Paint mPaintLooseMark;
    private Paint mPaintSelect;
    private Paint mPaintLooseSelect;
    /**
     * Distance in screen pixels from the area edge to the outside tool icons and their connectors.
     */
    private final int mOutsideToolOffset;
    private int mSizeOfNewAreaImage;
    private int mSizeOfNewAreaText;
    /**
     * delete, setPosition, setScale and setRotation act on this area and need it to be set.
     */
    private Area mObjSelected;
    /**
     * Area under a drag; the setContent overloads fill it first.
     */
    protected Area mObjMarked;
    /**
     * Inset of the marked plane in world units; used only while no area is marked.
     */
    private RectF mPlaneMarked;
    protected ViewDragTargets.DropSection mSetContentSection;
    /**
     * Java resolves PEE_Logic.x in this class to this field rather than the type, so every such
     * call goes through this instance.
     */
    protected final PEE_Logic PEE_Logic = new PEE_Logic();
    private ToolMode mToolMode = ToolMode.NONE;
    /**
     * Cached z-order answers; null triggers checkChangeZOrder.
     */
    private Boolean mObjSelCanZUp = null;
    private Boolean mObjSelCanZDown = null;

    private OutsideToolLocation mToolLocMove = OutsideToolLocation.RIGHT;
    private OutsideToolLocation mToolLocRotate = OutsideToolLocation.BOTTOM;
    private boolean mInToolEditMode;
    private int mViewportWidth;
    private int mViewportHeight;
    private boolean mIsEditToolsVisible = true;
    private boolean mIsSelectionVisible = true;
    private boolean mInToolProcessingMode;
    private boolean mOutsideToolRotateEnabled = true;
    private List<Float> mHelpLinesSolidV;
    private List<String> mHelpLinesSolidVText;
    private List<Float> mHelpLinesSolidH;
    private List<String> mHelpLinesSolidHText;
    private List<Float> mHelpLinesDashedV;
    private List<String> mHelpLinesDashedVText;
    private List<Float> mHelpLinesDashedH;
    private List<String> mHelpLinesDashedHText;
    private int mCustomHelpLinesMargin;
    private int mCustomHelpLinesMarginToLine;
    protected final UIController mController;
    protected final ImageController mImageController;
    protected ImagePreviewsCallbacks mImagePreviewsCallbacks;
    private final SnapController mSnapController;
    private BackgroundProvider mBackgroundProvider;

    protected boolean mSideButtonsDisabled = false;
    /**
     * When true, draw skips marks, frames and view tools, and clearAreaInfos keeps the infos.
     */
    protected boolean mMultiGroup = false;
    private BmpIcon mIcoScale;
    private BmpIcon mIcoScaleProp;
    private BmpIcon mIcoMove;
    private BmpIcon mIcoRotate;
    private boolean mDrawViewToolsActive = false;
    /**
     * getEmptyArea only looks at areas in EDITABLE subgroups.
     */
    private Predicate<SubGroupId> mSubGroupFilter = id -> id.getCategories().contains(SubGroupCategory.EDITABLE);
    /**
     * Thread group for fixupAreaBounds jobs; destroy kills it.
     */
    private ThreadGroup mThreads = new ThreadGroup(
            Thread.currentThread().getThreadGroup(), getClass().getName());
    private ListenerOnDirtyObjects mListenerOnDirtyObjects;
    private PreparationLocker mPreparationLocker;

    /**
     * Reused by setScale for the selected HTML area and re-pointed on each call.
     */
    private HtmlTextEditorPPM mHtmlEditor;
}
