package de.brilaro.android.core.ui.dialogs;

import de.brilaro.android.core.ui.dialogs.DialogBuilder.FreezeOrientationStrategy;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.core.math.Vec2i;

/**
 * Builds dialogs around a view of the caller, with a title and buttons below.
 */
public interface DialogBuilderContent extends DialogBuilder<DialogBuilderContent, DialogContent> {

    /**
     * The size of the dialog and the bounds of its content, in pixels; null bounds are free.
     */
    public interface SizeSpec {
        /** The dialog's width and height for the visible area, each may be WRAP_CONTENT. */
        Vec2i getSpec(Context ctx, int visibleWidth, int visibleHeight);

        Integer getContentMinWidth();

        Integer getContentMinHeight();

        Integer getContentMaxWidth();

        Integer getContentMaxHeight();
    }

    /**
     * The common size specs: the dialog wraps its content within the given bounds, or takes a
     * share of the visible width.
     */
    public static class SizeSpecDlg implements SizeSpec {
        private Integer mMinWidth, mMinHeight, mMaxWidth, mMaxHeight;
        private float mWeightWidth = 0;

        public static SizeSpecDlg contentMaxWidth(int maxWidth) {
            SizeSpecDlg s = new SizeSpecDlg();
            s.mMaxWidth = maxWidth;
            return s;
        }

        public static SizeSpecDlg contentMaxHeight(int maxHeight) {
            SizeSpecDlg s = new SizeSpecDlg();
            s.mMaxHeight = maxHeight;
            return s;
        }

        public static SizeSpecDlg contentMaxWidthHeight(int maxWidth, int maxHeight) {
            SizeSpecDlg s = contentMaxWidth(maxWidth);
            s.mMaxHeight = maxHeight;
            return s;
        }

        public static SizeSpecDlg contentMinWidth(int minWidth) {
            SizeSpecDlg s = new SizeSpecDlg();
            s.mMinWidth = minWidth;
            return s;
        }

        public static SizeSpecDlg contentMinHeight(int minHeight) {
            SizeSpecDlg s = new SizeSpecDlg();
            s.mMinHeight = minHeight;
            return s;
        }

        /** The dialog takes this share (0..1) of the visible width. */
        public static SizeSpecDlg weightWidth(float weight) {
            SizeSpecDlg s = new SizeSpecDlg();
            s.mWeightWidth = weight;
            return s;
        }

        @Override
        public Vec2i getSpec(Context ctx, int visibleWidth, int visibleHeight) {
            int w = mWeightWidth > 0 ? Math.round(visibleWidth * mWeightWidth) : ViewGroup.LayoutParams.WRAP_CONTENT;
            return new Vec2i(w, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        @Override
        public Integer getContentMinWidth() {
            return mMinWidth;
        }

        @Override
        public Integer getContentMinHeight() {
            return mMinHeight;
        }

        @Override
        public Integer getContentMaxWidth() {
            return mMaxWidth;
        }

        @Override
        public Integer getContentMaxHeight() {
            return mMaxHeight;
        }
    }

    public DialogBuilderContent setSizeSpec(SizeSpec sizeSpec);

    public DialogBuilderContent setContent(View content);

    /** The content placed with the given gravity. */
    public DialogBuilderContent setContent(View content, int gravity);

    /** The content is not wrapped into a scroll view. */
    public DialogBuilderContent disableScrollView();

    /** The dialog is shown next to the anchor view instead of centered. */
    public DialogBuilderContent setAnchor(View anchor);

    public DialogBuilderContent setTitle(int title);

    public DialogBuilderContent setTitle(TextRes title);

    public DialogBuilderContent addButton(int buttontextRes, OnClickListener clickListener);

    public DialogBuilderContent addButton(TextRes buttontext, OnClickListener clickListener);

    public DialogBuilderContent addButtonOk(OnClickListener clickListener);

    public DialogBuilderContent addButtonCancel(OnClickListener clickListener);

    public DialogBuilderContent freezeOrientation(FreezeOrientationStrategy strategy);
}
