package de.brilaro.cewe.applib.core.ui.task;

import android.content.Context;

import de.brilaro.android.core.ui.model.IOnClickRunnable;
import de.brilaro.android.views.ViewMenuItemIconText;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.order_status.OrderInfoActivity;
import de.brilaro.cewe.applib.core.ui.task.order_status.util.LastOrderFile;

/**
 * Entries of the standard side menu that depend on what the user did before.
 */
public final class StandardSideMenu {

	private StandardSideMenu() {
	}

	/**
	 * The status of the last order placed in the app, null while there is none.
	 */
	public static IOnClickRunnable getSideMenuItemOrderInfo(Context context) {
		final String orderId = LastOrderFile.getLastOrderFromFile(context);
		if (orderId == null || orderId.trim().isEmpty()) {
			return null;
		}
		return new ViewMenuItemIconText.MenuItemIconText(R.drawable.ic_orderstatus_query, R.string.nav_last_order,
				() -> OrderInfoActivity.start(context, orderId.trim()));
	}
}
