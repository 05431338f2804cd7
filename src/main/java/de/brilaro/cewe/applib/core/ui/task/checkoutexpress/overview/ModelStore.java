package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview;

import de.brilaro.cewe.xtci.model.StoreLocation;

/**
 * The store the order is picked up at; null for delivery by mail.
 */
public class ModelStore {
	private final StoreLocation mStoreLocation;

	public ModelStore(StoreLocation storeLocation) {
		mStoreLocation = storeLocation;
	}

	public StoreLocation getStoreLocation() {
		return mStoreLocation;
	}
}
