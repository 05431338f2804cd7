/*
 * Adds custom view buttons to a print-project touch engine: a size-mode toggle, a width drag
 * handle, and page add, remove and copy buttons. containsToolViewCustom hit-tests the buttons and
 * stores the result in mToolModeTouchDown. onToolModeChanged copies that into mToolMode and
 * reports it to ViewButtons, then the move and up handlers drag the width or fire the click
 * listeners. Size mode saves the view matrix, fits the view to the widest allowed project, and
 * clamps dragged widths to the group's fraction range times the project height, reporting them
 * through ListenerOnSize. When width and height are swapped, the view matrix is built by hand and
 * shifted as the cut rect's center moves.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.touch;

import android.content.Context;
import android.graphics.Rect;

import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.RectF;

import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ImagePreviewsCallbacks;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ToolMode;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.PTE_Cewe;
import de.brilaro.cewe.printcreative.PrintCreativeEditor;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.core.math.Fraction;
import de.brilaro.wdg.android.AndroidGraphics;

import java.util.List;

/**
 * PrintTouchEngine for Print-Creative
 */
public class PTE_CewePrintCreative extends PTE_Cewe {
    /**
     * Supplies hit rects and enabled/visible flags for the buttons, and is told the current tool
     * mode after every tool mode change.
     */
    private final ViewButtons mViewButtons;

    private PrintCreativeEditor mModelEditor;

    private boolean                          mSizeModeEnabled = false;
    /**
     * Snapshot of the view matrix, taken when size mode is enabled and whenever the gesture
     * detector changes the matrix; in the swapped case each width drag starts again from this
     * snapshot.
     */
    private IMatrix                          mStartViewMatrix;
    private float                            mStartCenterX;
    /**
     * Width-to-height ratio bounds for the current group; for example fractions 1/2 to 3/1 with a
     * project height of 100 allow widths from 50 to 300.
     */
    private float                            mWidthFracMin, mWidthFracMax;
    private ListenerOnSize                   mListenerOnSize;
    private ListenerOnClick                  mListenerOnClickPageAdd;
    private ListenerOnClick                  mListenerOnClickPageRem;
    private ListenerOnClick                  mListenerOnClickPageCopy;
    /**
     * Set by the hit test on touch down and may be reset to NONE during a move; mToolMode is only
     * updated in onToolModeChanged.
     */
    private ToolModePrintCreative            mToolModeTouchDown;
    private ToolModePrintCreative            mToolMode;
    private float                            mTouchDownX, mTouchDownY;
    /**
     * Project right edge at touch down, used as the base width for the drag.
     */
    private float                            mTouchDownSizeWidth;

    /////
    // ctor
    ////
    public PTE_CewePrintCreative(final Context context, int snapMargin, float snap2Zoom, final ViewButtons viewButtons,
                                 AreaHelper areaHelper, final PrintCreativeEditor modelEditor,
                                 SnapController snapController, ImagePreviewsCallbacks imagePreviewCallbacks) {
        super(context, AndroidGraphics.getInstance(), snapMargin, snap2Zoom, areaHelper, snapController, imagePreviewCallbacks);
        mViewButtons = viewButtons;
        mModelEditor = modelEditor;
        mStartViewMatrix = mGraphics.createMatrix();
    }

    /////
    // view buttons
    ////
    @Override
    protected void onSetProjectGroupId(GroupId oldGroupId, GroupId newGroupId) {
        super.onSetProjectGroupId(oldGroupId, newGroupId);

        // Uses the first and last entries as min and max, so an empty list throws here.
        List<Fraction> widthFractions = mModelEditor.getFractions(newGroupId);
        mWidthFracMin = widthFractions.get(0).floatValue();
        mWidthFracMax = widthFractions.get(widthFractions.size() - 1).floatValue();
    }

    @Override
    protected boolean containsToolViewCustom(float viewX, float viewY) {
        if (getObjSelected() != null) {
            return super.containsToolViewCustom(viewX, viewY);
        } else {
            // Buttons are only hit-tested when no object is selected; view coordinates are scaled
            // by mViewMatrixS to compare them with the integer hit rects.
            mToolModeTouchDown = getHitTool((int) (viewX * mViewMatrixS), (int) (viewY * mViewMatrixS));
            return mToolModeTouchDown != ToolModePrintCreative.NONE || super.containsToolViewCustom(viewX, viewY);
        }
    }

