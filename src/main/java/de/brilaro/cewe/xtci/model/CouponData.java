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

	// the checked coupon the campaign came with; not stored
	private transient Coupon coupon;

	public CouponData() {
	}

	public CouponData(Coupon coupon, CouponCampaign campaign) {
		this.coupon = coupon;
		this.campaign = campaign;
	}

	/**
	 * The checked coupon, null for one read back from the cart.
	 */
	public Coupon getCoupon() {
		return coupon;
	}

	public CouponCampaign getCampaign() {
		return campaign;
	}

	public void setCampaign(CouponCampaign campaign) {
		this.campaign = campaign;
	}
}
