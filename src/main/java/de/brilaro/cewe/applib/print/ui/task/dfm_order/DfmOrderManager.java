package de.brilaro.cewe.applib.print.ui.task.dfm_order;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import de.brilaro.cewe.applib.print.ui.task.dfm_order.model.DfmOrder;

/**
 * Keeps the instant print orders of this device, one per prints project, in the shared
 * preferences, so that a sticky order's pickup code is shown again after a restart.
 */
public class DfmOrderManager {

	private static final String PREFS = "dfm_orders";
	private static final String KEY_ORDERS = "orders";

	private DfmOrderManager() {
	}

	/**
	 * Applies the change to the order, stamps it as updated now and stores it in place of the stored
	 * order of the same project.
	 */
	public static synchronized void updateOrder(Context context, DfmOrder order, Runnable change) {
		change.run();
		order.setLastUpdated(Math.max(System.currentTimeMillis(), lastStamp(context) + 1));
		List<DfmOrder> orders = load(context);
		remove(orders, order.getProjectId());
		orders.add(order);
		store(context, orders);
	}

	/** The order was picked up or dismissed: it is dropped and its code is not shown again. */
	public static synchronized void buryOrder(Context context, DfmOrder order) {
		List<DfmOrder> orders = load(context);
		remove(orders, order.getProjectId());
		store(context, orders);
	}

	/** Drops the orders that never got an access code; only sticky orders outlive their flow. */
	public static synchronized void removeDisposableOrders(Context context) {
		List<DfmOrder> orders = load(context);
		List<DfmOrder> kept = new ArrayList<>();
		for (DfmOrder o : orders) {
			if (o.isSticky()) {
				kept.add(o);
			}
		}
		store(context, kept);
	}

	/** The most recently updated order, or null. */
	public static synchronized DfmOrder getLastUpdated(Context context) {
		return latest(load(context), false);
	}

	/** The most recently updated sticky order, or null. */
	public static synchronized DfmOrder getLastStickyOrder(Context context) {
		return latest(load(context), true);
	}

	private static DfmOrder latest(List<DfmOrder> orders, boolean stickyOnly) {
		DfmOrder latest = null;
		for (DfmOrder o : orders) {
			if (stickyOnly && !o.isSticky()) {
				continue;
			}
			if (latest == null || o.getLastUpdated() > latest.getLastUpdated()) {
				latest = o;
			}
		}
		return latest;
	}

	private static long lastStamp(Context context) {
		DfmOrder latest = latest(load(context), false);
		return latest == null ? 0 : latest.getLastUpdated();
	}

	private static void remove(List<DfmOrder> orders, String projectId) {
		for (int i = orders.size() - 1; i >= 0; i--) {
			if (orders.get(i).getProjectId().equals(projectId)) {
				orders.remove(i);
			}
		}
	}

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static List<DfmOrder> load(Context context) {
		List<DfmOrder> orders = new ArrayList<>();
		String json = prefs(context).getString(KEY_ORDERS, null);
		if (json == null) {
			return orders;
		}
		try {
			JSONArray arr = new JSONArray(json);
			for (int i = 0; i < arr.length(); i++) {
				orders.add(DfmOrder.fromJson(arr.getJSONObject(i)));
			}
		} catch (JSONException e) {
			throw new IllegalStateException("stored instant print orders are damaged", e);
		}
		return orders;
	}

	private static void store(Context context, List<DfmOrder> orders) {
		JSONArray arr = new JSONArray();
		try {
			for (DfmOrder o : orders) {
				arr.put(o.toJson());
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		prefs(context).edit().putString(KEY_ORDERS, arr.toString()).commit();
	}
}
