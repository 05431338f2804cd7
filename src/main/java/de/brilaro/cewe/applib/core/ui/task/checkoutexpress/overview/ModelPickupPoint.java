package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview;

/**
 * The pickup point of the shipment method, by its id; null when the method has none.
 */
public class ModelPickupPoint {
	private final String mPickupPointId;

	public ModelPickupPoint(String pickupPointId) {
		mPickupPointId = pickupPointId;
	}

	public String getPickupPointId() {
		return mPickupPointId;
	}
}
