package de.brilaro.cewe.applib.core.analytics.actions;

/**
 * Ways a retailer was chosen.
 */
public enum RetailerAction {
    CODE,
}
