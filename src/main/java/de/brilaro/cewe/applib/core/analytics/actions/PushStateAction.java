package de.brilaro.cewe.applib.core.analytics.actions;

/**
 * Push notifications and what the user did with them.
 */
public enum PushStateAction {
    ORDER_ON, ORDER_CLICK,
}
