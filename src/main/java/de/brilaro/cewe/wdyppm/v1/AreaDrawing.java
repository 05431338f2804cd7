package de.brilaro.cewe.wdyppm.v1;

import std.datasource.abstractions.dao.Id;

/**
 * A drawing placed on a page, with its own matrix.
 */
public interface AreaDrawing extends AreaBase {

	Id getDrawing();

	void setDrawing(Id id);

	void getDrawingMatrix(float[] result);

	void setDrawingMatrix(float[] m);
}
