package de.brilaro.cewe.applib.print.ui.task.dfm_order.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instant print order placed for pickup in a store: the prints project it came from, how its
 * photos get to the store (online or by cable at the kiosk), and, once the order service knows it,
 * the access code the customer shows in the store. An order with an access code is sticky: its
 * code is shown again on the next start until the customer closes it.
 */
public class DfmOrder {

	private final String mProjectId;
	private final boolean mApex;
	private final String mStoreAddress;
	private boolean mTransferOnline;
	private boolean mSticky;
	private boolean mPaid;
	private String mAccessCode;
	private String mXtciOrderId;
	private long mLastUpdated;

	public DfmOrder(String projectId, boolean apex, String storeAddress) {
		mProjectId = projectId;
		mApex = apex;
		mStoreAddress = storeAddress;
	}

	public String getProjectId() {
		return mProjectId;
	}

	public boolean isApex() {
		return mApex;
	}

	public String getStoreAddress() {
		return mStoreAddress;
	}

	public boolean isTransferOnline() {
		return mTransferOnline;
	}

	public void setTransferOnline(boolean transferOnline) {
		mTransferOnline = transferOnline;
	}

	public boolean isSticky() {
		return mSticky;
	}

	public void setIsSticky(boolean sticky) {
		mSticky = sticky;
	}

	public boolean isPaid() {
		return mPaid;
	}

	public void setPaid(boolean paid) {
		mPaid = paid;
	}

	public String getAccessCode() {
		return mAccessCode;
	}

	public void setAccessCode(String accessCode) {
		mAccessCode = accessCode;
	}

	public String getXtciOrderId() {
		return mXtciOrderId;
	}

	public void setXtciOrderId(String xtciOrderId) {
		mXtciOrderId = xtciOrderId;
	}

	public long getLastUpdated() {
		return mLastUpdated;
	}

	public void setLastUpdated(long lastUpdated) {
		mLastUpdated = lastUpdated;
	}

	public JSONObject toJson() throws JSONException {
		JSONObject o = new JSONObject();
		o.put("projectId", mProjectId);
		o.put("apex", mApex);
		o.put("storeAddress", mStoreAddress);
		o.put("transferOnline", mTransferOnline);
		o.put("sticky", mSticky);
		o.put("paid", mPaid);
		o.put("accessCode", mAccessCode);
		o.put("xtciOrderId", mXtciOrderId);
		o.put("lastUpdated", mLastUpdated);
		return o;
	}

	public static DfmOrder fromJson(JSONObject o) throws JSONException {
		DfmOrder order = new DfmOrder(o.getString("projectId"), o.optBoolean("apex"), o.optString("storeAddress", null));
		order.mTransferOnline = o.optBoolean("transferOnline");
		order.mSticky = o.optBoolean("sticky");
		order.mPaid = o.optBoolean("paid");
		order.mAccessCode = o.optString("accessCode", null);
		order.mXtciOrderId = o.optString("xtciOrderId", null);
		order.mLastUpdated = o.optLong("lastUpdated");
		return order;
	}
}
