package de.brilaro.device_db;

/**
 * A phone model: its maker, its model code (Build.MODEL) and the name it is sold under, which the
 * case catalogue is searched by.
 */
public class Device {
	private final String manufacturer;
	private final String model;
	private final String marketingName;

	public Device(String manufacturer, String model, String marketingName) {
		this.manufacturer = manufacturer;
		this.model = model;
		this.marketingName = marketingName;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getModel() {
		return model;
	}

	public String getMarketingName() {
		return marketingName;
	}

	@Override
	public String toString() {
		return manufacturer + " " + model + " (" + marketingName + ")";
	}
}
