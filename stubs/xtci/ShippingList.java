// Part of the XTCI server stand-in (see XTCIServer): the shipping costs of shipping.xml.
package xtci;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.List;

@Root(name = "shippings")
public class ShippingList
{
	@ElementList(entry = "shipping")
	private List<ShippingEntry> shippings;

	public List<ShippingEntry> getShippings()
	{
		return shippings;
	}
}
