package de.brilaro.cewe.applib.core.analytics.actions;

/**
 * Changes of the shopping cart.
 */
public enum ShoppingCartAction {
    SCADD,
}
