package de.brilaro.cewe.applib.print.ui.task.c_editprints.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.model.PrintType;
import de.brilaro.cewe.applib.print.util.UtilPrintInfo;

import java.util.List;

/**
 * Opens a bottom sheet view that allows selecting a format from a list
 */
public class ViewBottomSheetFormat extends ViewBottomSheet {

  public interface OnFormatSelected {
    void onFormatSelected(PrintType format);
  }

  private ViewGroup mButtonLayout;

  private OnFormatSelected mOnFormatSelected;

  private PrintType mSelectedFormat;

  public ViewBottomSheetFormat(Context context) {
    super(context);
    init();
  }

  public ViewBottomSheetFormat(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public ViewBottomSheetFormat(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  /**
   * Initializing layout
   */
  private void init() {
    View view = LayoutInflater.from(getContext()).inflate(R.layout.bottom_sheet_format, this, false);

    mButtonLayout = view.findViewById(R.id.button_layout);
    view.findViewById(R.id.button_close).setOnClickListener(v -> {
      toggleBottomSheet();
    });
    addView(view);
  }

  /**
   * Creating a button for type and assigning it in layout
   */
  private void addButton(PrintType type) {

    int layoutId;
    // Quad formats get their own button layout.
    if (UtilPrintInfo.isQuadFormat(type)) {
      layoutId = R.layout.bottom_sheet_format_button_quad;
    } else {
      layoutId = R.layout.bottom_sheet_format_button;
    }

    View view = LayoutInflater.from(getContext()).inflate(layoutId, mButtonLayout, false);
    // The tag is the type id, so selectFormat matches by id through equals, not by object
    // identity.
    view.setTag(type.getId());
    view.setOnClickListener(v -> {
      mSelectedFormat = type;

      // Clear the other buttons first so only the clicked one stays selected.
      deselectAllButtons(mButtonLayout, view);
      view.setSelected(true);

      if (mOnFormatSelected != null) {
        mOnFormatSelected.onFormatSelected(mSelectedFormat);
      }
    });

    TextView formatText = view.findViewById(R.id.format_button_inside_text);
    formatText.setText(UtilPrintInfo.getSmallSideSizeText(getContext(), type));
    TextView description = view.findViewById(R.id.format_button_text);
    description.setText(UtilPrintInfo.getProductName(getContext(), type));

    mButtonLayout.addView(view);
  }

  /**
   * Sets the given format as selected
   */
  public void selectFormat(@Nullable PrintType format) {

    View currentButton = null;
    if (format != null) {
      currentButton = mButtonLayout.findViewWithTag(format.getId());
      currentButton.setSelected(true);
    }

    deselectAllButtons(mButtonLayout, currentButton);
  }

  /**
   * Listener will be told when a new or the current format is selected
   */
  public void setOnFormatSelectedListener(OnFormatSelected listener) {
    mOnFormatSelected = listener;
  }

  /**
   * Sets the formats that the user can choose, all other products will be not displayed
   */
  public void setAvailableFormats(List<PrintType> availableFormats) {

    // Deleting old view
    mButtonLayout.removeAllViews();

    // Add all formats as buttons in view
    for (PrintType format : availableFormats) {
      addButton(format);
    }
  }
}
