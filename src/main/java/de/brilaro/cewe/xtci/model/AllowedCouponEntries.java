/*
 * Holds how many coupon entries are allowed. The total is kept as the raw attribute string, so
 * callers must parse it themselves.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * How many coupons an order may carry.
 */
@Root(name = "allowedcouponentries")
public class AllowedCouponEntries {

	@Attribute
	private String total;

	public String getTotal() {
		return total;
	}

	public void setTotal(String total) {
		this.total = total;
	}
}
