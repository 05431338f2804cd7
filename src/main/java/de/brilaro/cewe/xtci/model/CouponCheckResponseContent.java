/*
 * Wraps the Coupons list as the content of CouponCheckResponse.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The coupons a code stands for.
 */
@Root(name = "content")
public class CouponCheckResponseContent {

	@Element
	private Coupons coupons;

	public Coupons getCoupons() {
		return coupons;
	}

	public void setCoupons(Coupons coupons) {
		this.coupons = coupons;
	}
}
