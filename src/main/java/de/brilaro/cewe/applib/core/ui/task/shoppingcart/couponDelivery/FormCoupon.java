package de.brilaro.cewe.applib.core.ui.task.shoppingcart.couponDelivery;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.databinding.FormCouponBinding;
import de.brilaro.cewe.applib.core.ui.form.TextInputWithHint;

/**
 * The form a coupon code is typed into, with the button that checks it.
 */
public class FormCoupon extends LinearLayout {

	private final FormCouponBinding mBinding;

	public FormCoupon(Context context) {
		super(context);
		mBinding = FormCouponBinding.inflate(LayoutInflater.from(context), this, true);
	}

	public void setListenerSelect(OnClickListener listener) {
		mBinding.btSelect.setOnClickListener(listener);
	}

	public TextInputWithHint getTextInputCouponCode() {
		return mBinding.etCouponCode;
	}

	public String getCouponCode() {
		return mBinding.etCouponCode.getText().trim();
	}

	/**
	 * A code must be given; the field shows why it is refused.
	 */
	public boolean formValidates() {
		if (getCouponCode().isEmpty()) {
			mBinding.etCouponCode.setError(getContext().getString(R.string.coupon_code_missing));
			return false;
		}
		mBinding.etCouponCode.setError(null);
		return true;
	}
}
