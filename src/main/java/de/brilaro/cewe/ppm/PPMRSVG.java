package de.brilaro.cewe.ppm;

import de.brilaro.cewe.render.model.RSVG;

/**
 * A vector graphic to render, made from an SVG area of a project document.
 */
public interface PPMRSVG extends RSVG, PPMRObject
{
}
