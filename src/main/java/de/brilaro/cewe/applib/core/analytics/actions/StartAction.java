package de.brilaro.cewe.applib.core.analytics.actions;

/**
 * Ways the app was started.
 */
public enum StartAction {
    
}
