package de.brilaro.cewe.applib.core.analytics.actions;

/**
 * Answers to the app update dialog.
 */
public enum UpdateAction {
    UPDATE_POPUP, UPDATE_STORE,
}
