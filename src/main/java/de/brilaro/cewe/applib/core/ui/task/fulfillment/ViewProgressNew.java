package de.brilaro.cewe.applib.core.ui.task.fulfillment;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;

/**
 * How far the order has been prepared (0 to 1 of the whole) and which product is prepared now.
 */
public class ViewProgressNew extends LinearLayout {

	private static final int MAX = 1000;

	private final ProgressBar mBar;
	private final TextView mProduct;

	public ViewProgressNew(Context context) {
		super(context);
		setOrientation(VERTICAL);
		int pad = UIProperties.dipToPix(16);
		setPadding(pad, pad, pad, pad);
		mBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		mBar.setMax(MAX);
		addView(mBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mProduct = new TextView(context);
		addView(mProduct);
	}

	public void onProgress(XTCIFulfillmentProcessor.FulfillmentProgress progress) {
		mBar.setProgress(Math.round(Math.max(0f, Math.min(1f, progress.getProgress())) * MAX));
	}

	/**
	 * Sets the bar to a percentage (0 to 100) of the whole.
	 */
	public void setProgress(float percent) {
		mBar.setProgress(Math.round(Math.max(0f, Math.min(100f, percent)) / 100f * MAX));
	}

	public void setNextProduct(String name) {
		mProduct.setText(name);
	}
}
