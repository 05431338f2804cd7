/*
 * Carries the coupons found by a coupon check, on top of what XTCIResponse holds.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The answer to a coupon check.
 */
@Root(name = "response")
public class CouponCheckResponse extends XTCIResponse {

	@Element
	private CouponCheckResponseContent content;

	public CouponCheckResponseContent getContent() {
		return content;
	}

	public void setContent(CouponCheckResponseContent content) {
		this.content = content;
	}
}
