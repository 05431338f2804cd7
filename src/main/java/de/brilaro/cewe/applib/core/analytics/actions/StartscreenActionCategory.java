package de.brilaro.cewe.applib.core.analytics.actions;

/**
 * Categories of the start screen actions.
 */
public enum StartscreenActionCategory {
    
}