    /**
     * Outside size mode, checks the toggle, then Add if visible, then Remove and Copy if enabled,
     * in that order. In size mode only the width handle is a button, and any other point yields
     * CANCEL, so a tap elsewhere leaves size mode.
     */
    private ToolModePrintCreative getHitTool(int absViewX, int absViewY) {
        ToolModePrintCreative toolMode = ToolModePrintCreative.NONE;
        if (!mSizeModeEnabled && mViewButtons.getViewHitRectBtnSizeModeWidth().contains(absViewX, absViewY)) {
            toolMode = ToolModePrintCreative.SIZE_MODE_TOGGLE;
        } else if (mSizeModeEnabled && mViewButtons.getViewHitRectBtnSizeWidth().contains(absViewX, absViewY)) {
            toolMode = ToolModePrintCreative.SIZE_WIDTH;
        } else if (!mSizeModeEnabled && mViewButtons.isBtnPageAddVisible() && mViewButtons.getViewHitRectBtnPageAdd().contains(absViewX, absViewY)) {
            toolMode = ToolModePrintCreative.PAGE_ADD;
        } else if (!mSizeModeEnabled && mViewButtons.isBtnPageRemEnabled() && mViewButtons.getViewHitRectBtnPageRem().contains(absViewX, absViewY)) {
            toolMode = ToolModePrintCreative.PAGE_REM;
        } else if (!mSizeModeEnabled && mViewButtons.isBtnPageCopyEnabled() && mViewButtons.getViewHitRectBtnPageCopy().contains(absViewX, absViewY)) {
            toolMode = ToolModePrintCreative.PAGE_COPY;
        } else if (mSizeModeEnabled) {
            toolMode = ToolModePrintCreative.CANCEL;
        }
        return toolMode;
    }

    @Override
    protected void onToolModeChanged(ToolMode newToolMode) {
        if (newToolMode == ToolMode.VIEW_CUSTOM) {
            // if no button was touched, let the base class handle the tool mode
            if (mToolModeTouchDown == ToolModePrintCreative.NONE) {
                super.onToolModeChanged(newToolMode);
            }
            mToolMode = mToolModeTouchDown;
            if (mToolMode == ToolModePrintCreative.SIZE_WIDTH) {
                // Listeners hear of a width drag as soon as the mode is chosen, before the first
                // move.
                dispatchOnSizeStartWidth();
            }
        } else {
            super.onToolModeChanged(newToolMode);
            mToolMode = ToolModePrintCreative.NONE;
        }
        mViewButtons.setToolMode(mToolMode);
    }

    @Override
    protected void onTouchDownViewToolCustom(float viewX, float viewY) {
        mTouchDownX = viewX;
        mTouchDownY = viewY;
        if (mToolModeTouchDown == ToolModePrintCreative.SIZE_WIDTH) {
            // The offset between the finger and the project's right edge makes snapping act on the
            // edge rather than on the finger position.
            mTouchDownSizeWidth = mModelEditor.getRight(getProjectGroupId());
            setSnapOffset(viewX - mTouchDownSizeWidth, 0f);
        }
    }

    @Override
    protected boolean onTouchMoveViewToolCustom(float viewX, float viewY) {
        if (mToolModeTouchDown == ToolModePrintCreative.SIZE_WIDTH) {
            return dispatchOnSizeWidth(viewX);
        }
        // A CANCEL touch that checkIfEditMode accepts as a move from the touch-down point drops
        // its button state and is not handled here.
        if (mToolModeTouchDown == ToolModePrintCreative.CANCEL
                && checkIfEditMode(mTouchDownX, mTouchDownY, viewX, viewY)) {
            mToolModeTouchDown = ToolModePrintCreative.NONE;
            return false;
        }
        // A button touch stays handled only while the finger remains over the same button; moving
        // off it returns false.
        return mToolModeTouchDown == ToolModePrintCreative.NONE
                || mToolModeTouchDown == getHitTool((int) (viewX * mViewMatrixS), (int) (viewY * mViewMatrixS));
    }

    @Override
    protected void onTouchUpViewToolCustom(float x, float y) {
        // Acts on mToolMode, the mode chosen at touch down, and the base handler runs afterwards
        // in every case.
        switch (mToolMode) {
            case SIZE_MODE_TOGGLE:
                toggleSizeMode();
                break;
            case SIZE_WIDTH:
                dispatchOnSizeWidth(x);
                dispatchOnSizeEndWidth();
                break;
            case PAGE_ADD:
                // Enabled and visible are checked again at release, because the hit test only
                // checked visibility for Add.
                if (mListenerOnClickPageAdd != null && mViewButtons.isBtnPageAddEnabled() && mViewButtons.isBtnPageAddVisible()) {
                    mListenerOnClickPageAdd.onClick(getProjectGroupId());
                }
                break;
            case PAGE_REM:
                if (mListenerOnClickPageRem != null) {
                    mListenerOnClickPageRem.onClick(getProjectGroupId());
                }
                break;
            case PAGE_COPY:
                if (mListenerOnClickPageCopy != null) {
                    mListenerOnClickPageCopy.onClick(getProjectGroupId());
                }
                break;
            case CANCEL:
                disableSizeMode();
                break;
            default:
                break;
        }
        super.onTouchUpViewToolCustom(x, y);
    }

