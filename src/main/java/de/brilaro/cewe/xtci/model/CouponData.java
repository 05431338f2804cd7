package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * A coupon put on an order.
 */
@Root(name = "coupon")
public class CouponData {

	@Element
	private CouponCampaign campaign;

	public CouponCampaign getCampaign() {
		return campaign;
	}

	public void setCampaign(CouponCampaign campaign) {
		this.campaign = campaign;
	}
}
