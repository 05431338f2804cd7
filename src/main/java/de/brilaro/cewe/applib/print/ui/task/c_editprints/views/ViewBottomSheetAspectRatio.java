/*
 * Bottom sheet that offers two print aspect ratios, each as a button tagged with its
 * PrintAspectRatio, and keeps one of them selected together with a matching description text. A
 * user click records the ratio, clears the other buttons through the base class helper, updates
 * the text and tells the listener. selectAspectRatio does the same from code but does not tell the
 * listener. The close button toggles the sheet through the behavior that the base class creates on
 * its first measure.
 */
package de.brilaro.cewe.applib.print.ui.task.c_editprints.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.prints.model.PrintAspectRatio;

/**
 * Bottom Sheet for aspect ratio selection
 */
public class ViewBottomSheetAspectRatio extends ViewBottomSheet {
    private ViewGroup mButtonLayout;
    private TextView mDescriptionText;
    private PrintAspectRatio mSelectedAspectRatio;

    private OnAspectRatioSelected mOnAspectRatioSelected;

    public ViewBottomSheetAspectRatio(Context context) {
        super(context);
        init();
    }

    public ViewBottomSheetAspectRatio(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ViewBottomSheetAspectRatio(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Initializing precreated layout
     */
    private void init() {
        // Inflated with this view as parent only for layout params; it is attached by addView at
        // the end, after all lookups and listeners are set.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.bottom_sheet_aspect_ratio, this, false);

        // Get reference to Views
        mButtonLayout = view.findViewById(R.id.button_layout);
        View type1Button = view.findViewById(R.id.button_original);
        View type2Button = view.findViewById(R.id.button_classic);
        mDescriptionText = view.findViewById(R.id.ratio_description_text);

        // Set OnClickListeners
        view.findViewById(R.id.button_close).setOnClickListener(v -> {
            toggleBottomSheet();
        });

        // The tags set here are what selectAspectRatio later finds with findViewWithTag, so each
        // ratio is expected to have its own button.
        setupButton(type2Button, PrintAspectRatio.CLASSIC);
        setupButton(type1Button, PrintAspectRatio.ORIGINAL);

        addView(view);
    }

    private void setupButton(View button, PrintAspectRatio aspectRatio) {
        button.setTag(aspectRatio);
        button.setOnClickListener(v -> {
            mSelectedAspectRatio = aspectRatio;

            // Deselection only walks the direct children of mButtonLayout, so a button nested
            // deeper would stay selected.
            deselectAllButtons(mButtonLayout, button);
            button.setSelected(true);
            switchDescriptionText(aspectRatio);

            if (mOnAspectRatioSelected != null) {
                mOnAspectRatioSelected.onAspectRatioSelected(mSelectedAspectRatio);
            }
        });
    }

    private void switchDescriptionText(PrintAspectRatio aspectRatio){
        // Only CLASSIC and ORIGINAL change the text; any other value leaves the previous
        // description in place.
        switch (aspectRatio){
            case CLASSIC:
                mDescriptionText.setText(R.string.uis_editprint_aspect_ratio_classic_info_text);
                break;
            case ORIGINAL:
                mDescriptionText.setText(R.string.uis_editprint_aspect_ratio_original_info_text);
                break;
        }
    }

    public void setOnAspectRatioSelectedListener(OnAspectRatioSelected listener) {
        mOnAspectRatioSelected = listener;
    }

    public void selectAspectRatio(PrintAspectRatio aspectRatio) {
        mSelectedAspectRatio = aspectRatio;

        // Returns null when no button carries this ratio as its tag, and the next line then throws
        // a NullPointerException.
        View currentButton = mButtonLayout.findViewWithTag(aspectRatio);
        currentButton.setSelected(true);
        switchDescriptionText(aspectRatio);

        deselectAllButtons(mButtonLayout, currentButton);
    }

    public interface OnAspectRatioSelected {
        void onAspectRatioSelected(PrintAspectRatio aspectRatio);
    }
}
