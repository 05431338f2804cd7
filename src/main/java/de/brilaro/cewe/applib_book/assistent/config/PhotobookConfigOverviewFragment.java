/*
 * Shows three option rows for size, cover and paper, and lets a host set their labels, chosen
 * values, descriptions, images and click listeners. The rows are looked up in onCreateView from
 * the layout passed to the Fragment constructor. The choice, description and image setters write
 * straight to those rows, so onCreateView must have run first. Click listeners are stored in
 * fields and read at click time, so they can be set before or after the view exists.
 */
package de.brilaro.cewe.applib_book.assistent.config;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import de.brilaro.cewe.applib.book.R;
import de.brilaro.core.concurrent.TriggerCondition;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fragment for the layout of the photobook configuration options.
 */
public class PhotobookConfigOverviewFragment extends Fragment {

    private PhotobookConfigOptionView mSize;
    private PhotobookConfigOptionView mCover;
    private PhotobookConfigOptionView mPaper;

    /**
     * Read on each click; null means the click is ignored.
     */
    private View.OnClickListener mListenerSize;
    private View.OnClickListener mListenerCover;
    private View.OnClickListener mListenerPaper;
    private TriggerCondition mViewInitDone = new TriggerCondition();


    private View.OnClickListener mConfirmListener;
    private AtomicInteger mButtonVisibility = new AtomicInteger();

    public PhotobookConfigOverviewFragment() {
        super(R.layout.fragment_photobook_config_overview);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Because a layout id was passed to the constructor, Fragment's own onCreateView inflates
        // that layout here.
        View v = super.onCreateView(inflater, container, savedInstanceState);


        mSize = v.findViewById(R.id.option_size);
        mCover = v.findViewById(R.id.option_cover);
        mPaper = v.findViewById(R.id.option_paper);


        // These labels are fixed; only the choices, descriptions and images come from the host.
        mSize.setOptionName(R.string.book_configurator_choose_format_title);

        mCover.setOptionName(R.string.as_timeline_cover);

        mPaper.setOptionName(R.string.as_timeline_paper);


        // The listener is copied to a local so that the null check and the call use the same
        // value, even if a setter replaces the field in between.
        mSize.setOnClickListener(b -> {
            View.OnClickListener listener = mListenerSize;
            if (listener != null) {
                listener.onClick(b);
            }
        });
        mCover.setOnClickListener(b -> {
            View.OnClickListener listener = mListenerCover;
            if (listener != null) {
                listener.onClick(b);
            }
        });
        mPaper.setOnClickListener(b -> {
            View.OnClickListener listener = mListenerPaper;
            if (listener != null) {
                listener.onClick(b);
            }
        });
        // Marks that the rows are found and their click wrappers are set.
        mViewInitDone.signal();


        return v;
    }

    public void setSizeListener(View.OnClickListener listener) {
        mListenerSize = listener;
    }

    public void setCoverListener(View.OnClickListener listener) {
        mListenerCover = listener;
    }

    public void setPaperListener(View.OnClickListener listener) {
        mListenerPaper = listener;
    }

    /**
     * mSize is null until onCreateView runs, so calling this earlier throws NullPointerException.
     * The text itself is applied later through main.runLater.
     */
    public void setSizeChoice(@StringRes int size) {
        mSize.setChoice(size);
    }

    public void setCoverChoice(@StringRes  int cover) {
        mCover.setChoice(cover);
    }

    public void setPaperChoice(@StringRes  int paper) {
        mPaper.setChoice(paper);
    }

    public void setSizeDescription(@StringRes  int size) {
        mSize.setDescription(size);
    }

    public void setCoverDescription(@StringRes  int cover) {
        mCover.setDescription(cover);
    }

    public void setCoverDescription(CharSequence coverDescription) {
        mCover.setDescription(coverDescription);
    }


    public void setPaperDescription(int paper) {
        mPaper.setDescription(paper);
    }

    public void setConfirmButtonListener(View.OnClickListener confirmListener) {
        mConfirmListener = confirmListener;
    }


    public void setSizeImageIfLandscape(@DrawableRes  int image) {
        mSize.setImageIfLandscape(image);
    }

    public void setCoverImageIfLandscape(@DrawableRes  int image) {
        mCover.setImageIfLandscape(image);
    }

    public void setPaperImageIfLandscape(@DrawableRes  int image) {
        mPaper.setImageIfLandscape(image);
    }

}
