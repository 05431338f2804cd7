package de.brilaro.cewe.wdyppm.v1;

/**
 * The calendarium of a calendar month, drawn as SVG.
 */
public interface AreaSVGCalendarium extends AreaSVG {

	Object getMonth();
}
