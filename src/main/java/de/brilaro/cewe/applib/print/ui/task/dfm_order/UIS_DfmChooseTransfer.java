package de.brilaro.cewe.applib.print.ui.task.dfm_order;

import android.content.Context;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.model.DfmOrder;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.view.ViewChooseTransfer;
import de.brilaro.cewe.applib.print.model.OrderAtHomeVariant;
import de.brilaro.cewe.xtci.CodeException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.enums.PaymentMethod;

/**
 * The choice how the photos of a pickup order reach the store: by cable at the kiosk or over the
 * internet (ViewChooseTransfer).
 */
public class UIS_DfmChooseTransfer<UICtrl extends UIController<?>> extends AbsUIS<UICtrl, WDYActivity> {

	public UIS_DfmChooseTransfer(UICtrl c, DfmOrder order) throws SwitchingException {
		super(c, UIS_DfmChooseTransfer.class.getName());
		ViewChooseTransfer view = new ViewChooseTransfer(getContext());
		view.setModel(order);
		addView(view);
	}

	@Override
	public boolean dispatchBackButtonClick() {
		goBackToPriorUIState();
		return true;
	}

	/**
	 * The photos can be brought to the kiosk when a cable variant is offered; with payment at the
	 * store already chosen in the cart, that one must be.
	 */
	public static boolean isCableTransferPossible(Context context, CWMCart cart, XTCIService xtci) {
		return isPossible(cart, xtci, false);
	}

	public static boolean isInternetTransferPossible(CWMCart cart, XTCIService xtci) {
		return isPossible(cart, xtci, true);
	}

	/**
	 * A failing service call is thrown unchecked, for the caller's error handling to show.
	 */
	private static boolean isPossible(CWMCart cart, XTCIService xtci, boolean byInternet) {
		boolean payInStore = PaymentMethod.PAYMENT_AT_STORE == cart.getProperties().getPaymentMethod();
		for (OrderAtHomeVariant v : OrderAtHomeVariant.values()) {
			if (v.isTransferByInternet() != byInternet) {
				continue;
			}
			if (payInStore && v.getCategory() != OrderAtHomeVariant.Category.PayInStore) {
				continue;
			}
			try {
				if (v.isSupported(xtci)) {
					return true;
				}
			} catch (CodeException e) {
				throw new IllegalStateException("failed to read the ordering details", e);
			}
		}
		return false;
	}
}
