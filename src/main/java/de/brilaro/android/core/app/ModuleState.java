package de.brilaro.android.core.app;

/**
 * The lifecycle state of the activity that a module manager belongs to.
 */
public enum ModuleState {
    CREATED,
    STARTED,
    RESUMED,
    PAUSED,
    STOPPED,
    DESTROYED
}
