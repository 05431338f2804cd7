/*
 * Shows a dialog that can't be cancelled from outside, with a text field prefilled with the stored
 * card number when the model has one. OK passes the trimmed input and the dialog to the callback,
 * which has to dismiss it itself. Cancel dismisses the dialog and runs the cancel callback.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.customercard;

import android.text.InputType;
import android.widget.EditText;

import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview.ModelCustomerCard;

/**
 * Asks for the number of the customer card the shop takes. The listener stores it and closes the
 * dialog once the card was accepted.
 */
public final class DialogCustomerCard {

	public interface OnCustomerCardEntered {
		void onEntered(String customerCard, Dialog dialog);
	}

	private DialogCustomerCard() {
	}

	public static void showCustomerCardOptions(UIController controller, ModelCustomerCard model, OnCustomerCardEntered onEntered, Runnable onCancel) {
		EditText input = new EditText(controller.getContext());
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		if (model != null && model.getCustomerCardData() != null) {
			input.setText(model.getCustomerCardData());
		}
		Dlg.buildContent(controller.getContext())
				.setTitle(R.string.ec_overview_customer_card)
				.setContent(input)
				.addButtonOk(dialog -> {
					String card = input.getText().toString().trim();
					// Empty or blank input does nothing, and because OK does not dismiss here, the
					// dialog stays open.
					if (!card.isEmpty()) {
						onEntered.onEntered(card, dialog);
					}
				})
				.addButtonCancel(dialog -> {
					dialog.dismiss_2();
					onCancel.run();
				})
				.setCancelable(false)
				.create()
				.show_2();
	}
}
