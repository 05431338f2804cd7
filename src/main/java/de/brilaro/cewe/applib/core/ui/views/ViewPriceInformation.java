package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;

/**
 * The line that leads to the prices (the screen sets what a tap does).
 */
public class ViewPriceInformation extends AppCompatTextView {

	public ViewPriceInformation(Context context) {
		super(context);
		final int pad = UIProperties.GetPadding();
		setPadding(pad, pad, pad, pad);
		setGravity(Gravity.CENTER);
		setText(R.string.price_information);
		setTextColor(getResources().getColor(R.color.href));
		setClickable(true);
	}
}
