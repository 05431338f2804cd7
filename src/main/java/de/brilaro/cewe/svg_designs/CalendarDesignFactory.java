package de.brilaro.cewe.svg_designs;

import java.util.List;

import std.datasource.DataSource;
import std.datasource.abstractions.dao.Path;

public class CalendarDesignFactory {

	/**
	 * The calendar design in designs/elements/&lt;designElementId&gt; with all its SVGs.
	 */
	public static CalendarDesign createCalendarDesign(DataSource resources, String designElementId, String designId) throws Design.LoadException {
		return createCalendarDesign(resources, designElementId, designId, null);
	}

	/**
	 * @param files the design's SVG files as known already (from a stored collection), or null
	 */
	public static CalendarDesign createCalendarDesign(DataSource resources, String designElementId, String designId, List<Path> files) throws Design.LoadException {
		return new CalendarDesign(resources, Path.create("designs", "elements", designElementId), designId, files);
	}
}
