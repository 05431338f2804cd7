/*
 * Holds one selection tile and fills it from a SelectionDataInfo. bindData sets the title, the
 * optional image and the optional description, adjusts title gravity and line limit to what is
 * shown, clears the price and marks it as needing calculation. The price is worked out lazily: an
 * attach listener hands the calculation to ViewThreads when the tile reaches a window, and the
 * result is posted with main.runLater, which also clears the pending flag. select only sets the
 * checkbox, since clicks are handled by the adapter.
 */
package de.brilaro.cewe.applib_book.assistent.config;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.brilaro.datasource.androidresource.DataSourceAndroidRes;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.book.R;
import de.brilaro.cewe.applib.core.utils.ViewThreads;
import de.brilaro.uni_image.UniImage;

import java.io.Serializable;

public class SelectionDataViewHolder extends RecyclerView.ViewHolder {
    /**
     * True while the shown price is stale; bindData and an interrupted calculation set it, and it
     * is cleared only after a result is shown.
     */
    private boolean mNeedsPriceCalculation;
    private RelativeLayout mLayout;
    private AppCompatTextView mTitle;
    private TextView mDescription;
    private AppCompatTextView mPrice;
    private UniImage mImage;
    private CardView mImageCardView;
    private AppCompatCheckBox mCheckbox;
    private SelectionDataInfo mData;
    private ViewThreads mThreads;
    /**
     * Layout defaults captured at construction so bindData can restore them after a tile without
     * image or description has changed them.
     */
    private int mDefaultTitleGravity;
    private int mDefaultTitleMaxLines;
    private View.OnAttachStateChangeListener mAttachListener;

    public SelectionDataViewHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.cover_and_paper_selection_tile, parent, false));
        mNeedsPriceCalculation = false;
        mLayout = itemView.findViewById(R.id.cover_and_paper_selection_layout);
        mTitle = mLayout.findViewById(R.id.cover_and_paper_selection_text);
        mDefaultTitleGravity = mTitle.getGravity();
        mDefaultTitleMaxLines = mTitle.getMaxLines();
        mDescription = mLayout.findViewById(R.id.cover_and_paper_selection_description);
        mPrice = mLayout.findViewById(R.id.cover_and_paper_selection_price);
        mImage = mLayout.findViewById(R.id.cover_and_paper_selection_image);
        mImageCardView = mLayout.findViewById(R.id.cover_and_paper_selection_image_box);
        mCheckbox = mLayout.findViewById(R.id.cover_and_paper_selection_checkbox);
        // The checkbox does not take clicks itself; its state is set only through select or by the
        // adapter.
        mCheckbox.setClickable(false);
        mThreads = new ViewThreads(mPrice);
    }

    public void bindData(SelectionDataInfo data) {
        mData = data;
        mTitle.setText(data.getTitleResId());
        // A resource id of zero means no image: the image box is removed and the title is centered
        // instead.
        if (data.getDrawableResId() != 0) {
            mImage.setImageURI(DataSourceAndroidRes.createResId("drawable", data.getDrawableResId()).toString());
            mImageCardView.setVisibility(View.VISIBLE);
            mTitle.setGravity(mDefaultTitleGravity);
        } else {
            mImageCardView.setVisibility(View.GONE);
            mTitle.setGravity(Gravity.CENTER);
        }
        if (mData.getDescription() != null) {
            mDescription.setText(data.getDescription());
            mDescription.setVisibility(View.VISIBLE);
            mTitle.setMaxLines(mDefaultTitleMaxLines);
        } else {
            mDescription.setVisibility(View.GONE);
            // Without a description the title may use two lines.
            mTitle.setMaxLines(2);
        }

        // The price is cleared so a reused holder does not show the previous entry's price while
        // the new one is pending.
        mPrice.setText(null);
        mNeedsPriceCalculation = true;

        // Entries without data show no checkbox; INVISIBLE keeps the checkbox's space in the
        // layout.
        if (mData.getData() == null) {
            itemView.setClickable(false);
            mCheckbox.setVisibility(View.INVISIBLE);
        } else {
            mCheckbox.setVisibility(View.VISIBLE);
        }

        // The previous listener is removed first; otherwise every rebind would add another one and
        // a single attach could start several calculations.
        if (mAttachListener != null) {
            itemView.removeOnAttachStateChangeListener(mAttachListener);
        }
        mAttachListener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Only stale prices are calculated, so a tile that is attached again after
                // scrolling does not recalculate a price it already shows.
                if (mNeedsPriceCalculation) {
                    mThreads.switchThread(priceCalculation());
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        };
        itemView.addOnAttachStateChangeListener(mAttachListener);
    }

    private Runnable priceCalculation() {
        return () -> {
            try {
                // Without a calculator the price text stays empty and the flag stays set.
                if (mData.getPriceCalculator() == null) {
                    return;
                }
                // calculatePrice is called inside the runnable handed to switchThread; only
                // setting the text is deferred to main.runLater.
                final String text = mData.getPriceCalculator().calculatePrice(itemView.getContext());
                main.runLater(() -> {
                    if (mPrice != null) {
                        mPrice.setText(text);
                    }
                    mNeedsPriceCalculation = false;
                });
            } catch (InterruptedException e) {
                // On interrupt the flag stays set so the next attach retries, and the thread's
                // interrupt status is restored.
                mNeedsPriceCalculation = true;
                Thread.currentThread().interrupt();
            }
        };
    }

    /**
     * Returns the bound entry, or null before the first bindData.
     */
    public Serializable getData() {
        return mData;
    }

    public void select(boolean selected) {
        mCheckbox.setChecked(selected);
    }
}
