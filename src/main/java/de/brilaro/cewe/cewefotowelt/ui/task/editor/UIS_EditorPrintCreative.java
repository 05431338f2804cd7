/*
 * A creative print editor built on the generic UIS_Editor, with an overlay of page buttons.
 * createPrjEngineCtrl creates the ViewPageButtons view, adds it as an extra view and hands it,
 * together with the PrintCreativeEditor, to the engine controller. The controller's listener
 * repaints the buttons when pages change and switches the view in and out of size mode. The view
 * only draws the buttons and exposes their rects. The touch engine hit-tests those rects and
 * reports the active tool back through setToolMode. Page counts and button states are read from
 * the model editor each time the view draws.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dnd.DnDContext;
import de.brilaro.android.core.ui.dnd.DnDViewLayer;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.cewe.cewefotowelt.ActivityCeweFotowelt;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.cwprjenginectrl.PrjEngineCtrlPrintCreative;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.dndbars.poster.BarControllerPoster;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.touch.PTE_CewePrintCreative;
import de.brilaro.cewe.printcreative.PrintCreativeEditor;
import de.brilaro.cewe.printcreative.ProjectDocumentCreativePrint;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.GroupId;

import java.util.List;

/**
 * Editor for creative prints: one or more pages, each of which can be made wider or narrower (size
 * mode), copied, added and removed with buttons drawn below the page.
 */
public class UIS_EditorPrintCreative extends UIS_Editor<UIController, ActivityCeweFotowelt, ProjectDocumentCreativePrint, PrjEngineCtrlPrintCreative> {

    /**
     * Wraps the project data. The page buttons also ask it how many pages exist and whether
     * another page fits.
     */
    private PrintCreativeEditor mModelEditor;
    private BarControllerPoster mBarController;
    /**
     * Created in createPrjEngineCtrl. onUndoneRedone and the engine listener both use it, so they
     * rely on that method having run first.
     */
    private ViewPageButtons mViewButtons;

    public UIS_EditorPrintCreative(UIController controller, Bundle savedInstanceState) throws SwitchingException, InterruptedException {
        super(controller, savedInstanceState);
        CWMResources res = controller.getCEWE().getModule(CWMResources.class);
        // wrap the project data restored by super() in the product's editor
        mModelEditor = PrintCreativeEditor.edit(res.getFactory(), getProjectData());
    }

    public UIS_EditorPrintCreative(UIController controller, String deepLink, CWProject project, boolean importCpp, View... views)
            throws SwitchingException {
        super(controller, deepLink, project, importCpp, views);
        CWMResources res = controller.getCEWE().getModule(CWMResources.class);
        mModelEditor = PrintCreativeEditor.edit(res.getFactory(), getProjectData());
    }

    @Override
    protected void onUndoneRedone(HistoryAction lastAction) {
        getPrjEngineCtrl().invalidate();
        // Undo can change the page count and with it the button states, for example whether remove
        // is enabled, so the buttons are redrawn as well.
        mViewButtons.invalidate();
        mBarController.resetLayouts();
    }

    @Override
    protected UIS_Editor.IProjectNavigation getPrjNavigation() {
        return new UIS_Editor.IProjectNavigation() {
            @Override
            public int getGroupCount() {
                // asked while super() runs, before mModelEditor is set
                return getProjectData().getGroupCount();
            }

            @Override
            public GroupId getCurrentGrpId() {
                // Page0 until the engine controller exists.
                return null == getPrjEngineCtrl() ? GroupId.Page0 : getPrjEngineCtrl().getCurrentPrjGrpId();
            }

            @Override
            public GroupId getGroupIdCover() {
                // creative prints have no cover
                return null;
            }

            @Override
            public String getFormattedPageNumber(int page) {
                // Turns the zero-based index into the number shown: page 0 shows as 1, page 2 as
                // 3.
                return "" + (page + 1);
            }

            @Override
            public boolean isGroupMovable(GroupId groupId) {
                // Pages keep their order; the editor offers no reordering.
                return false;
            }

            @Override
            public boolean isGroupRemovable(GroupId groupId) {
                // removed with the page button, never the last one
                return false;
            }

            @Override
            public List<GroupId> getGroupIdsOrdered() {
                return null == getPrjEngineCtrl() ? null : getPrjEngineCtrl().getGroupIdsOrdered();
            }

            @Override
            public GroupState getGroupState(GroupId groupId) {
                return getGroupStateForUserAreas(groupId);
            }
        };
    }

    @Override
    protected AbsBarController createBarController(
            String deepLink,
            UIS_Editor task,
            DnDViewLayer vg,
            ViewBarTools barsMan,
            DnDContext dnd) {
        return mBarController = new BarControllerPoster(this, vg, barsMan, dnd,
                getProjectData().getEditorSettings());
    }

