/*
 * Builds a vertical stack of text views once in the constructor (bold title, description, copy
 * count, price aligned to the end) and fills them from a project model in setModel. The copy count
 * shows only when both the flag from setShowQuantity and the model's quantityShouldBeShown allow
 * it, so call setShowQuantity before setModel.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.cart;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelProject;

/**
 * A project as ordered: title, description, and (where shown) its copies and price.
 */
public class ViewOrderProject extends LinearLayout {

	private final TextView mTitle;
	private final TextView mDescription;
	private final TextView mQuantity;
	private final TextView mPrice;
	/**
	 * Kept so setModel can combine it with the model's own rule; true until changed.
	 */
	private boolean mShowQuantity = true;

	public ViewOrderProject(Context context) {
		super(context);
		setOrientation(VERTICAL);
		mTitle = new TextView(context);
		mTitle.setTypeface(null, Typeface.BOLD);
		addView(mTitle);
		mDescription = new TextView(context);
		addView(mDescription);
		mQuantity = new TextView(context);
		addView(mQuantity);
		mPrice = new TextView(context);
		mPrice.setGravity(Gravity.END);
		addView(mPrice);
	}

	public void setShowQuantity(boolean showQuantity) {
		mShowQuantity = showQuantity;
		mQuantity.setVisibility(showQuantity ? VISIBLE : GONE);
	}

	public void setModel(ModelProject model) {
		mTitle.setText(model.getTitle());
		mDescription.setText(model.getDescription());
		// The quantity goes in twice, once to pick the plural form and once as the number in the
		// text, so 3 picks the plural form and fills in 3.
		mQuantity.setText(getContext().getResources().getQuantityString(
				de.brilaro.cewe.applib.core.R.plurals.copies_x_capital_letter, model.getQuantity(), model.getQuantity()));
		mQuantity.setVisibility(mShowQuantity && model.quantityShouldBeShown() ? VISIBLE : GONE);
		// Without a total price the price view keeps its earlier text.
		if (model.getTotalPriceMoney() != null) {
			mPrice.setText(Formatter.formatMoney(getContext(), model.getTotalPriceMoney()));
		}
	}
}
