package de.brilaro.cewe.applib.core.ui.task.locfinder;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import de.brilaro.cewe.xtci.model.StoreLocation;

import java.util.List;

import std.Optional;
import std.Procedure;

/**
 * A store finder (map or list) the user picks a store or pickup point in.
 */
public interface LocationFinder {

	/**
	 * Shows the locations the query finds (around the user's position or the place searched).
	 */
	void search(LocationQuery locationQuery);

	Optional<StoreLocation> getSelectedStore();

	/**
	 * Called with the store the user chose, or none when the choice was taken back.
	 */
	void setOnStoreChosenCallback(Procedure<Optional<StoreLocation>> onStoreChosenCallback);

	void setOptions(LocationFinderFactory.FinderOptions... options);

	void hideWait();

	/**
	 * The position last picked on the map; null where there is none.
	 */
	LatLng getLastSelectedPlaceId();

	/**
	 * Shows these locations instead of searching.
	 */
	void setCustomStoreLocations(List<StoreLocation> locations);

	/**
	 * Closes an open extra view.
	 *
	 * @return true if one was open
	 */
	boolean closeExtraView();

	void selectLocation(LatLng latLng);

	View getView();

	void destroy();
}
