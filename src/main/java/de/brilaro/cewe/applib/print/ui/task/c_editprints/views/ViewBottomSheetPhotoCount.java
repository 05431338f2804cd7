/*
 * Bottom sheet that keeps the photo count only as the text of a TextView. The plus and minus
 * buttons parse that text, change it by one, write it back through setAmount and then tell the
 * listener the new value read by getAmount.
 */
package de.brilaro.cewe.applib.print.ui.task.c_editprints.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.brilaro.cewe.applib.print.R;

/**
 * Allows increasing and decreasing the photo count via two buttons
 */
public class ViewBottomSheetPhotoCount extends ViewBottomSheet {
  private TextView mAmount;

  public interface OnChangeAmount {
    void onChangeAmount(int amount);
  }

  private OnChangeAmount mOnChangeAmount;

  public ViewBottomSheetPhotoCount(Context context) {
    super(context);
    init();
  }

  public ViewBottomSheetPhotoCount(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public ViewBottomSheetPhotoCount(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  private void init() {
    View view = LayoutInflater.from(getContext()).inflate(R.layout.bottom_sheet_photocount, this, false);

    // Get TextView
    mAmount = view.findViewById(R.id.option_text);

    // Get reference of plus and minus buttons
    View plusButton = view.findViewById(R.id.plus_button);
    View minusButton = view.findViewById(R.id.minus_button);
    view.findViewById(R.id.button_close).setOnClickListener(v -> {
      toggleBottomSheet();
    });

    // Set Functionality
    plusButton.setOnClickListener(view1 -> {
      // With no text the count starts at "1" and the listener is not told; otherwise text "3"
      // becomes 4 and the listener gets 4. Text that is not a number makes Integer.valueOf throw
      // NumberFormatException.
      if (mAmount.getText() == null) {
        mAmount.setText("1");
      } else {
        setAmount(Integer.valueOf(mAmount.getText().toString()) + 1);
        if (mOnChangeAmount != null) {
          mOnChangeAmount.onChangeAmount(getAmount());
        }
      }
    });
    minusButton.setOnClickListener(view1 -> {
      // The count never goes below 1: at "1" or less the text is reset to "1" without notifying,
      // while "3" becomes 2 and is reported.
      if (mAmount.getText() == null || Integer.valueOf(mAmount.getText().toString()) <= 1) {
        mAmount.setText("1");
      } else {
        setAmount(Integer.valueOf(mAmount.getText().toString()) - 1);
        if (mOnChangeAmount != null) {
          mOnChangeAmount.onChangeAmount(getAmount());
        }
      }
    });

    addView(view);
  }

  /**
   * Sets a listener that directly gets told when the user changes the amount
   */
  public void setListenerOnChangeAmount(OnChangeAmount listener) {
    mOnChangeAmount = listener;
  }

  public void setAmount(Integer amount) {
    mAmount.setText("" + amount);
  }

  public Integer getAmount() {
    // Returns null when there is no text and parses the text otherwise, so it reflects whatever
    // setAmount last wrote.
    if (mAmount.getText() == null) {
      return null;
    } else {
      return Integer.valueOf(mAmount.getText().toString());
    }
  }
}
