package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.cart;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewButtonNavigationBottomBar;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;
import de.brilaro.shoppingcart.CostType;

/**
 * The checkout's totals (shipping and total as XTCI calculated them) and the terms to accept; the
 * buy button of the bottom bar orders only with the terms accepted and the checkout ready, else it
 * leads the user down to the terms.
 */
public class ViewTotalNTerms extends LinearLayout {

	public interface TermsAndBuyListener {
		boolean readyToOrder();

		void onBuy();

		/**
		 * Scrolls to the terms so they can be accepted.
		 */
		void scrollDown();
	}

	private final TermsAndBuyListener mListener;
	private final CheckBox mTerms;
	private final CheckBox mBinding;
	private boolean mBuyEnabled = true;

	public ViewTotalNTerms(Context context, CartOrderpartsCalculations calculations, boolean orderAtHomeBinding, TermsAndBuyListener listener) {
		super(context);
		mListener = listener;
		setOrientation(VERTICAL);
		int pad = UIProperties.dipToPix(12);
		setPadding(pad, pad, pad, pad);

		if (calculations != null) {
			addRow(context.getString(R.string.shipping), Formatter.formatMoney(context, calculations.getCost(CostType.SHIPPING).getGross()), false);
			addRow(context.getString(R.string.ec_total), Formatter.formatMoney(context, calculations.getCost(CostType.TOTAL).getGross()), true);
		}
		mTerms = new CheckBox(context);
		mTerms.setText(R.string.ec_accept_terms);
		addView(mTerms);
		// an order delivered home is a binding purchase the customer has to confirm as such
		mBinding = new CheckBox(context);
		mBinding.setText(R.string.ec_order_binding);
		mBinding.setVisibility(orderAtHomeBinding ? VISIBLE : GONE);
		addView(mBinding);
	}

	private void addRow(String label, String value, boolean bold) {
		LinearLayout row = new LinearLayout(getContext());
		TextView l = new TextView(getContext());
		TextView v = new TextView(getContext());
		if (bold) {
			l.setTypeface(null, Typeface.BOLD);
			v.setTypeface(null, Typeface.BOLD);
		}
		l.setText(label);
		v.setText(value);
		row.addView(l, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		row.addView(v);
		addView(row);
	}

	public boolean areTermsAccepted() {
		return mTerms.isChecked() && (mBinding.getVisibility() != VISIBLE || mBinding.isChecked());
	}

	public void setBottomActionBar(ViewButtonNavigationBottomBar bar) {
		bar.setNextButtonClickListener(v -> {
			if (!areTermsAccepted()) {
				mListener.scrollDown();
			} else if (mBuyEnabled && mListener.readyToOrder()) {
				// one order per press: the button is enabled again when the order was not placed
				mBuyEnabled = false;
				mListener.onBuy();
			}
		});
	}

	public void enableBtnBuy() {
		mBuyEnabled = true;
	}

	/**
	 * Draws the eye to the terms not yet accepted.
	 */
	public void shakeCheckBoxes() {
		float d = UIProperties.dipToPix(8);
		for (CheckBox box : new CheckBox[]{mTerms, mBinding}) {
			if (box.getVisibility() == VISIBLE && !box.isChecked()) {
				ObjectAnimator.ofFloat(box, "translationX", 0, d, -d, d, -d, 0).setDuration(400).start();
			}
		}
	}
}
