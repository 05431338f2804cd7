/*
 * Tile that shows one refinement option of a group: an image, a selection mark in the top-right
 * corner, and a dark strip at the bottom holding a description and a price. The tile has a fixed
 * size given in the constructor, which onMeasure always enforces. Selection state comes from the
 * project document. Every invalidate() first runs updateSelection, which marks the tile selected
 * when the document's refinement type is this tile's refinement. Drawing clips the children with a
 * rounded cutout mask and draws a contour on top, and the tile reports that it cannot be dragged.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dnd.DnDAbleView;
import de.brilaro.android.views.FittingTextView;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.utils.UtilDrawable;
import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.RefinementType;

public class ViewRefinement extends RelativeLayout implements DnDAbleView {
    AppCompatImageView imageView;
    AppCompatImageView selectionView;
    FittingTextView descriptionText;
    FittingTextView priceText;
    ProjectDocument document;
    RefinementType refinement;
    GroupId groupId;
    /**
     * Read by onMeasure and getDnDWidth. Changing it through setWidth leaves the widths the
     * constructor gave the text views as they are.
     */
    private int mWidth;
    private final int mHeight;
    Drawable mCutout;
    Drawable mContour;

    public ViewRefinement(Context context, int width, int height, Group grp, RefinementType refinementType) {
        super(context);

        mWidth = width;
        mHeight = height;

        // Runs before any child exists. Through invalidate and updateSelection it reaches
        // setSelected while selectionView is still null, which is why setSelected checks for null.
        setData(refinementType, grp);

        imageView = new AppCompatImageView(context);
        addView(imageView, new LayoutParams(width, height));

        selectionView = new AppCompatImageView(context);
        selectionView.setImageResource(R.drawable.ic_ico_tool_select_mc);
        LayoutParams lpSelectView = new LayoutParams(UIProperties.dipToPix(17), UIProperties.dipToPix(17));
        lpSelectView.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lpSelectView.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lpSelectView.rightMargin = lpSelectView.topMargin = context.getResources().getDimensionPixelSize(R.dimen.defaultPadding);;
        addView(selectionView, lpSelectView);

        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        setLayoutParams(new ViewGroup.LayoutParams(width, height));

        imageView.setAdjustViewBounds(false);

        setWillNotDraw(false);

        setLayerType(View.LAYER_TYPE_HARDWARE,null);

        LinearLayout textLayout = new LinearLayout(getContext());
        int padding = UIProperties.dipToPix(4);
        textLayout.setPadding(padding,padding,padding,padding);
        textLayout.setOrientation(LinearLayout.VERTICAL);
        textLayout.setBackgroundColor(context.getResources().getColor(R.color.black_50percent_opaque));
        // Each text line gets a fifth of the height minus the padding, and the strip gets height /
        // 2.5. Example with a 200 px height and 4 px padding: the lines are 36 px each, and 2 * 36
        // + 8 = 80 px, which is exactly the 200 / 2.5 strip.
        int textheight = (int) ((float) height / 5 - padding);
        descriptionText = new FittingTextView(context);
        descriptionText.setGravity(Gravity.CENTER_HORIZONTAL);
        descriptionText.setTextColor(Color.WHITE);
        descriptionText.setMaxTextWidth(mWidth);
        descriptionText.setMaxHeight(textheight);
        descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.view_effect_description_text_size));
        LayoutParams lpTextView1 = new LayoutParams(mWidth, textheight);
        textLayout.addView(descriptionText, lpTextView1);

        priceText = new FittingTextView(context);
        priceText.setGravity(Gravity.CENTER_HORIZONTAL);
        priceText.setTextColor(Color.WHITE);
        priceText.setAlpha(0.8f);
        priceText.setMaxTextWidth(mWidth);
        priceText.setMaxHeight(textheight);
        priceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.view_effect_price_text_size));
        LayoutParams lpTextView2 = new LayoutParams(mWidth, textheight);
        textLayout.addView(priceText, lpTextView2);

        LayoutParams lpTextLayout = new LayoutParams(mWidth, (int) ((float) height / (float) 2.5));
        lpTextLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        addView(textLayout, lpTextLayout);

        mCutout = getContext().getResources().getDrawable(R.drawable.view_background_cutout_round_edges);
        mContour = getContext().getResources().getDrawable(R.drawable.view_background_contour_round_edges);

        // Applies the current state again now that selectionView exists, so the mark's visibility
        // matches the state that was set during setData.
        setSelected(isSelected()); // update selection if necessary
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The bounds are reset on every draw, so both drawables follow the current measured size.
        mCutout.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
        mContour.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());

        // The children are drawn through a callback that UtilDrawable.drawMultWithMask calls
        // together with the cutout mask. Using ViewRefinement.super avoids calling this override
        // again.
        UtilDrawable.drawMultWithMask(getWidth(), getHeight(), mCutout, canvas, () -> ViewRefinement.super.dispatchDraw(canvas));

        // The contour is drawn last, so it sits on top of the masked content.
        mContour.draw(canvas);
    }

    @Override
    public void drawDnD(Canvas canvas) {
        if(getBackground() != null) {
            getBackground().draw(canvas);
        }
        draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both specs from the parent are replaced, so the tile is always exactly mWidth by
        // mHeight, whatever the parent offers.
        super.onMeasure(MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.EXACTLY));
    }

    @Override
    public boolean isDragable() {
        return false;
    }

    @Override
    public int getDnDWidth() {
        return mWidth;
    }

    @Override
    public int getDnDHeight() {
        return mHeight;
    }

    public void setDraggingVisible(boolean visible) {
    }

    public void setRefinement(String description, String price, int imageResId) {
        imageView.setImageResource(imageResId);
        descriptionText.setText(description);
        priceText.setText(price);
    }

    /**
     * Updates only the stored width. It requests no new layout, so the change shows only once the
     * tile is measured again.
     */
    public void setWidth(int width) {
        mWidth = width;
    }

    @Override
    public void setSelected(boolean selected) {
        // selectionView is null during the setData call in the constructor, before the children
        // are created.
        if(selectionView != null) {
            // INVISIBLE rather than GONE keeps the mark's space in the RelativeLayout while it is
            // hidden.
            selectionView.setVisibility(selected ? VISIBLE : INVISIBLE);
        }

        super.setSelected(selected);
    }

    public void updateSelection() {
        setSelected(false);
        // Selected when the document's refinement type is the same value as this tile's
        // refinement. Otherwise the tile stays deselected from the line before.
        setSelected(UtilProject.getRefinementType(document) == refinement);
    }

    public RefinementType getRefinement() {
        return refinement;
    }

    public void setData(RefinementType refinement, Group grp) {
        this.refinement = refinement;
        document = grp.getParentDocument();
        groupId = grp.getId();
        // Goes through the overridden invalidate, so a change of data immediately updates the
        // selection as well.
        invalidate();
    }

    @Override
    public void invalidate() {
        // Every redraw request re-reads the document's refinement type, so selection stays current
        // without a separate notification.
        updateSelection();
        super.invalidate();
    }
}
