package de.brilaro.cewe.calendar;

import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.provider.designsprovider.DesignsProvider;
import de.brilaro.cewe.svg_designs.CalendarDesignFactory;
import de.brilaro.cewe.svg_designs.Design;
import de.brilaro.cewe.svg_designs.collection.DesignCollection;
import de.brilaro.cewe.svg_designs.collection.DesignCollectionFactory;

import std.Result;
import std.concurrent.AsyncErr;
import std.datasource.DSErr;

/**
 * The design collections of the calendars: the variants (cover, month) and stylesheets of a
 * calendar design.
 */
public final class DesignCollectionUtils {

	private DesignCollectionUtils() {
	}

	/**
	 * The design's collection, built from the design's files (fetched first when not present) the
	 * first time and kept in the resources.
	 */
	public static Result<DesignCollection, DSErr> loadOrBuildDesignCollection(CWResources resources, int designElementId) {
		return DesignCollectionFactory.loadOrBuild(resources, designElementId, () -> {
			Result<DesignsProvider.DesignDefinition, AsyncErr> def = resources.getDlcManager().getDesign(String.valueOf(designElementId)).await();
			if (def.hasErr()) {
				throw new Design.LoadException("design " + designElementId + " is not available", def.getErr().asException());
			}
			return CalendarDesignFactory.createCalendarDesign(resources.getResources(), String.valueOf(designElementId), def.get().getDesignId());
		});
	}
}
