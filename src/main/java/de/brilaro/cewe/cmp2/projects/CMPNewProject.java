package de.brilaro.cewe.cmp2.projects;

import de.brilaro.core.json.JSONObject;

/**
 * A project to create in the cloud.
 */
public class CMPNewProject {

	private final String mTitle;
	private final int mKeyaccountId;
	private final int mShippingGroup;
	private final int mArticleId;
	private final String mOrderTxtType;
	private final String mProductType;
	private final String mClientMetaInfo;

	public CMPNewProject(String title, int keyaccountId, int shippingGroup, int articleId, String orderTxtType, String productType, String clientMetaInfo) {
		mTitle = title;
		mKeyaccountId = keyaccountId;
		mShippingGroup = shippingGroup;
		mArticleId = articleId;
		mOrderTxtType = orderTxtType;
		mProductType = productType;
		mClientMetaInfo = clientMetaInfo;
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
		return j;
	}
}
