package de.brilaro.cewe.cart;

/**
 * Produces the files a project is ordered with (the order text and its images) for the
 * fulfillment. A project without one is ordered by its positions alone.
 */
public interface XTCIProducer {
}
