// Part of the XTCI server stand-in (see XTCIServer): the coupons of coupons.xml.
package xtci;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.List;

@Root(name = "coupons")
public class CouponList
{
	@ElementList(entry = "coupon")
	private List<CouponEntry> coupons;

	public List<CouponEntry> getCoupons()
	{
		return coupons;
	}
}
