package de.brilaro.cewe.applib.core.analytics.actions;

/**
 * Border changes in the editor.
 */
public enum BorderAction {
    
}
