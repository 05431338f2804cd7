package de.brilaro.cewe.applib.core.analytics.actions;

/**
 * View actions in the editor.
 */
public enum EditorAction {
    RESET_VIEW, SNAP_ON, SNAP_OFF,
}
