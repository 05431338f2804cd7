package de.brilaro.cewe.svg_designs;

import java.util.List;

import de.brilaro.cewe.svg_designs.collection.DesignVariant;
import de.brilaro.cewe.svg_designs.elements.DesignDocument;
import de.brilaro.cewe.wdyppm.v1.GroupId;

import std.datasource.DataSource;
import std.datasource.abstractions.dao.Path;

/**
 * The design of a calendar: a cover SVG and month SVGs, made by {@link CalendarDesignFactory}.
 */
public class CalendarDesign extends Design {

	CalendarDesign(DataSource resources, Path designPath, String designId, List<Path> files) throws LoadException {
		super(resources, designPath, designId, files);
	}

	/**
	 * The cover's page takes the cover variant, a month's page the month variant.
	 */
	@Override
	protected DesignDocument getDesignDocument(GroupId group) {
		return getDesignDocument(group == GroupId.Cover ? DesignVariant.COVER : DesignVariant.NORMAL);
	}
}
