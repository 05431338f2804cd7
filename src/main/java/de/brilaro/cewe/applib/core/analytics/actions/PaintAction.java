package de.brilaro.cewe.applib.core.analytics.actions;

/**
 * Paint actions in the editor.
 */
public enum PaintAction {
    
}
