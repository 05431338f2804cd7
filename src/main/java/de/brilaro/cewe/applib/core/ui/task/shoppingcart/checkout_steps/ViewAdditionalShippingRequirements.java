package de.brilaro.cewe.applib.core.ui.task.shoppingcart.checkout_steps;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.databinding.CheckoutAdditionalShippingReqBinding;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.ShipmentMethod;

/**
 * Asks for the additional field a shipment method requires (a user id or a mobile phone), filled
 * in from the address where it already holds one.
 */
public class ViewAdditionalShippingRequirements extends LinearLayout {

	public interface ListenerShipmentRequirements {
		void onClickRegister(String url);
	}

	private final CheckoutAdditionalShippingReqBinding mBinding;

	public ViewAdditionalShippingRequirements(UIController ctrl, ShipmentMethod method, CartChanges cartChanges,
			Address address, ListenerShipmentRequirements listener) {
		super(ctrl.getContext());
		setOrientation(VERTICAL);
		mBinding = CheckoutAdditionalShippingReqBinding.inflate(LayoutInflater.from(getContext()), this, true);
		mBinding.additionalReqInfoText.setText(method.getName());
		mBinding.additionalReqNext.setText(R.string.button_next);
		// the same key rule as the dialog that stores the input
		String known = null;
		if (address != null) {
			known = "user_id".equals(method.getAdditionalFieldKey()) ? address.getUserId() : address.getMobilePhone();
		}
		if (known != null) {
			mBinding.additionalReqInput.setText(known);
		}
		// no registration address is known for a method, so the register link stays hidden
		mBinding.additionalReqRegister.setVisibility(View.GONE);
	}

	public void setOnNextListener(View.OnClickListener listener) {
		mBinding.additionalReqNext.setOnClickListener(listener);
	}

	public String getInput() {
		return mBinding.additionalReqInput.getText() == null ? "" : mBinding.additionalReqInput.getText().toString();
	}

	public void markAsError() {
		mBinding.additionalReqInput.setError(getContext().getString(R.string.dialog_enter_code_invalid));
	}

	public void removeErrorMarks() {
		mBinding.additionalReqInput.setError(null);
	}
}
