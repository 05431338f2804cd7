// Part of the XTCI server stand-in (see XTCIServer): the stores of stores.xml.
package xtci;

import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.List;

@Root(name = "stores")
public class StoreList
{
	@ElementList(entry = "storelocation")
	private List<StoreLocation> stores;

	public List<StoreLocation> getStores()
	{
		return stores;
	}
}
