package de.brilaro.cewe.ppm;

import de.brilaro.cewe.render.model.RHTML;
import de.brilaro.cewe.wdyppm.v1.AreaRefinement;

/**
 * A text to render, made from an HTML area of a project document.
 */
public interface PPMRHTML extends RHTML, PPMRObject
{
    /**
     * The area's text abstraction the object shows (an AreaHtml).
     */
    AreaRefinement getDelegate();
}
