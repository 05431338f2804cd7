package de.brilaro.cewe.applib.core.analytics.actions;

/**
 * Actions on the start screen.
 */
public enum StartscreenAction {
    
}
