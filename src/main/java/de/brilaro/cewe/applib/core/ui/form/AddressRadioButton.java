package de.brilaro.cewe.applib.core.ui.form;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;

/**
 * A choice of the address check: a radio button with the address (street and house number, zip
 * and city) and, for the entered address kept as it is, a hint below that turns red when the
 * choice needs a confirmation it did not get.
 */
public class AddressRadioButton extends LinearLayout {
	private final AppCompatRadioButton mRadio;
	private final TextView mHint;
	private DialogAddressRecommendations.AddressRecommendation mAddressData;

	public AddressRadioButton(Context context) {
		super(context);
		setOrientation(VERTICAL);
		mRadio = new AppCompatRadioButton(context);
		mHint = new AppCompatTextView(context);
		mHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		mHint.setVisibility(GONE);
		addView(mRadio, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(mHint, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// tapping the row checks the button
		setOnClickListener(v -> mRadio.setChecked(true));
	}

	public void setAddressData(DialogAddressRecommendations.AddressRecommendation data) {
		mAddressData = data;
		final String houseNo = data.getHouseNo() == null ? "" : data.getHouseNo()
				+ (data.getHouseNoAdditional() == null ? "" : data.getHouseNoAdditional());
		mRadio.setText(data.getStreet() + " " + houseNo + "\n" + data.getZip() + " " + data.getCity());
	}

	public DialogAddressRecommendations.AddressRecommendation getAddressData() {
		return mAddressData;
	}

	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
		mRadio.setOnCheckedChangeListener(listener);
	}

	public void setChecked(boolean checked) {
		if (mRadio.isChecked() != checked) {
			mRadio.setChecked(checked);
		}
		if (checked) {
			mHint.setTextColor(mRadio.getCurrentTextColor());
		}
	}

	public boolean isChecked() {
		return mRadio.isChecked();
	}

	/** false: the radio indicator is hidden (when there is nothing to choose between). */
	public void showRadioButtonDrawable(boolean show) {
		mRadio.setButtonDrawable(show ? androidx.appcompat.R.drawable.abc_btn_radio_material : android.R.color.transparent);
	}

	public void setCheckBoxHint(String hint) {
		mHint.setText(hint);
		mHint.setVisibility(hint == null ? GONE : VISIBLE);
	}

	/** The hint shows in red: this choice needs the confirmation. */
	public void setCheckBoxToError() {
		mHint.setTextColor(Color.RED);
		mHint.setVisibility(View.VISIBLE);
	}
}
