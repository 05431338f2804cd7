package de.brilaro.cewe.wdyppm.v1;

import std.datasource.abstractions.dao.Id;

/**
 * An area showing an SVG (clipart, decoration), optionally styled by a style sheet.
 */
public interface AreaSVG extends AreaRefinement {

	Id getSVG();

	void setSVG(Id id);

	Id getStyleSheet();

	void setStyleSheet(Id id);

	void getInnerMatrix(float[] result);

	void setInnerMatrix(float[] m);
}
