package de.brilaro.cewe.wdyppm.v1;

/**
 * An area whose content can be refined (foil, embossing) in production.
 */
public interface AreaRefinement extends AreaBase {

	boolean willBeRefined();

	void setWillBeRefined(boolean willBeRefined);
}
