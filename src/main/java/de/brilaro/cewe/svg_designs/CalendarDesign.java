package de.brilaro.cewe.svg_designs;

import java.util.List;

import std.datasource.DataSource;
import std.datasource.abstractions.dao.Path;

/**
 * The design of a calendar: a cover SVG and month SVGs, made by {@link CalendarDesignFactory}.
 */
public class CalendarDesign extends Design {

	CalendarDesign(DataSource resources, Path designPath, String designId, List<Path> files) throws LoadException {
		super(resources, designPath, designId, files);
	}
}
