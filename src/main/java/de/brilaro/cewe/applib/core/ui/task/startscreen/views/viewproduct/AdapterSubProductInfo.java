package de.brilaro.cewe.applib.core.ui.task.startscreen.views.viewproduct;

import android.content.Context;

import de.brilaro.cewe.applib.core.R;

/**
 * The info texts of a product variant: its delivery time and, for products with pages, the page
 * count in front of it.
 */
public final class AdapterSubProductInfo {

	private AdapterSubProductInfo() {
	}

	/**
	 * E.g. "up to 178 pages, delivery in 3-5 days".
	 */
	public static String getPagesAndDeliveryString(int maxPages, String deliveryInDays, Context context) {
		return context.getString(R.string.st_tile_max_pages, String.valueOf(maxPages)) + ", "
				+ getDeliveryString(deliveryInDays, context);
	}

	public static String getDeliveryString(String deliveryInDays, Context context) {
		return context.getString(R.string.st_tile_delivery_in_days, deliveryInDays);
	}
}
