package de.brilaro.cewe.applib.core.ui.task.locfinder;

import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.cewe.xtci.XTCI;
import de.brilaro.cewe.xtci.XTCIServerData;
import de.brilaro.cewe.xtci.enums.ShipmentMethod;
import de.brilaro.cewe.xtci.internal.XTCIImpl;
import de.brilaro.cewe.xtci.model.InnerElementDouble;
import de.brilaro.cewe.xtci.model.StoreLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * What a store finder searches for: the stores of the shop, or the pickup points of a shipment
 * method. The locations come from XTCI and are sorted by their distance (in km) to the point
 * searched around.
 */
public class LocationQuery {

	private static final double EARTH_RADIUS_KM = 6371.0;

	private final CWCXTCIService mConfig;
	private final ShipmentMethod mPickupPointsOf;

	private LocationQuery(CWCXTCIService config, ShipmentMethod pickupPointsOf) {
		mConfig = config;
		mPickupPointsOf = pickupPointsOf;
	}

	public static LocationQuery queryStores(CWCXTCIService config) {
		return new LocationQuery(config, null);
	}

	public static LocationQuery queryPickupPoints(CWCXTCIService config, ShipmentMethod shipmentMethod) {
		return new LocationQuery(config, shipmentMethod);
	}

	/**
	 * The locations, nearest first, each with its distance to the point.
	 */
	public List<StoreLocation> execute(double latitude, double longitude) throws Exception {
		XTCI xtci = new XTCIImpl();
		XTCIServerData server = mConfig.getXTCIServerData();
		String session = xtci.createSession(server, mConfig.getXTCIClientData(), Collections.emptyList()).getContent().getSession();
		List<StoreLocation> locations = new ArrayList<>(
				xtci.getStores(server, session, latitude, longitude, mPickupPointsOf).getContent().getStores());
		for (StoreLocation l : locations) {
			l.setDistance(new InnerElementDouble(distanceKm(latitude, longitude, l.getLatitude().getValue(), l.getLongitude().getValue())));
		}
		Collections.sort(locations, Comparator.comparingDouble(l -> l.getDistance().getValue()));
		return locations;
	}

	/**
	 * Great circle distance (haversine).
	 */
	static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS_KM * Math.asin(Math.sqrt(a));
	}
}
