package de.brilaro.cewe.ppm;

import de.brilaro.cewe.wdyppm.v1.Area;

/**
 * A render object made from an area of a project document.
 */
public interface PPMRObject
{
    Area getArea();
}
