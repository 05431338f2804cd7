/*
 * Records where each area of a page group sits relative to the page's safe and bleed planes, then
 * moves and resizes the areas from those records after the page format changes.
 * computeAreaPositions builds one StaticAreaPos per area in mAreaPositions, holding its rotated
 * bounding box, normalized corners and image matrix. saveMatrices deep-copies these records into
 * mSavedAreaPositions. resizeContentIfNeeded converts the records back against the group's current
 * planes, rewrites area bounds and image matrices, stretches drawing areas to the bleed and
 * restores their centers. The maps are keyed by GroupId, and the overlap queries reuse scratch
 * buffers held by the instance, so calls must not overlap.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit;

import android.graphics.Matrix;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.UtilBitmap;

import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.UtilArea;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.utils.UtilAreaInnerMatrixKt;
import de.brilaro.cewe.project.CWProjectPPM;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaDrawing;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneCategory;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.Rect;
import de.brilaro.cewe.wdyppm.v1.SubGroup;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.lang.RefInt;
import de.brilaro.core.log.Log;
import de.brilaro.core.math.UtilMath;
import de.brilaro.core.math.Vec2f;
import de.brilaro.wdg.android.AndroidGraphics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import std.datasource.VFS;

public class PEE_Logic {
    /**
     * Type filters used by getIntersectingAreasSortedFiltered; this one and mZOrderFilterImage
     * both list Html, Image and SVG.
     */
    private final AreaType[] mZOrderFilterHtml;
    private static PlaneType[] sReferencePlanes;
    private final AreaType[] mZOrderFilterImage;
    /**
     * Scratch matrix and two 8-float corner buffers for getIntersectingAreasSorted. The queried
     * area's corners stay in buffer 1 while each other area uses buffer 2, so the first result
     * isn't overwritten.
     */
    final IMatrix mTmpMatrix;
    private final float[] mTmpRectValues1;
    private final float[] mTmpRectValues2;
    public final AreaHelper mAreaHelper;
    /**
     * Drawing centers per group, gathered by computeAreaPositions only when absent;
     * resizeContentIfNeeded restores them and then stores null so the next compute gathers fresh
     * ones.
     */
    public Map<GroupId, AreaHelper.DrawingAreasCenterInfos> mDrawingAreasCenterInfo;
    /**
     * Records from the latest computeAreaPositions in getSortedAreas order, with production
     * backgrounds left out; nullifyAreaPositions stores null here.
     */
    public Map<GroupId, List<StaticAreaPos>> mAreaPositions;
    /**
     * Deep copies made by saveMatrices; resizeContentIfNeeded pairs them with mAreaPositions by
     * index and reads only innerMatrix from them.
     */
    public Map<GroupId, List<StaticAreaPos>> mSavedAreaPositions;

    static {
        PEE_Logic.sReferencePlanes = new PlaneType[]{PlaneType.LeftPageSafe, PlaneType.RightPageSafe, PlaneType.LeftPageBleed, PlaneType.RightPageBleed, PlaneType.SinglePageSafe, PlaneType.SinglePageBleed};
    }

    public PEE_Logic() {
        this.mZOrderFilterHtml = new AreaType[] {AreaType.Html, AreaType.Image, AreaType.SVG};
        final AreaType html = AreaType.Html;
        final AreaType image = AreaType.Image;
        final AreaType svg = AreaType.SVG;
        this.mZOrderFilterImage = new AreaType[] {html, image, svg};
        this.mAreaHelper = AreaHelper.CreateWithoutProject();
        this.mDrawingAreasCenterInfo = new HashMap<GroupId, AreaHelper.DrawingAreasCenterInfos>();
        this.mAreaPositions = new HashMap<GroupId, List<StaticAreaPos>>();
        this.mSavedAreaPositions = new HashMap<GroupId, List<StaticAreaPos>>();
        this.mTmpMatrix = AndroidGraphics.getInstance().createMatrix();
        this.mTmpRectValues1 = new float[8];
        this.mTmpRectValues2 = new float[8];
    }

    /**
     * Returns the inset rectangle of the first plane of the group that passes a condition built
     * from the BLEED and FULL categories.
     */
    public final RectF getFullRectBleed(final ProjectDocument doc, final GroupId id) {
        return doc.getGroup(id).filterPlanes(new AbsBarController.CategoryAndCond<Plane>(PlaneCategory.BLEED, PlaneCategory.FULL)).get(0).getInset().asRectF();
    }

    /**
     * Sets every drawing area of the group to the group's full bleed rectangle. It then refreshes
     * the drawing matrices of entangled non-empty image areas and re-sorts the entangled z-order.
     */
    public void updateDrawingAreas(final Group group) {
        final List<Area> areas = group.getSortedAreas();
        final Iterator<Area> iterator = areas.iterator();
        while (iterator.hasNext()) {
            final Area area = iterator.next();
            if (area.hasAbstraction(AreaDrawing.class)) {
                // Computed again for each drawing area, so a group with several drawing areas
                // gives each the same rectangle.
                final RectF fullRectBleed = this.getFullRectBleed(group.getParentDocument(), group.getId());
                area.setLeft(fullRectBleed.left);
                area.setTop(fullRectBleed.top);
                area.setWidth(fullRectBleed.width());
                area.setHeight(fullRectBleed.height());
                for (final Area entangledArea : UtilArea.getAllEntangledAreas(area)) {
                    if (entangledArea.hasAbstraction(AreaImage.class) && !entangledArea.getAbstraction(AreaImage.class).isEmpty()) {
                        AreaHelper.updateEntangledDrawingMatrices(entangledArea);
                    }
                    // Runs once per entangled area of the drawing area, so the z-order pass
                    // repeats; it does nothing if the drawing area has no entangled areas.
                    this.restoreZOrderForEntangledAreas(area);
                }
            }
        }
    }

    /**
     * Collects, in the subgroup's sorted order, the areas whose type passes the filter and whose
     * converted corner quads collide with the given area's quad. The given area is included at its
     * own position, and indexOfArea receives its index in the result. If the area's own type fails
     * the filter, indexOfArea is left unchanged.
     */
    public List<Area> getIntersectingAreasSorted(final Area area, final RefInt indexOfArea, final AreaType... filterForAreatype) {
        final SubGroup subGroup = area.getParentDocument().getSubGroupOfArea(area.getId());
        final List<Area> sortedAreas = subGroup.getSortedAreas();
        final List<Area> results = new ArrayList<Area>();
        final float[] rect1 = UtilArea.getAreaConverted(area, this.mTmpRectValues1, this.mTmpMatrix);
        for (final Area other : sortedAreas) {
            // Null disables type filtering. A call with no varargs passes an empty array, which
            // matches no type and yields an empty list.
            if (filterForAreatype != null) {
                boolean eqTypes = false;
                for (final AreaType filter : filterForAreatype) {
                    if (filter == other.getType()) {
                        eqTypes = true;
                        break;
                    }
                }
                if (!eqTypes) {
                    continue;
                }
            }
            if (other.getId().equals(area.getId())) {
                indexOfArea.set(results.size());
                results.add(other);
            } else {
                final float[] rect2 = UtilArea.getAreaConverted(other, this.mTmpRectValues2, this.mTmpMatrix);
                if (!UtilMath.areRectsColliding(rect1, rect2)) {
                    continue;
                }
                results.add(other);
            }
        }
        return results;
    }

    /**
     * Chooses the type filter from the area's own type and delegates to
     * getIntersectingAreasSorted. Only Html, Image and SVG areas are accepted.
     */
    public List<Area> getIntersectingAreasSortedFiltered(final Area area, final RefInt indexOfArea) {
        AreaType[] filterAreaTypes = null;
        switch (area.getType()) {
            case Html: {
                filterAreaTypes = this.mZOrderFilterHtml;
                break;
            }
            case Image:
            case SVG: {
                filterAreaTypes = this.mZOrderFilterImage;
                break;
            }
            default: {
                // Any other area type ends the call with an IllegalStateException.
                throw new IllegalStateException("You can't do that");
            }
        }
        return this.getIntersectingAreasSorted(area, indexOfArea, filterAreaTypes);
    }

    /**
     * Deep-copies the group's current records so later edits to the live list don't reach the
     * saved ones. It does nothing when computeAreaPositions hasn't run for the group or
     * nullifyAreaPositions cleared it.
     */
    public void saveMatrices(final Group group) {
        if (this.mAreaPositions.get(group.getId()) == null) {
            return;
        }
        // Replaces any earlier saved list for the group.
        this.mSavedAreaPositions.put(group.getId(), new ArrayList<StaticAreaPos>());
        for (final StaticAreaPos pos : this.mAreaPositions.get(group.getId())) {
            final StaticAreaPos copiedPos = new StaticAreaPos();
            copiedPos.copy(pos);
            this.mSavedAreaPositions.get(group.getId()).add(copiedPos);
        }
    }

    void setProject(final CWProjectPPM project) {
        this.mAreaHelper.setProject(project);
    }

    /**
     * Repositions every recorded area of the group against the current planes, using the records
     * from computeAreaPositions and the copies from saveMatrices; the two page-size parameters are
     * not read. isCrop selects whether image matrices are rescaled from the current records or the
     * saved ones. Drawing areas are always refitted at the end, and stored drawing centers are
     * restored and cleared.
     */
    public void resizeContentIfNeeded(final float newTotalPageWidth, final float newTotalPageHeight, final boolean isCrop, final Group group) {
        // Without both live and saved records, only the drawing-area refit and center restore run.
        if (this.mAreaPositions.get(group.getId()) == null || this.mSavedAreaPositions.get(group.getId()) == null) {
            this.updateDrawingAreas(group);
            if (this.mDrawingAreasCenterInfo.get(group.getId()) != null) {
                try {
                    this.mAreaHelper.restoreDrawingAreaCenters(this.mDrawingAreasCenterInfo.get(group.getId()));
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Cleared so the next computeAreaPositions gathers centers from the new layout.
                this.mDrawingAreasCenterInfo.put(group.getId(), null);
            }
            return;
        }
        // Assumes both lists have the same length and order, which holds when saveMatrices copied
        // the list that is still live.
        for (int i = 0; i < this.mAreaPositions.get(group.getId()).size(); ++i) {
            final StaticAreaPos areaStaticsNew = this.mAreaPositions.get(group.getId()).get(i);
            final StaticAreaPos areaStaticsOld = this.mSavedAreaPositions.get(group.getId()).get(i);
            // Always true for recorded entries, because computeAreaPositions already skips
            // production backgrounds.
            if (!areaStaticsNew.area.hasAbstraction(AreaProductionBackground.class)) {
                // Converts this record in place. The method doesn't check staticsAreRelative, so a
                // second resize without a new computeAreaPositions would convert already absolute
                // values again.
                areaStaticsNew.makeStaticsAbsolute();
                float left = areaStaticsNew.leftStatic;
                float top = areaStaticsNew.topStatic;
                float width = areaStaticsNew.rightStatic - left;
                float height = areaStaticsNew.bottomStatic - top;
                // Read before the setters below so the size change can be passed to
                // scaleMatrix_cropMove.
                final float oldWidth = areaStaticsNew.area.getWidth();
                final float oldHeight = areaStaticsNew.area.getHeight();
                // For tilted areas, a box with the recorded aspect is fitted and centered inside
                // the new bounding box. With aspect 2 and a 100x60 box (aspect 1.67), the height
                // becomes 50 and top moves down 5. With a 100x40 box (aspect 2.5), the width
                // becomes 80 and left moves right 10.
                if (areaStaticsNew.oldRotation % 90 != 0) {
                    if (areaStaticsNew.oldBboxAspect > width / height) {
                        float unrotatedHeight = width / areaStaticsNew.oldBboxAspect;
                        top += (height - unrotatedHeight) / 2.0f;
                        height = unrotatedHeight;
                    }
                    else {
                        final float unrotatedWidth = height * areaStaticsNew.oldBboxAspect;
                        left += (width - unrotatedWidth) / 2.0f;
                        width = unrotatedWidth;
                    }
                }
                // Places the normalized corners from getRotatedBoundaries back into the absolute
                // box.
                final Vec2f topLeftRel = new Vec2f(areaStaticsNew.upperLeft[0] * width + left, areaStaticsNew.upperLeft[1] * height + top);
                final Vec2f topRightRel = new Vec2f(areaStaticsNew.upperRight[0] * width + left, areaStaticsNew.upperRight[1] * height + top);
                final Vec2f bottomLeftRel = new Vec2f(areaStaticsNew.lowerLeft[0] * width + left, areaStaticsNew.lowerLeft[1] * height + top);
                final Matrix boxMatrix = new Matrix();
                final float[] rotatedUpperLeft = { topLeftRel.x, topLeftRel.y };
                final float rotatedX = left + width / 2.0f;
                final float rotatedY = top + height / 2.0f;
                // Turning the rotated upper-left corner back by the area's rotation about the box
                // center gives the unrotated left and top. The area rotates about its own center,
                // which is also the center of its rotated bounding box.
                boxMatrix.setRotate(-areaStaticsNew.oldRotation, rotatedX, rotatedY);
                boxMatrix.mapPoints(rotatedUpperLeft);
                // Edge lengths between mapped corners give the unrotated size; the area's rotation
                // itself is not changed.
                final float newWidth = topRightRel.sub(topLeftRel).length();
                final float newHeight = bottomLeftRel.sub(topLeftRel).length();
                left = rotatedUpperLeft[0];
                top = rotatedUpperLeft[1];
                areaStaticsNew.area.setLeft(left);
                areaStaticsNew.area.setTop(top);
                areaStaticsNew.area.setWidth(newWidth);
                areaStaticsNew.area.setHeight(newHeight);
                // imgSize is null for non-image areas, empty images, or when getImgSize failed,
                // and then the image matrix is left as is.
                if (areaStaticsNew.imgSize != null) {
                    // Without crop, the matrix is rebuilt from the saved copy. With crop, it is
                    // rebuilt from the live record's matrix. fitMatrix then adjusts the new matrix
                    // against that same source.
                    if (!isCrop) {
                        final float[] matrix = PEE_Cewe.scaleMatrix_cropMove(areaStaticsNew.imgSize.getWidth(), areaStaticsNew.imgSize.getHeight(), newWidth, newHeight, areaStaticsOld.innerMatrix, newWidth - oldWidth, newHeight - oldHeight, isCrop, oldHeight, oldWidth);
                        areaStaticsNew.area.getAbstraction(AreaImage.class).setImageMatrix(matrix);
                        UtilAreaInnerMatrixKt.fitMatrix(areaStaticsNew.area.getAbstraction(AreaImage.class), areaStaticsOld.innerMatrix, areaStaticsNew.imgSize);
                    }
                    else {
                        final float[] matrix = PEE_Cewe.scaleMatrix_cropMove(areaStaticsNew.imgSize.getWidth(), areaStaticsNew.imgSize.getHeight(), newWidth, newHeight, areaStaticsNew.innerMatrix, newWidth - oldWidth, newHeight - oldHeight, isCrop, oldHeight, oldWidth);
                        areaStaticsNew.area.getAbstraction(AreaImage.class).setImageMatrix(matrix);
                        UtilAreaInnerMatrixKt.fitMatrix(areaStaticsNew.area.getAbstraction(AreaImage.class), areaStaticsNew.innerMatrix, areaStaticsNew.imgSize);
                    }
                }
            }
        }
        // Runs after all areas move, so the drawing refit and entangled matrices see final
        // positions.
        this.updateDrawingAreas(group);
        if (this.mDrawingAreasCenterInfo.get(group.getId()) != null) {
            try {
                this.mAreaHelper.restoreDrawingAreaCenters(this.mDrawingAreasCenterInfo.get(group.getId()));
            }
            catch (Exception ex2) {
                ex2.printStackTrace();
            }
            this.mDrawingAreasCenterInfo.put(group.getId(), null);
        }
    }

    /**
     * Returns the axis-aligned box of the area rotated by its rotation about its center, plus
     * three corners as fractions of that box. Example: a 100x50 area at 0,0 rotated 90 gives a box
     * of left 25, top -25, 50x100, with upper-left (1,0), upper-right (1,1) and lower-left (0,0).
     */
    public Boundaries getRotatedBoundaries(final Area area) {
        // Corners in the order upper-left, upper-right, lower-left, lower-right; even entries hold
        // x values and odd entries y values.
        final float[] points = { area.getLeft(), area.getTop(), area.getLeft() + area.getWidth(), area.getTop(), area.getLeft(), area.getTop() + area.getHeight(), area.getLeft() + area.getWidth(), area.getTop() + area.getHeight() };
        final Matrix rotate = new Matrix();
        rotate.setRotate(area.getRotation(), area.getLeft() + area.getWidth() / 2.0f, area.getTop() + area.getHeight() / 2.0f);
        rotate.mapPoints(points);
        final Boundaries bboxRotated = new Boundaries();
        bboxRotated.left = AreaHelper.minElement(points, 0, 8, 2);
        bboxRotated.top = AreaHelper.minElement(points, 1, 8, 2);
        bboxRotated.width = AreaHelper.maxElement(points, 0, 8, 2) - bboxRotated.left;
        bboxRotated.height = AreaHelper.maxElement(points, 1, 8, 2) - bboxRotated.top;
        // A zero width or height makes these float divisions infinite or NaN.
        bboxRotated.upperLeftPoint = new float[] { (points[0] - bboxRotated.left) / bboxRotated.width, (points[1] - bboxRotated.top) / bboxRotated.height };
        bboxRotated.upperRightPoint = new float[] { (points[2] - bboxRotated.left) / bboxRotated.width, (points[3] - bboxRotated.top) / bboxRotated.height };
        bboxRotated.lowerLeftPoint = new float[] { (points[4] - bboxRotated.left) / bboxRotated.width, (points[5] - bboxRotated.top) / bboxRotated.height };
        return bboxRotated;
    }

    /**
     * Rebuilds the group's record list from scratch, capturing each non-background area's
     * rotation, rotated bounding box, normalized corners, image size and image matrix, with edges
     * stored relative to reference planes. The page-size parameters are not read.
     */
    public void computeAreaPositions(final float totalPageWidth, final float totalPageHeight, final Group group) {
        this.mAreaPositions.put(group.getId(), new ArrayList<StaticAreaPos>());
        final List<Area> areas = group.getSortedAreas();
        // Kept if already present, so centers survive repeated computes until a resize restores
        // and clears them.
        if (this.mDrawingAreasCenterInfo.get(group.getId()) == null) {
            this.mDrawingAreasCenterInfo.put(group.getId(), this.mAreaHelper.gatherDrawingAreaCenterInfos(group));
        }
        for (final Area area : areas) {
            if (!area.hasAbstraction(AreaProductionBackground.class)) {
                final StaticAreaPos areaStatics = new StaticAreaPos();
                areaStatics.area = area;
                areaStatics.oldRotation = area.getRotation();
                final Boundaries bboxRotated = this.getRotatedBoundaries(area);
                if (area.hasAbstraction(AreaImage.class)) {
                    final AreaImage imageAbstraction = area.getAbstraction(AreaImage.class);
                    if (!imageAbstraction.isEmpty()) {
                        // Blocks until the background size lookup finishes; it may return null.
                        areaStatics.imgSize = this.getImgSize(area);
                        // Copies the current image matrix into the record's own 9-float array.
                        imageAbstraction.getImageMatrix(areaStatics.innerMatrix);
                    }
                }
                // The edges, and the area set above, must be in place before makeStaticsRelative,
                // which derives the aspect and reference planes from them.
                areaStatics.leftStatic = bboxRotated.left;
                areaStatics.rightStatic = bboxRotated.left + bboxRotated.width;
                areaStatics.topStatic = bboxRotated.top;
                areaStatics.bottomStatic = bboxRotated.top + bboxRotated.height;
                areaStatics.makeStaticsRelative();
                areaStatics.upperLeft = bboxRotated.upperLeftPoint;
                areaStatics.upperRight = bboxRotated.upperRightPoint;
                areaStatics.lowerLeft = bboxRotated.lowerLeftPoint;
                this.mAreaPositions.get(group.getId()).add(areaStatics);
            }
        }
    }

    /**
     * Looks up the image's rotated pixel size on a GCD task and blocks the caller on both futures.
     * Any failure is logged and yields null.
     */
    public Dimension getImgSize(final Area area) {
        try {
            return GCD.submit("getImgSize", new Callable<Dimension>() {
                @Override
                public Dimension call() throws Exception {
                    return UtilBitmap.getRotatedDimension(AndroidGraphics.getInstance(), SM.getDSP(), area.getAbstraction(AreaImage.class).getImage(), VFS.getCache(), false).get();
                }
            }).get();
        }
        catch (Throwable t) {
            Log.e(this.getClass(), t);
            return null;
        }
    }

    /**
     * Storing null sends the next resizeContentIfNeeded down its early path, and saveMatrices then
     * does nothing.
     */
    public void nullifyAreaPositions(final Group group) {
        this.mAreaPositions.put(group.getId(), null);
    }

    /**
     * Brings entangled areas of the area's subgroup to the front, in their current sorted order.
     * Each one is immediately followed by its own entangled areas, whose drawing matrices are
     * updated against it. The argument supplies only the document and subgroup.
     */
    public void restoreZOrderForEntangledAreas(final Area area) {
        // Holds the document lock and then the group lock while reading and reordering the
        // subgroup's areas.
        synchronized (area.getParentDocument()) {
            synchronized (area.getParentGroup()) {
                final SubGroup subGroup = area.getParentSubGroup();
                final List<Area> entangled = new ArrayList<Area>(16);
                for (final Area candidate : subGroup.getSortedAreas()) {
                    final Markers.MarkerSet<String> entangledMarker = candidate.getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED);
                    // An area counts when its entangled marker set is empty or contains its own
                    // id, so areas without entangled markers are moved too.
                    final boolean isEntangled = entangledMarker.getSize() == 0 || (entangledMarker.getSize() >= 1 && entangledMarker.has(candidate.getId()));
                    if (!isEntangled) {
                        continue;
                    }
                    entangled.add(candidate);
                }
                if (entangled.isEmpty()) {
                    return;
                }
                // Sending each one to the front in sorted order keeps their relative stacking and
                // lifts them above all others.
                for (int i = 0; i < entangled.size(); ++i) {
                    final Area e = entangled.get(i);
                    area.getParentDocument().areaSendToFront(e.getId());
                    final Collection<Area> areas = AreaHelper.getAllEntangledAreas(e);
                    for (final Area entangledArea : areas) {
                        area.getParentDocument().areaSendToFront(entangledArea.getId());
                        AreaHelper.updateDrawingMatrix(entangledArea, e);
                    }
                }
            }
        }
    }

    /**
     * Holds one area's position between computeAreaPositions and resizeContentIfNeeded.
     * makeStaticsRelative must run once before makeStaticsAbsolute, which relies on the totals and
     * references it stores.
     */
    private class StaticAreaPos {
        /**
         * Bounding-box edges: absolute coordinates, or offsets from the reference planes' edges
         * while staticsAreRelative is true.
         */
        float leftStatic;
        float rightStatic;
        float topStatic;
        float bottomStatic;
        /**
         * Corner fractions of the rotated bounding box taken from Boundaries; copy() doesn't carry
         * them.
         */
        float[] upperLeft;
        float[] upperRight;
        float[] lowerLeft;
        Area area;
        /**
         * When true, rightStatic and bottomStatic hold the area's unrotated width and height and
         * are not scaled.
         */
        boolean preserveOriginalSize;
        Dimension imgSize;
        float[] innerMatrix;
        /**
         * Cut-plane size when the record was made relative; makeStaticsAbsolute scales offsets by
         * the new size divided by these.
         */
        float oldWidthTotal;
        float oldHeightTotal;
        /**
         * Degrees; resize applies the unrotated-box fitting only when this is not a multiple of
         * 90.
         */
        int oldRotation;
        float oldBboxAspect;
        boolean staticsAreRelative;
        PlaneType staticReferenceLeft;
        PlaneType staticReferenceTop;
        PlaneType staticReferenceRight;
        PlaneType staticReferenceBottom;

        StaticAreaPos() {
            this.preserveOriginalSize = false;
            this.innerMatrix = new float[9];
            this.staticsAreRelative = false;
        }

        /**
         * Copies the edges, area, image size, a fresh copy of innerMatrix, totals, rotation and
         * references. The corners, aspect and flags keep their constructor or default values.
         */
        public void copy(final StaticAreaPos toCopy) {
            this.leftStatic = toCopy.leftStatic;
            this.rightStatic = toCopy.rightStatic;
            this.topStatic = toCopy.topStatic;
            this.bottomStatic = toCopy.bottomStatic;
            this.area = toCopy.area;
            this.imgSize = toCopy.imgSize;
            this.innerMatrix = new float[9];
            for (int i = 0; i < toCopy.innerMatrix.length; ++i) {
                this.innerMatrix[i] = toCopy.innerMatrix[i];
            }
            this.oldWidthTotal = toCopy.oldWidthTotal;
            this.oldHeightTotal = toCopy.oldHeightTotal;
            this.oldRotation = toCopy.oldRotation;
            this.staticReferenceLeft = toCopy.staticReferenceLeft;
            this.staticReferenceTop = toCopy.staticReferenceTop;
            this.staticReferenceRight = toCopy.staticReferenceRight;
            this.staticReferenceBottom = toCopy.staticReferenceBottom;
        }

        /**
         * Picks the horizontal reference plane for an x coordinate. With a left page cut, x is
         * compared with the center of the single-page cut to choose the left or right page. Then x
         * within that page's safe span yields Safe, and otherwise Bleed. Without a left page cut,
         * the single-page planes are used.
         */
        protected PlaneType findHReference(final float area) {
            if (this.area.getParentGroup().hasPlane(PlaneType.LeftPageCut)) {
                final Rect cut = this.area.getParentGroup().getPlane(PlaneType.SinglePageCut).getInset();
                final float cutCenterpoint = cut.getLeft() + cut.getWidth() / 2.0f;
                if (area < cutCenterpoint) {
                    final Rect inset = this.area.getParentGroup().getPlane(PlaneType.LeftPageSafe).getInset();
                    if (area < inset.getLeft() || area > inset.getLeft() + inset.getWidth()) {
                        return PlaneType.LeftPageBleed;
                    }
                    return PlaneType.LeftPageSafe;
                }
                else {
                    final Rect inset = this.area.getParentGroup().getPlane(PlaneType.RightPageSafe).getInset();
                    if (area < inset.getLeft() || area > inset.getLeft() + inset.getWidth()) {
                        return PlaneType.RightPageBleed;
                    }
                    return PlaneType.RightPageSafe;
                }
            }
            else {
                final Rect inset = this.area.getParentGroup().getPlane(PlaneType.SinglePageSafe).getInset();
                if (area < inset.getLeft() || area > inset.getLeft() + inset.getWidth()) {
                    return PlaneType.SinglePageBleed;
                }
                return PlaneType.SinglePageSafe;
            }
        }

        /**
         * Vertical reference for a y coordinate: SinglePageSafe when y is within its top and
         * bottom, else SinglePageBleed.
         */
        protected PlaneType findVReference(final float area) {
            final Rect inset = this.area.getParentGroup().getPlane(PlaneType.SinglePageSafe).getInset();
            if (area < inset.getTop() || area > inset.getTop() + inset.getHeight()) {
                return PlaneType.SinglePageBleed;
            }
            return PlaneType.SinglePageSafe;
        }

        /**
         * Reads the four absolute edges, so it must run before they are made relative.
         */
        void setReferences() {
            this.staticReferenceLeft = this.findHReference(this.leftStatic);
            this.staticReferenceRight = this.findHReference(this.rightStatic);
            this.staticReferenceTop = this.findVReference(this.topStatic);
            this.staticReferenceBottom = this.findVReference(this.bottomStatic);
        }

        /**
         * Turns the absolute edges into offsets from their reference planes. Example: left 30 with
         * a safe inset starting at 10 stores 20.
         */
        void makeStaticsRelative() {
            // Aspect of the rotated bounding box, used later for the tilted-area fit; a zero
            // height makes it infinite or NaN.
            this.oldBboxAspect = (this.rightStatic - this.leftStatic) / (this.bottomStatic - this.topStatic);
            // The left page cut is used when present, otherwise the single-page cut.
            final Rect paperSizeToUse = this.area.getParentGroup().hasPlane(PlaneType.LeftPageCut) ? this.area.getParentGroup().getPlane(PlaneType.LeftPageCut).getInset() : this.area.getParentGroup().getPlane(PlaneType.SinglePageCut).getInset();
            this.oldWidthTotal = paperSizeToUse.getWidth();
            this.oldHeightTotal = paperSizeToUse.getHeight();
            // Areas with QR-code video properties keep their size; only their position follows the
            // page.
            if (AreaHelper.getVideoPropertiesForQRCode(this.area) != null) {
                this.preserveOriginalSize = true;
            }
            this.staticsAreRelative = true;
            this.setReferences();
            Rect inset = this.area.getParentGroup().getPlane(this.staticReferenceLeft).getInset();
            this.leftStatic -= inset.getLeft();
            inset = this.area.getParentGroup().getPlane(this.staticReferenceTop).getInset();
            this.topStatic -= inset.getTop();
            // With a preserved size, the right and bottom references copy the left and top ones so
            // the size is not shifted by another plane.
            if (this.preserveOriginalSize) {
                this.rightStatic = this.area.getWidth();
                this.bottomStatic = this.area.getHeight();
                this.staticReferenceRight = this.staticReferenceLeft;
                this.staticReferenceBottom = this.staticReferenceTop;
            }
            else {
                inset = this.area.getParentGroup().getPlane(this.staticReferenceBottom).getInset();
                this.bottomStatic -= inset.getBottom();
                inset = this.area.getParentGroup().getPlane(this.staticReferenceRight).getInset();
                this.rightStatic -= inset.getRight();
            }
        }

        /**
         * Reverses makeStaticsRelative against the group's current planes. Each offset is scaled
         * by the ratio of the new cut size to the recorded one, and the plane edge is added back.
         * Example: offset 20, cut width from 200 to 300 (x1.5), new safe left 12 gives left 42.
         */
        void makeStaticsAbsolute() {
            this.staticsAreRelative = false;
            final Rect paperSizeToUse = this.area.getParentGroup().hasPlane(PlaneType.LeftPageCut) ? this.area.getParentGroup().getPlane(PlaneType.LeftPageCut).getInset() : this.area.getParentGroup().getPlane(PlaneType.SinglePageCut).getInset();
            // A zero recorded width or height makes these factors infinite or NaN.
            final float widthMul = paperSizeToUse.getWidth() / this.oldWidthTotal;
            final float heightMul = paperSizeToUse.getHeight() / this.oldHeightTotal;
            this.leftStatic *= widthMul;
            this.leftStatic += this.area.getParentGroup().getPlane(this.staticReferenceLeft).getInset().getLeft();
            this.topStatic *= heightMul;
            this.topStatic += this.area.getParentGroup().getPlane(this.staticReferenceTop).getInset().getTop();
            // A preserved width and height are added to the new left and top unscaled, giving
            // right and bottom edges.
            if (this.preserveOriginalSize) {
                this.rightStatic += this.leftStatic;
                this.bottomStatic += this.topStatic;
            }
            else {
                this.rightStatic *= widthMul;
                this.rightStatic += this.area.getParentGroup().getPlane(this.staticReferenceRight).getInset().getRight();
                this.bottomStatic *= heightMul;
                this.bottomStatic += this.area.getParentGroup().getPlane(this.staticReferenceBottom).getInset().getBottom();
            }
        }
    }

    /**
     * Rotated bounding box from getRotatedBoundaries; the three corner points are fractions of
     * width and height, not coordinates.
     */
    private class Boundaries {
        float left;
        float top;
        float width;
        float height;
        float[] upperLeftPoint;
        float[] upperRightPoint;
        float[] lowerLeftPoint;
    }
}
