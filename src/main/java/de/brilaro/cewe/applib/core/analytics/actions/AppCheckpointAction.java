package de.brilaro.cewe.applib.core.analytics.actions;

/**
 * Checkpoints of the app a user reaches on the way to an order.
 */
public enum AppCheckpointAction {
    VISITED_STARTSCREEN_PAGE, PUT_PRODUCT_IN_CART,
}
