/*
 * A tile showing one refinement option with a preview image, a headline, an optional price and a
 * check box. Every constructor runs init, which inflates the layout into the tile and makes a
 * click on the tile check the box and notify the listener. setViewData fills the views and stores
 * the refinement id and type, which callers read back to learn which option a checked tile stands
 * for.
 */
package de.brilaro.cewe.applib.core.ui.task.assistent.model;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.wdyppm.v1.RefinementType;

public class ViewRefinementSelectionTile extends FrameLayout {
    private AppCompatCheckBox        mCheckBox;
    private AppCompatImageView       mImage;
    private AppCompatTextView        mText;
    private AppCompatTextView        mPrice;
    private Runnable                 mOnRefinementTypeSelectedListener;
    /**
     * These stay NONE and 0 until setViewData is called.
     */
    private RefinementType           mRefinementType = RefinementType.NONE;
    private int                      mRefinementId   = 0;

    public ViewRefinementSelectionTile(Context ctx) {
        super(ctx);
        init();
    }

    public ViewRefinementSelectionTile(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        init();
    }

    public ViewRefinementSelectionTile(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.photobook_assist_refinement_selection, this);
        mImage = findViewById(R.id.finishing_selection_preview);
        // Clips the preview drawable to the view's outline instead of letting it draw past that
        // shape.
        mImage.setClipToOutline(true);
        mCheckBox = findViewById(R.id.finishing_selection_checkbox);
        mText = findViewById(R.id.finishing_selection_description);
        mPrice = findViewById(R.id.finishing_selection_price);

        // A click only ever checks the box, never clears it; unchecking takes setChecked(false)
        // from outside, and setChecked never runs the listener.
        setOnClickListener((View v) -> {
            mCheckBox.setChecked(true);
            if (mOnRefinementTypeSelectedListener != null) {
                mOnRefinementTypeSelectedListener.run();
            }
        });
    }

    /**
     * Neither setPriceText overload changes visibility, so a price hidden by setViewData with null
     * stays hidden.
     */
    public void setPriceText(CharSequence priceText) {
        mPrice.setText(priceText);
    }

    public void setPriceText(int priceTextId) {
        mPrice.setText(priceTextId);
    }

    public void setViewData(CharSequence headline, CharSequence price, int preview, int refinementId, RefinementType refinementType) {
        mText.setText(headline);
        mPrice.setText(price);
        // A null price hides the price view, and a later setViewData with non-null text shows it
        // again.
        mPrice.setVisibility(price == null ? View.GONE : View.VISIBLE);
        // preview is a drawable resource id, not a drawable.
        mImage.setImageDrawable(getResources().getDrawable(preview));
        mRefinementId = refinementId;
        mRefinementType = refinementType;
    }

    public boolean isChecked() {
        return mCheckBox.isChecked();
    }

    public void setChecked(boolean check) {
        mCheckBox.setChecked(check);
    }

    public void setOnRefinementTypeSelectedListener(Runnable listener) {
        mOnRefinementTypeSelectedListener = listener;
    }

    public int getRefinementId() {
        return mRefinementId;
    }

    public RefinementType getRefinementType() {
        return mRefinementType;
    }
}
