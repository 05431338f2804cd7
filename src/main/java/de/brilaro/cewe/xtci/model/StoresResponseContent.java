package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores, each with its distance from the place asked about.
 */
@Root(name = "content")
public class StoresResponseContent {

	@ElementList(entry = "storelocation")
	private List<StoreLocation> stores;

	public List<StoreLocation> getStores() {
		return stores == null ? new ArrayList<>() : stores;
	}

	public void setStores(List<StoreLocation> stores) {
		this.stores = stores;
	}
}
