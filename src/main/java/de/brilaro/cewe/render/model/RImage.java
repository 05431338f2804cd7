package de.brilaro.cewe.render.model;

import com.brilaro.wdg.filter.FilterSettings;

import java.util.List;

import std.datasource.abstractions.dao.Id;

/**
 * A photo of a page: its file, its placement inside the object and its effects.
 */
public interface RImage extends RObject
{
    Id getFile();

    /**
     * Writes the 3x3 inner matrix (image inside the object) into the caller's array.
     */
    void getInnerImageMatrix(float[] matrixValues);

    List<FilterSettings> getEffects();
}