    private void toggleSizeMode() {
        if (mSizeModeEnabled) {
            disableSizeMode();
        } else {
            enableSizeMode();
        }
    }

    private void enableSizeMode() {
        if (mSizeModeEnabled) {
            return;
        }

        // The cut rect's center at this moment is the reference for shifting the view during width
        // drags.
        RectF rectCut = getFullRectCut();
        mStartCenterX = rectCut.centerX();

        // store view matrix
        mViewMatrix.getValues(mTmpMatrixValuesA);
        mStartViewMatrix.setValues(mTmpMatrixValuesA);

        // fit view matrix to current width
        final float prjHeight = mModelEditor.getBottom(getProjectGroupId());
        if (!isProjectWidthHeightSwapped()) {
            // The view is fitted to the widest allowed project, e.g. height 100 and max fraction 3
            // give width 300, so the handle can reach the maximum on screen.
            float prjWidth = prjHeight * mWidthFracMax;
            setMinMaxZoomAndCenterView(
                    prjWidth, prjHeight,
                    mViewPortWidth, mViewPortHeight,
                    true, null, false);
        } else {
            // swapped width and height: compute the view matrix manually

            // calculate current max PrintRectCut
            RectF rectMax = new RectF(rectCut);
            // The widest cut keeps the current left edge and extends only to the right.
            rectMax.right = rectMax.left + prjHeight * mWidthFracMax;

            // simulate maxWidth prj
            final float prjWidth = prjHeight * mWidthFracMax;
            float scaleFit = computeFillScale(prjWidth, prjHeight, getViewportWidth(), getViewportHeight(), true);
            float offsetLeft = getPrjLeftToResetViewMatrix(prjWidth);

            // Distance from the current center to the widest center; e.g. left 0, current width
            // 100 and max width 300 give 50 minus 150, which is -100.
            float startOffset = mStartCenterX - rectMax.centerX();

            float startToLeftDiff = startOffset + offsetLeft;

            float offsetTop = getPrjTopToResetViewMatrix(prjHeight);

            // The same offset is applied with the opposite sign on the other axis because width
            // and height are swapped on screen.
            float startToTopDiff = offsetTop - startOffset;

            float scaleStart = scaleFit;

            // Translation targets the center of the viewport inside its padding.
            float translateX = getPaddingLeft() + (getViewportWidth() - getPaddingLeft() - getPaddingRight()) / 2.0f;
            float translateY = getPaddingTop() + (getViewportHeight() - getPaddingTop() - getPaddingBottom()) / 2.0f;
            float scaleEnd = scaleFit;

            // reference rectCut at view port start
            mGDviewMatrix.setScaleTranslate(
                    scaleStart,
                    scaleEnd,
                    translateX - startToLeftDiff * scaleEnd,
                    translateY - startToTopDiff * scaleEnd,
                    true);
        }

        // enable size mode
        mSizeModeEnabled = true;
        // VIEW_CUSTOM is allowed only while size mode is on; disabling clears the whole allowed
        // list.
        addAllowedToolMode(ToolMode.VIEW_CUSTOM);
        if (mListenerOnSize != null) {
            mListenerOnSize.onSizeModeEnabled();
        }

    }

    /**
     * Does nothing when size mode is already off; otherwise restores the view and notifies the
     * listener.
     */
    public void disableSizeMode() {
        if (!mSizeModeEnabled) {
            return;
        }

        // reset view matrix
        resetViewMatrix(true);

        mSizeModeEnabled = false;
        clearAllowedToolModeList();
        if (mListenerOnSize != null) {
            mListenerOnSize.onSizeModeDisabled();
        }
    }

    private void dispatchOnSizeStartWidth() {
        if (mListenerOnSize != null) {
            mListenerOnSize.onSizeWidthStart();
        }
    }

