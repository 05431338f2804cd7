// Part of the XTCI server stand-in (see XTCIServer): the shipping cost of a shipping group for a
// delivery type, in cents (shipping.xml).
package xtci;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

@Root(name = "shipping")
public class ShippingEntry
{
	@Attribute
	private int group;
	@Attribute
	private int deliveryType;
	@Attribute
	private int price;

	public int getGroup()
	{
		return group;
	}

	public int getDeliveryType()
	{
		return deliveryType;
	}

	public int getPrice()
	{
		return price;
	}
}
