package de.brilaro.cewe.cmp2.projects;

import de.brilaro.core.json.JSONObject;

/**
 * A project to create in the cloud.
 */
public class CMPNewProject {

	/**
	 * The order a project is uploaded for: the order id, the shop session token (xtciToken) that
	 * proves it, and the order position. Sent with the changes made for that order.
	 */
	public static class OpsOrderData {
		public String orderId;
		public String xtciToken;
		public String orderPositionId;

		public OpsOrderData(String orderId, String xtciToken, String orderPositionId) {
			this.orderId = orderId;
			this.xtciToken = xtciToken;
			this.orderPositionId = orderPositionId;
		}

		public OpsOrderData(OpsOrderData copy) {
			this(copy.orderId, copy.xtciToken, copy.orderPositionId);
		}

		public JSONObject toJson() {
			JSONObject j = new JSONObject();
			j.put("orderId", orderId);
			j.put("xtciToken", xtciToken);
			j.put("orderPositionId", orderPositionId);
			return j;
		}

		/**
		 * Null for null.
		 */
		public static OpsOrderData fromJson(JSONObject json) {
			if (json == null) {
				return null;
			}
			return new OpsOrderData(json.optString("orderId", null), json.optString("xtciToken", null), json.optString("orderPositionId", null));
		}
	}

	private final String mTitle;
	private final int mKeyaccountId;
	private final int mShippingGroup;
	private final int mArticleId;
	private final String mOrderTxtType;
	private final String mProductType;
	private final String mClientMetaInfo;
	private OpsOrderData mOpsOrderData;

	public CMPNewProject(String title, int keyaccountId, int shippingGroup, int articleId, String orderTxtType, String productType, String clientMetaInfo) {
		mTitle = title;
		mKeyaccountId = keyaccountId;
		mShippingGroup = shippingGroup;
		mArticleId = articleId;
		mOrderTxtType = orderTxtType;
		mProductType = productType;
		mClientMetaInfo = clientMetaInfo;
	}

	/**
	 * The order the project is created for; null for none.
	 */
	public void setOpsOrderData(OpsOrderData opsOrderData) {
		mOpsOrderData = opsOrderData;
	}

	public String getTitle() {
		return mTitle;
	}

	public JSONObject toJson() {
		JSONObject j = new JSONObject();
		j.put("title", mTitle);
		j.put("keyaccountId", mKeyaccountId);
		j.put("shippingGroup", mShippingGroup);
		j.put("articleId", mArticleId);
		j.put("orderTxtType", mOrderTxtType);
		j.put("productType", mProductType);
		j.put("clientMetaInfo", mClientMetaInfo);
		if (mOpsOrderData != null) {
			j.put("opsOrderData", mOpsOrderData.toJson());
		}
		return j;
	}
}
