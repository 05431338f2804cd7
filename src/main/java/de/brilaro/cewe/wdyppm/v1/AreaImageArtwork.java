package de.brilaro.cewe.wdyppm.v1;

/**
 * An image that belongs to the product's artwork (e.g. a phone's picture), not placed by the user.
 */
public interface AreaImageArtwork extends AreaImage {
}