    @Override
    protected PrjEngineCtrlPrintCreative createPrjEngineCtrl(UIController controller) {
        // The buttons view is created here because the engine controller takes it as an argument.
        // The view reads page state through mModelEditor every time it draws.
        mViewButtons = new ViewPageButtons(getContext(), mModelEditor);
        addExtraView(mViewButtons);
        PrjEngineCtrlPrintCreative ctrl = new PrjEngineCtrlPrintCreative(controller, getImageController(), getProject(), mModelEditor, mViewButtons);
        ctrl.setListener(new PrjEngineCtrlPrintCreative.Listener() {
            @Override
            public void onPagesChanged() {
                // the page buttons' states follow the page count
                mViewButtons.postInvalidate();
            }

            // Size mode replaces every button with the single width handle; leaving size mode
            // restores the buttons.
            @Override
            public void onSizeModeChanged(boolean enabled) {
                mViewButtons.setSizeModeShown(enabled);
            }
        });
        return ctrl;
    }

    @Override
    protected void onCheckSuccess(CWProject<ProjectDocumentCreativePrint> project) {
        // the checked project goes to the cart, the user to the shopping cart
        UtilProject.addProjectToCart(getContext(), project);
        setGoingForward(() -> new UIS_Shoppingcart<>(getController()));
    }

    @Override
    protected ArticleCategory getPriceListSelectedCategory() {
        return ArticleCategory.PrintCreative;
    }

    /**
     * The buttons below the page: size mode (left); copy, remove and add a page (right). In size mode
     * only the width handle at the right edge shows. The touch engine hit-tests their rects and reports
     * the button pressed.
     */
    static class ViewPageButtons extends View implements PTE_CewePrintCreative.ViewButtons {

        /**
         * Source of the page count and of the can-add state that the buttons show. It is read on
         * every draw and never cached.
         */
        private final PrintCreativeEditor mEditor;
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Rect mSizeMode = new Rect();
        private final Rect mSizeWidth = new Rect();
        private final Rect mPageAdd = new Rect();
        private final Rect mPageRem = new Rect();
        private final Rect mPageCopy = new Rect();
        /**
         * A 44 dp button diameter and a 16 dp gap, converted to pixels once, when the view is
         * created.
         */
        private final int mSize = UIProperties.dipToPix(44f);
        private final int mMargin = UIProperties.dipToPix(16f);
        /**
         * The tool the touch engine reports as active; its button is drawn darker. With NONE, no
         * button is darkened.
         */
        private PTE_CewePrintCreative.ToolModePrintCreative mToolMode = PTE_CewePrintCreative.ToolModePrintCreative.NONE;
        private boolean mSizeModeShown;

        ViewPageButtons(Context context, PrintCreativeEditor editor) {
            super(context);
            mEditor = editor;
            // only draws: the touch engine gets the touches
            setClickable(false);
            setFocusable(false);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            int w = right - left;
            int h = bottom - top;
            // All bottom buttons share one row whose top sits one margin plus one button height
            // above the bottom edge. Example, at 1 px per dp with w = 400 and h = 600: y = 540,
            // and size mode spans x 16–60. Add spans 340–384, remove 280–324 and copy 220–264. The
            // width handle spans 340–384 across y 278–322, vertically centered at the right edge.
            int y = h - mMargin - mSize;
            mSizeMode.set(mMargin, y, mMargin + mSize, y + mSize);
            // The right-hand buttons are placed from the right edge leftwards, each one margin
            // left of the previous: add, then remove, then copy.
            mPageAdd.set(w - mMargin - mSize, y, w - mMargin, y + mSize);
            mPageRem.set(mPageAdd.left - mMargin - mSize, y, mPageAdd.left - mMargin, y + mSize);
            mPageCopy.set(mPageRem.left - mMargin - mSize, y, mPageRem.left - mMargin, y + mSize);
            mSizeWidth.set(w - mMargin - mSize, (h - mSize) / 2, w - mMargin, (h + mSize) / 2);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // In size mode only the width handle is drawn and the method returns; the other
            // buttons are hidden, not merely disabled.
            if (mSizeModeShown) {
                drawButton(canvas, mSizeWidth, PTE_CewePrintCreative.ToolModePrintCreative.SIZE_WIDTH, true);
                drawArrows(canvas, mSizeWidth);
                return;
            }
            // The size-mode toggle is always drawn enabled.
            drawButton(canvas, mSizeMode, PTE_CewePrintCreative.ToolModePrintCreative.SIZE_MODE_TOGGLE, true);
            drawArrows(canvas, mSizeMode);
            // The add button is hidden entirely when no page can be added. Remove and copy are
            // always drawn and are only paled when disabled.
            if (isBtnPageAddVisible()) {
                drawButton(canvas, mPageAdd, PTE_CewePrintCreative.ToolModePrintCreative.PAGE_ADD, isBtnPageAddEnabled());
                // A horizontal and a vertical line make the plus; remove gets only the horizontal
                // line, a minus.
                drawLine(canvas, mPageAdd, true);
                drawLine(canvas, mPageAdd, false);
            }
            drawButton(canvas, mPageRem, PTE_CewePrintCreative.ToolModePrintCreative.PAGE_REM, isBtnPageRemEnabled());
            drawLine(canvas, mPageRem, true);
            drawButton(canvas, mPageCopy, PTE_CewePrintCreative.ToolModePrintCreative.PAGE_COPY, isBtnPageCopyEnabled());
            // The copy icon is two overlapping squares offset by a fifth of the button. With a 44
            // px button, q = 8.8, so the squares span 8.8–26.4 and 17.6–35.2 inside the rect.
            float q = mPageCopy.width() / 5f;
            // The stroke style is needed because drawButton leaves the paint set to fill.
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(mPageCopy.left + q, mPageCopy.top + q, mPageCopy.right - 2 * q, mPageCopy.bottom - 2 * q, mPaint);
            canvas.drawRect(mPageCopy.left + 2 * q, mPageCopy.top + 2 * q, mPageCopy.right - q, mPageCopy.bottom - q, mPaint);
        }

