package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.loyalty;

import android.widget.Toast;

import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview.ModelLoyaltyProgram;
import de.brilaro.cewe.xtci.model.LoyaltyPartnerData;

/**
 * Lets the customer pick the loyalty program for the order and enter the member id. An id the
 * program refuses keeps the dialog open.
 */
public final class DialogLoyalty {

	public interface OnLoyaltySelected {
		/**
		 * The data to store for the customer; without type when no program was chosen.
		 */
		void onSelected(LoyaltyPartnerData data);
	}

	private DialogLoyalty() {
	}

	public static void showLoyaltySelection(UIController controller, ModelLoyaltyProgram model, OnLoyaltySelected onSelected, Runnable onCancel) {
		ViewLoyalty view = new ViewLoyalty(controller.getContext(), model);
		Dlg.buildContent(controller.getContext())
				.setTitle(R.string.ec_overview_payback)
				.setContent(view)
				.addButtonOk(dialog -> {
					LoyaltyPartnerData data = new LoyaltyPartnerData();
					try {
						String id = view.getPaybackId();
						if (id != null) {
							data.setType(view.getPaybackOption());
							data.setLoyaltyId(id);
						}
					} catch (ViewLoyalty.InvalidPaybackId e) {
						Toast.makeText(controller.getContext(), R.string.loyaltyID_invalid, Toast.LENGTH_SHORT).show();
						return;
					}
					dialog.dismiss_2();
					onSelected.onSelected(data);
				})
				.addButtonCancel(dialog -> {
					dialog.dismiss_2();
					onCancel.run();
				})
				.create()
				.show_2();
	}
}