    /**
     * Keeps the snapshot in step with gesture-detector changes so later width drags start from the
     * latest matrix.
     */
    @Override
    protected void onViewMatrixChangedByGD(IMatrix gdViewMatrix) {
        super.onViewMatrixChangedByGD(gdViewMatrix);

        // store as start view matrix for the size-changed transformation
        mStartViewMatrix.set(gdViewMatrix);
    }

    private boolean dispatchOnSizeWidth(float viewX) {
        if (mToolMode == ToolModePrintCreative.NONE) {
            return false;
        }
        // Returning true keeps the gesture owned by the width handle while the matrix animation
        // runs.
        if (!mGDviewMatrix.hasAnimationEnded()) {
            // ignore touch moves while an animation of the view matrix is running
            return true;
        }

        // New width is the edge at touch down plus the finger's travel; e.g. edge 200, touch down
        // 210, finger now 240 gives 230.
        float dw = viewX + mTouchDownSizeWidth - mTouchDownX;
        final float prjHeight = mModelEditor.getBottom(getProjectGroupId());
        // Clamped 0.1 inside the fraction bounds, e.g. 50.1 to 299.9 for height 100 and fractions
        // 0.5 to 3.
        dw = Math.max(mWidthFracMin * prjHeight + 0.1f, dw);
        dw = Math.min(mWidthFracMax * prjHeight - 0.1f, dw);

        if (mListenerOnSize != null) {
            mListenerOnSize.onSizeWidthSet(dw);
        }

        if (isProjectWidthHeightSwapped()) {
            // recalculate current rect position
            RectF rectCut = getFullRectCut();
            // Starting from the snapshot each time, rather than from the current matrix, keeps
            // repeated moves from adding up.
            mStartViewMatrix.getValues(mTmpMatrixValuesA);
            mViewMatrix.setValues(mTmpMatrixValuesA);

            // The center shift in project units is scaled to view units and applied as +x and -y
            // for the swapped axes.
            float distanceToCenterFromStartView = (mStartCenterX - rectCut.centerX()) * mViewMatrixS;
            mViewMatrix.postTranslate(distanceToCenterFromStartView, -distanceToCenterFromStartView);
            dispatchViewMatrix(mViewMatrix);
        }

        return true;
    }

    private void dispatchOnSizeEndWidth() {
        if (mListenerOnSize != null) {
            mListenerOnSize.onSizeWidthEnd();
        }
    }

    public void setListenerOnSize(ListenerOnSize listener) {
        mListenerOnSize = listener;
    }

    /**
     * Called in the order enabled, width start, width set (repeated per move and once on release),
     * width end, disabled; onSizeWidthSet receives the clamped width.
     */
    public interface ListenerOnSize {
        void onSizeModeEnabled();

        void onSizeWidthStart();

        void onSizeWidthSet(float width);

        void onSizeWidthEnd();

        void onSizeModeDisabled();
    }

    /**
     * True between enableSizeMode and disableSizeMode; getHitTool uses it to decide which buttons
     * are active.
     */
    public boolean isSizeModeEnabled() {
        return mSizeModeEnabled;
    }


    /**
     * Fired on release over Add only when a listener is set and the button is enabled and visible.
     */
    public void setListenerOnClickPageAdd(ListenerOnClick listener) {
        mListenerOnClickPageAdd = listener;
    }

    public void setListenerOnClickPageCopy(ListenerOnClick listener) {
        mListenerOnClickPageCopy = listener;
    }

    public void setListenerOnClickPageRem(ListenerOnClick listener) {
        mListenerOnClickPageRem = listener;
    }

    /**
     * CANCEL stands for a touch in size mode outside the width handle; releasing it disables size
     * mode.
     */
    public enum ToolModePrintCreative {
        NONE,
        SIZE_MODE_TOGGLE,
        SIZE_WIDTH,
        PAGE_ADD,
        PAGE_REM,
        PAGE_COPY,
        CANCEL
    }

    /**
     * Hit rects must be in the same scaled view pixels that containsToolViewCustom and
     * onTouchMoveViewToolCustom compute.
     */
    public interface ViewButtons {
        float getMarginLeft();

        Rect getViewHitRectBtnSizeModeWidth();

        Rect getViewHitRectBtnSizeWidth();

        Rect getViewHitRectBtnPageAdd();

        Rect getViewHitRectBtnPageRem();

        Rect getViewHitRectBtnPageCopy();

        void setToolMode(ToolModePrintCreative toolMode);

        boolean isBtnPageAddEnabled();

        boolean isBtnPageAddVisible();

        boolean isBtnPageRemEnabled();

        boolean isBtnPageCopyEnabled();
    }
}