        /**
         * A round button, darker while pressed, pale while disabled; leaves the paint set for its icon.
         */
        private void drawButton(Canvas canvas, Rect r, PTE_CewePrintCreative.ToolModePrintCreative mode, boolean enabled) {
            mPaint.setStyle(Paint.Style.FILL);
            // setColor also replaces the alpha with the colour's own opaque alpha, so alpha is set
            // again after each setColor. A disabled button draws at 90 of 255.
            mPaint.setColor(mToolMode == mode ? 0xFF404040 : 0xFF707070);
            mPaint.setAlpha(enabled ? 255 : 90);
            canvas.drawCircle(r.exactCenterX(), r.exactCenterY(), r.width() / 2f, mPaint);
            mPaint.setColor(0xFFFFFFFF);
            mPaint.setAlpha(enabled ? 255 : 90);
            // A 2 dp stroke for the icon lines drawn after the button.
            mPaint.setStrokeWidth(UIProperties.dipToPix(2f));
        }

        private void drawLine(Canvas canvas, Rect r, boolean horizontal) {
            // Lines run from a quarter to three quarters of the button, which is 11 to 33 px on a
            // 44 px button.
            float q = r.width() / 4f;
            if (horizontal) {
                canvas.drawLine(r.left + q, r.exactCenterY(), r.right - q, r.exactCenterY(), mPaint);
            } else {
                canvas.drawLine(r.exactCenterX(), r.top + q, r.exactCenterX(), r.bottom - q, mPaint);
            }
        }

        /**
         * A horizontal double arrow: the page's width changes.
         */
        private void drawArrows(Canvas canvas, Rect r) {
            float q = r.width() / 4f;
            float cy = r.exactCenterY();
            drawLine(canvas, r, true);
            // The arrow heads run from each line end back toward the center, 0.7 q along and 0.7 q
            // across. With q = 11, the left head goes from x = 11 to 18.7, rising and falling 7.7
            // px.
            canvas.drawLine(r.left + q, cy, r.left + q * 1.7f, cy - q * 0.7f, mPaint);
            canvas.drawLine(r.left + q, cy, r.left + q * 1.7f, cy + q * 0.7f, mPaint);
            canvas.drawLine(r.right - q, cy, r.right - q * 1.7f, cy - q * 0.7f, mPaint);
            canvas.drawLine(r.right - q, cy, r.right - q * 1.7f, cy + q * 0.7f, mPaint);
        }

        /**
         * The same margin that separates the buttons from each other and from the edges.
         */
        @Override
        public float getMarginLeft() {
            return mMargin;
        }

        /**
         * Returns the rect of the size-mode toggle, which the touch engine tests.
         */
        @Override
        public Rect getViewHitRectBtnSizeModeWidth() {
            return mSizeMode;
        }

        @Override
        public Rect getViewHitRectBtnSizeWidth() {
            return mSizeWidth;
        }

        /**
         * The rect fields are returned themselves and are updated in place by onLayout, so a rect
         * the engine already holds has the bounds of the latest layout.
         */
        @Override
        public Rect getViewHitRectBtnPageAdd() {
            return mPageAdd;
        }

        @Override
        public Rect getViewHitRectBtnPageRem() {
            return mPageRem;
        }

        @Override
        public Rect getViewHitRectBtnPageCopy() {
            return mPageCopy;
        }

        @Override
        public void setToolMode(PTE_CewePrintCreative.ToolModePrintCreative toolMode) {
            // postInvalidate schedules the redraw and may be called from any thread.
            mToolMode = toolMode;
            postInvalidate();
        }

        void setSizeModeShown(boolean shown) {
            mSizeModeShown = shown;
            postInvalidate();
        }

        /**
         * Add and copy both need room for one more page, so both follow canAddPage. When it
         * returns false, the add button is not drawn at all.
         */
        @Override
        public boolean isBtnPageAddEnabled() {
            return mEditor.canAddPage();
        }

        @Override
        public boolean isBtnPageAddVisible() {
            return mEditor.canAddPage();
        }

        /**
         * Remove is allowed only while more than one page exists, so the last page stays: with 2
         * pages remove is enabled, with 1 it is disabled.
         */
        @Override
        public boolean isBtnPageRemEnabled() {
            return mEditor.getGroupCount() > 1;
        }

        @Override
        public boolean isBtnPageCopyEnabled() {
            return mEditor.canAddPage();
        }
    }
}
