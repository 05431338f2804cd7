/*
 * A vertical card with a bold title, a description and two buttons, built empty in the
 * constructor. The caller fills in the title, description and yes-button text through the setters
 * and attaches click listeners to both buttons. Nothing is shown on either button's click until a
 * listener is set.
 */
package de.brilaro.cewe.applib.core.ui.task.ordersuccess;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;

/**
 * Offers to keep the ordered projects in the cloud: title, description and a yes and a no button.
 */
public class ViewAdvertisementCMP extends LinearLayout {

	private final TextView mTitle;
	private final TextView mDescription;
	private final Button mYes;
	private final Button mNo;

	public ViewAdvertisementCMP(Context context) {
		super(context);
		setOrientation(VERTICAL);
		int pad = UIProperties.dipToPix(16);
		setPadding(pad, pad, pad, pad);
		mTitle = new TextView(context);
		mTitle.setTypeface(null, Typeface.BOLD);
		addView(mTitle);
		mDescription = new TextView(context);
		addView(mDescription);
		// The yes button starts without text. One of the setButtonYesText overloads must be
		// called, or it shows blank.
		mYes = new Button(context);
		addView(mYes);
		mNo = new Button(context);
		// The no button's label comes from the platform's own "no" string, so it needs no setter.
		mNo.setText(android.R.string.no);
		addView(mNo);
	}

	public void setTitleText(String title) {
		mTitle.setText(title);
	}

	public void setDescription(String description) {
		mDescription.setText(description);
	}

	/**
	 * Takes a string resource id. The String overload below takes ready text instead.
	 */
	public void setButtonYesText(int textRes) {
		mYes.setText(textRes);
	}

	public void setButtonYesText(String text) {
		mYes.setText(text);
	}

	public void setButtonYesListener(OnClickListener listener) {
		mYes.setOnClickListener(listener);
	}

	public void setButtonNoListener(OnClickListener listener) {
		mNo.setOnClickListener(listener);
	}
}
