/*
 * Content element holding a list of StoreLocation entries, each named storelocation.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import java.util.List;

/**
 * The stores found.
 */
@Root(name = "content")
public class StoresResponseContent {

	@ElementList(entry = "storelocation")
	private List<StoreLocation> stores;

	/**
	 * Returns the stored list itself, not a copy, and null until it is set.
	 */
	public List<StoreLocation> getStores() {
		return stores;
	}

	public void setStores(List<StoreLocation> stores) {
		this.stores = stores;
	}
}
