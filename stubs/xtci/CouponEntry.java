// Part of the XTCI server stand-in (see XTCIServer): a coupon code of coupons.xml and its campaign.
package xtci;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

@Root(name = "coupon")
public class CouponEntry
{
	@Attribute
	private String code;
	@Attribute
	private String campaignNo;
	@Attribute
	private String name;
	@Attribute
	private int percent;

	public String getCode()
	{
		return code;
	}

	public String getCampaignNo()
	{
		return campaignNo;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * The percentage taken off the articles.
	 */
	public int getPercent()
	{
		return percent;
	}
}
