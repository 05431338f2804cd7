package de.brilaro.cewe.applib.core.ui.task.locfinder;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.DTStoreLocation;
import de.brilaro.cewe.xtci.model.InnerElementString;
import de.brilaro.cewe.xtci.model.StoreLocation;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Id;

/**
 * Texts of a store, and the store a project is tied to (made for pick-up there).
 */
public final class UtilStoreLocation {

	private UtilStoreLocation() {
	}

	public static String getNameFromStore(StoreLocation store) {
		return text(store.getName());
	}

	/**
	 * Street, then zip and city, e.g. "Hauptstrasse 1, 10115 Berlin".
	 */
	public static String getFlatAddressFromStore(StoreLocation store) {
		String street = text(store.getStreet());
		String place = (text(store.getZip()) + " " + text(store.getCity())).trim();
		if (street.isEmpty()) {
			return place;
		}
		return place.isEmpty() ? street : street + ", " + place;
	}

	/**
	 * The store the project's index entry names; null when it names none.
	 */
	public static StoreLocation getStoreLocation(CWProject<?> project) {
		Result<DataSource, DSErr> index = project.getWorkspace().getIndex();
		if (index.hasErr()) {
			return null;
		}
		Result<DTO, DSErr> dto = DS.get(index.get(), Id.create(index.get().getId(), project.getId()));
		if (dto.hasErr()) {
			return null;
		}
		return dto.get().get(DTStoreLocation.class).getOrNull();
	}

	private static String text(InnerElementString s) {
		return s == null || s.getValue() == null ? "" : s.getValue();
	}
}
