package de.brilaro.cewe.wdyppm.v1;

/**
 * An SVG of the product's artwork (e.g. a case's mask), with its mask and overlay.
 */
public interface AreaSVGArtwork extends AreaSVG, AreaDecoration {
}
