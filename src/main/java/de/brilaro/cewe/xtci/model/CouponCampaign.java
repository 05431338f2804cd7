/*
 * Pairs a campaign number with the code entered for it; CouponData nests it as the campaign
 * element of a coupon on an order.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * A coupon campaign and the code entered for it.
 */
@Root(name = "campaign")
public class CouponCampaign {

	@Attribute
	private String campaignNo;

	@Attribute
	private String code;

	public String getCampaignNo() {
		return campaignNo;
	}

	public void setCampaignNo(String campaignNo) {
		this.campaignNo = campaignNo;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * Leaves both fields null; they can be set through the setters.
	 */
	public CouponCampaign() {
	}

	public CouponCampaign(String campaignNo, String code) {
		this.campaignNo = campaignNo;
		this.code = code;
	}
}
