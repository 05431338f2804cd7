package de.brilaro.cewe.applib.core.analytics.actions;

/**
 * Links that leave the app.
 */
public enum ExternalAction {
    STORE, COPS, DEINDESIGN, MYPHOTOS_LOGIN,
}
