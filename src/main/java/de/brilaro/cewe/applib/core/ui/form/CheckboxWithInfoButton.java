/*
 * Lays out a check box that fills the row, with an info button at its end. The button stays hidden
 * until setInfoButtonListener gets a listener. Each change of the box goes to one Runnable set by
 * setCheckedChangedAction.
 */
package de.brilaro.cewe.applib.core.ui.form;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageButton;

import de.brilaro.cewe.applib.core.R;

/**
 * A check box with its text and, once a listener is set, an info button beside it.
 */
public class CheckboxWithInfoButton extends LinearLayout {
	private final AppCompatCheckBox mCheckBox;
	private final AppCompatImageButton mInfoButton;
	/**
	 * Read at each change, so it can be set or replaced at any time; null means no action.
	 */
	private Runnable mCheckedChangedAction;

	public CheckboxWithInfoButton(Context context) {
		this(context, null);
	}

	public CheckboxWithInfoButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		mCheckBox = new AppCompatCheckBox(context);
		// Width 0 with weight 1 gives the box all the space the info button leaves.
		addView(mCheckBox, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		mInfoButton = new AppCompatImageButton(context);
		mInfoButton.setImageResource(R.drawable.ico_info_small_outline);
		// No background, so only the icon shows.
		mInfoButton.setBackground(null);
		mInfoButton.setVisibility(GONE);
		addView(mInfoButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mCheckBox.setOnCheckedChangeListener((button, checked) -> {
			if (mCheckedChangedAction != null) {
				mCheckedChangedAction.run();
			}
		});
	}

	public void setHint(CharSequence hint) {
		mCheckBox.setText(hint);
	}

	public boolean isChecked() {
		return mCheckBox.isChecked();
	}

	public void setChecked(boolean checked) {
		mCheckBox.setChecked(checked);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Enabling a layout does not reach its children, so both children are set by hand.
		super.setEnabled(enabled);
		mCheckBox.setEnabled(enabled);
		mInfoButton.setEnabled(enabled);
	}

	/** Runs whenever the box is checked or unchecked, by the user or by setChecked. */
	public void setCheckedChangedAction(Runnable action) {
		mCheckedChangedAction = action;
	}

	public void setInfoButtonListener(View.OnClickListener listener) {
		mInfoButton.setOnClickListener(listener);
		// A null listener hides the button again.
		mInfoButton.setVisibility(listener != null ? VISIBLE : GONE);
	}
}
