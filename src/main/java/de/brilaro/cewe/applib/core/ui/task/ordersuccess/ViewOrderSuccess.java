package de.brilaro.cewe.applib.core.ui.task.ordersuccess;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.databinding.OrderSuccessBinding;
import de.brilaro.cewe.applib.core.databinding.OrderSuccessTileInformationBinding;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewButtonNavigationBottomBar;

import java.util.List;

/**
 * Shown once the order was placed: the order numbers and what the customer gets by mail next. The
 * button bar leads on.
 */
public class ViewOrderSuccess extends FrameLayout {

	private final OrderSuccessBinding mBinding;

	public ViewOrderSuccess(Context context) {
		super(context);
		mBinding = OrderSuccessBinding.inflate(LayoutInflater.from(context), this, true);
	}

	public ViewButtonNavigationBottomBar getRaisedButtonBar() {
		return mBinding.vcsRaisedButtonBar;
	}

	/**
	 * @param redeemCodesAreShown the codes to redeem the order at the store were shown before, so
	 *                            the text needn't ask to wait for them
	 */
	public void setModel(List<String> orderIds, boolean redeemCodesAreShown) {
		mBinding.vcsContent.removeAllViews();
		OrderSuccessTileInformationBinding tile = OrderSuccessTileInformationBinding.inflate(LayoutInflater.from(getContext()), mBinding.vcsContent, true);
		tile.vcsOrderNumberHeadline.setText(getResources().getQuantityString(R.plurals.order_success_order_numbers, orderIds.size()));
		tile.vcsOrderNumberText.setText(String.join("\n", orderIds));
		tile.vcsDescriptionHeadline.setText(R.string.order_success_next_headline);
		tile.vcsDescriptionMailText.setText(redeemCodesAreShown ? R.string.order_success_mail_text_codes_shown : R.string.order_success_mail_text);
	}
}
