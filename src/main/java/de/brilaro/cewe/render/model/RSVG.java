package de.brilaro.cewe.render.model;

import std.datasource.abstractions.dao.Id;

/**
 * A vector graphic (clip art) of a page: its file and its placement inside the object.
 */
public interface RSVG extends RObject
{
    Id getFile();

    /**
     * Writes the 3x3 inner matrix (graphic inside the object) into the caller's array.
     */
    void getInnerMatrix(float[] matrixValues);
}
