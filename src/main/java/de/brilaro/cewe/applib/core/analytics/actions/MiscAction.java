package de.brilaro.cewe.applib.core.analytics.actions;

/**
 * Other events, e.g. the device orientation at start.
 */
public enum MiscAction {
    START_ORIENTATION_PORTRAIT, START_ORIENTATION_LANDSCAPE,
}
